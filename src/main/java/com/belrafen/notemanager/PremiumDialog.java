/*
 * Shows a message with "later" and "check" buttons. The message resource id comes from setMessage
 * and is kept in the saved bundle. The default of -1 means no message was set: onCreateDialog then
 * raises dismissImmediately, and onStart closes the dialog at once. The check button calls the
 * host activity's PremiumListener before dismissing, while later only dismisses.
 */
package com.belrafen.notemanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

public class PremiumDialog extends DialogFragment {
	/**
	 * Set in onCreateDialog and read in onStart, where the dialog exists and can be dismissed.
	 */
	private boolean dismissImmediately = false;
	int messageRes = -1;
	PremiumListener listener;
	Dialog dialog = null;

	public interface PremiumListener {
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
		if (dialog != null && dialog.getWindow() != null)
			if (dismissImmediately) dialog.dismiss();
			else {
				dialog.setCanceledOnTouchOutside(true);
				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			}
	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			// Attaching fails with a ClassCastException if the context does not implement
			// PremiumListener.
			listener = (PremiumListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement NoticeDialogListener");
		}
	}

	public void setMessage(int msg) {
		messageRes = msg;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("msg", messageRes);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context context = requireContext();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The restored value can itself be -1, so a dialog shown without a message also closes
		// again after recreation.
		if (savedInstanceState != null)
			messageRes = savedInstanceState.getInt("msg");
		// without a message the dialog closes as soon as it is shown
		if (messageRes == -1)
			dismissImmediately = true;
		View dialogView = View.inflate(context, R.layout.dialog_premium, null);
		TextView message = dialogView.findViewById(R.id.dialog_premium_msg);
		if (messageRes != -1)
			message.setText(messageRes);
		TextView negativeButton = dialogView.findViewById(R.id.dialog_button_negative);
		negativeButton.setText(R.string.later);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		TextView positiveButton = dialogView.findViewById(R.id.dialog_button_positive);
		positiveButton.setText(R.string.check);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onDialogDone(PremiumDialog.this);
				dialog.dismiss();
			}
		});
		builder.setView(dialogView);
		ConstraintLayout customTitleView = (ConstraintLayout) View.inflate(context,
				R.layout.dialog_title, null);
		((TextView) customTitleView.findViewById(R.id.dialog_title)).setText(R.string.dialog_premium_title);
		// Only visibility is changed here, so the icon shows whatever image the title layout
		// supplies.
		customTitleView.findViewById(R.id.dialog_title_icon).setVisibility(View.VISIBLE);
		builder.setCustomTitle(customTitleView);
		return builder.create();
	}

}
