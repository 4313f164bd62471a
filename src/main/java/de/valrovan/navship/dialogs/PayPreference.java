/*
 * Renders one payment option row in a preference screen: the constructor reads title, summary,
 * price, per-unit price, icon and a native flag from the android XML attributes, and onBindView
 * puts them into the inflated dialogpayoptionentry layout. When a PurchaseRecord has been set
 * through setPayInfo before binding, its data replaces the static texts, and an unacknowledged
 * record gets a per-month price computed from the displayed text. Icon loading and the quantity
 * wording both go through the MainActivity held in a static weak reference, so setMainActivity
 * must be called first. Without it loadIcon shows nothing and the title built from the record is
 * empty.
 */
package de.valrovan.navship.dialogs;

import app.map.MapUtils;
import app.map.AppLog;
import app.map.MarkerIcons;
import app.map.PurchaseRecord;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;

import java.lang.ref.WeakReference;

/**
 * Preference list item that shows a payment option with its price.
 */
public class PayPreference extends Preference {

    private final String title;
    private final String summary;
    private final String price;
    private final String priceSum;
    private final int iconResId;
    private boolean isNative;

    public PayPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A value of 0 means no icon, and onBindView then skips loadIcon.
        iconResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "icon", 0);

        // Each text attribute here may be a resource id or a literal string;
        // getAttributeResourceValue returns 0 for a literal or missing value, and then the raw
        // string, possibly null, is used instead.
        int titleRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
        if (titleRes == 0) {
            title = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
        } else {
            title = context.getString(titleRes);
        }

        int summaryRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "summary", 0);
        if (summaryRes == 0) {
            summary = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "summary");
        } else {
            summary = context.getString(summaryRes);
        }

        String label = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "label");
        // Only a label of "non-native" (any case) turns the flag off, which makes loadIcon tint
        // the icon through MarkerIcons; a missing label keeps it on.
        isNative = label == null || !label.equalsIgnoreCase("non-native");

        int priceRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "price", 0);
        if (priceRes == 0) {
            price = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "price");
        } else {
            price = context.getString(priceRes);
        }

        int priceSumRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "priceSum", 0);
        if (priceSumRes == 0) {
            priceSum = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "priceSum");
        } else {
            priceSum = context.getString(priceSumRes);
        }
    }

    private static MainActivity getMainActivity() {
        return (MainActivity) mainActivityRef.get();
    }

    private static boolean hasMainActivity(){
        return mainActivityRef != null && mainActivityRef.get() != null;
    }

    public static void setMainActivity(MainActivity mainActivity) {
        mainActivityRef = new WeakReference<>(mainActivity);
    }

    /**
     * Static and weak, so every PayPreference shares one activity and does not keep it alive; it
     * stays null until setMainActivity runs, which is why callers test it before getMainActivity.
     */
    private static WeakReference mainActivityRef;

    private PurchaseRecord payInfo;

    private TextView titleView, summaryView;

    /**
     * Load an icon and show it inside an ImageView on the UI thread.
     * @param resId The resource id of the icon.
     * @param isNative Whether the resource is set directly or loaded as a tinted drawable.
     * @param img The ImageView to add it to.
     */
    public void loadIcon(int resId, boolean isNative, ImageView img) {
        // Overwrites the field read by the UI-thread lambda, so the flag passed here wins over the
        // one parsed from XML.
        this.isNative = isNative;
        // The work hops to a background thread and then back to the UI thread through the
        // activity; if no activity is registered the icon is never set.
        AsyncTask.execute(() -> {
            if(hasMainActivity())
                getMainActivity().runOnUiThread(() -> {
                    if (img != null) {
                        if (this.isNative) {
                            img.setImageResource(resId);
                        } else {
                            Drawable d = MarkerIcons.getDefaultTintedDrawable(resId);
                            img.setImageDrawable(d);
                        }
                    }
                });
        });
    }

    public void setPayInfo(PurchaseRecord payInfo) {
        this.payInfo = payInfo;
    }

    /**
     * Builds the title from the record's quantity: a prefix from R.array.general index 18, then "
     * 1 " and the month string for quantity 1, " 1 " and the lifetime string for 0, or for example
     * " 6 " and the plural months string for 6. Returns an empty string when the record or the
     * activity is missing.
     */
    private String buildPriceText(PurchaseRecord info) {
        String pricing = "";
        if (info != null && mainActivityRef != null && getMainActivity() != null) {
            Resources r = getMainActivity().getResources();
            pricing = r.getStringArray(R.array.general)[18];

            if (info.getQuantity() == 1) {
                pricing += " 1 " + r.getString(R.string.product_month);
            } else if (info.getQuantity() == 0) {
                pricing += " 1 " + r.getString(R.string.product_lifetime);
            } else {
                pricing += " " + info.getQuantity() + " " + r.getString(R.string.product_months);
            }
        }

        return pricing;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        titleView = (TextView) view.findViewById(R.id.titleId);
        summaryView = (TextView) view.findViewById(R.id.summaryId);
        ImageView iconView = view.findViewById(R.id.icon);
        TextView priceView = view.findViewById(R.id.summaryId2);
        TextView priceSumView = view.findViewById(R.id.summaryId3);

        // Static XML texts are bound first; a set PurchaseRecord below overwrites title, summary
        // and the price fields.
        titleView.setText(MapUtils.capitalizeFirst(title));
        summaryView.setText(MapUtils.capitalizeFirst(summary));
        priceView.setText(price);
        priceSumView.setText(priceSum);

        if (iconResId != 0) loadIcon(iconResId, isNative, iconView);

        if (payInfo != null) {
            titleView.setText(MapUtils.capitalizeFirst(buildPriceText(payInfo)));
            summaryView.setText(MapUtils.capitalizeFirst(payInfo.getPrice()));

            if (!payInfo.isAcknowledged()) {
                // The record's purchase token text is shown in the price field and is then read
                // back from that view as the number for the per-month calculation.
                priceView.setText(payInfo.getPurchaseToken());
                try {
                    // Normalises a text like "11,99 €" to "11.99" by dropping the euro sign and
                    // whitespace and turning the decimal comma into a dot, so Float.parseFloat
                    // accepts it.
                    String priceText = priceView.getText().toString()
                            .replace("€", "").replace(" ", "").replace(",", ".");
                    priceText = priceText.replaceAll("\\s+", "");
                    // Divides by quantity and rounds to cents: 11.99 / 6 = 1.998, times 100 is
                    // 199.8, rounded to 200, back to 2.0, shown as "2,00€/" plus the month string.
                    float price = (float) Math.round(Float.parseFloat(priceText) / payInfo.getQuantity() * 100) / 100;
                    String priceSum = String.format("%.2f", price) + "€/" + getContext().getResources().getString(R.string.product_month);
                    // For quantity 0 the float division above yields Infinity instead of throwing,
                    // and this line discards that result in favour of the full price with the
                    // lifetime string.
                    priceSum = payInfo.getQuantity() < 1 ? priceText + "€/" + getContext().getResources().getString(R.string.product_lifetime) : priceSum;
                    priceSumView.setText(priceSum.replace(".", ","));
                } catch (Exception ex) {
                    priceSumView.setText("");
                    AppLog.error("mathship", "ERROR 1010: " + ex.getMessage());
                }
            }else{
                // An acknowledged record shows no prices and swaps the icon for the premium one.
                priceView.setText("");
                priceSumView.setText("");
                iconView.setImageResource(R.mipmap.premium_icon_foreground);
            }
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The base view is discarded; the row uses the dialogpayoptionentry layout, whose ids
        // onBindView looks up.
        super.onCreateView(parent);
        LayoutInflater v = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return v.inflate(R.layout.dialogpayoptionentry, parent, false);
    }
}
