/*
 * Edit-text preference for entering a voucher code and redeeming it through the premium settings
 * fragment. Pressing the positive button hands the entered text to the fragment's redeemCoupon on
 * a background thread, and the JSON answer comes back through handleCouponResponse. That method
 * updates the activity's account settings or, when no coupon was obtained, asks the fragment to
 * look the code up as a voucher. Activity and fragment are held in static weak references, so
 * setMainActivity and setFragment must be called before use, and each access checks them first.
 */
package de.valrovan.navship.dialogs;

import app.map.AppLog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.settings.PremiumInfo;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class VoucherPreference extends EditTextPreference {
    public VoucherPreference(Context context) {
        super(context);
    }

    public VoucherPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VoucherPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private static MainActivity getMainActivity() {
        return (MainActivity) mainActivityRef.get();
    }

    private static PremiumInfo.PremiumInfoFragment getPremiumFragment() {
        return (PremiumInfo.PremiumInfoFragment) fragmentRef.get();
    }

    private static boolean hasMainActivity(){
        return mainActivityRef != null && mainActivityRef.get() != null;
    }

    private static boolean hasFragment(){
        return fragmentRef != null && fragmentRef.get() != null;
    }

    private static WeakReference mainActivityRef;
    private static WeakReference fragmentRef;

    public static void setMainActivity(MainActivity mainActivity) {
        mainActivityRef = new WeakReference<>(mainActivity);
    }

    public static void setFragment(PremiumInfo.PremiumInfoFragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    /**
     * Passes a redeemed code to the premium fragment, or shows a failure message if there is none.
     * @param v The code for redeeming a voucher.
     */
    public void submitVoucher(String v) {
        // An empty code or a missing fragment falls through to the failure message, which itself
        // needs the activity.
        if (!v.isEmpty() && hasFragment()) {
            getPremiumFragment().addRedeemedOption(v);
            AppLog.debug("navshiptag", "Entered voucher: " + getEditText().getText().toString() + ", V: " + v);
            return;
        }
        if(hasMainActivity()) MainActivity.showMessage(getMainActivity().getResources().getString(R.string.FailureRedeem));
    }

    public void handleCouponResponse(JSONObject coupon) {
        // Everything runs on the UI thread, and only when an activity is registered; otherwise the
        // response is dropped.
        if(hasMainActivity()) getMainActivity().runOnUiThread(() -> {
            boolean responseHandled = false;
            if (coupon != null) {
                // An error answer counts as handled, so no voucher lookup follows and no message
                // is shown here.
                if (coupon.has("error")) {
                    responseHandled = true;
                } else {
                    try {
                        // Any missing key throws and is swallowed, leaving responseHandled false
                        // so the code is retried as a voucher below.
                        String insertCode = coupon.getString("used");
                        long validUntil = coupon.getLong("valid_until");
                        long now = coupon.getLong("now");
                        String card = coupon.getString("version");
                        AppLog.debug("navshiptag", "NOW " + now);
                        AppLog.debug("navshiptag", "VALID " + validUntil);
                        AppLog.debug("navshiptag", "USED " + insertCode);
                        if(hasMainActivity()) {
                            getMainActivity().accountSettings.plan = card;
                            getMainActivity().accountSettings.couponValidUntil = validUntil;
                            getMainActivity().accountSettings.savePremiumState();
                            getMainActivity().accountSettings.updatePremiumFlags();
                            // The success text has its "???" placeholder replaced by the used
                            // code.
                            MainActivity.showMessage(getMainActivity().getResources().getString(R.string.SuccessRedeem).replace("???", insertCode));
                            AppLog.debug("navshippremium", "premium enable now");
                            getMainActivity().enablePremium();
                        }
                        if(hasFragment()) {
                            // Finishes the fragment's host activity once the premium state is
                            // saved.
                            Activity test = getPremiumFragment().getActivity();
                            if (test != null) test.finish();
                        }

                        responseHandled = true;
                    } catch (Exception ex) {
                    }
                }
                AppLog.debug("navshiptag", "GOT Coupon " + coupon.toString());
            }
            // Also reached for a null coupon.
            if (!responseHandled && hasFragment()) {
                AppLog.debug("navshiptag", "No Coupon. Lookup voucher");
                getPremiumFragment().requestVoucher(getEditText().getText().toString(), this);
            }
        });
    }

    /**
     * Checks the entered code when the positive button is pressed.
     *
     * @param dialog The dialog that the action is attached on.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Redemption runs off the UI thread; the last argument is a callback that shows the
            // failure message.
            AsyncTask.execute(() -> {
                if(hasFragment() && getPremiumFragment().voucherPreference != null)
                    getPremiumFragment().redeemCoupon(getEditText().getText().toString(), this, () -> MainActivity.showMessage(getPremiumFragment().getResources().getString(R.string.FailureRedeem)));
            });
        }
        // Runs for every button so the base dialog handling still records which one closed it.
        super.onClick(dialog, which);
    }
}
