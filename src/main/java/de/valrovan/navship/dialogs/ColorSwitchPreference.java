/*
 * Switch preference whose thumb and track are tinted by state, and whose title and summary get
 * fixed colours and capitalized text. On each bind it searches the row's view tree for the first
 * Switch and the first two TextViews and caches them in fields. It then tints them and installs
 * its own checked-change listener, so the stored value and the tint follow each toggle.
 * applyColors reads those cached fields, so it only has an effect after a bind has found them.
 */
package de.valrovan.navship.dialogs;

import app.map.MapUtils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import de.valrovan.navship.R;

public class ColorSwitchPreference extends SwitchPreference {

    Switch switchView;

    TextView titleView;
    TextView summaryView;

    public ColorSwitchPreference(Context context) {
        super(context);
    }

    public ColorSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ColorSwitchPreference(Context context, AttributeSet attrs,
                                 int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * While enabled, thumb and track are multiplied with green when checked and grayed when
     * unchecked. A disabled switch gets the disabled colour whatever its checked state. Any
     * exception is printed, and the colours stay as they were.
     */
    private void applyColors(boolean isChecked, boolean isEnabled) {
        try {
            Resources res = this.getContext().getResources();
            int colorChecked = res.getColor(R.color.green);
            int colorUnchecked = res.getColor(R.color.grayed);

            if (titleView != null)
                titleView.setTextColor(res.getColor(R.color.light_grayed));

            if (summaryView != null)
                summaryView.setTextColor(res.getColor(R.color.item_summary));

            if (isEnabled) {
                switchView.getThumbDrawable().setColorFilter(isChecked ? colorChecked : colorUnchecked, PorterDuff.Mode.MULTIPLY);
                switchView.getTrackDrawable().setColorFilter(isChecked ? colorChecked : colorUnchecked, PorterDuff.Mode.MULTIPLY);
            } else {
                switchView.getThumbDrawable().setColorFilter(res.getColor(R.color.disabled), PorterDuff.Mode.MULTIPLY);
                switchView.getTrackDrawable().setColorFilter(res.getColor(R.color.disabled), PorterDuff.Mode.MULTIPLY);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Depth-first in child order: a nested group is searched before later siblings, and the first
     * Switch found wins; returns null when none exists.
     */
    private Switch findSwitch(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View view = container.getChildAt(i);
            if (view instanceof Switch) return (Switch) view;
            else if (view instanceof ViewGroup) {
                Switch foundView = findSwitch((ViewGroup) view);
                if (foundView != null) return foundView;
            }
        }
        return null;
    }

    /**
     * Same depth-first order as findSwitch; exclude lets the second search skip the title and
     * return the next TextView, which the bind treats as the summary.
     */
    private TextView findTextView(ViewGroup container, TextView exclude){
        for (int i = 0; i < container.getChildCount(); i++) {
            View view = container.getChildAt(i);
            if (view instanceof TextView && view != exclude) return (TextView) view;
            else if (view instanceof ViewGroup) {
                TextView foundView = findTextView((ViewGroup) view, exclude);
                if (foundView != null) return foundView;
            }
        }
        return null;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        ViewGroup container = (ViewGroup) view;

        switchView = findSwitch(container);
        // Relies on the row layout placing the title before the summary in view order.
        titleView = findTextView(container, null);
        summaryView = findTextView(container, titleView);

        if (switchView != null) {
            applyColors(switchView.isChecked(), switchView.isEnabled());

            ColorSwitchPreference localRef = this;
            // When callChangeListener rejects the change, the switch is flipped back; that revert
            // fires this listener again with the old value. Only an accepted change is stored with
            // setChecked and retinted.
            switchView.setOnCheckedChangeListener((view1, isChecked) -> {
                if (!localRef.callChangeListener(isChecked)) {
                    view1.setChecked(!isChecked);
                    return;
                }
                localRef.setChecked(isChecked);
                localRef.applyColors(isChecked, localRef.switchView.isEnabled());
            });
        }

        titleView.setText(MapUtils.capitalize(getTitle()));
        summaryView.setText(MapUtils.capitalize(getSummary()));
    }
}
