/*
 * Builds the premium settings screen and turns the shared status values in General into toasts,
 * banners and visible entries. showPremiumStatus maps General.lastSyncCount to a toast, and the
 * fragment's onCreate calls it to decide which purchase and help entries stay. The fragment
 * reaches MainActivity through a static weak reference that setActivity fills. Users whose premium
 * is active and not temporary get a short management layout. Everyone else gets offers whose
 * clicks start a purchase through MainActivity and close the host activity, plus voucher and
 * coupon requests sent through ApiClient, with replies parsed on a background thread.
 */
package de.valrovan.navship.settings;

import app.map.MarkerIcons;
import app.map.PurchaseRecord;
import app.map.ApiClient;
import app.map.SettingsUtils;
import app.map.AppLog;

import marker.render.FontOverride;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import de.valrovan.navship.dialogs.ColorPreferenceCategory;
import de.valrovan.navship.dialogs.ImageTextPreference;
import de.valrovan.navship.dialogs.PayPreference;
import de.valrovan.navship.dialogs.TextPreference;
import de.valrovan.navship.dialogs.VoucherPreference;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PremiumInfo extends PreferenceFragment {

	// Returns true if a voucher status is pending; shows its message unless showOK is set.
	public static boolean showPremiumStatus(boolean showOK) {
		// Only codes 2 through 8 count as pending; 0, 1, negative values and anything above 8 fall
		// through to false. Codes 5 and 6 show the same message.
		if (General.lastSyncCount > 0) {
			if (General.lastSyncCount == 2) {
				if (!showOK) MainActivity.showToast(R.string.premium_redeemed1);
				return true;
			} else if (General.lastSyncCount == 3) {
				if (!showOK) MainActivity.showToast(R.string.premium_again1);
				return true;
			} else if (General.lastSyncCount == 4) {
				if (!showOK) MainActivity.showToast(R.string.premium_expired1);
				return true;
			} else if (General.lastSyncCount == 5) {
				if (!showOK) MainActivity.showToast(R.string.premium_error1);
				return true;
			} else if (General.lastSyncCount == 6) {
				if (!showOK) MainActivity.showToast(R.string.premium_error1);
				return true;
			} else if (General.lastSyncCount == 7) {
				if (!showOK) MainActivity.showToast(R.string.premium_notavailable2);
				return true;
			} else if (General.lastSyncCount == 8) {
				if (!showOK) MainActivity.showToast(R.string.premium_bundle1);
				return true;
			}
		}
		return false;
	}
	/**
	 * Loads one of two preference layouts depending on isPremium and, for the non-premium layout,
	 * wires each offer, voucher, promo and info entry; the static legacyPricing flag picks the
	 * product ids for the 3-month and year offers.
	 */
	public static class PremiumInfoFragment extends PreferenceFragment {
		public static boolean legacyPricing = false;

		/**
		 * Held weakly so this static field does not keep a finished MainActivity alive. It stays
		 * null until setActivity runs, and getMainActivity does not check it, so code that uses
		 * the activity guards with hasActivity first.
		 */
		private static WeakReference activityRef;
		private static boolean hasActivity() {
			return activityRef != null && activityRef.get() != null;
		}
		public static void setActivity(MainActivity activity) { activityRef = new WeakReference(activity); }
		private static MainActivity getMainActivity() { return (MainActivity)activityRef.get(); }
		public static boolean isPremium() {
			// Temporary premium counts as not premium here, so such users see the info and
			// purchase layout rather than the management one.
			return hasActivity() && getMainActivity().isPremiumActive() && !getMainActivity().isTemporaryPremium();
		}
		public VoucherPreference voucherPreference;
		PayPreference newPayPreference;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			FontOverride.setFont(getContext().getApplicationContext(), "SERIF", "roboto.ttf");
			VoucherPreference.setFragment(this);

			// The premium branch below returns before touching any of the info layout's entries.
			if (isPremium()) {
				addPreferencesFromResource(R.xml.premium_managing);
			} else {
				addPreferencesFromResource(R.xml.premium_info);
			}
			setHasOptionsMenu(true);

			if (isPremium()) {
				ImageTextPreference managePremium = (ImageTextPreference) findPreference("premiumManage2");
				managePremium.setOnPreferenceClickListener((preference) -> {
					MainActivity.openSubscriptions();
					return false;
				});
				TextPreference unpremiumUnsubscribe = (TextPreference) findPreference("unsubscribe");
				unpremiumUnsubscribe.setPlainText(getResources().getString(R.string.premium_unsubscribe1).replace("{url}", getResources().getString(R.string.premiumUpgradeURL)));
				unpremiumUnsubscribe.setOnPreferenceClickListener((preference) -> {
					String url = "https://" + getResources().getString(R.string.premiumUpgradeURL);
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
					return false;
				});
				return;
			}

			voucherPreference = (VoucherPreference) findPreference("voucher");
			newPayPreference = (PayPreference) findPreference("newPay");
			ColorPreferenceCategory voucherCat = (ColorPreferenceCategory) findPreference("vouchers");
			// The pay entry starts hidden and is kept in newPayPreference so addRedeemedOption can
			// add it back once a redeemed product is known.
			voucherCat.removePreference(newPayPreference);

			PreferenceScreen infoScreen = (PreferenceScreen) findPreference("infoscreen");
			ImageTextPreference promoTitlePref = (ImageTextPreference) findPreference("premiumInfoLogin");

			// Without an API key the login entry becomes a link to account settings: a click
			// closes the host activity, then asks MainActivity to open MyAccount. With a key the
			// entry is removed.
			if (!SettingsUtils.hasApiKey()) {
				promoTitlePref.setIcon( MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_date_range_black_24dp) );
				promoTitlePref.setSummaryText(getResources().getString(R.string.premium_setup_warning));
				promoTitlePref.setTitleText(getResources().getString(R.string.settings_myaccount));
				promoTitlePref.setOnPreferenceClickListener(preference -> {
					getActivity().finish();
					if (hasActivity()) {
						getMainActivity().openSettingsFragment(MyAccount.MyAccountPreferenceFragment.class.getName(), getResources().getString(R.string.btnChange), true, false);
					}
					return false;
				});
			} else {
				infoScreen.removePreference(promoTitlePref);
			}

			promoTitlePref = (ImageTextPreference) findPreference("premiumInfoTitle");
			promoTitlePref.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_info_outline_black_24dp));

			// lastStatusCode picks the banner. 0 shows the remaining trial time only when
			// showTrackLayer is set and premium is not active, otherwise the banner is removed. 1
			// shows the redeemed text. Any other value shows the not-available text.
			if (General.lastStatusCode == 0) {
				if (General.showTrackLayer && hasActivity() && !getMainActivity().isPremiumActive()) {
					promoTitlePref.setTitleText(getResources().getString(R.string.trial));
					String premiumExpiry = getResources().getString(R.string.premium_remaining).replace("{days}", getMainActivity().getTimeRemainingText());
					promoTitlePref.setSummaryText(premiumExpiry);
				} else {
					infoScreen.removePreference(promoTitlePref);
				}
			} else if(General.lastStatusCode == 1 ) {
				promoTitlePref.setTitleText(getResources().getString(R.string.redeemed));
				promoTitlePref.setSummaryText(getResources().getString(R.string.premium_redeemed2));
			} else {
				promoTitlePref.setTitleText(getResources().getString(R.string.premium_notpremium));
				promoTitlePref.setSummaryText(getResources().getString(R.string.premium_notavailable1));
			}
			// Reset so each status is shown once; reopening the screen falls back to the code-0
			// case.
			General.lastStatusCode = 0;

			ImageTextPreference voucherPref = (ImageTextPreference) findPreference("buyVoucher");
			voucherPref.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_help_black_24dp));
			voucherPref.setOnPreferenceClickListener((preference) -> {
				if (hasActivity()) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://boating-app.example/coupons"));
					getMainActivity().startActivity(intent);
				}
				return false;
			});

			ImageTextPreference foundPref = (ImageTextPreference) findPreference("foundVoucher");
			foundPref.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_help_black_24dp));
			foundPref.setSummaryText(getResources().getString(R.string.premium_founduse).replace("{code}", MyAccount.placeholder));
			foundPref.setOnPreferenceClickListener((preference) -> {
				redeemCoupon(MyAccount.placeholder, voucherPreference, () -> MainActivity.showMessage(getResources().getString(R.string.premium_thankYou)));
				return false;
			});
			// The found-voucher entry is only offered when MyAccount.placeholder holds a code; its
			// summary puts that code in place of {code}.
			if (MyAccount.placeholder.isEmpty()) {
				voucherCat.removePreference(foundPref);
			}

			final PayPreference premium3Pref = (PayPreference) findPreference("get3Months");
			premium3Pref.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_perm_phone_msg_black_24dp));
			premium3Pref.setPayInfo(PurchaseRecord.findByProductId("premium_seasonal_version_3"));
			// legacyPricing switches the 3-month and year offers to the version_2 product ids. The
			// id given to setPayInfo and the id passed to purchaseProduct must come from the same
			// branch, or the price shown will not match the product bought.
			if (legacyPricing) {
				premium3Pref.setPayInfo(PurchaseRecord.findByProductId("premium_seasonal_version_2"));
			} else {
				premium3Pref.setPayInfo(PurchaseRecord.findByProductId("premium_seasonal_version_3"));
			}
			// Returning true consumes the click. The host activity is finished only when
			// MainActivity is reachable, and only after the purchase was started.
			premium3Pref.setOnPreferenceClickListener((preference) -> {
				if (hasActivity()) {
					if (legacyPricing) {
						getMainActivity().purchaseProduct("premium_seasonal_version_2");
					} else {
						getMainActivity().purchaseProduct("premium_seasonal_version_3");
					}
					getActivity().finish();
				}
				return true;
			});

			final PayPreference premiumYearPref = (PayPreference) findPreference("getYear");
			premiumYearPref.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_perm_phone_msg_black_24dp));
			if (legacyPricing) {
				premiumYearPref.setPayInfo(PurchaseRecord.findByProductId("premium_year_version_2"));
			} else {
				premiumYearPref.setPayInfo(PurchaseRecord.findByProductId("premium_year_version_4"));
			}
			premiumYearPref.setOnPreferenceClickListener((preference) -> {
				if (hasActivity()) {
					if (legacyPricing) {
						getMainActivity().purchaseProduct("premium_year_version_2");
					} else {
						getMainActivity().purchaseProduct("premium_year_version_4");
					}
					getActivity().finish();
				}
				return true;
			});
			// The 1-month and 1-week offers each use a single product id, whatever legacyPricing
			// is.
			final PayPreference premium1Pref = (PayPreference) findPreference("get1Month");
			premium1Pref.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_perm_phone_msg_black_24dp));
			premium1Pref.setPayInfo(PurchaseRecord.findByProductId("premium_month_version_2"));
			premium1Pref.setOnPreferenceClickListener((preference) -> {
				if (hasActivity()) {
					getMainActivity().purchaseProduct("premium_month_version_2");
					getActivity().finish();
				}
				return true;
			});
			final PayPreference premium0Pref = (PayPreference) findPreference("get1Week");
			premium0Pref.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_perm_phone_msg_black_24dp));
			premium0Pref.setPayInfo(PurchaseRecord.findByProductId("premium_week_version"));
			premium0Pref.setOnPreferenceClickListener((preference) -> {
				if (hasActivity()) {
					getMainActivity().purchaseProduct("premium_week_version");
					getActivity().finish();
				}
				return true;
			});

			// One listener is shared by all five promo entries, so each of them opens the same
			// premium video.
			Preference.OnPreferenceClickListener premiumPromoClickListener = (preference) -> {
				if (hasActivity()) {
					getMainActivity().openPremiumVideo();
				}
				return false;
			};

			Preference premiumPromoTrackPreference = (Preference) this.findPreference("premiumPromoTrack");
			premiumPromoTrackPreference.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_show_chart_black_24dp));
			premiumPromoTrackPreference.setOnPreferenceClickListener(premiumPromoClickListener);
			Preference premiumPromoRoutePreference = (Preference) this.findPreference("premiumPromoRoute");
			premiumPromoRoutePreference.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_barchart_black_24dp));
			premiumPromoRoutePreference.setOnPreferenceClickListener(premiumPromoClickListener);
			Preference premiumPromoAdsPreference = (Preference) this.findPreference("premiumPromoAds");
			premiumPromoAdsPreference.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_people_black_24dp));
			premiumPromoAdsPreference.setOnPreferenceClickListener(premiumPromoClickListener);
			Preference premiumPromoWeatherPreference = (Preference) this.findPreference("premiumPromoWeather");
			premiumPromoWeatherPreference.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_weather_black_24dp));
			premiumPromoWeatherPreference.setOnPreferenceClickListener(premiumPromoClickListener);
			Preference premiumPromoTidePreference = (Preference) this.findPreference("premiumPromoTide");
			premiumPromoTidePreference.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_waves_black_24dp));
			premiumPromoTidePreference.setOnPreferenceClickListener(premiumPromoClickListener);

			final ImageTextPreference premiumGiftPreference = (ImageTextPreference) this.findPreference("premiumGift");
			premiumGiftPreference.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_help_black_24dp));
			if (General.usedPremiumGift || (hasActivity() && !isPremium())) {
				infoScreen.removePreference(premiumGiftPreference);
			}
			// Using the gift saves usedPremiumGift through General.saveSettings before notifying
			// MainActivity. The check above then removes the entry on later openings.
			premiumGiftPreference.setOnPreferenceClickListener((preference) -> {
				if (hasActivity()) {
					General.usedPremiumGift = true;
					General.saveSettings();
					infoScreen.removePreference(premiumGiftPreference);
					getMainActivity().onPremiumGiftUsed();
					getActivity().finish();
				}
				return true;
			});


			ColorPreferenceCategory premiumCat = (ColorPreferenceCategory) findPreference("premium-categories");
			// Passing false also shows the toast for a pending code. Code 3 hides all four
			// purchase offers and wires the bundle-error entry to the bundle help. Any other
			// result, pending or not, removes the bundle-error entry.
			if (PremiumInfo.showPremiumStatus(false)) {
				if (General.lastSyncCount == 3) {
					premiumCat.removePreference(findPreference("getYear"));
					premiumCat.removePreference(findPreference("get3Months"));
					premiumCat.removePreference(findPreference("get1Month"));
					premiumCat.removePreference(findPreference("get1Week"));

					ImageTextPreference bundleErrorPreference = (ImageTextPreference) findPreference("bundle-error");
					bundleErrorPreference.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_help_black_24dp));
					bundleErrorPreference.setOnPreferenceClickListener((preference) -> {
						if (hasActivity()) {
							getMainActivity().showBundleHelp();
						}
						return false;
					});
				} else {
					premiumCat.removePreference(findPreference("bundle-error"));
				}
			} else {
				premiumCat.removePreference(findPreference("bundle-error"));
			}

			findPreference("terms").setOnPreferenceClickListener(preference -> {
				if (hasActivity()) {
					getMainActivity().showDisclaimer(false);
				}
				return true;
			});

			// Locale.equals needs an exact match, so only plain German or German-Germany keep the
			// two extra entries. For example de_AT or de_CH removes both.
			if (Locale.getDefault().equals(Locale.GERMAN) || Locale.getDefault().equals(Locale.GERMANY)) {
				findPreference("premiumDE").setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_mail_black_24dp));
				findPreference("premiumDE2").setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_flag_black_24dp));
			} else {
				ColorPreferenceCategory promoCategory = (ColorPreferenceCategory) findPreference("benefits");
				promoCategory.removePreference(findPreference("premiumDE"));
				promoCategory.removePreference(findPreference("premiumDE2"));
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstaneState) {
			// Applies the settings background colour and lets the view pad for system bars; a null
			// view from the superclass is returned unchanged.
			View view = super.onCreateView(inflater, container, savedInstaneState);
			if (view != null) {
				view.setBackgroundColor(this.getResources().getColor(R.color.settingsBG));
				view.setFitsSystemWindows(true);
			}
			return view;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// The up arrow starts a new SettingView activity instead of going back, and this
			// fragment's activity is not finished here.
			if (item.getItemId() == android.R.id.home) {
				Intent i = new Intent(getActivity(), SettingView.class);
				startActivity(i);
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

		/**
		 * Posts the code to voucher.php and answers through submitVoucher. On success the reply is
		 * parsed on a background thread as a JSON array, and the voucher field of its first object
		 * is passed on. A network error, an empty reply or a parse failure passes an empty string
		 * instead; for example, the reply [] makes getJSONObject(0) throw JSONException.
		 */
		public void requestVoucher(String course_id, VoucherPreference voucherPref) {
			ApiClient client = new ApiClient();
			client.addParam("code", course_id);
			client.setOnError(() -> voucherPref.submitVoucher(""));
			client.setOnSuccess(() -> AsyncTask.execute(() -> {
				String res = ApiClient.readResponse(client);
				if (res.isEmpty()) {
					voucherPref.submitVoucher("");
					return;
				}
				AppLog.debug("navship","Res " + res);
				JSONArray list = null;
				try {
					list = new JSONArray(res);
					JSONObject item = list.getJSONObject(0);
					String voucher = (String) item.get("voucher");
					voucherPref.submitVoucher(voucher);
				} catch (JSONException e) {
					AppLog.error("navship","Error parsing data " + e);
					voucherPref.submitVoucher("");
				}
			}));
			client.post("voucher.php");
		}

		/**
		 * Needs setActivity to have run, since getMainActivity is called without a check. The work
		 * is posted to the UI thread, so it can be called from a background thread. An empty
		 * product leaves the screen unchanged. Otherwise the voucher field is disabled and the
		 * hidden pay entry is added back, priced from PurchaseRecord and buying that product when
		 * clicked.
		 */
		public void addRedeemedOption(String product) {
			getMainActivity().runOnUiThread(() -> {
				EditTextPreference editCode = (EditTextPreference) findPreference("voucher");
				if (!product.isEmpty()) {
					editCode.setEnabled(false);

					// newPayPreference is null when the premium layout was loaded, because
					// onCreate returned before looking it up.
					if (newPayPreference != null) {
						ColorPreferenceCategory voucherCat = (ColorPreferenceCategory) findPreference("vouchers");
						voucherCat.addPreference(newPayPreference);
						newPayPreference.setPayInfo(PurchaseRecord.findByProductId(product));
						newPayPreference.setIcon(MarkerIcons.getDefaultTintedDrawable(R.drawable.ic_perm_phone_msg_black_24dp));
						newPayPreference.setOnPreferenceClickListener((preference) -> {
							getMainActivity().purchaseProduct(product);
							getActivity().finish();
							return true;
						});
					}
				}
			});
		}

		/**
		 * Sends the coupon code to coupons/useCoupon.php, plus the account username when one is
		 * set, and does nothing if no activity is held. A network error, an empty reply or a reply
		 * that is not a JSON object runs onError on the UI thread. A valid object goes to
		 * voucherPref.handleCouponResponse on the background thread that parsed it.
		 */
		public void redeemCoupon(String couponCode, VoucherPreference voucherPref, Runnable onError) {
			if(!hasActivity()) return;
			ApiClient client = new ApiClient();
			client.addParam("code", couponCode);

			String username = getMainActivity().accountSettings.username;
			if (username != null && !username.isEmpty()) {
				client.addParam("username", username);
			}

			client.setOnError(() -> getMainActivity().runOnUiThread(onError));
			client.setOnSuccess(() -> AsyncTask.execute(() -> {
				String res = ApiClient.readResponse(client);
				if (res.isEmpty()) {
					getMainActivity().runOnUiThread(onError);
					return;
				}
				AppLog.debug("navship", "Res " + res);
				try {
					JSONObject data = new JSONObject(res);
					voucherPref.handleCouponResponse(data);
				} catch ( JSONException e) {
					AppLog.error("navship","Error parsing data " + e);
					getMainActivity().runOnUiThread(onError);
				}
			}));
			client.post("coupons/useCoupon.php");
		}
	}
}
