/*
 * Dialog preference that edits an integer through a seek bar with plus and minus buttons and shows
 * it with a unit-specific formatter. Progress and value are linked by value = progress * step -
 * offset * step, clamped at the minimum, and onBindDialogView applies the inverse progress = value
 * / step + offset. The unit comes from the android text attribute or setUnit and selects a
 * formatter in updateValueText. showDialog routes the positive button to onClick, which passes the
 * value to the change listener and dismisses the dialog.
 */
package de.valrovan.navship.dialogs;

import app.map.MarkerIcons;
import app.map.DisplayUtils;
import app.map.AppState;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import de.valrovan.navship.R;
import de.valrovan.navship.settings.General;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    private SeekBar seekBar;
    private TextView valueView;

    private int value = 0;
    private final int maxValue, defaultValue;

    private int step = 1;
    private int offset = 0;
    private double minValue = 0;

    /**
     * Chooses the formatter in updateValueText, compared ignoring case.
     */
    private String unit;
    private final String dialogMessage;

    /**
     * Converts progress to a value and shows it; with step 5, offset 2 and progress 10 the value
     * is 50 - 10 = 40, and with a minimum of 3 anything under 15 - 10 = 5 is raised to 5.
     */
    private void updateValueText(int prog) {
        int val = prog * step - offset * step;
        if (val < minValue * step - offset * step) {
            val = (int) Math.round(minValue * step - offset * step);
        }
        if (unit != null) {
            // Currency values are in hundredths: 250 becomes "2.5", padded to "2.50" because it is
            // shorter than four characters, then followed by a space and the currency.
            if (unit.equalsIgnoreCase(General.currency)) {
                String euros = String.valueOf(val / 100.);
                euros = euros.length() < 4 ? euros + "0" : euros;
                euros = euros + " " +General.currency;
                valueView.setText(euros);
                return;
            } else if (unit.equalsIgnoreCase("m")) {
                // Distance
                valueView.setText(AppState.formatLength(val));
                return;
            }else if (unit.equalsIgnoreCase("l/h")) {
                // Volume per hour
                valueView.setText(AppState.formatVolume(val)+"/h");
                return;
            }else if (unit.equalsIgnoreCase("cm")) {
                // Small Distance
                valueView.setText(AppState.formatSmallLength(val));
                return;
            }else if (unit.equalsIgnoreCase("km")) {
                valueView.setText(AppState.formatNauticalDistance(val));
                return;
            }else if (unit.equalsIgnoreCase("ltr")) {
                // Volume
                valueView.setText(AppState.formatVolume(val));
                return;
            }else if (unit.equalsIgnoreCase("pricePerLiter")) {
                // Fuel Price
                valueView.setText(AppState.formatFuelPrice(val));
                return;
            }
        }
        // A unit not matched above, or no unit, shows the bare integer.
        valueView.setText(String.valueOf(val));
    }

    public void setValue(int val) {
        value = val;
    }

    public void setMinimum(double min){
        this.minValue = min;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        int dialogMessageRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "dialogMessage", 0);
        if (dialogMessageRes == 0) {
            dialogMessage = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "dialogMessage");
        } else {
            dialogMessage = context.getString(dialogMessageRes);
        }

        // The unit is read from the android text attribute, as a resource or a literal.
        int unitRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
        if (unitRes == 0) {
            unit = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
        } else {
            unit = context.getString(unitRes);
        }

        this.defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
        this.maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        seekBar.setMax(maxValue);
        // Inverse of the formula in updateValueText: value 40 with step 5 and offset 2 gives
        // progress 8 + 2 = 10. DialogPreference calls this after onCreateDialogView, so this
        // progress replaces the one set there and, when it differs, refreshes the text through
        // onProgressChanged.
        seekBar.setProgress(value / step + offset);
    }

    @Override
    public void onClick(View view) {
        // Same conversion and minimum clamp as updateValueText, so the value passed on matches
        // what was displayed.
        value = seekBar.getProgress() * step - offset * step;
        if(value < minValue * step - offset * step) {
            value = (int) Math.round(minValue * step - offset * step);
        }
        // The value only reaches the change listener; nothing here persists it.
        callChangeListener(value);
        getDialog().dismiss();
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout.LayoutParams params;
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(0, 6, 6, 6);

        TextView msg = new TextView(getContext());
        msg.setPadding(30, 10, 30, 10);
        msg.setTextSize(12);
        msg.setTextColor(getContext().getColor(R.color.text_default));
        msg.setGravity(Gravity.CENTER_HORIZONTAL);
        if (dialogMessage != null)
            msg.setText(dialogMessage);
        layout.addView(msg);

        int spacerSize = Math.round(DisplayUtils.dpToPx(10));
        valueView = new TextView(getContext());
        valueView.setGravity(Gravity.CENTER_HORIZONTAL);
        valueView.setTextSize(20);
        valueView.setPadding(spacerSize, spacerSize / 2, spacerSize, spacerSize);
        valueView.setTextColor(getContext().getColor(R.color.text_default));

        LinearLayout layoutSeek = new LinearLayout(getContext());
        layoutSeek.setOrientation(LinearLayout.HORIZONTAL);
        layoutSeek.setPadding(0, 6, 6, 6);

        ImageView labelPlus = new ImageView(getContext());
        labelPlus.setImageDrawable(MarkerIcons.getScaledTintedDrawable(R.drawable.plus, 26));
        labelPlus.setPadding(spacerSize, spacerSize, spacerSize, spacerSize);

        ImageView labelMinus = new ImageView(getContext());
        labelMinus.setImageDrawable(MarkerIcons.getScaledTintedDrawable(R.drawable.minus, 26));
        labelMinus.setPadding(spacerSize, spacerSize, spacerSize, spacerSize);

        seekBar = new SeekBar(getContext());
        seekBar.setOnSeekBarChangeListener(this);

        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutSeek.addView(labelMinus, params);
        layoutSeek.addView(valueView, params);
        layoutSeek.addView(labelPlus, params);
        layoutSeek.setGravity(Gravity.CENTER_HORIZONTAL);

        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(layoutSeek, params);

        params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(seekBar, params);

        seekBar.setMax(maxValue);
        seekBar.setProgress(value / step);

        labelPlus.setOnClickListener(view -> {
            int planned = seekBar.getProgress() + 1;
            // From below the minimum one press jumps to one above it; presses stop once progress
            // reaches maxValue.
            if(planned < minValue) planned = (int) Math.round(minValue) + 1;
            if (seekBar.getProgress() < maxValue)
                seekBar.setProgress(planned);
        });
        labelMinus.setOnClickListener(view -> {
            if(seekBar.getProgress()>minValue) {
                seekBar.setProgress(seekBar.getProgress() - 1);
            }
        });

        // Fills the text before any progress callback has fired, using value / step as progress
        // without the offset.
        updateValueText(value / step);

        return layout;
    }

    @Override
    public void onProgressChanged(SeekBar seek, int newValue, boolean fromUser) {
        updateValueText(newValue);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
    }

    @Override
    public void showDialog(Bundle state) {
        super.showDialog(state);
        // The dialog exists only after super.showDialog; a failed cast or missing button is
        // printed and leaves the default handler in place.
        try {
            ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);
        if (restoreValue) {
            // On restore, reads the stored int with the defaultValue attribute as fallback;
            // without persistence the value starts at 0.
            value = shouldPersist() ? getPersistedInt(this.defaultValue) : 0;
        } else {
            // The default given here must be an Integer, since it is cast and unboxed directly.
            value = (Integer) defaultValue;
        }
    }
}
