/*
 * Builds a single-choice list of radio buttons from the labels array, checks the one matching the
 * current setting, and applies a choice the moment a button is tapped. Configuration comes from
 * the setters before showing, is saved in onSaveInstanceState, and is read back in onCreateDialog
 * after recreation. A tap stores the index under optionKey through AppSettings. It then writes
 * texts[index] into the view given by setValueView, or notifies the host's OptionSelectedListener
 * when there is none, and dismisses. The listener can read the chosen index through
 * getOptionValue.
 */
package com.belrafen.notemanager;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.belrafen.notemanager.utils.AppSettings;

public class RadioOptionsDialog extends DialogFragment {
	/**
	 * optionValue is the chosen index, -1 until set or picked. It also serves as the preselected
	 * button when the stored setting is -1.
	 */
	private int titleRes, optionValue = -1, iconRes;
	int optionKey;
	private String[] labels, texts;
	private boolean hasIcon = false;
	private TextView valueView;
	private Dialog dialog = null;
	private ScrollView scrollView;
	/**
	 * The button checked on creation, which onResume scrolls into view.
	 */
	private RadioButton checkedButton;
	private OptionSelectedListener optionListener;

	public interface OptionSelectedListener {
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
	public void onResume() {
		super.onResume();
		if (checkedButton != null)
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(0, checkedButton.getTop());
				}
			});
	}

	@Override
	public void onStart() {
		super.onStart();
		dialog = getDialog();
		if (dialog != null && dialog.getWindow() != null) {
			// An outside touch does not close this dialog.
			dialog.setCanceledOnTouchOutside(false);
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A listener is needed only when no value view was set, and the cast throws if the host
		// lacks OptionSelectedListener. valueView is not saved in the bundle, so a recreated
		// instance also takes this branch.
		if (valueView == null)
			try {
				optionListener = (OptionSelectedListener) context;
			} catch (ClassCastException e) {
				throw new ClassCastException(context.toString()
						+ " must implement NoticeDialogListener");
			}
	}

	void setValueView(TextView textView) {
		valueView = textView;
	}
	void setLabels(String[] labels) {
		this.labels = labels;
	}
	void setTexts(String[] texts) {
		this.texts = texts;
	}
	public void setIcon(int icon) {
		iconRes = icon;
		hasIcon = true;
	}
	void setOptionKey(int key) {
		optionKey = key;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("title", titleRes);
		outState.putStringArray("labels", labels);
		outState.putStringArray("texts", texts);
		outState.putInt("optionKey", optionKey);
		outState.putInt("optionValue", optionValue);
		// The icon key is written only after setIcon was called, and on restore its presence alone
		// sets hasIcon.
		if (hasIcon)
			outState.putInt("icon", iconRes);
	}
	void setOptionValue(int optionValue) {
		this.optionValue = optionValue;
	}

	public void setTitleRes(int resid) {
		titleRes = resid;
	}

	int getOptionValue() {
		return optionValue;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context context = requireContext();
		final View dialogView = View.inflate(context, R.layout.dialog_options, null);
		scrollView = dialogView.findViewById(R.id.radio_group_scroll);
		RadioGroup radioGroup = dialogView.findViewById(R.id.radio_group);
		Resources resources = getResources();
		// Vertical padding is four times dp5Px and right padding is dp50Px. Left padding uses a
		// dedicated dimension below API 17 and dp50Px from API 17 on.
		int rbHeight = 4 * AppSettings.dp5Px;
		int rbPadRight = AppSettings.dp50Px;
		int rbTextSize = (int) resources.getDimension(R.dimen.text_sp17);
		int rbPadLeft;
		rbPadLeft = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ? 
			(int) resources.getDimension(R.dimen.rbPaddingLeftAPI16) : 
			AppSettings.dp50Px;
		int rbTextColor = ContextCompat.getColor(context, R.color.textDialog);
		if (savedInstanceState != null) {
			titleRes = savedInstanceState.getInt("title");
			labels = savedInstanceState.getStringArray("labels");
			texts = savedInstanceState.getStringArray("texts");
			optionKey = savedInstanceState.getInt("optionKey");
			optionValue = savedInstanceState.getInt("optionValue");
			hasIcon = savedInstanceState.containsKey("icon");
			if (hasIcon)
				iconRes = savedInstanceState.getInt("icon");
		}
		if (labels == null) labels = new String[0];
		if (texts == null) texts = new String[0];
		// Preselection comes from the stored setting, falling back to the caller's optionValue
		// when that is -1. With a stored -1 and optionValue 2, the third button starts checked. If
		// both are -1, none is checked and checkedButton stays null.
		int checked = AppSettings.getSettingInt(optionKey);
		if (checked == -1)
			checked = optionValue;
		int size = labels.length;
		for (int i = 0; i < size; i++) {
			String title = labels[i];
			RadioButton radioButton = new RadioButton(context);
			radioButton.setPadding(rbPadLeft, rbHeight, rbPadRight, rbHeight);
			radioButton.setGravity(Gravity.CENTER_VERTICAL);
			radioButton.setTextColor(rbTextColor);
			radioButton.setText(title);
			radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, rbTextSize);
			// The tag holds the boxed index, which the click listener unboxes.
			radioButton.setTag(i);
			if (i == checked) {
				radioButton.setChecked(true);
				checkedButton = radioButton;
			}
			radioButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int option = (int) view.getTag();
					// Keys 20 and 37 skip this first save. Keys 10 to 12 and 36 also set the
					// in-memory value, key 0 does nothing more, and key 30 saves a boolean that is
					// true only for index 1. Any other key saves the int through the default
					// branch. So key 30 with index 1 runs saveIntSetting(30, 1) then
					// saveBooleanSetting(30, true), while key 20 with index 2 is saved only once,
					// by the default branch.
					if (optionKey != 20 && optionKey != 37)
						AppSettings.saveIntSetting(context, optionKey, option);
					optionValue = option;
					if (optionKey >= 10 && optionKey <= 12 || optionKey == 36)
						AppSettings.setIntSetting(optionKey, (int) view.getTag());
					else {
						switch (optionKey) {
							case 0:
								break;
							case 30:
								AppSettings.saveBooleanSetting(context, optionKey, option == 1);
								break;
							default:
								AppSettings.saveIntSetting(context, optionKey, option);
						}
					}
					if (valueView != null) {
						// texts needs an entry for every label index, since the tapped index
						// selects the text shown.
						String text = texts[option];
						valueView.setText(text);
					}
					else
						optionListener.onDialogDone(RadioOptionsDialog.this);
					dialog.dismiss();
				}
			});
			radioGroup.addView(radioButton);
		}
		TextView negativeButton = dialogView.findViewById(R.id.dialog_button_negative);
		negativeButton.setText(R.string.cancel);
		negativeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		// There is no confirm button: tapping an option both applies it and closes the dialog.
		dialogView.findViewById(R.id.dialog_button_positive).setVisibility(View.GONE);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(dialogView);
		ConstraintLayout customTitleView = (ConstraintLayout) View.inflate(context,
				R.layout.dialog_title, null);
		((TextView) customTitleView.findViewById(R.id.dialog_title)).setText(titleRes);
		if (hasIcon) {
			ImageView icon = customTitleView.findViewById(R.id.dialog_title_icon);
			icon.setImageResource(iconRes);
			icon.setColorFilter(ContextCompat.getColor(context, R.color.textBlack));
			icon.setVisibility(View.VISIBLE);
		}
		builder.setCustomTitle(customTitleView);
		return builder.create();
	}

}
