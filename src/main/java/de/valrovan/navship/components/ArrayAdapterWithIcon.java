/*
 * Adapts an array of strings to select_dialog_item rows for dialog lists. Each row can carry a
 * leading tinted icon taken from a parallel array of drawable resource IDs. A static helper gives
 * an AlertDialog builder a centred title. Row styling reads the title colour from the MainActivity
 * registered through updateActivity. When no live activity is registered, rows are returned
 * exactly as ArrayAdapter built them.
 */
package de.valrovan.navship.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.valrovan.navship.MainActivity;
import de.valrovan.navship.R;
import app.map.MarkerIcons;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

/**
 * @noinspection unused
 */
public class ArrayAdapterWithIcon extends ArrayAdapter<String> {

    private static WeakReference<MainActivity> mainActivity;

    public static void updateActivity(MainActivity activity) {
        mainActivity = new WeakReference<>(activity);
    }

    private static boolean isValidInstance() {
        return mainActivity != null && mainActivity.get() != null;
    }

    private static MainActivity getInstance() {
        return mainActivity.get();
    }

    private final List<Integer> images;

    public ArrayAdapterWithIcon(Context context, String[] quests, Integer[] images) {
        super(context, R.layout.select_dialog_item, quests);
        // The list mirrors the given array, so text at index i is paired with images[i].
        this.images = Arrays.asList(images);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // The superclass binds the row's text; only colour, icon and padding are adjusted below.
        View view = super.getView(position, convertView, parent);
        if (isValidInstance()) {
            Resources res = getInstance().getResources();
            TextView textView = view.findViewById(R.id.textItem);
            textView.setTextColor(res.getColor(R.color.titles));

            // Rows past the end of the images list get their drawables cleared, because
            // convertView may be a recycled row that still shows an earlier icon. Example: with 3
            // texts and 2 images, row 2 shows no icon.
            if (images != null && position < images.size()) {
                int image;

                image = images.get(position);

                textView.setCompoundDrawablesRelativeWithIntrinsicBounds(MarkerIcons.getDefaultTintedDrawable(image), null, null, null);
            } else {
                textView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            }
            // 12 dp is converted to pixels for the screen density, e.g. 24 px at a density of 2.0.
            textView.setCompoundDrawablePadding(
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                            getContext().getResources().getDisplayMetrics()));
        }
        return view;
    }

    @SuppressWarnings("SameParameterValue")
    public static void setCustomTitle(String title, AlertDialog.Builder builder, Context context) {
        TextView tv = new TextView(context);
        tv.setText(title);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        // setPadding takes raw pixels, while setTextSize below is read as scaled sp.
        tv.setPadding(20, 36, 20, 2);
        tv.setTextSize(16);
        tv.setTextColor(context.getResources().getColor(R.color.titles));
        builder.setCustomTitle(tv);
    }

}
