/*
 * Asks the user for a password in a dialog whose title, message and confirm-button text are
 * resource ids passed through setTexts and kept across recreation in the saved bundle. A text
 * watcher recomputes passwordValid and the confirm button's color on every edit, and onStart
 * repeats that check so a restored field shows the right state. Confirming is ignored until the
 * entry is valid. Once it is valid, confirming hides the keyboard, calls the host activity's
 * PasswordListener and dismisses. The listener can read the trimmed entry with getPassword and
 * tell which request it answers from getPositiveButtonRes.
 */
package com.belrafen.notemanager;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.belrafen.notemanager.utils.AppSettings;

public class PasswordDialog extends DialogFragment {
	private int titleRes, messageRes, positiveButtonRes;
	private EditText passwordEdit;
	PasswordListener listener;
	Resources resources;
	Context context;
	/**
	 * Kept in step with the field length by updatePositiveButton, and checked by the confirm click
	 * instead of the text.
	 */
	boolean passwordValid = false;
	Dialog dialog = null;
	View dialogView;
	TextView positiveButton;

	public interface PasswordListener {
		void onDialogDone(DialogFragment dialog);
	}

	@Override
	public void onDestroyView() {
		// keep a retained dialog from being dismissed on configuration change
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		dialog = getDialog();
		if (dialog != null && dialog.getWindow() != null) {
			dialog.setCanceledOnTouchOutside(true);
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		}
		// onCreateDialog has already run, so positiveButton exists; the button follows the text
		// already in the field.
		updatePositiveButton(passwordEdit.getText().length());
	}

	public void setTexts(int titleResId, int messageId, int positiveButtonId) {
		titleRes = titleResId;
		messageRes = messageId;
		positiveButtonRes = positiveButtonId;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The attaching context must implement PasswordListener; otherwise attaching fails with a
		// ClassCastException naming that context.
		try {
			listener = (PasswordListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement NoticeDialogListener");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("title", titleRes);
		outState.putInt("msg", messageRes);
		outState.putInt("posButton", positiveButtonRes);
	}

	String getPassword() {
		// Trimmed, so surrounding spaces are dropped here though they still count toward the
		// length check: "  abcdef  " enables the button (10 characters) yet returns "abcdef".
		return passwordEdit.getText().toString().trim();
	}

	int getPositiveButtonRes() {
		return positiveButtonRes;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		context = requireContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		resources = context.getResources();
		// On recreation the resource ids come from the bundle, since setTexts is not called again
		// on the new instance.
		if (savedInstanceState != null) {
			titleRes = savedInstanceState.getInt("title");
			messageRes = savedInstanceState.getInt("msg");
			positiveButtonRes = savedInstanceState.getInt("posButton");
		}
		dialogView = View.inflate(context, R.layout.dialog_pwd, null);
		TextView message = dialogView.findViewById(R.id.dialog_pwd_text);
		// A message id of 0 hides the message view entirely.
		if (messageRes == 0)
			message.setVisibility(View.GONE);
		else {
			message.setText(messageRes);
			message.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_sp17));
		}
		passwordEdit = dialogView.findViewById(R.id.dialog_pwd_edit);
		passwordEdit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			public void afterTextChanged(Editable s) {
				updatePositiveButton(s.length());
			}
		});
		passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done on the soft keyboard only hides the keyboard and drops focus, returning
				// true to consume the action; it does not confirm the dialog. Other actions return
				// false and get default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null)
						//hide keyboard
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					//clear focus
					v.clearFocus();
					return true;
				}
				return false;
			}
		});
		TextView negativeButton = dialogView.findViewById(R.id.dialog_button_negative);
		negativeButton.setText(R.string.cancel);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		positiveButton = dialogView.findViewById(R.id.dialog_button_positive);
		positiveButton.setText(positiveButtonRes);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (passwordValid) {
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null)
						// hide keyboard
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					// The listener runs before dismiss, while passwordEdit still holds the entry
					// it may read.
					listener.onDialogDone(PasswordDialog.this);
					dialog.dismiss();
				}
			}
		});
		builder.setView(dialogView);
		ConstraintLayout customTitleView = (ConstraintLayout) View.inflate(context,
				R.layout.dialog_title, null);
		((TextView) customTitleView.findViewById(R.id.dialog_title)).setText(titleRes);
		ImageView icon = customTitleView.findViewById(R.id.dialog_title_icon);
		icon.setImageResource(R.drawable.ic_private_small);
		icon.setColorFilter(ContextCompat.getColor(context, R.color.textBlack));
		icon.setVisibility(View.VISIBLE);
		builder.setCustomTitle(customTitleView);
		return builder.create();
	}
	// the password is accepted only when it is longer than 7 characters
	private void updatePositiveButton(int textLength) {
		// Valid entries get the active color. Otherwise the button turns the hint color in dark
		// theme and gray in light theme to show it is inactive.
		if (textLength > 7) {
			passwordValid = true;
			positiveButton.setTextColor(AppSettings.activeColor);
		}
		else {
			passwordValid = false;
			if (AppSettings.darkTheme)
				positiveButton.setTextColor(AppSettings.hintTextColor);
			else
				positiveButton.setTextColor(AppSettings.grayColor);
		}
	}

}
