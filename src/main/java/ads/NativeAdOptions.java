/*
 * Holds native ad request options: three integer settings, three flags and a VideoOptions object,
 * all in final fields. Values are collected by the nested builder, whose setters return the
 * builder so calls can be chained, and build copies them into a new instance. The outer
 * constructor is private, so the builder is the only way to create one, and the getters return the
 * copied values.
 */
package ads;

import admedia.VideoOptions;

public final class NativeAdOptions
{
  private final int adChoicesPlacement;

  private final int imageOrientation;

  private final int mediaAspectRatio;

  private final VideoOptions videoOptions;

  private final boolean requestMultipleImages;
  private final boolean returnUrlsForImages;

  private final boolean requestCustomMuteThisAd;
  
  /**
   * Reads the builder's fields once, so later changes to the same builder do not affect an options
   * object already built.
   */
  private NativeAdOptions(NativeAdOptionsBuilder builder) {
    returnUrlsForImages = builder.returnUrlsForImages;
    imageOrientation = builder.imageOrientation;
    mediaAspectRatio = builder.mediaAspectRatio;
    requestMultipleImages = builder.requestMultipleImages;
    adChoicesPlacement = builder.adChoicesPlacement;
    videoOptions = builder.videoOptions;
    requestCustomMuteThisAd = builder.requestCustomMuteThisAd;
  }

  public int getAdChoicesPlacement() {
    return adChoicesPlacement;
  }

  public int getImageOrientation() {
    return imageOrientation;
  }

  public int getMediaAspectRatio() {
    return mediaAspectRatio;
  }

  public VideoOptions getVideoOptions() {
    return videoOptions;
  }

  public boolean isRequestMultipleImages() {
    return requestMultipleImages;
  }

  public boolean isReturnUrlsForImages() {
    return returnUrlsForImages;
  }

  public final boolean isRequestCustomMuteThisAd() {
    return requestCustomMuteThisAd;
  }
  
  /**
   * Starts from placement 1, orientation -1, aspect ratio 0, every flag false and video options
   * null; build with no setter calls yields exactly these.
   */
  public static final class NativeAdOptionsBuilder {
    private int adChoicesPlacement = 1;
    private int imageOrientation = -1;
    private int mediaAspectRatio = 0;
    private boolean requestCustomMuteThisAd = false;
    private boolean requestMultipleImages = false;
    private boolean returnUrlsForImages = false;
    private VideoOptions videoOptions;

    public NativeAdOptionsBuilder setAdChoicesPlacement(int placement) {
      adChoicesPlacement = placement;
      return this;
    }

    public NativeAdOptionsBuilder setImageOrientation(int orientation) {
      imageOrientation = orientation;
      return this;
    }

    public NativeAdOptionsBuilder setMediaAspectRatio(int aspectRatio) {
      mediaAspectRatio = aspectRatio;
      return this;
    }

    public NativeAdOptionsBuilder setRequestCustomMuteThisAd(boolean requestMute) {
      requestCustomMuteThisAd = requestMute;
      return this;
    }

    public NativeAdOptionsBuilder setRequestMultipleImages(boolean multipleImages) {
      requestMultipleImages = multipleImages;
      return this;
    }

    public NativeAdOptionsBuilder setReturnUrlsForImages(boolean returnUrls) {
      returnUrlsForImages = returnUrls;
      return this;
    }

    public NativeAdOptionsBuilder setVideoOptions(VideoOptions options) {
      videoOptions = options;
      return this;
    }

    public NativeAdOptions build()
    {
      // Can be called more than once; each call makes a new object from the builder's values at
      // that moment.
      return new NativeAdOptions(this);
    }
  }
}
