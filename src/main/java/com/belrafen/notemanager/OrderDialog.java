/*
 * Shows a dialog for choosing which text field notes are sorted by and whether the order is
 * ascending or descending. The two choices are held in textOption and ascOption. They are seeded
 * from AppSettings on first creation or from the saved bundle after recreation, changed by the
 * radio-button click listener, and written back to AppSettings only when the positive button is
 * pressed. On confirm, the label passed in through setSortLabel is refreshed with the new ordering
 * text. Cancel simply dismisses, leaving the stored settings untouched.
 */
package com.belrafen.notemanager;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.belrafen.notemanager.utils.AppSettings;

public class OrderDialog extends DialogFragment {
	/**
	 * The inflated dialog layout. dialog is captured in onStart so the button listeners can
	 * dismiss it.
	 */
	View view;
	Dialog dialog = null;
	TextView sortLabel;
	int textOption = 0, ascOption = 0;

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
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}

	public void setSortLabel(TextView textView) {
		sortLabel = textView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pending, unconfirmed choices survive recreation, and onCreateDialog reads them back
		// under the same keys.
		outState.putInt("textOption", textOption);
		outState.putInt("ascOption", ascOption);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		view = getActivity().getLayoutInflater().inflate(R.layout.dialog_order_alphabet, null);
		if (savedInstanceState != null) {
			textOption = savedInstanceState.getInt("textOption");
			ascOption = savedInstanceState.getInt("ascOption");
		}
		else {
			textOption = AppSettings.alphaTextChoice;
			// Each group's child index equals the option value, so these values pick which button
			// is checked below.
			ascOption = AppSettings.alphaReverse;
		}
		((RadioButton) ((RadioGroup) view.findViewById(R.id.rbgroup_text)).
			getChildAt(textOption)).setChecked(true);
		((RadioButton) ((RadioGroup) view.findViewById(R.id.rbgroup_asc)).
			getChildAt(ascOption)).setChecked(true);
		// tags 0-2 select the text field, 3-4 the sort direction
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((RadioGroup) view.getParent()).clearCheck();
				((RadioButton) view).setChecked(true);
				// Clearing the parent group first leaves only the tapped button checked. Tags are
				// strings, so the tag "4" gives option 4, which falls in the else branch as
				// ascOption = 1.
				int option = Integer.parseInt((String) view.getTag());
				if (option < 3)
					textOption = option;
				else
					ascOption = option - 3;
			}
		};
		view.findViewById(R.id.rb_field_0).setOnClickListener(onClickListener);
		view.findViewById(R.id.rb_field_1).setOnClickListener(onClickListener);
		view.findViewById(R.id.rb_field_2).setOnClickListener(onClickListener);
		view.findViewById(R.id.rb_order_asc).setOnClickListener(onClickListener);
		view.findViewById(R.id.rb_order_desc).setOnClickListener(onClickListener);
		TextView negativeButton = view.findViewById(R.id.dialog_button_negative);
		negativeButton.setText(R.string.cancel);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		TextView positiveButton = view.findViewById(R.id.dialog_button_positive);
		positiveButton.setText(R.string.filter);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Saves both options, then rebuilds the label text from the stored settings, so
				// setSortLabel must have been called before this click.
				AppSettings.setAlphaOptions(textOption, ascOption);
				sortLabel.setText(AppSettings.getOrderByLabel(getContext()));
				dialog.dismiss();
			}
		});
		builder.setView(view);
		ConstraintLayout customTitleView = (ConstraintLayout) View.inflate(getContext(), R.layout.dialog_title, null);
		((TextView) customTitleView.findViewById(R.id.dialog_title)).setText(R.string.dialog_reorder_title);
		builder.setCustomTitle(customTitleView);
		return builder.create();
	}
}
