package com.belrafen.notemanager;

import android.os.Handler;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belrafen.notemanager.utils.NoteUtils;

/**
 * Adds one editable row to a section's container and registers its remove tag. Header and
 * separator visibility follow the row count.
 */
class AddCheckItemListener implements View.OnClickListener {

	@Override
	public void onClick(View view) {
		addNote.hideKeyboard2();

		// The row is not attached here; addView below adds it after its listeners and ids are set.
		LinearLayout row = (LinearLayout) addNote.activity.getLayoutInflater()
								.inflate(R.layout.cell_checkitem_edit, container, false);
		// give the row and its text field unique ids:
		row.setId(NoteUtils.newViewId());
		EditText textField = row.findViewById(R.id.checkboxcell_edittext);
		textField.setId(NoteUtils.newViewId());

		// Done is routed to ImeDoneListener. No extract UI and no fullscreen keep the field itself
		// on screen while typing.
		textField.setImeOptions(
				EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
		textField.setRawInputType(InputType.TYPE_CLASS_TEXT);
		textField.setOnEditorActionListener(new ImeDoneListener(this));

		// keep the parent from taking over move gestures on the text field:
		textField.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE)
					v.getParent().requestDisallowInterceptTouchEvent(true);
				// Returning false lets the text field still handle the touch itself.
				return false;
			}
		});

		// The cancel button gets a new id and a tag that identifies
		// the pair, i.e. text field + cancel button, for its removal.
		int cancelId = NoteUtils.newViewId();
		// Example: section 2 and view id 57 give the tag "2pos57".
		String cancelTag = sectionIndex + "pos" + cancelId;

		textField.setOnFocusChangeListener(new CheckItemFocusListener(this, textField));
		textField.addTextChangedListener(new CheckItemTextWatcher(this, textField));
		NoteUtils.applyStyle(addNote.activity, addNote.checklistTextStyle(sectionIndex),
				textField);

		ImageView cancelButton = row.findViewById(R.id.checkboxcell_cancel);
		cancelButton.setId(cancelId);
		cancelButton.setTag(cancelTag);
		// The same tag is later passed to removeChecklistId to find this row's index.
		addNote.addChecklistId(sectionIndex, cancelTag);
		cancelButton.setOnClickListener(new CheckItemRemoveListener(this));

		container.addView(row);

		// show header:
		if (container.getChildCount() > 0)
			headerView.setVisibility(View.VISIBLE);

		// show separator:
		if (container.getChildCount() > 1)
			separatorView.setVisibility(View.VISIBLE);

		// focus new text field and make sure the new item is not hidden behind the keyboard:
		textField.requestFocus();
		// Scrolls once now and again after 100 ms, when the keyboard has had time to open.
		addNote.scrollToView(textField);
		new Handler().postDelayed(new NewItemFocusRunnable(this, textField),
				100L);
	}

	final ActivityAddNote addNote;
	final LinearLayout container;
	final int sectionIndex;
	final View separatorView;
	final View headerView;
	AddCheckItemListener(ActivityAddNote addNote, LinearLayout container, int sectionIndex, View separatorView, View headerView) {
		this.addNote = addNote;
		this.container = container;
		this.sectionIndex = sectionIndex;
		this.separatorView = separatorView;
		this.headerView = headerView;
	}
}
