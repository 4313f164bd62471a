/*
 * Declares one callback, onComplete, that receives an AdResult.
 */
package ads;

public abstract interface OnAdCompleteListener
{
  public abstract void onComplete(AdResult result);
}
