/*
 * Dialog preference for picking a value in tenths with a seek bar, plus and minus buttons and a
 * formatted speed readout. Stored values are ten times the shown number: setDisplayedValue and
 * onSetInitialValue multiply by ten, and onProgressChanged divides by ten before formatting.
 * showDialog replaces the positive button's handler with onClick, which clamps the progress to the
 * minimum, hands it to callChangeListener and closes the dialog itself. The bar is built in
 * onCreateDialogView and then resized by onBindDialogView, which DialogPreference calls right
 * after it.
 */
package de.valrovan.navship.dialogs;

import app.map.MarkerIcons;
import app.map.DisplayUtils;
import app.map.AppState;
import app.map.AppLog;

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

public class SeekBarFinePreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {
    private SeekBar seekBar;
    private TextView valueView;

    /**
     * Held in tenths of the shown value, for example 25 for 2.5.
     */
    private int progressValue = 0;
    private final int maxValue;
    private int defaultValue;

    /**
     * No method in this class changes step or offset, so the step and offset terms in the formulas
     * below reduce to the plain progress with a minimum clamp.
     */
    private int step = 1;
    private int offset = 0;
    private double minValue = 0;

    private final String dialogMessage;

    public void setDisplayedValue(double value) {
        // Rounds to the nearest tenth: 2.46 becomes 24.6, stored as 25.
        progressValue = (int) Math.round((value * 10));
    }

    public void setMinimum(double min){
        this.minValue = min;
    }

    /**
     * Takes the value already in tenths, unlike setDisplayedValue.
     */
    public void setDefaultValue(int value) {
        progressValue = value;
        defaultValue = value;
    }

    public SeekBarFinePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        int dialogMessageRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "dialogMessage", 0);
        if (dialogMessageRes == 0) {
            dialogMessage = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "dialogMessage");
        } else {
            dialogMessage = context.getString(dialogMessageRes);
        }

        this.defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
        this.maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        // Runs after onCreateDialogView, so this maximum of ten times the max attribute replaces
        // the one set there; a max of 30 allows progress up to 300.
        seekBar.setMax(maxValue * 10);
        seekBar.setProgress(progressValue / step + offset);
    }

    @Override
    public void onClick(View view) {
        // Progress below the minimum is raised to it, so with a minimum of 5 a progress of 2
        // becomes 5.
        progressValue = seekBar.getProgress() * step - offset * step;
        if(progressValue < minValue * step - offset * step) {
            progressValue = (int) Math.round(minValue * step - offset * step);
        }
        // The value only goes to the change listener; nothing here persists it.
        callChangeListener(progressValue);
        // Closing is done here because the positive button's own handler was replaced in
        // showDialog.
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
        msg.setGravity(Gravity.CENTER_HORIZONTAL);
        if (dialogMessage != null)
            msg.setText(dialogMessage);
        layout.addView(msg);

        int spacerSize = Math.round(DisplayUtils.dpToPx(10));
        valueView = new TextView(getContext());
        valueView.setGravity(Gravity.CENTER_HORIZONTAL);
        valueView.setTextSize(20);
        valueView.setPadding(spacerSize, spacerSize / 2, spacerSize, spacerSize);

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
        seekBar.setProgress(progressValue / step);

        labelPlus.setOnClickListener(view -> {
            int planned = seekBar.getProgress() + 1;
            // From below the minimum one press jumps to one above it; presses stop once progress
            // reaches ten times the max.
            if(planned < minValue) planned = (int) Math.round(minValue) + 1;
            if (seekBar.getProgress() < (maxValue * 10))
                seekBar.setProgress(planned);
        });
        labelMinus.setOnClickListener(view -> {
            // Minus stops at the minimum, comparing raw progress with minValue.
            if(seekBar.getProgress() > minValue) {
                seekBar.setProgress(seekBar.getProgress() - 1);
            }
        });

        return layout;
    }

    @Override
    public void onProgressChanged(SeekBar seek, int newValue, boolean fromUser) {
        int valInt = newValue * step - offset * step;
        if(valInt < minValue * step - offset * step) {
            valInt = (int) Math.round(minValue * step - offset * step);
        }
        // Progress is in tenths, so 55 becomes 5.5, which is multiplied by 1.852 to 10.186 before
        // AppState.formatSpeed renders it.
        double val = valInt / 10.;
        valueView.setText(AppState.formatSpeed(val * 1.852));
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
        int initValue = 0;
        if (defaultValue != null) {
            AppLog.error("VALUE", defaultValue.toString());
            // The default may arrive as text or a number and is read as a float in tenths, so
            // "2.5" gives 25.
            initValue = Math.round(Float.parseFloat(String.valueOf(defaultValue)) * 10);
        }
        int defValue = this.defaultValue * 10;

        super.onSetInitialValue(restoreValue, initValue);
        // On restore the value comes from the integer defaultValue attribute times ten, not from a
        // stored preference.
        if (restoreValue) {
            this.progressValue = defValue;
        } else {
            this.progressValue = initValue;
        }
    }
}
