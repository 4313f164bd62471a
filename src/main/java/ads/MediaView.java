/*
 * A FrameLayout built from a Context; its setters for image scale type and media content store
 * nothing.
 */
package ads;

import admedia.MediaContent;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MediaView extends FrameLayout {
  
  public MediaView(Context context) {
    super(context);
  }

  public void setImageScaleType(ImageView.ScaleType scaleType){
    
  }

  public void setMediaContent(MediaContent mediaContent){

  }
}
