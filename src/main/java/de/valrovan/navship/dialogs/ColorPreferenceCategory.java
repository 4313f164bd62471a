/*
 * Styles a preference category header: on each bind the title text is recoloured green, padded
 * from the left by indent dp converted to pixels and rounded, and replaced with a capitalized copy
 * of the category title.
 */
package de.valrovan.navship.dialogs;

import app.map.DisplayUtils;
import app.map.MapUtils;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import de.valrovan.navship.R;

public class ColorPreferenceCategory extends PreferenceCategory {
    /**
     * Left padding of the title in dp; a change only shows on the next bind, because onBindView
     * reads it there.
     */
    public int indent = 12;

    public ColorPreferenceCategory(Context context) {
        super(context);
    }

    public ColorPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        final TextView titleView = view.findViewById(android.R.id.title);
        titleView.setTextColor(getContext().getResources().getColor(R.color.green));
        titleView.setPadding(Math.round(DisplayUtils.dpToPx(indent)), 0, 0, 0);
        titleView.setText(MapUtils.capitalize(getTitle()));
    }
}
