/*
 * Declares one callback receiving an AdResponse together with an error string.
 */
package ads;

import adnative.AdResponse;

public interface OnAdResponseListener
{
  void onResponse(AdResponse responseInfo, String error);
}
