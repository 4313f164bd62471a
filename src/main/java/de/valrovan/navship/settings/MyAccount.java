/*
 * Builds the account settings screen as a preference fragment that reaches the main activity only
 * through a static weak reference set by setActivity. onCreate looks up the preferences from XML,
 * tints their icons, and wires click and key handlers that hand login, logout, account deletion
 * and premium actions to the activity's account settings. updatePremiumView runs on the activity's
 * UI thread. It picks which login-category entries are shown, fills the premium summary, and ends
 * with updateCouponView adding or removing the coupon category. sendPremium posts premium validity
 * dates to a server endpoint on a background thread. If setActivity was not called before
 * onCreate, the fragment finishes its host activity.
 */
package de.valrovan.navship.settings;

import app.map.ApiClient;
import app.map.AppLog;
import app.map.MapUtils;
import app.map.MarkerIcons;
import app.map.AppState;

import marker.render.FontOverride;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.dialogs.ColorPreferenceCategory;
import de.valrovan.navship.dialogs.ImageTextPreference;
import de.valrovan.navship.dialogs.LoginPreference;

import java.lang.ref.WeakReference;

public class MyAccount extends PreferenceFragment {
	public static String placeholder = "";

	public static class MyAccountPreferenceFragment extends PreferenceFragment {
		/**
		 * Static, so it is shared by every instance and survives fragment recreation. Being weak,
		 * it does not keep the activity alive. It stays null until setActivity is called.
		 */
		private static WeakReference<MainActivity> activityRef;
        /**
         * Tracks whether activeCouponCategory is currently attached to the screen, so the category
         * is added or removed only when this state flips. Because it starts true, the first update
         * that hides coupons actually removes the category.
         */
        private boolean couponVisible = true;
        public LoginPreference loginPreference;
        ColorPreferenceCategory loginCategory, activeCouponCategory;
        ImageTextPreference premiumActivePref, premiumManagePref, loginOkPref, logoutPref, activeCouponTextPref, deleteAccountPref, changeProfilePref;
        PreferenceScreen screen;


        /**
         * Throws NullPointerException if setActivity was never called, and returns null once the
         * activity has been collected, so call it only after isActivityAlive.
         */
        private static MainActivity activity() {
            return activityRef.get();
        }
        private static boolean isActivityAlive() {
            return activityRef != null && activityRef.get() != null;
        }
        public static void setActivity(MainActivity activity) {
            MyAccountPreferenceFragment.activityRef = new WeakReference<>(activity);
        }

		/**
		 * Runs on AsyncTask's shared executor and does nothing when General.offline is set or the
		 * premium token is null or empty. Both epoch values are formatted as ISO date-times:
		 * validUntil is sent as valid_until and couponValidUntil as booked.
		 */
		public static void sendPremium(final long validUntil, final long couponValidUntil) {
			AsyncTask.execute(() -> {
				if (!General.offline) {
					if (General.premiumToken != null && !General.premiumToken.isEmpty()) {
						String valid_until = AppState.formatIsoDateTime(validUntil);
						String booked = AppState.formatIsoDateTime(couponValidUntil);
						AppLog.debug("navshipbilling", "call premium to account " + valid_until);
						ApiClient api = new ApiClient();
						api.addParam("token", General.premiumToken);
						api.addParam("valid_until", valid_until);
						api.addParam("booked", booked);
						// On success the response is only logged; nothing in the app state is
						// changed.
						api.setOnSuccess(() -> {
							String res = ApiClient.readResponse(api);
							AppLog.debug("navshipbilling", "Res State " + res.isEmpty() + ": " + res);
						});
						api.post("premium/call.php");
					}
				}
			});
		}


        // update visibility of coupon preference-category
        void updateCouponView() {

            // Short-circuit order matters, because activity() is never reached when the activity
            // is gone. A couponValidUntil of zero or less, or the "free version" plan, counts as
            // having no coupon.
            if (!isActivityAlive() ||
                activity().accountSettings.plan.equals("free version") || activity().accountSettings.couponValidUntil <= 0) {
                if (couponVisible) {
                    screen.removePreference(activeCouponCategory);
                }
                couponVisible = false;
            } else {
                if (!couponVisible) {
                    screen.addPreference(activeCouponCategory);
                }
                // couponValidUntil is scaled by 1000 before formatting, so for example 1700000000
                // becomes 1700000000000 in milliseconds. The 1000L keeps the product in long
                // arithmetic.
                activeCouponTextPref.setSummaryText(AppState.formatDateTimeShort(activity().accountSettings.couponValidUntil * 1000L));
                couponVisible = true;
            }
        }

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			FontOverride.setFont(getContext().getApplicationContext(), "SERIF", "roboto.ttf");
			addPreferencesFromResource(R.xml.preferences_my_account);

