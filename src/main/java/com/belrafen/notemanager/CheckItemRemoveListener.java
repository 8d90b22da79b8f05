/*
 * Removes the checklist row whose cancel button was tapped, looking up its position through the
 * tag stored when the row was added, then hides the separator and header once they no longer
 * apply.
 */
package com.belrafen.notemanager;

import android.view.View;

class CheckItemRemoveListener implements View.OnClickListener {
	@Override
	public void onClick(View v) {
		owner.addNote.hideKeyboard2();

		String tag = (String) v.getTag();

		if (owner.container != null) {
			// Index -1 means the tag was unknown, and then no view is removed.
			int index = owner.addNote.removeChecklistId(owner.sectionIndex, tag);
			if (index > -1)
				owner.container.removeViewAt(index);

			// remove separator if only one item remains:
			if (owner.container.getChildCount() < 2)
				owner.separatorView.setVisibility(View.GONE);

			// With no rows left, the section header is hidden too.
			if (owner.container.getChildCount() == 0) {
				owner.headerView.setVisibility(View.GONE);
			}
		}
	}

	final AddCheckItemListener owner;
	CheckItemRemoveListener(AddCheckItemListener owner) {
		this.owner = owner;
	}
}
