/*
 * Subclasses implement onConfirm, which receives the entered text when the positive button is
 * pressed. The builder itself serves as the click listener for both buttons, and callers can
 * prefill the field through getEditText before showing the dialog.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.widget.EditText;

import de.valrovan.navship.R;

// Convenience class for building dialogs that accept a single user-entered "string" or "text" value
// as input data.

public abstract class TextInputDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {
    private final EditText editText;

    protected TextInputDialog(final Context context, final int titleId, final int messageId, final boolean isPasswordField) {
        // The dialog is themed through a wrapper, while the edit field below is created from the
        // plain context.
        super(new ContextThemeWrapper(context, R.style.DialogStylePositive));

        // Zero stands for no resource, which makes the title and the message optional.
        if (titleId != 0) {
            setTitle(titleId);
        }

        if (messageId != 0) {
            setMessage(messageId);
        }

        editText = new EditText(context);
        editText.setPadding(70, 30, 150, 70);
        editText.setTextColor(context.getResources().getColor(R.color.textColor));
        editText.setBackgroundColor(context.getResources().getColor(R.color.dialogBackground));
        // Password mode combines the text class with the password variation, so the input is
        // masked.
        if (isPasswordField) editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        setView(editText);

        setPositiveButton(context.getResources().getString(R.string.ok), this);
        setNegativeButton(context.getResources().getString(R.string.cancel), this);
    }

    private void dismissDialog(final DialogInterface dialog){
        dialog.dismiss();
    }

    public abstract boolean onConfirm(String text);

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The value onConfirm returns decides whether dismiss is called here.
            if (onConfirm(editText.getText().toString())) {
                dialog.dismiss();
            }
        } else {
            dismissDialog(dialog);
        }
    }

    public EditText getEditText() {
        return editText;
    }
}