			AccountManager.setAccountFragment(this);
			LoginPreference.setSettingsFragment(this);
			// Every field lookup below depends on a live activity. Without one the host activity
			// is finished and the fields stay null.
			if (activityRef != null && activity() != null) {
				screen = (PreferenceScreen) findPreference("myAccountScreen");
				loginOkPref = (ImageTextPreference) findPreference("loginOk");
				loginOkPref.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_account_box_black_24dp));
				logoutPref = (ImageTextPreference) findPreference("logout");
				logoutPref.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_exit_to_app_black_24dp));
				changeProfilePref = (ImageTextPreference) findPreference("changeProfilePicture");
				changeProfilePref.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_add_a_photo_black_24dp));
				deleteAccountPref = (ImageTextPreference) findPreference("deleteAccount");
				deleteAccountPref.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_delete_forever_black_24dp));
				loginPreference = (LoginPreference) findPreference("loginFalse");
				premiumActivePref = (ImageTextPreference) findPreference("premiumActive");
				premiumManagePref = (ImageTextPreference) findPreference("premiumManage");
                loginCategory = (ColorPreferenceCategory) findPreference("loginCategory");
                activeCouponCategory = (ColorPreferenceCategory) findPreference("activeCoupon");
                activeCouponTextPref = (ImageTextPreference) findPreference("activeCouponText");
                activeCouponTextPref.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_account_box_black_24dp));
				premiumActivePref.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_status_premium_24dp));
                premiumManagePref.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_buy_24dp));
				// This is called only after all preference fields are assigned, because the posted
				// UI-thread task dereferences them.
				updatePremiumView();

				changeProfilePref.setOnPreferenceClickListener(preference -> {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-service.example/account")));
					// Returning false leaves the click marked as not handled.
					return false;
				});
				// Only an Enter key-down in login mode starts the email login. Returning false
				// lets every key, including Enter, still reach the input field.
				loginPreference.setKeyListener((v, key, ev) -> {
					AppLog.debug("navshipeditcheck", "KEY IN: "+key);
					if (loginPreference.isLoginMode() &&
							ev.getAction() == KeyEvent.ACTION_DOWN && key == KeyEvent.KEYCODE_ENTER && isActivityAlive()) {
						activity().accountSettings.loginWithEmail(loginPreference);
					}
					return false;
				});
				logoutPref.setOnPreferenceClickListener(preference -> {
					if (isActivityAlive()) {
						activity().accountSettings.logout(false);
					}
					return true;
				});

				// The account is deleted only from the positive button. The dialog is built on the
				// main activity's context rather than this fragment's host, and the host is
				// finished right after the dialog is shown.
				deleteAccountPref.setOnPreferenceClickListener(preference -> {
					if (!isActivityAlive()) {
						return true;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity(), R.style.AppTheme_Dialog));
					builder.setMessage(getResources().getString(R.string.dialog_delete_account_message))
						.setTitle(getResources().getString(R.string.dialog_delete_account_title));
					builder.setPositiveButton(getResources().getString(R.string.dialog_okay), (dialog, which) -> {
						if (isActivityAlive()) {
							activity().accountSettings.deleteAccount();
						}
					});
					builder.setNegativeButton(getResources().getString(R.string.cancel), (dialog, which) -> {});
					MapUtils.showDialog(builder);
					MyAccountPreferenceFragment.this.getActivity().finish();
					return true;
				});

				// The premium state is checked only once, here. The listeners and texts chosen now
				// stay as they are if the state changes while the screen is open.
				// premiumActivePref gets a click listener only in the non-premium branch.
				if (isActivityAlive() && activity().isPremiumActive()) {
					premiumManagePref.setOnPreferenceClickListener(preference -> {
						MyAccountPreferenceFragment.this.getActivity().finish();
						activity().showPremiumInfo(" premiumView2.setOnPreferenceClickListener");
						return true;
					});
					premiumManagePref.setTitleText(getResources().getString(R.string.settings_premium_manage));
					premiumManagePref.setSummaryText(getResources().getString(R.string.settings_premium_manage_summary));
				} else {
					premiumActivePref.setOnPreferenceClickListener(preference -> {
						MyAccountPreferenceFragment.this.getActivity().finish();
						activity().showPremiumInfo(" premiumView.setOnPreferenceClickListener");
						return true;
					});
					premiumManagePref.setTitleText(getResources().getString(R.string.settings_premium_book));
					premiumManagePref.setSummaryText(getResources().getString(R.string.settings_premium_book_summary));
					premiumManagePref.setOnPreferenceClickListener(preference -> {
						MyAccountPreferenceFragment.this.getActivity().finish();
						MainActivity.openSubscriptions();
						return true;
					});
				}
			} else {
				getActivity().finish();
			}
		}


		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = super.onCreateView(inflater, container, savedInstanceState);
			if (view != null) {
				view.setBackgroundColor(getResources().getColor(R.color.trip_item_default_background));
				view.setFitsSystemWindows(true);
			}
			return view;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// The Up button starts a new SettingView activity instead of popping the back stack.
			if (item.getItemId() == android.R.id.home) {
				Intent i = new Intent(getActivity(), SettingView.class);
				startActivity(i);
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

        /**
         * Detaches all five login-category entries and then adds p. When p is loginOkPref, it also
         * appends the profile, logout and delete entries in that order, so repeated calls never
         * leave duplicates or stale entries.
         */
        void showAccountPreference(Preference p) {
            loginCategory.removePreference(loginPreference);
            loginCategory.removePreference(loginOkPref);
            loginCategory.removePreference(logoutPref);
            loginCategory.removePreference(changeProfilePref);
            loginCategory.removePreference(deleteAccountPref);
            loginCategory.addPreference(p);
            if (p == loginOkPref) {
                loginCategory.addPreference(changeProfilePref);
                loginCategory.addPreference(logoutPref);
                loginCategory.addPreference(deleteAccountPref);
            }
        }

        void updatePremiumView() {
			if (!isActivityAlive()) {
				return;
			}
            // Posting to the UI thread lets this method be called from background threads.
            // isActivityAlive is checked again inside because the activity may be gone by the time
            // the task runs.
            activity().runOnUiThread(() -> {
                try {
                    if (isActivityAlive() && activity().isPremiumActive()) {
                        premiumActivePref.updateIcon(R.drawable.ic_account_box_black_24dp, true);
                        premiumActivePref.setTitleText(getResources().getString(R.string.settings_premium_active));
                        if (activity().isProMapDisplayed()) {
                            premiumActivePref.setTitleText(getResources().getString(R.string.currently_displayed_pro_map_settings));
                            premiumActivePref.setSummaryText(getResources().getString(R.string.settings_pro_feature));
                        } else {
                            premiumActivePref.setSummaryText(getResources().getString(R.string.settings_premium_active_summary));
                        }
                    } else {
                        premiumActivePref.updateIcon(R.drawable.ic_status_premium_24dp, false);
                        premiumActivePref.setTitleText(getResources().getString(R.string.settings_premium_inactive));
                        premiumActivePref.setSummaryText(getResources().getString(R.string.settings_premium_inactive_summary));
                    }
                    String summary = "";
                    AppLog.debug("navshipaccount", "USERNAME IS: " + activity().accountSettings.username);
                    // A real username switches the category to the logged-in set, and the summary
                    // starts with that name on its own line.
                    if (activity().accountSettings.isRealUsername(activity().accountSettings.username)) {
                        showAccountPreference(loginOkPref);
                        AppLog.debug("navshippremium", "Premium: x");
                        if (activity().accountSettings.isPremiumActive()) {
                            AppLog.debug("navshippremium", "Premium: A " + activity().accountSettings.couponValidUntil +
                                    ", " + activity().accountSettings.accountValidUntil);
                        }
                        summary += activity().accountSettings.username + "\n";
                    } else {
                        showAccountPreference(loginPreference);
                    }
                    if (activity().accountSettings.isPremiumActive()) {
                        // Shows couponValidUntil when its raw value exceeds accountValidUntil,
                        // otherwise accountValidUntil. Only the coupon value is multiplied by 1000
                        // before formatting.
                        if (activity().accountSettings.couponValidUntil > activity().accountSettings.accountValidUntil) {
                            summary += getResources().getString(R.string.premium_valid_until) + " " +
                                    AppState.formatDateTimeShort(activity().accountSettings.couponValidUntil * 1000L);
                        } else {
                            summary += getResources().getString(R.string.premium_valid_until) + " " +
                                    AppState.formatDateTimeShort(activity().accountSettings.accountValidUntil);
                        }
                    }
                    loginOkPref.setSummaryText(summary);
                    // Runs last, so the coupon category is updated in the same UI-thread pass as
                    // the premium entries.
                    updateCouponView();
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLog.error("navshippremium", "error updatePremiumView: " + e.getMessage());
                }
            });
		}
	}
}
