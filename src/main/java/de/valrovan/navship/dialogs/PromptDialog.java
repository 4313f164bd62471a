/*
 * Builds an alert dialog with a single text field and OK and Cancel buttons, both handled by this
 * class's onClick. A subclass supplies onOkClicked, which gets the entered text and by its return
 * value decides whether dismiss is called. The password flag masks what is typed.
 */
package de.valrovan.navship.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.widget.EditText;

import de.valrovan.navship.R;

public abstract class PromptDialog extends AlertDialog.Builder implements DialogInterface.OnClickListener {
	private final EditText input;
	public EditText getInput() {
		return input;
	}

	protected PromptDialog(Context context, int title, int desc, boolean password) {
		// Only the dialog uses the themed wrapper; the EditText below is built from the plain
		// context.
		super(new ContextThemeWrapper(context, R.style.AppBaseTheme));
		// A resource id of 0 means no title or message is set.
		if (title != 0) setTitle(title);
		if (desc != 0) setMessage(desc);
		input = new EditText(context);
		input.setPadding(70, 30, 150, 70);
		input.setTextColor(context.getResources().getColor(R.color.titles));
		input.setBackgroundColor(context.getResources().getColor(R.color.backgroundLowerContrast));
		if (password) {
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		setView(input);
		setPositiveButton(context.getResources().getString(R.string.ok), this);
		setNegativeButton(context.getResources().getString(R.string.cancel), this);
	}

	private void onCancelClicked(DialogInterface dialog) {
		dialog.dismiss();
	}

	@Override
	public void onClick(DialogInterface dialog, int buttonPressed) {
		// Any button other than the positive one, which here can only be Cancel, dismisses the
		// dialog.
		if (buttonPressed == AlertDialog.BUTTON_POSITIVE) {
			// dismiss is called only when onOkClicked returns true.
			if (onOkClicked(input.getText().toString())) {
				dialog.dismiss();
			}
		} else {
			onCancelClicked(dialog);
		}
	}

	public abstract boolean onOkClicked(String input);
}
