/*
 * Declares one callback, onAdLoaded, taking an AdResponse.
 */
package ads;

import adnative.AdResponse;

public interface OnAdLoadedListener
{
  void onAdLoaded(AdResponse responseInfo);
}
