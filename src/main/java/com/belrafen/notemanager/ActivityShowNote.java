/*
 * Shows one stored note read-only and lets the user act on it: edit, clone, archive, trash or
 * delete it, set or change its reminder, tick checklist items, highlight a search query, step to
 * neighbouring notes, and share it as text, files or a rendered image. onCreate reads the note id
 * and options from the launching Intent, wires the views and starts LoadNoteTask, whose
 * onPostExecute hands the NoteModel to setNote, which rebuilds every header, reminder and section
 * view. Database work runs in static AsyncTask subclasses that hold the activity only through a
 * WeakReference and write results back into fields such as note, reminder and repeatReminder on
 * the UI thread. Every dialog result comes back through onDialogDone, which branches on the
 * dialog's exact class.
 */
package com.belrafen.notemanager;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.belrafen.notemanager.model.CheckItem;
import com.belrafen.notemanager.model.LabeledValue;
import com.belrafen.notemanager.model.NoteModel;
import com.belrafen.notemanager.model.Reminder;
import com.belrafen.notemanager.notifications.JobNotesReminder;
import com.belrafen.notemanager.notifications.NotificationHelper;
import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.CategoryButtonBuilder;
import com.belrafen.notemanager.utils.MediaThumbnailTask;
import com.belrafen.notemanager.utils.MediaThumbnails;
import com.belrafen.notemanager.utils.NoteStorage;
import com.belrafen.notemanager.utils.NoteUtils;
import com.belrafen.notemanager.utils.ThumbnailLoader;
import com.belrafen.notemanager.utils.UriTask;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActivityShowNote extends ActivityTabManager implements ConfirmDialogFragment.ConfirmListener,
		RadioOptionsDialog.OptionSelectedListener, ReminderDialog.ReminderDialogListener,
		PremiumDialog.PremiumListener, RepeatEditDeleteDialog.ConfirmRepeatListener {

	/**
	 * Self reference so lambdas, anonymous listeners and the static tasks can reach the activity
	 * without qualifying this.
	 */
	ActivityShowNote activity = this;

	// Variables de configuración
	long noteId = -1;
	/**
	 * Reminder currently shown in the reminder row; null hides the row. setNote resets it to null
	 * on every load before deciding from the note's origin reminder, and SaveReminderTask replaces
	 * it after deletes and edits.
	 */
	private Reminder reminder = null;
	/**
	 * Companion record of a repeating reminder. Its title holds "frequency;value", which
	 * updateRepeatView parses. It is loaded lazily by LoadReminderTask and cleared whenever the
	 * note is reloaded after an edit or premium sync.
	 */
	private Reminder repeatReminder = null;
	/**
	 * True when the launching Intent carried a from_reminder extra, whatever its value. setNote
	 * then removes a non-fixed origin reminder of a note that is not archived instead of showing
	 * it.
	 */
	boolean fromReminder = false;

	// Variables de estado
	boolean canWriteStorage;
	/**
	 * Set when the search field gains focus, and polled by scheduleKeyboardCheck. closeSearch and
	 * a failed poll both clear it.
	 */
	boolean keyboardOpen = false;
	/**
	 * Toggled only by setSearchMode. It is true while the search box is the visible control, and
	 * findViews seeds it from whether a query came with the Intent.
	 */
	boolean searchMode;
	/**
	 * Current search query. Empty means no highlighting. It can arrive through the searchText
	 * extra and is applied to the title, page texts and checklist rows.
	 */
	String searchText = "";
	/**
	 * Static, so it outlives a single activity instance. It holds the last image written for
	 * sharing, and any non-null value is handed to UriTask on back press, on the main tab tap, in
	 * onCreate and in onNewIntent.
	 */
	static Uri sharedFileUri;
	/**
	 * Set by measureScreen as height greater than width. It chooses between the two arrangements
	 * of the search bar, share menu animations and image box sizes.
	 */
	boolean isLandscape;

	/**
	 * Finishes the activity on a local finish_activity broadcast, but only if the Intent also
	 * carries an extra of that name. It is registered in onCreate and again in onNewIntent, and
	 * unregistered in onDestroy.
	 */
	BroadcastReceiver finishReceiver;
	/**
	 * Per-page data copied from the note in setNote. Section views are appended in page order, so
	 * child index i of sectionsContainer is page i, and highlightSearchText and the unselect-all
	 * handler rely on that.
	 */
	int sectionCount;
	/**
	 * Last checklist container touched. addSection reassigns it for each section that has items,
	 * and the unselect-all handler reassigns it for each page.
	 */
	LinearLayout checklistContainer;
	SparseArray<String> sectionTexts;
	SparseArray<List<CheckItem>> sectionChecklists;

	// Views de la nota
	int darkColor;
	/**
	 * Loaded note. It is null before the first load finishes and after an edit result or premium
	 * sync, so most handlers check it first.
	 */
	NoteModel note;
	/**
	 * Share container of the first multi-image section only. Mosaic sharing in shareNote requires
	 * it to be non-null.
	 */
	LinearLayout sharedContainer = null;
	View noteContainer;
	View navigationBar;
	ImageView prevIcon;
	ImageView nextIcon;
	/**
	 * True from loadNote until setNote finishes with a note. While it is set, prev/next taps are
	 * ignored and onResume does not start a second load.
	 */
	boolean navigating = false;
	/**
	 * Passed to LoadNoteTask so getNoteAtPosition knows which list the position indexes. It is
	 * kept across rotation through the saved state.
	 */
	boolean pinboardNav = false;
	View dateContainer;
	View unselectAllButton;
	LinearLayout tagContainer;
	/**
	 * Hashtag line built in setNote: '#' plus the style name, then ' #label' for each attachment.
	 * It is appended to shared text when shareTags is on.
	 */
	String noteTagsText;
	TextView dateView;
	/**
	 * Raw display pixel sizes taken by measureScreen. They size image boxes and the share menu
	 * width.
	 */
	int screenWidth2;
	int screenHeight2;
	TextView titleView;
	boolean fromCalendar = false;
	/**
	 * -1 turns prev/next off and makes LoadNoteTask load by id. The value is written to and
	 * restored from the saved instance state across rotation.
	 */
	int navPosition = -1; // Posicion en la lista para navegar a las notas anterior y siguiente.
	LinearLayout sectionsContainer;
	View showNoteTab;

	// Reminder icon colors
	int reminderIconColor;
	/**
	 * Both colours are set at the end of onCreate from AppSettings. updateReminderView tints
	 * reminderIcon with one or the other depending on whether a reminder is set.
	 */
	int inactiveIconColor;

	// UI - Views de cabecera y acciones
	ImageView priorityIcon;
	ImageView reminderIcon;
	ImageView archiveIcon;
	ImageView archivedIcon;
	ImageView privateIcon;
	ImageView sendIcon;

	// Footer - buscador y acciones
	View footer;
	View shareContainer;
	View highlightButton;
	View highlightIcon;
	SearchView searchView;
	EditText searchEditText;
	View landHeaderHighlight;
	InputMethodManager inputMethodManager;

	View reminderRepeatContainer;
	TextView reminderRepeatDisplay;
	View wordCountContainer;

	// Recordatorio
	View reminderContainer;
	TextView addReminderText;
	View reminderCharging;
	View reminderWifi;
	View reminderCancel;

	// ---- Métodos UI / Layout (sin tocar BBDD) ----

	private void updateReminderView() {
		// Rebuilds the reminder row from the reminder field. Null hides the row. Otherwise it
		// shows the formatted time, and the charging and wifi badges only for non-fixed reminders
		// that carry those conditions. It always ends with updateRepeatView so the repeat row
		// stays in step.
		int iconColor = inactiveIconColor;

		if (reminder != null) {
			reminderContainer.setVisibility(View.VISIBLE);
			iconColor = reminderIconColor;
			addReminderText.setText(reminder.formatTime(activity));
			if (!reminder.isFixed() && reminder.isCharging()) {
				reminderCharging.setVisibility(View.VISIBLE);
			} else
				reminderCharging.setVisibility(View.GONE);

			if (!reminder.isFixed() && reminder.isWifi()) {
				reminderWifi.setVisibility(View.VISIBLE);
			} else
				reminderWifi.setVisibility(View.GONE);
		} else {
			reminderContainer.setVisibility(View.GONE);
		}
		// The tint runs in both branches, so clearing the reminder also returns the icon to the
		// inactive colour.
		reminderIcon.setColorFilter(iconColor);
		updateRepeatView();
	}

	/**
	 * Shows the repeat description only for a repeating reminder. When the companion record is not
	 * loaded yet, it starts LoadReminderTask. Its result comes back through setRepeatReminder and
	 * re-enters here, so the row appears once the load finishes.
	 */
	private void updateRepeatView() {
		if (reminder != null && reminder.isRepeating()) {
			if (repeatReminder != null) {
				reminderRepeatContainer.setVisibility(View.VISIBLE);
				// Requires the title to contain a ';' with an integer before it. Frequency 2
				// renders the second field as a weekday name, 4 as a short day of year, and any
				// other value as the number plus its ordinal suffix. Example: "3;15" gives "15"
				// plus ordinalSuffix("15").
				String[] repeatInfo = repeatReminder.getTitle().split(";");
				int frequency = Integer.parseInt(repeatInfo[0]);
				String repeatValueDisplay;
				if (frequency == 2)
					repeatValueDisplay = NoteUtils.weekdayName(Integer.parseInt(repeatInfo[1]));
				else if (frequency == 4)
					repeatValueDisplay = NoteUtils.formatDayOfYearShort(Integer.parseInt(repeatInfo[1]));
				else
					repeatValueDisplay = repeatInfo[1] + AppSettings.ordinalSuffix(repeatInfo[1]);
				// describeRepeat merges the frequency, the formatted value and the repeat count
				// into the final label.
				repeatValueDisplay = AppSettings.describeRepeat(this, frequency, repeatValueDisplay, repeatReminder.getRepeatCount());
				reminderRepeatDisplay.setText(repeatValueDisplay);
				reminderRepeatDisplay.setVisibility(View.VISIBLE);
			} else {
				// Keyed by getArchivedAt, the field SaveReminderTask fills with the companion
				// record's id.
				new LoadReminderTask(activity, note.getArchivedAt()).execute();
			}
		} else
			reminderRepeatContainer.setVisibility(View.GONE);
	}

	/**
	 * Wires the search controls: the highlight button, the main tab button, query changes, the
	 * close button, focus and editor actions. It must run after findViews, which assigns every
	 * view used here, and it ends by closing the search when no query was passed in.
	 */
	private void setupSearch() {
		// Applies the initial searchMode that findViews derived from searchText.
		setSearchMode(searchMode);

		// Header: botón resaltar
		highlightButton.setOnClickListener(view -> {
			// Without the search pack a premium dialog is shown. Confirming it reaches
			// onDialogDone, which opens ActivityPremium.
			if (AppSettings.searchPackOwned) {
				if (isLandscape)
					setSearchMode(false);
				else
					setSearchMode(searchMode);
			} else {
				// show throws IllegalStateException once the fragment manager has saved its state.
				// The dialog is then silently skipped, which is the same pattern used for every
				// dialog here.
				try {
					PremiumDialog dialog = new PremiumDialog();
					dialog.setMessage(R.string.dialog_premium_search);
					dialog.setCancelable(true);
					dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
				} catch (IllegalStateException ignored) {}
			}
		});

		// Header: botón buscar (portrait)
		findViewById(R.id.tab_main).setOnClickListener(v -> {
			// While the search UI is visible (the search box in isLandscape, the header highlight
			// otherwise), tapping the main tab only switches search mode. Otherwise any pending
			// shared file goes to UriTask and the main list is brought to the front without
			// animation.
			if (((isLandscape && searchView.getVisibility() == View.VISIBLE))
					|| (!isLandscape && landHeaderHighlight.getVisibility() == View.VISIBLE))
				setSearchMode(true);
			else {
				if (sharedFileUri != null) new UriTask(this.activity, sharedFileUri).execute();
				Intent mainList = new Intent(getBaseContext(), ActivityMainList.class);
				mainList.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				mainList.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(mainList);
			}
		});

		// Keeps the search view expanded and puts back the current query without submitting it.
		searchView.setIconified(false);
		searchView.setQuery(searchText, false);
		searchView.setInputType(InputType.TYPE_CLASS_TEXT);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String query) {
				// Deleting the last character clears the search text
				if (query.isEmpty() && searchText.length() == 1) {
					// An empty query is stored only when it comes from deleting the last character
					// of a one-character query. Example: "a" followed by backspace clears
					// searchText, but an empty change while searchText is "ab" keeps "ab".
					searchText = query;
					searchView.setQuery(query, false);
				} else if (!query.isEmpty()) {
					searchText = query;
				}
				// Re-highlights on every change, so matches follow the typing.
				highlightSearchText();
				if (isLandscape)
					footer.setVisibility(View.GONE);
				return true;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				// Apply the submitted query and close the search
				searchText = query;
				// A submitted query is stored unconditionally, even when empty, then applied
				// before the search closes.
				highlightSearchText();
				closeSearch();
				return true;
			}

		});

		// The close button clears a non-empty query first. A second tap, on an empty query, hides
		// the keyboard and closes the search.
		ImageView close = searchView.findViewById(R.id.search_close_btn);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Si el texto de búsqueda está vacío cierra por completo el buscador
				if (searchText.isEmpty()) {
					// Se oculta antes el teclado
					if (getCurrentFocus() != null)
						inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					closeSearch();
				}
				// Si no, simplemente se borra el texto
				else {
					searchText = "";
					searchEditText.setText("");
					searchView.setQuery("", false);
					highlightSearchText();
				}
			}
		});

		// Losing focus closes the search. closeSearch then picks the search mode from whether a
		// query remains.
		searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean focus) {
				// Close the search when the search box loses focus
				if (!searchView.hasFocus()) {
					closeSearch();
				}
			}
		});

		// These IME flags keep the keyboard out of fullscreen extract mode and show a search
		// action key, which onEditorAction treats like done and go.
		searchEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN
				| EditorInfo.IME_ACTION_SEARCH);
		searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_sp18));
		// On focus the keyboard is shown explicitly and a 300 ms polling loop starts. Without
		// focus, the loop restarts only while the IME is still active and accepting text, so the
		// search closes once the keyboard really goes away.
		searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {

				// Show the keyboard by hand when the search text gets the focus
				if (searchEditText.hasFocus()) {
					if (isLandscape)
						footer.setVisibility(View.GONE);
					inputMethodManager.showSoftInput(view.findFocus(), 0);
					keyboardOpen = true;
					scheduleKeyboardCheck();
				} else
					// The keyboard may still be open after the search box lost the focus
					if (inputMethodManager.isActive() && inputMethodManager.isAcceptingText()) {
						keyboardOpen = true;
						scheduleKeyboardCheck();
					}
			}
		});

		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_ACTION_DONE)
						|| (actionId == EditorInfo.IME_ACTION_GO)) {
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					closeSearch();
				}
				// Returning false lets the default editor action handling run after the search is
				// closed here.
				return false;
			}
		});

		searchEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isLandscape)
					footer.setVisibility(View.GONE);
			}
		});

		// Clearing focus keeps the keyboard closed on entry. An empty query then closes the
		// search, which sets the non-search layout.
		searchView.clearFocus();
		if (searchText.isEmpty())
			closeSearch();
	}

	private void updateArchiveIcon() {
		// The icon and the archived badge follow note.usesSecondSortKey(). The archive button
		// toggles that key and calls this to refresh.
		if (note.usesSecondSortKey()) {
			archiveIcon.setImageResource(R.drawable.ic_unarchive2);
			archivedIcon.setVisibility(View.VISIBLE);
		} else {
			archiveIcon.setImageResource(R.drawable.ic_archive2);
			archivedIcon.setVisibility(View.GONE);
		}
	}

	private void addSection(int page, String text, List<String> urls, List<Integer> selections,
						List<CheckItem> checkItems) {
		// Builds the view of one page from note_section_show, tags it with the page index and
		// appends it. Called in page order, child index equals page. Other code reaches the text
		// at child 3 and the checklist at child 4 of this layout, so its child order is relied on.
		ConstraintLayout parent = (ConstraintLayout) View.inflate(this, R.layout.note_section_show, null);
		parent.setTag(page);
		sectionsContainer.addView(parent);

		// Introducir líneas separadoras si no es la primera sección
		if (page > 0 && !note.getPageNote(page).isEmpty()) {
			parent.findViewById(R.id.section_separator_line).setVisibility(View.VISIBLE);
			parent.findViewById(R.id.section_separator_margin).setVisibility(View.VISIBLE);
		} else {
			parent.findViewById(R.id.section_separator_line).setVisibility(View.GONE);
			parent.findViewById(R.id.section_separator_margin).setVisibility(View.GONE);
		}

		// Principal
		final TextView mainContainer = parent.findViewById(R.id.note_text);
		// Null or empty text hides the text view. highlightSearchText skips such pages as well.
		if (text == null || text.isEmpty()) {
			mainContainer.setVisibility(View.GONE);
		} else {
			if (searchText.isEmpty()) {
				mainContainer.setText(NoteUtils.parseMarkdownStyles(text));
			} else {
				SpannableString highlightedText = NoteUtils.parseMarkdownStyles(text);
				NoteUtils.highlightMatches(activity, highlightedText, searchText);
				mainContainer.setText(highlightedText);
			}
			// The page colour string styles the text through NoteUtils.applyStyle.
			String pageStyle = note.getPageColor(page);
			NoteUtils.applyStyle(activity, pageStyle, mainContainer);
			// Si hay que detectar links hacer el textview focusable
			mainContainer.setMovementMethod(LinkMovementMethod.getInstance());
		}

		// Contenedores de imágenes
		int imageCount = 0;
		// With urls present but no selections, a list holding only 0 stands in, and the loops
		// below stop at the shorter list. Example: 3 urls with null selections in the strip layout
		// build a single cell.
		if (urls != null) {
			imageCount = urls.size();
			if (selections == null) {
				selections = new ArrayList<>();
				selections.add(0);
			}
		}
		if (imageCount > 0) {
			int containerSize;
			// Side of the image box: screenHeight2 when not isLandscape, otherwise the width minus
			// two 16 dp margins. Example: width 1080 with dp16Px 42 gives 996.
			if (!isLandscape)
				containerSize = screenHeight2;
			else
				containerSize = screenWidth2 - AppSettings.dp16Px * 2;
			// A single image goes into its own container through MediaThumbnailTask, and the
			// multi-image containers stay in place.
			if (imageCount == 1) {
				ConstraintLayout mediaContainer = parent.findViewById(R.id.single_media_container);
				MediaThumbnailTask loadImage = new MediaThumbnailTask(activity, mediaContainer, urls.get(0),
						selections.get(0), containerSize, canWriteStorage);
				loadImage.execute();
			} else {
				parent.findViewById(R.id.media_margin).setVisibility(View.GONE);
				parent.findViewById(R.id.single_media_container).setVisibility(View.GONE);

				// In isLandscape the multi-image box shrinks by two 12 dp gaps when bigImages is
				// set and by four otherwise.
				if (isLandscape)
					containerSize -= (AppSettings.bigImages ? 2 : 4) * AppSettings.dp12Px;

				// Set of images or mosaic depending on layout
				if (note.getPageLabel(page).equals(AppSettings.ascendingKey)) {
					parent.findViewById(R.id.mosaic_container).setVisibility(View.GONE);
					LinearLayout mediaContainer = parent.findViewById(R.id.multiple_media_container);
					// Only the share container of the first such section is kept
					if (sharedContainer == null)
						sharedContainer = parent.findViewById(R.id.attached_share_container);
					// At most six cells, never more than urls or selections hold.
					for (int i = 0; i < urls.size() && i < selections.size() && i < 6; i++) {
						String url = urls.get(i);
						ConstraintLayout cell = (ConstraintLayout) View.inflate(this,
								R.layout.multiple_photo_show, null);
						int selectedOption = selections.get(i);
						MediaThumbnailTask subImageLoader = new MediaThumbnailTask(activity, cell, url, selectedOption,
								containerSize, canWriteStorage);
						subImageLoader.execute();
						mediaContainer.addView(cell);
					}
				} else {
					// The mosaic loses one more 12 dp gap when bigImages is set.
					if (AppSettings.bigImages)
						containerSize -= AppSettings.dp12Px;
					parent.findViewById(R.id.multiple_media_container).setVisibility(View.GONE);
					FrameLayout mediaContainer = parent.findViewById(R.id.mosaic_container);
					if (sharedContainer == null)
						sharedContainer = parent.findViewById(R.id.attached_share_container);
					String mosaicType = note.getPageLabel(page);
					// The mosaic factors come from the database, so the layout is built later in
					// LoadMosaicTask.onPostExecute.
					LoadMosaicTask loadImage = new LoadMosaicTask(activity, mediaContainer, urls, selections,
							mosaicType, containerSize, canWriteStorage);
					loadImage.execute();
				}

			}
		} else {
			parent.findViewById(R.id.single_media_container).setVisibility(View.GONE);
			parent.findViewById(R.id.multiple_media_container).setVisibility(View.GONE);
			parent.findViewById(R.id.media_margin).setVisibility(View.GONE);
		}

		// A null or empty checklist hides the checklist container.
		boolean hasEntries = checkItems != null && !checkItems.isEmpty();
		if (hasEntries) {
			checklistContainer = parent.findViewById(R.id.checklist_container);
			checklistContainer.removeAllViews();
			String iconId = note.getPageIcon(page);
			int itemIndex = 0;
			for (CheckItem current : checkItems) {
				// With attachToRoot true, inflate returns the container itself, so each new row is
				// fetched as child itemIndex. This depends on removeAllViews leaving the container
				// empty first.
				LinearLayout itemContainer = (LinearLayout) getLayoutInflater()
						.inflate(R.layout.cell_checkitem_show, checklistContainer, true);
				LinearLayout item = (LinearLayout) itemContainer.getChildAt(itemIndex);
				// Fresh ids for the row and its checkbox, so repeated inflations of the same
				// layout do not share ids.
				item.setId(NoteUtils.newViewId());
				CheckBox checkbox = (CheckBox) item.getChildAt(0);
				checkbox.setId(NoteUtils.newViewId());
				checkbox.setChecked(current.isChecked());
				// The tag "page_index" is how markEntryDone finds the item. Example: "1_2" is the
				// third item of the second page.
				checkbox.setTag(page + "_" + itemIndex);
				checkbox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// resetKeys runs before the entry is marked. The note is then saved in the
						// background, and if its origin reminder is fixed, its pinned notification
						// is refreshed as well.
						note.resetKeys();
						note.markEntryDone((String) v.getTag());
						SaveNoteTask updateTask = new SaveNoteTask(ActivityShowNote.this.activity);
						if (note.hasOrigin() && note.getOrigin().isFixed())
							updateTask.markPinned();
						updateTask.execute(note);
					}
				});
				TextView checkText = (TextView) item.getChildAt(1);
				if (searchText.isEmpty()) {
					checkText.setText(NoteUtils.parseMarkdownStyles(current.getText()));
				} else {
					SpannableString highlightedText = NoteUtils.parseMarkdownStyles(current.getText());
					NoteUtils.highlightMatches(activity, highlightedText, searchText);
					checkText.setText(highlightedText);
				}
				// Checklist text is styled from the page icon id, while the page text uses the
				// page colour.
				NoteUtils.applyStyle(activity, iconId, checkText);
				checkText.setMovementMethod(LinkMovementMethod.getInstance());
				itemIndex++;
			}
		} else {
			parent.findViewById(R.id.checklist_container).setVisibility(View.GONE);
		}

	}

	private void setRepeatReminder(Reminder remind) {
		// A null result is stored without a refresh. This keeps updateRepeatView from starting
		// LoadReminderTask again when no companion record exists.
		repeatReminder = remind;
		if (remind != null)
			updateRepeatView();
	}

	/**
	 * Passing true stores searchMode false. In isLandscape it hides the search box and shows the
	 * highlight button, highlight icon, configIcon and configTab; otherwise it hides
	 * landHeaderHighlight. Passing false does the reverse. closeSearch passes
	 * searchText.isEmpty(), so a remaining query keeps the search UI showing.
	 */
	private void setSearchMode(boolean active) {
		if (active) {
			searchMode = false;
			if (isLandscape) {
				searchView.setVisibility(View.GONE);
				highlightButton.setVisibility(View.VISIBLE);
				highlightIcon.setVisibility(View.VISIBLE);
				configIcon.setVisibility(View.VISIBLE);
				configTab.setVisibility(View.VISIBLE);
			} else if (landHeaderHighlight != null)
				landHeaderHighlight.setVisibility(View.GONE);
		} else {
			searchMode = true;
			if (isLandscape) {
				searchView.setVisibility(View.VISIBLE);
				highlightButton.setVisibility(View.GONE);
				highlightIcon.setVisibility(View.GONE);
				configIcon.setVisibility(View.GONE);
				configTab.setVisibility(View.GONE);
			} else if (landHeaderHighlight != null)
				landHeaderHighlight.setVisibility(View.VISIBLE);
		}
	}

	// ---- Lógica de Recordatorios ----

	private void setReminder(Reminder remind) {
		// Called by LoadRepeatReminderTask with a non-null reminder. The row is forced visible
		// after the refresh.
		reminder = remind;
		updateReminderView();
		reminderContainer.setVisibility(View.VISIBLE);
	}

	private void setupButtons() {
		// BUTTON DELETE
		findViewById(R.id.button_delete).setOnClickListener(view -> {
			if (note != null) {
				// With the trash folder enabled, a note that is not yet starred is starred and
				// moved by UpdateTrashTask. A starred note, or any note without the trash folder,
				// gets a confirm dialog instead, and its confirmation deletes the note in
				// onReminderSaved.
				if (AppSettings.useTrashFolder && !note.isStarred()) {
					note.setStarred(true);
					new UpdateTrashTask(activity, note).execute();
				} else {
					// getUpdatedAt above zero selects the message that mentions a reminder.
					// SaveReminderTask stores the reminder id in that field.
					int message = note.getUpdatedAt() > 0 ? R.string.dialog_delete_note_reminder : R.string.dialog_delete_note;
					try {
						ConfirmDialogFragment dialog = new ConfirmDialogFragment();
						dialog.setTexts(R.string.dialog_confirm_delete, message, R.string.delete);
						dialog.setIcon(R.drawable.ic_delete);
						// Attaching the note marks this as a note deletion. onReminderSaved treats
						// a ConfirmDialogFragment without a note as a reminder deletion.
						dialog.setNote(note);
						dialog.setCancelable(true);
						dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
					} catch (IllegalStateException ignored) {}
				}
			}
		});

		// BUTTON ARCHIVE
		findViewById(R.id.button_archive).setOnClickListener(v -> {
			// Before the note has loaded, the button only retries the load, and only when an id is
			// known.
			if (note == null) {
				if (noteId > -1)
					loadNote();
			} else {
				note.toggleSortKey();
				SaveNoteTask saveSecondKey = new SaveNoteTask(ActivityShowNote.this.activity);
				// flagsOnly makes SaveNoteTask call updateNoteFlags instead of the full
				// updateNoteBasics.
				saveSecondKey.setFlagsOnly(true);
				saveSecondKey.execute(note);
				updateArchiveIcon();
				markChanged();
			}
		});

		// Replaces the width findViews set (screenHeight2 minus two 16 dp margins) with the full
		// screenHeight2.
		if (!isLandscape) {
			ViewGroup.LayoutParams containerParams = shareContainer.getLayoutParams();
			containerParams.width = screenHeight2;
			shareContainer.setLayoutParams(containerParams);
		}
		// BUTTON TRASH/SHARE
		findViewById(R.id.button_send).setOnClickListener(view -> {
			if (note != null) {
				// For a starred note this button restores it: it un-stars the note and runs
				// UpdateTrashTask, whose onPostExecute swaps the icon back. Otherwise it toggles
				// the share menu.
				if (note.isStarred()) {
					note.setStarred(!note.isStarred());
					new UpdateTrashTask(activity, note).execute();
				} else if (shareContainer.getVisibility() == View.VISIBLE) {
					hideShareMenu();
				} else {
					// The menu slides in from below in isLandscape and from the right otherwise,
					// over 300 ms. hideShareMenu plays the reverse motion.
					Animation slideUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
							Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
							Animation.RELATIVE_TO_SELF, 0);
					if (!isLandscape)
						slideUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1,
								Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
								Animation.RELATIVE_TO_SELF, 0);
					slideUp.setDuration(300L);
					shareContainer.setVisibility(View.VISIBLE);
					shareContainer.startAnimation(slideUp);
				}
			}
		});

		// BUTTON EDIT
		findViewById(R.id.button_edit).setOnClickListener(v -> {
			Intent showNote = new Intent(activity, ActivityAddNote.class);
			showNote.putExtra("note_id", noteId);
			// When the note has a reminder and isArchived() is true, the editor is told to edit
			// the whole series for a repeating reminder and only this occurrence otherwise.
			if (reminder != null && note.isArchived()) {
				if (reminder.isRepeating())
					showNote.putExtra("editAll", true);
				else
					showNote.putExtra("editSingle", true);
			}
			// Request code 2 is shared with cloning. onActivityResult reloads the note when it
			// gets RESULT_OK.
			startActivityForResult(showNote, 2);
		});

		// Change background to white if necessary
		ImageView editIcon = findViewById(R.id.icon_edit);
		// The edit icon is white on the grey light theme and uses the accent colour otherwise.
		if (AppSettings.isGrayBackgroundTheme() && !AppSettings.darkTheme)
			editIcon.setColorFilter(Color.WHITE);
		else
			editIcon.setColorFilter(AppSettings.accentColor);
	}

	private void setupReminderViews() {
		// Must run after the views exist. It looks up the reminder row, renders it once, and
		// attaches the edit and cancel handlers.
		reminderContainer = findViewById(R.id.reminder_container);
		addReminderText = findViewById(R.id.note_add_reminder);
		reminderIcon = findViewById(R.id.note_reminder_icon);
		reminderCharging = findViewById(R.id.note_reminder_charging);
		reminderWifi = findViewById(R.id.note_reminder_wifi);
		reminderCancel = findViewById(R.id.note_reminder_cancel);

		updateReminderView();

		addReminderText.setOnClickListener(view -> {
			try {
				// The row is only visible while a reminder is set, so reminder is used without a
				// check. A repeating reminder opens RepeatEditDeleteDialog in edit mode, but only
				// once the companion record has loaded. A single reminder opens ReminderDialog
				// preloaded with it.
				if (reminder.isRepeating()) {
					if (repeatReminder != null) {
						RepeatEditDeleteDialog dialog = new RepeatEditDeleteDialog();
						dialog.configure(activity, false, reminder.getId(), repeatReminder.getId());
						dialog.show(getSupportFragmentManager(), "DialogConfirmRepeat");
						// executePendingTransactions attaches the dialog immediately rather than
						// on a later frame.
						getSupportFragmentManager().executePendingTransactions();
					}
				} else {
					ReminderDialog dialog = new ReminderDialog();
					dialog.setFilterState(reminder);
					// Repeating is disabled for a single reminder on an isArchived note.
					if (!reminder.isRepeating() && note.isArchived())
						dialog.disableRepeating();
					dialog.setCancelable(true);
					dialog.show(getSupportFragmentManager(), "DialogReminder");
				}
			} catch (IllegalStateException ignored) {
			}
		});
		reminderCancel.setOnClickListener(view -> {
			try {
				// Same split as the edit handler, but with delete set to true. A single reminder
				// gets a confirm dialog without a note, which onReminderSaved reads as "delete the
				// reminder".
				if (reminder.isRepeating()) {
					if (repeatReminder != null) {
						RepeatEditDeleteDialog dialog = new RepeatEditDeleteDialog();
						dialog.configure(activity, true, reminder.getId(), repeatReminder.getId());
						dialog.show(getSupportFragmentManager(), "DialogConfirmRepeat");
						getSupportFragmentManager().executePendingTransactions();
					}
				} else {
					ConfirmDialogFragment dialog = new ConfirmDialogFragment();
					dialog.setTexts(R.string.dialog_confirm_delete, R.string.dialog_delete_reminder, R.string.delete);
					dialog.setIcon(R.drawable.ic_delete);
					dialog.setCancelable(true);
					dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
				}
			} catch (IllegalStateException ignored) {
			}
		});
	}

	// ---- Métodos auxiliares ----

	private synchronized void scheduleKeyboardCheck() {
		// Polls every 300 ms on the main thread. While keyboardOpen is set and the IME accepts
		// text, it reposts itself; once either fails, it clears the flag and closes the search.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!keyboardOpen || !inputMethodManager.isAcceptingText()) {
					keyboardOpen = false;
					closeSearch();
				} else {
					scheduleKeyboardCheck();
				}
			}
		}, 300);
	}

	private void hideShareMenu() {
		// Below API 21 the menu is hidden at once. Otherwise it slides out over 300 ms, down in
		// isLandscape and right otherwise, and postOnAnimation sets GONE on the next animation
		// frame.
		if (Build.VERSION.SDK_INT < 21)
			shareContainer.setVisibility(View.GONE);
		else {
			Animation slideDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 1);
			if (!isLandscape)
				slideDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0);
			slideDown.setDuration(300L);
			shareContainer.startAnimation(slideDown);
			shareContainer.postOnAnimation(new Runnable() {
				@Override
				public void run() {
					shareContainer.setVisibility(View.GONE);
				}
			});
		}
	}

	private void findViews() {
		// Main view
		showNoteTab = findViewById(R.id.tab_show_note);
		noteContainer = findViewById(R.id.note_container);
		navigationBar = findViewById(R.id.note_navigation);
		prevIcon = findViewById(R.id.nav_prev);
		nextIcon = findViewById(R.id.nav_next);

		// Icons
		unselectAllButton = findViewById(R.id.un_select_all);
		priorityIcon = findViewById(R.id.note_priority);
		archiveIcon = findViewById(R.id.icon_archive);
		archivedIcon = findViewById(R.id.note_archived);
		privateIcon = findViewById(R.id.note_private);
		// Other views
		dateView = findViewById(R.id.note_date);
		dateContainer = findViewById(R.id.date_container);
		titleView = findViewById(R.id.note_title);
		sectionsContainer = findViewById(R.id.sections_container);

		// Search views
		footer = findViewById(R.id.show_note_footer);
		sendIcon = findViewById(R.id.icon_send);
		landHeaderHighlight = findViewById(R.id.land_header_highlight);
		highlightButton = findViewById(R.id.highlight_button);
		highlightIcon = findViewById(R.id.highlight_icon);
		if (!isLandscape)
			highlightIcon.setVisibility(View.VISIBLE);
		searchView = findViewById(R.id.text_searchbox);
		searchEditText = findViewById(R.id.search_src_text);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Search mode starts on when a query arrived with the Intent.
		searchMode = !searchText.isEmpty();
		shareContainer = findViewById(R.id.share_container);
		if (!isLandscape) {
			ViewGroup.LayoutParams containerParams = shareContainer.getLayoutParams();
			containerParams.width = screenHeight2 - AppSettings.dp16Px * 2;
			shareContainer.setLayoutParams(containerParams);
		}

		reminderRepeatContainer = findViewById(R.id.reminder_repeat_container);
		reminderRepeatDisplay = findViewById(R.id.reminder_repeat_display);
		wordCountContainer = findViewById(R.id.word_count_container);

		// Navigation to the previous and next notes
		if (AppSettings.noteNavigation) {
			prevIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!navigating)
						if (navPosition > 0) {
							navPosition--;
							loadNote();
						}
				}
			});
			nextIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!navigating)
						if (note.isLocked()) {
							navPosition++;
							loadNote();
						}
				}
			});
		}
	}

	private void highlightSearchText() {
		// Re-renders the title, page texts and checklist rows from markdown and adds highlights
		// when a query is set. With searchIgnoreTildes the query is first turned into NoteUtils'
		// accent-insensitive pattern.
		int i;
		String searchlight = this.searchText;
		if (!searchText.isEmpty() && AppSettings.searchIgnoreTildes)
			searchlight = NoteUtils.accentInsensitivePattern(this.searchText);

		TextView mainContainer;
		String text;
		ViewGroup groupContainer;
		if (note.hasTitle()) {
			if (searchlight.isEmpty())
				titleView.setText(NoteUtils.parseMarkdownStyles(note.getTitle()));
			else {
				SpannableString newText = NoteUtils.parseMarkdownStyles(note.getTitle());
				NoteUtils.highlightMatches(activity, newText, searchlight);
				titleView.setText(newText);
			}
		}

		// Pages are found by child index, with the text view at child 3 of each section layout.
		// Pages without text are left as they are.
		for (i = 0; i < sectionCount; i++) {
			groupContainer = (ConstraintLayout) sectionsContainer.getChildAt(i);
			if (groupContainer != null) {
				mainContainer = (TextView) groupContainer.getChildAt(3);
				text = sectionTexts.get(i);
				if (text != null && !text.isEmpty()) {
					if (searchlight.isEmpty())
						mainContainer.setText(NoteUtils.parseMarkdownStyles(text));
					else {
						SpannableString newText = NoteUtils.parseMarkdownStyles(text);
						NoteUtils.highlightMatches(activity, newText, searchlight);
						mainContainer.setText(newText);
					}
				}

				// Checklist rows are re-parsed from their current display text, not from the
				// stored item text. Children that are not exactly LinearLayout are skipped.
				if (note.hasEntries() && sectionChecklists.get(i) != null && !sectionChecklists.get(i).isEmpty()) {
					LinearLayout checklist = groupContainer.findViewById(R.id.checklist_container);
					int count = checklist.getChildCount();
					for (int j = 0; j < count; j++) {
						LinearLayout itemContainer = null;
						View item = checklist.getChildAt(j);
						if (item.getClass().equals(LinearLayout.class))
							itemContainer = (LinearLayout) item;
						else
							continue;
						TextView checkText = (TextView) itemContainer.getChildAt(1);
						if (searchlight.isEmpty())
							checkText.setText(NoteUtils.parseMarkdownStyles(checkText.getText().toString()));
						else {
							SpannableString ss = NoteUtils.parseMarkdownStyles(checkText.getText().toString());
							NoteUtils.highlightMatches(activity, ss, searchlight);
							checkText.setText(ss);
						}
					}
				}
			}
		}
	}

	private void loadNote() {
		// navigating is set before the task starts and cleared at the end of setNote. With
		// navigation on and a known position, the note is fetched by list position instead of by
		// id.
		navigating = true;
		LoadNoteTask loadNote = new LoadNoteTask(activity, noteId);
		if (AppSettings.noteNavigation && navPosition > -1)
			loadNote.setPosition(navPosition, pinboardNav);
		loadNote.execute();
	}

	/**
	 * Single entry point for every dialog's positive result; all work happens in onReminderSaved.
	 */
	@Override
	public void onDialogDone(DialogFragment dialog) { onReminderSaved(dialog); }

	public void onReminderSaved(DialogFragment dialog) {
		// Dispatch compares exact classes, so a subclass of any of these dialogs would match no
		// branch. With no note attached this deletes the reminder; with a note it cancels any
		// scheduled reminder, deletes the note on the UI thread and finishes.
		if(ConfirmDialogFragment.class.equals(dialog.getClass())){
			NoteModel removedNote = ((ConfirmDialogFragment)dialog).getNote();
			if(removedNote == null){
				// If there is a reminder, cancel

				if (reminder.isFixed())
					NotificationHelper.cancelNotification(this, reminder.getJobId());
				else if (reminder.hasUuid())
					JobNotesReminder.cancelReminder(reminder.getUuidValue());
				// reminder is nulled before execute so the task receives null and takes its delete
				// path.
				reminder = null;
				SaveReminderTask deleteReminder = new SaveReminderTask(activity, note);
				deleteReminder.execute(reminder);
				reminderContainer.setVisibility(View.GONE);
			}
			else{
				// Delete pending reminder and the note
				if (reminder != null) {
					if (reminder.isFixed())
						NotificationHelper.cancelNotification(this, reminder.getJobId());
					if (reminder.hasUuid())
						JobNotesReminder.cancelReminder(reminder.getUuidValue());
				}
				NoteDatabase noteDatabase = NoteDatabase.getInstance(activity);
				noteDatabase.deleteNote(removedNote);
				finish();
			}
			// Both confirm paths flag the change and report RESULT_OK to the caller.
			markChanged();
			setResult(Activity.RESULT_OK);
		}
		else
			if(RepeatEditDeleteDialog.class.equals(dialog.getClass())){
				RepeatEditDeleteDialog confirm = (RepeatEditDeleteDialog)dialog;
				if(confirm.isDelete()) {
					// Selection 1 deletes only the current occurrence: it cancels that
					// occurrence's scheduling and runs the delete path with markDelete, whose
					// reload shows whatever reminder remains. Any other selection removes the
					// repeat record by id, and onPostExecute then clears both reminders.
					if (confirm.getSelected() == 1) {
						if (reminder.isFixed())
							NotificationHelper.cancelNotification(this, reminder.getJobId());
						else if (reminder.hasUuid())
							JobNotesReminder.cancelReminder(reminder.getUuidValue());
						reminder = null;
						SaveReminderTask deleteReminder = new SaveReminderTask(activity, note);
						deleteReminder.markDelete();
						deleteReminder.execute(reminder);
					} else{
						SaveReminderTask deleteAll = new SaveReminderTask(activity, note);
						deleteAll.markRemoveRepeat(repeatReminder.getId());
						deleteAll.execute(reminder);
					}
				}
				else {
					// Edit path. Selection 1 edits only this occurrence. Any other selection
					// copies the repeat record's title, count and interval into the reminder so
					// ReminderDialog opens on the series settings.
					ReminderDialog editReminder = new ReminderDialog();
					if (confirm.getSelected() == 1)
						editReminder.enableEditSingle();
					else{
						editReminder.enableEditAll();
						reminder.setTitle(repeatReminder.getTitle());
						reminder.setRepeatCount(repeatReminder.getRepeatCount());
						reminder.setInterval(repeatReminder.getInterval());
					}
					editReminder.setFilterState(reminder);
					editReminder.setCancelable(true);
					editReminder.show(getSupportFragmentManager(), "DialogReminder");
				}
			}
			else
				if(RadioOptionsDialog.class.equals(dialog.getClass())){
					RadioOptionsDialog options = (RadioOptionsDialog)dialog;
					int option = options.getOptionValue();
					// initialized becomes true only when the priority actually changes, and
					// pendingSync accumulates it; dbWasEmpty is always set. Example: choosing the
					// current status again leaves initialized false and pendingSync unchanged.
					AppSettings.initialized = option != note.getStatus();
					AppSettings.pendingSync |= AppSettings.initialized;
					AppSettings.dbWasEmpty = true;
					note.setStatus(option);
					// Priority 0 hides the icon. Any other value shows the matching pin icon
					// before the note is saved.
					if(option > 0){
						priorityIcon.setImageResource(AppSettings.getPinIcon(options.getOptionValue()));
						priorityIcon.setVisibility(View.VISIBLE);}
					else
						priorityIcon.setVisibility(View.GONE);

					new SaveNoteTask(activity).execute(note);
				}
				else
					if(ReminderDialog.class.equals(dialog.getClass())){
						ReminderDialog confirm = (ReminderDialog)dialog;
						// The dialog edited a copy; a shown origin is replaced by it.
						if (note.getOrigin() == reminder) note.setOrigin(confirm.getReminder());
						// From here on reminder is the dialog's result.
						reminder = confirm.getReminder();
						SaveReminderTask updateReminder = new SaveReminderTask(activity, note);
						// Edit single turns the reminder into a one-off (repeating false, interval
						// 0). Edit all sets the task's editAll flag so the series is replaced. A
						// plain edit refreshes the views now and updates the record in place.
						if (confirm.isEditSingle()) {
							reminder.setRepeating(false);
							reminder.setInterval(0);
							updateReminder.markEditSingle();
						}
						else if (confirm.isEditAll()) {
							updateReminder.markEditAll();
						}
						else {
							updateReminderView();
							updateRepeatView();
						}
						updateReminder.execute(reminder);
					}
					else
						if(PremiumDialog.class.equals(dialog.getClass())) {
							// A confirmed premium dialog opens ActivityPremium with FROM_DIALOG,
							// reusing an existing instance without animation.
							Intent showPremiumTab = new Intent(getBaseContext(), ActivityPremium.class);
							showPremiumTab.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							showPremiumTab.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							showPremiumTab.putExtra("FROM_DIALOG", true);
							startActivity(showPremiumTab);
						}
	}

	public void setNote(NoteModel result) {
		// Fills the whole screen from a loaded note, or finishes when the result is null. The
		// order matters: header and tags, then reminder state, then sections (which set
		// sectionTexts and sectionChecklists for highlightSearchText and unselect-all), then the
		// navigation bar, and finally clearing navigating.
		note = result;

		if (note != null) {
			// noteId follows the loaded note, so a note reached by list position becomes the one
			// that edit and clone open.
			noteId = note.getRowId();

			// Note color as background
			if (AppSettings.showNoteTab) {
				if (note.isStyleEnabled()) {
					showNoteTab.setBackgroundColor(note.getStyleSortKeyColor());
					noteContainer.setBackgroundColor(note.getStyleSortKeyColor());
				} else {
					showNoteTab.setBackgroundColor(0);
					noteContainer.setBackgroundColor(0);
				}
			}

			// Show date and icons
			boolean showAuxiliaryIcons = false;
			if (AppSettings.showNoteDate) {
				dateView.setText(NoteUtils.formatDateTimeLabel(note.getReminderKey()));
				showAuxiliaryIcons = true;
			} else
				dateView.setText("");
			// Private note icon
			if (note.isPinned()) {
				privateIcon.setVisibility(View.VISIBLE);
				showAuxiliaryIcons = true;
			} else
				privateIcon.setVisibility(View.GONE);
			// Show priority icon
			if (note.getStatus() > 0) {
				priorityIcon.setImageResource(AppSettings.getPinIcon(note.getStatus()));
				priorityIcon.setVisibility(View.VISIBLE);
				showAuxiliaryIcons = true;
				// Tapping the priority icon offers the priority choice. The result is saved in
				// onReminderSaved.
				priorityIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (note != null) {
							try {
								RadioOptionsDialog dialog = new RadioOptionsDialog();
								dialog.setTitleRes(R.string.priority_title);
								dialog.setLabels(getResources().getStringArray(R.array.priority));
								dialog.setOptionKey(0);
								dialog.setOptionValue(note.getStatus());
								dialog.setCancelable(true);
								dialog.show(activity.getSupportFragmentManager(), "DialogOptions");
							} catch (IllegalStateException ignored) {
							}
						}
					}
				});
			} else
				priorityIcon.setVisibility(View.GONE);
			updateArchiveIcon();
			dateContainer.setVisibility(!showAuxiliaryIcons && !note.usesSecondSortKey() ? View.GONE : View.VISIBLE);

			// Title
			if (note.hasTitle()) {
				titleView.setVisibility(View.VISIBLE);
				if (searchText.isEmpty()) {
					titleView.setText(NoteUtils.parseMarkdownStyles(note.getTitle()));
				} else {
					SpannableString highlightedText = NoteUtils.parseMarkdownStyles(note.getTitle());
					NoteUtils.highlightMatches(activity, highlightedText, searchText);
					titleView.setText(highlightedText);
				}
				NoteUtils.applyStyle(activity, note.getLayoutConfig(), titleView);
				// Make links in the title clickable
				titleView.setMovementMethod(LinkMovementMethod.getInstance());
			} else
				titleView.setVisibility(View.GONE);
			// Tags
			tagContainer = findViewById(R.id.note_tag_container);
			// Cleared first because setNote runs again on every reload, which would otherwise
			// stack duplicate tags.
			tagContainer.removeAllViews();
			CategoryButtonBuilder builder = new CategoryButtonBuilder(this);
			FrameLayout mainTag = builder.bindCategoryInRow(tagContainer, note.getStyleId());
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mainTag.getLayoutParams();
			params.setMargins(0, AppSettings.dp4Px, AppSettings.dp4Px, 0);
			mainTag.setLayoutParams(params);
			// Tag text for sharing
			StringBuilder textTags = new StringBuilder("#" + note.getStyleName());
			// Example: style "Work" with labels "a" and "b" gives "#Work #a #b" for sharing.
			for (LabeledValue found : note.getAttachments()) {
				final String tagName = found.getLabel();
				textTags.append(" #").append(tagName);
				// Tag colour is the style's 50 shade, or its 400 shade in the dark theme.
				int tagStyleId = note.getStyleBg50Color();
				if (AppSettings.darkTheme)
					tagStyleId = note.getStyleColor400();
				FrameLayout addedTag = builder.createColoredTag(found, tagStyleId);
				addedTag.setPadding(0, AppSettings.dp4Px, 0, 0);
				addedTag.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent tagIntent = new Intent(getBaseContext(), ActivityMainList.class);
						tagIntent.putExtra("tagFilter", tagName);
						tagIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						tagIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(tagIntent);
						// Opening the filtered list also flags that the list should reload.
						AppSettings.dbWasEmpty = true;
					}
				});
				tagContainer.addView(addedTag);
			}
			noteTagsText = textTags.toString();

			if (note.isStarred()) {
				View iconButton = CategoryButtonBuilder.createIconButton(activity);
				// Inserted at index 0. UpdateTrashTask removes index 0 on restore, so this icon
				// has to stay first.
				tagContainer.addView(iconButton, 0);
				ViewGroup.MarginLayoutParams iconParams = (ViewGroup.MarginLayoutParams) iconButton
						.getLayoutParams();
				iconParams.rightMargin = AppSettings.dp5Px;
				iconParams.topMargin = AppSettings.dp4Px;
			}
			// Cleared before the reminder is chosen, so a reload never shows the previous note's
			// reminder.
			reminder = null;
			reminderRepeatContainer.setVisibility(View.GONE);

			// For an isArchived note the origin is shown directly only when its time is zero or
			// less, or it has a uuid and lies in the future. In every other case, including no
			// origin, the row is hidden and LoadRepeatReminderTask fetches a refreshed reminder,
			// shown only if one is found.
			if (note.isArchived()) {
				if (note.hasOrigin()) {
					Reminder origin = note.getOrigin();
					if (origin.getTime() > 0 && (origin.getUuid().isEmpty()
							|| origin.getTime() < new Date().getTime())) {
						reminderContainer.setVisibility(View.GONE);
						(new LoadRepeatReminderTask(activity, note.getRowId())).execute();
					} else {
						reminder = origin;
						updateReminderView();
						reminderContainer.setVisibility(View.VISIBLE);
					}
				} else {
					reminderContainer.setVisibility(View.GONE);
					(new LoadRepeatReminderTask(activity, note.getRowId())).execute();
				}
			} else if(note.hasOrigin()) {
					// reminder was set to null a few lines up, so the task below receives null and
					// takes its delete path. An origin that is not pinned is removed when the screen was
					// opened from the reminder itself, or when it is unconstrained and its time2
					// is already past.
					Reminder origin = note.getOrigin();
					// Expired reminders are removed
					if(!origin.isFixed() && (fromReminder || !origin.isConstrained() && origin.getTime() < (new Date()).getTime())) {
						(new SaveReminderTask(activity, note)).execute(reminder);
						// The note is not isArchived here, so the task skips its reload. Its
						// onPostExecute only refreshes the now empty reminder views.
						reminderContainer.setVisibility(View.GONE);
					}
					else {
						// A fixed, constrained or still future origin is shown as the current
						// reminder.
						reminder = origin;
						updateReminderView();
						reminderContainer.setVisibility(View.VISIBLE);
					}
				} else
					reminderContainer.setVisibility(View.GONE);

			// Views are rebuilt from scratch. Page i takes its text, uris, selections and
			// checklist from SparseArrays, where a missing page yields null and addSection hides
			// that part.
			sectionCount = note.getPageCount();
			sectionTexts = note.getPageTexts();
			sectionsContainer.removeAllViews();
			SparseArray<List<String>> uris = note.getUrisByPage();
			SparseArray<List<Integer>> types = note.getSelectionsByPage();
			SparseArray<List<CheckItem>> lists = note.getItemsByPage();
			sectionChecklists = lists;
			if (AppSettings.noteNavigation)
				sectionsContainer.removeAllViews();
			for (int i = 0; i < sectionCount; i++)
				addSection(i, sectionTexts.get(i), uris.get(i), types.get(i), sectionChecklists.get(i));

			boolean checkMode = false;
			// More than three checklist entries show the toggle-all button and also force the
			// navigation bar visible.
			if (note.getEntryCount() > 3) {
				unselectAllButton.setVisibility(View.VISIBLE);
				// The first item found across the pages decides the new state: if it is checked
				// everything is unchecked, otherwise everything is checked. Example: checked,
				// unchecked, unchecked all become unchecked. Pages without items store an empty
				// list, then the whole map is written back and saved.
				unselectAllButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						List<CheckItem> items;
						boolean check = true;
						boolean first = true;
						int p = 0, i = 0;
						while (p < sectionCount) {
							items = sectionChecklists.get(p);
							if (items != null) {
								ConstraintLayout current = (ConstraintLayout) sectionsContainer.getChildAt(p);
								checklistContainer = (LinearLayout) current.getChildAt(4);
								for (i = 0; i < items.size(); i++) {
									// The first item of the note decides the new state of all items
									if (first) {
										check = !items.get(i).isChecked();
										first = false;
									}
									items.get(i).setChecked(check);
									LinearLayout item = (LinearLayout) checklistContainer.getChildAt(i);
									CheckBox option = (CheckBox) item.getChildAt(0);
									option.setChecked(check);
								}
							} else
								items = new ArrayList<>();
							sectionChecklists.put(p, items);
							p++;
						}
						note.setItemsByPage(sectionChecklists);
						note.resetKeys();
						SaveNoteTask updateTask = new SaveNoteTask(ActivityShowNote.this.activity);
						if (note.hasOrigin() && note.getOrigin().isFixed())
							updateTask.markPinned();
						updateTask.execute(note);
					}

				});
				checkMode = true;
			} else
				unselectAllButton.setVisibility(View.GONE);

			// Post-load
			if (AppSettings.showWordCount && note.hasFirstText()) {
					// Word and character counts are filled in 100 ms later on the main thread from
					// getDisplayText. The character count is text.length(), in UTF-16 units.
					new Handler().postDelayed(new Runnable() {
						public void run() {
							String text = note.getDisplayText();
							int wordsCount = NoteUtils.countWords(text);
							int charactersCount = text.length();
							wordCountContainer.setVisibility(View.VISIBLE);
							String words = getResources().getQuantityString(R.plurals.words, wordsCount);
							String characters = getResources().getQuantityString(R.plurals.characters,
									charactersCount);
							TextView label = findViewById(R.id.word_count_text);
							label.setText(getString(R.string.word_count, wordsCount, words, charactersCount,
									characters));
						}
					}, 100);
				} else
					wordCountContainer.setVisibility(View.GONE);

			// Highlighting runs after the sections exist, because it walks their views.
			if (!searchText.isEmpty())
				highlightSearchText();

			// A starred note shows the restore icon on the send button, which then un-trashes the
			// note.
			if (note.isStarred()) {
				sendIcon.setImageResource(R.drawable.ic_untrash);
			}

			// Finish
			if(!checkMode && !AppSettings.noteNavigation)
				navigationBar.setVisibility(View.GONE);
			else {
				// The arrows appear only with navigation on, a known position, and either a
				// position above 0 or isLocked() true. An arrow at an end stays visible but dims
				// to 0.2 alpha. Example: position 0 with isLocked() true shows both arrows and
				// dims prev.
				navigationBar.setVisibility(View.VISIBLE);
				if (AppSettings.noteNavigation && navPosition != -1 && (navPosition != 0 || note.isLocked())) {
					prevIcon.setVisibility(View.VISIBLE);
					nextIcon.setVisibility(View.VISIBLE);
					prevIcon.setAlpha(1.0f);
					nextIcon.setAlpha(1.0f);
					if (navPosition == 0)
						prevIcon.setAlpha(0.2f);
					if (!note.isLocked())
						nextIcon.setAlpha(0.2f);
				} else {
					prevIcon.setVisibility(View.GONE);
					nextIcon.setVisibility(View.GONE);
				}
			}
			// Reached only with a loaded note; a null result finishes the activity instead.
			navigating = false;
		}
		else
			finish();
	}

	@Override
	public void measureScreen() {
		// Reads the default display's pixel size. isLandscape is true when the height exceeds the
		// width.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth2 = metrics.widthPixels;
		screenHeight2 = metrics.heightPixels;
		isLandscape = screenHeight2 > screenWidth2;
		Math.min(screenWidth2, screenHeight2);
		getResources().getDimension(R.dimen.dp60);
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		// When text selection action mode ends, page texts and the title get LinkMovementMethod
		// back so links can be tapped again. Sections are walked by child index up to
		// sectionCount.
		super.onActionModeFinished(mode);
		for (int i = 0; i < sectionCount; i++) {
			final TextView mainContainer = (TextView) ((ConstraintLayout) sectionsContainer
					.getChildAt(i))
					.findViewById(R.id.note_text);
			mainContainer.setMovementMethod(LinkMovementMethod.getInstance());
		}
		titleView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
		// While action mode runs, page texts and the title switch to ArrowKeyMovementMethod.
		// onActionModeFinished undoes this.
		super.onActionModeStarted(mode);
		for (int i = 0; i < sectionCount; i++) {
			final TextView mainContainer = (TextView) ((ConstraintLayout) sectionsContainer
					.getChildAt(i))
					.findViewById(R.id.note_text);
			mainContainer.setMovementMethod(ArrowKeyMovementMethod.getInstance());
		}
		titleView.setMovementMethod(ArrowKeyMovementMethod.getInstance());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 2 (edit or clone) with RESULT_OK and data counts. The note and
		// reminders are dropped before reloading. With folder layout on, a folderId that differs
		// from the old category, including a missing extra (-1), finishes the screen instead.
		if (requestCode == 2 && resultCode == RESULT_OK && data != null) {
			markChanged();
			if (note != null) {
				int category = note.getStyleId();
				note = null;
				reminder = null;
				repeatReminder = null;

				int categoryResult = data.getIntExtra("folderId", -1);
				if (!AppSettings.folderLayout || category == categoryResult)
					loadNote();
				else
					finish();
			}
		}
	}

	// ---- Métodos de Ciclo de Vida ----

	@Override
	public void onBackPressed() {
		// Hands any pending shared file to UriTask. Returns to the calendar when the screen was
		// opened from it, otherwise takes the default back action; finish() runs in both cases.
		if (sharedFileUri != null)
			new UriTask(activity, sharedFileUri).execute();
		if (fromCalendar) {
			currentTab = R.id.tab_reminders_calendar;
			Intent mainList = new Intent(getApplicationContext(), ActivityReminderCalendar.class);
			mainList.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			mainList.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(mainList);
		} else
			super.onBackPressed();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: measureScreen before findViews, findViews before setupReminderViews
		// and setupSearch. loadNote is asynchronous, so setNote runs after setupButtons even
		// though it is started first.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_note);
		setupTabs(R.id.tab_show_note);

		measureScreen();
		finishReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.hasExtra("finish_activity"))
					finish();
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("finish_activity"));

		Intent data = getIntent();
		if (data != null) {
			Bundle b = data.getExtras();
			if (b != null && b.containsKey("note_id")) {
				// Cargar los datos de la nota solicitada
				noteId = b.getLong("note_id");
				// Only the presence of from_reminder matters, not its value.
				fromReminder = b.containsKey("from_reminder");
			}

			fromCalendar = data.hasExtra("fromCalendar");
			if (data.hasExtra("searchText"))
				searchText = data.getStringExtra("searchText");
			// Keep the list position to enable back-next page turns
			if (AppSettings.noteNavigation && (b != null)) {
				navPosition = b.getInt("navPos", -1);
				pinboardNav = b.getBoolean("pinboardNav", false);
			}
		}

		// Restore previous state on rotation
		if (savedInstanceState != null) {
			// Saved state overrides the Intent's calendar flag and navigation values after a
			// rotation.
			fromCalendar = savedInstanceState.getBoolean("fromCalendar");
			navPosition = savedInstanceState.getInt("navPos");
			pinboardNav = savedInstanceState.getBoolean("pinboardNav");
		}
		if (sharedFileUri != null)
			new UriTask(activity, sharedFileUri).execute();

		findViews();
		// The result is passed to every thumbnail task as its cache permission, and onResume
		// checks it again.
		canWriteStorage = ContextCompat.checkSelfPermission(activity,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
				? true : false;
		setupReminderViews();
		setupSearch();
		loadNote();
		setupButtons();

		darkColor = ContextCompat.getColor(this, R.color.colorBlancoDark);
		reminderIconColor = AppSettings.accentColor;
		inactiveIconColor = AppSettings.grayColor;
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new Intent naming a note drops the current one and reloads. The navigation values are
		// then taken from the same extras.
		LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("finish_activity"));
		Bundle b = intent.getExtras();
		if (b != null) {
			if (b.containsKey("note_id")) {
				// Cargar los datos de la nota solicitada
				noteId = b.getLong("note_id");
				fromReminder = b.containsKey("from_reminder");
				note = null;
				loadNote();
			}
			if (AppSettings.noteNavigation) {
				navPosition = b.getInt("navPos", -1);
				pinboardNav = b.getBoolean("pinboardNav", false);
			}
		}
		if (sharedFileUri != null)
			new UriTask(this.activity, sharedFileUri).execute();
	}

	@Override
	protected void onResume() {
		// Check if it is necessary to refresh everything
		super.onResume();
		// Runs only when the parent allows a refresh. It remeasures and rechecks the permission. A
		// missing note with no load in flight is reloaded from the Intent, or the activity
		// finishes without one; otherwise a pending premium sync forces a full reload.
		if (canRefresh) {
			setCurrentTab(R.id.tab_show_note, null);
			measureScreen();
			canWriteStorage = ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

			if ((note == null) && !navigating) {
				if (getIntent() != null) {
					Bundle b = getIntent().getExtras();
					if (b != null) {
						if (b.containsKey("note_id")) {
							noteId = b.getLong("note_id");
							fromReminder = b.containsKey("from_reminder");
							note = null;
							loadNote();
						}
						if (AppSettings.noteNavigation) {
							navPosition = b.getInt("navPos", -1);
							pinboardNav = b.getBoolean("pinboardNav", false);
						}
					}
				} else
					finish();
			} else
			if (AppSettings.premiumSyncNeeded) {
				AppSettings.premiumSyncNeeded = false;
				note = null;
				reminder = null;
				repeatReminder = null;
				reminderRepeatContainer.setVisibility(View.GONE);
				loadNote();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These three values survive rotation; onCreate reads them back.
		outState.putBoolean("fromCalendar", fromCalendar);
		outState.putInt("navPos", navPosition);
		outState.putBoolean("pinboardNav", pinboardNav);
	}

	public void closeSearch() {
		// Hides the keyboard, clears focus and keyboardOpen, then passes searchText.isEmpty() to
		// setSearchMode. titleView takes the focus afterwards so the search box does not keep it.
		if (getCurrentFocus() != null)
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		searchView.clearFocus();
		keyboardOpen = false;

		setSearchMode(searchText.isEmpty());
		if (isLandscape)
			footer.setVisibility(View.VISIBLE);
		titleView.requestFocus();
	}

	void lockOrientation() {
		// Pins the current physical orientation during share captures. Portrait with rotation 0 or
		// 270 maps to portrait, otherwise reverse portrait. Landscape with rotation 0 or 90 maps
		// to landscape, otherwise reverse landscape. Any other configuration maps to landscape.
		// Nothing happens without a WindowManager.
		WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			int rotation = wm.getDefaultDisplay().getRotation();
			int orientation = activity.getResources().getConfiguration().orientation;
			int actualOrientation;
			switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270)
					actualOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				else
					actualOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
					actualOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				else
					actualOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			default:
				actualOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
			activity.setRequestedOrientation(actualOrientation);
		}
	}

	/**
	 * Mark current notepad version so you can reload if necessary
	 */
	public void markChanged() {
		// dbWasEmpty is always set. initialized and pendingSync are set only for a loaded note
		// with status above 0.
		AppSettings.dbWasEmpty = true;
		if (note != null && note.getStatus() > 0) {
			AppSettings.initialized = true;
			AppSettings.pendingSync = true;
		}

	}

	public void unlockOrientation() {
		int targetOrientation;
		// API 18 and above returns to the user's full rotation choice; older versions go back to
		// unspecified.
		if (Build.VERSION.SDK_INT >= 18) {
			targetOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
		} else {
			targetOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}
		activity.setRequestedOrientation(targetOrientation);
	}

	public void shareNote(View button) {
		// The button tag must be an integer string: 3 clones the note, 2 saves it as an image, 1
		// shares it as an image, and 0 shares its content. The share menu is hidden at the end in
		// every case, even when note is null.
		int kind = Integer.parseInt((String) button.getTag());
		if (note != null) {
			// Clone note
			if (kind == 3) {
				// Cloning reuses request code 2, so a successful clone also goes through
				// onActivityResult's reload.
				Intent cloneIntent = new Intent(activity, ActivityAddNote.class);
				cloneIntent.putExtra("note_id", noteId);
				cloneIntent.putExtra("cloneNote", true);
				startActivityForResult(cloneIntent, 2);
			} else if (kind == 2) {
				if (AppSettings.sharePackOwned) {
					// Save as image: orientation is locked, the tag, word count and watermark
					// views are adjusted for the capture, and 50 ms later on the main thread
					// noteContainer is captured and written to the saved notes directory. The
					// views are then restored and a toast shows the path or a cause.
					lockOrientation();
					final View tagContainer = findViewById(R.id.note_tag_scroll);
					final View shareBody = findViewById(R.id.shared_from_body);
					if (!AppSettings.shareTags)
						tagContainer.setVisibility(View.GONE);
					wordCountContainer.setVisibility(View.GONE);
					if (AppSettings.shareWatermark)
						shareBody.setVisibility(View.VISIBLE);
					else
						shareBody.setVisibility(View.GONE);
					// The reminder row is left out of the capture and restored afterwards.
					if (note.hasOrigin())
						reminderContainer.setVisibility(View.GONE);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Uri uri = null;
							Bitmap b = MediaThumbnails.captureView(activity, noteContainer);
							String fileName = note.buildFileName(activity) + ".png";
							if (b != null) {
								uri = MediaThumbnails.saveBitmapToFile(activity, b,
										getString(R.string.saved_notes_dir), fileName);
							}
							final String msg;
							if (!AppSettings.shareTags)
								tagContainer.setVisibility(View.VISIBLE);
							if (AppSettings.showWordCount && note.hasFirstText())
								wordCountContainer.setVisibility(View.VISIBLE);
							shareBody.setVisibility(View.GONE);
							if (note.hasOrigin())
								reminderContainer.setVisibility(View.VISIBLE);
							// Failure cause: "no memory" when no bitmap was captured, otherwise
							// the directory path, or "path error" when there is no directory.
							if (uri == null) {
								File noteDir = NoteStorage.getStorageDir(activity,
										getString(R.string.saved_notes_dir));
								String cause = "no memory";
								if (b != null)
									if (noteDir != null)
										cause = noteDir.getPath();
									else
										cause = "path error";
								msg = getString(R.string.msg_save_error, cause);
							}

							else {
								msg = getString(R.string.msg_save_ok, new File(NoteStorage.getStorageDir(activity,
										getString(R.string.saved_notes_dir)), fileName).getPath());
							}
							Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
							unlockOrientation();
						}
					}, 50);
				} else {
					try {
						PremiumDialog dialog = new PremiumDialog();
						dialog.setMessage(R.string.dialog_premium_share);
						dialog.setCancelable(true);
						dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
					} catch (IllegalStateException ignored) {
					}
				}
			} else if (kind == 1) {
				if (AppSettings.sharePackOwned) {
					// Share as image: same preparation as saving, but the capture goes to
					// temp/mosaic.png and is offered through a chooser with the style and title as
					// subject.
					lockOrientation();
					final View expand = findViewById(R.id.note_tag_scroll);
					final View shareBody = findViewById(R.id.shared_from_body);
					if (!AppSettings.shareTags)
						expand.setVisibility(View.GONE);
					wordCountContainer.setVisibility(View.GONE);
					if (AppSettings.shareWatermark)
						shareBody.setVisibility(View.VISIBLE);
					else
						shareBody.setVisibility(View.GONE);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// Send everything
							Intent shareNote = new Intent(Intent.ACTION_SEND);
							if (Build.VERSION.SDK_INT >= 21)
								shareNote.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
							shareNote.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							shareNote.setType("image/*");
							String tagTitle = "";
							if (AppSettings.shareTags) {
								tagTitle = note.getStyleName();
								if (note.hasTitle())
									tagTitle += ": " + note.getTitle();
							} else if (note.hasTitle())
								tagTitle = note.getTitle();
							shareNote.putExtra(Intent.EXTRA_TITLE, tagTitle);
							shareNote.putExtra(Intent.EXTRA_SUBJECT, tagTitle);

							// sharedFileUri is static and stays set after the chooser opens. Later
							// back presses or new intents pass it to UriTask.
							sharedFileUri = null;
							Bitmap b = MediaThumbnails.captureView(activity, noteContainer);
							if (b != null) {
								sharedFileUri = MediaThumbnails.saveBitmapToFile(activity, b, "temp",
										"mosaic.png");
							}
							final String msg;
							if (sharedFileUri != null) {
								shareNote.putExtra(Intent.EXTRA_STREAM, sharedFileUri);
								if (shareNote.resolveActivity(activity.getPackageManager()) != null)
									activity.startActivity(
											Intent.createChooser(shareNote, activity.getString(R.string.send_to)));
							} else {
								String cause = "no memory";
								File noteDir = NoteStorage.getStorageDir(activity,
										getString(R.string.saved_notes_dir));
								if (b != null)
									if (noteDir != null)
										cause = noteDir.getPath();
									else
										cause = "path error";
								msg = getString(R.string.msg_save_error, cause);
								Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
							}

							if (!AppSettings.shareTags)
								expand.setVisibility(View.VISIBLE);
							if (AppSettings.showWordCount && note.hasFirstText())
								wordCountContainer.setVisibility(View.VISIBLE);
							// Unlike the save path, the watermark view ends INVISIBLE rather than
							// GONE.
							shareBody.setVisibility(View.INVISIBLE);
							unlockOrientation();
						}
					}, 50);
				} else {
					try {
						PremiumDialog dialog = new PremiumDialog();
						dialog.setMessage(R.string.dialog_premium_share);
						dialog.setCancelable(true);
						dialog.show(activity.getSupportFragmentManager(), "DialogConfirm");
					} catch (IllegalStateException ignored) {
					}
				}
			} else
				// Share mosaic
				if (kind == 0 && note.getItemCount() > 1 && note.getUriCount() > 1 && !note.isMultiPage()
						&& sharedContainer != null) {
						// Mosaic share needs more than one item and uri, a single page and a
						// captured multi-image container. The container is captured against
						// darkColor and sent with the title, preview and tags as text.
						lockOrientation();
						final View sharedFrom = sharedContainer.findViewById(R.id.shared_from);
						if (AppSettings.shareWatermark)
							sharedFrom.setVisibility(View.VISIBLE);
						else
							sharedFrom.setVisibility(View.GONE);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								// Send everything
								Intent shareNote = new Intent(Intent.ACTION_SEND);
								if (Build.VERSION.SDK_INT >= 21)
									shareNote.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
								shareNote.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								shareNote.setType("image/*");

								sharedFileUri = null;
								Bitmap b = MediaThumbnails.captureViewWithColor(sharedContainer, darkColor);
								if (b != null) {
									sharedFileUri = MediaThumbnails.saveBitmapToFile(activity, b, "temp",
											"mosaic.png");
								}
								final String msg;
								if (sharedFileUri != null) {
									shareNote.putExtra(Intent.EXTRA_STREAM, sharedFileUri);
									String tagTitle = "";
									if (AppSettings.shareTags) {
										tagTitle = note.getStyleName();
										if (note.hasTitle())
											tagTitle += ": " + note.getTitle();
									} else if (note.hasTitle())
										tagTitle = note.getTitle();
									shareNote.putExtra(Intent.EXTRA_TITLE, tagTitle);
									shareNote.putExtra(Intent.EXTRA_SUBJECT, tagTitle);
									String text = "";
									if(note.hasTitle())
										text = note.getTitle();
									// buildPreview is given -1.
									String preview = note.buildPreview(activity, -1);
									if(!preview.isEmpty()) {
										if(!text.isEmpty())
											text += "\n";
										text += preview;
									}
									if (AppSettings.shareTags) {
										if (!text.isEmpty())
											text += "\n";
										text += noteTagsText;
									}
									// The watermark wraps the whole text through the shared_from
									// string.
									if(AppSettings.shareWatermark)
										text = getString(R.string.shared_from, text);
									shareNote.putExtra(Intent.EXTRA_TEXT, text);
									if (shareNote.resolveActivity(activity.getPackageManager()) != null)
										activity.startActivity(
												Intent.createChooser(shareNote, activity.getString(R.string.send_to)));
								} else {
									String cause = "no memory";
									File noteDir = NoteStorage.getStorageDir(activity,
											getString(R.string.saved_notes_dir));
									if (b != null)
										if (noteDir != null)
											cause = noteDir.getPath();
										else
											cause = "path error";
									msg = getString(R.string.msg_save_error, cause);
									Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
								}
								sharedFrom.setVisibility(View.GONE);
								unlockOrientation();
							}
						}, 50);
					} else if (kind == 0 && !note.isMultiPage() && note.hasSelections()
							&& note.getFirstSelection() == 3) {
						// GIFs are shared as the original file
						RequestBuilder<File> features = Glide.with(activity)
								.download((Object) activity.note.getFirstUri());
						// Selection 3 on a single page: Glide downloads the first uri to a file.
						// When ready, the file is copied to the media directory under
						// note.getFileName() and shared through the package's .provider authority.
						// Returning false leaves Glide's normal handling in place, and a failed
						// download shares nothing.
						features.listener(new RequestListener<File>() {

							@Override
							public boolean onLoadFailed(
									GlideException arg0, Object arg1, Target<File> arg2, boolean arg3) {
								return false;
							}

							@Override
							public boolean onResourceReady(File arg0, Object arg1,
											 Target<File> arg2, DataSource arg3, boolean arg4) {
								// The callback may arrive after the screen closed, so it stops if
								// the activity is finishing.
								if(activity == null || activity.isFinishing())
									return false;
								Intent shareNote = new Intent(
										Intent.ACTION_SEND);
								if (Build.VERSION.SDK_INT >= 21)
									shareNote.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
								shareNote.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								shareNote.setType("image/*");
								String fileName = note.getFileName();
								File toFile = new File(
										NoteStorage.getMediaDir(activity), fileName);
								NoteStorage.copyFile(arg0, toFile);
								Uri selectedImage = FileProvider
										.getUriForFile(activity,
												activity.getApplicationContext()
														.getPackageName()
														+ ".provider",
												toFile);
								shareNote.putExtra(Intent.EXTRA_STREAM, selectedImage);
								String tagTitle = "";
								if (AppSettings.shareTags) {
									tagTitle = activity.note.getStyleName();
									if (activity.note.hasTitle())
										tagTitle += ": " + activity.note.getTitle();
								} else if (activity.note.hasTitle())
									tagTitle = activity.note.getTitle();
								shareNote.putExtra(Intent.EXTRA_TITLE, tagTitle);
								shareNote.putExtra(Intent.EXTRA_SUBJECT, tagTitle);
								String text = "";
								if (activity.note.hasTitle())
									text = activity.note.getTitle();
								if(activity.note.hasFirstText()) {
									if(!text.isEmpty())
										text += "\n";
									text += activity.note.getDisplayText();
								}
								if (AppSettings.shareTags) {
									if (!text.isEmpty())
										text += "\n";
									text += activity.noteTagsText;
								}
								if (AppSettings.shareWatermark)
									text = activity.getString(R.string.shared_from, text);
								shareNote.putExtra(Intent.EXTRA_TEXT, text);
								if (shareNote.resolveActivity(activity.getPackageManager()) != null)
									activity.startActivity(
											Intent.createChooser(shareNote, activity.getString(R.string.send_to)));
								return false;
							}

						});
						// submit starts the download without a view target; the listener does all
						// the work.
						features.submit();
					} else {
						// General share. A single uri on a single page is sent alone: a link as
						// plain text, a file by stream. Several uris show a notice and go out with
						// ACTION_SEND_MULTIPLE plus a text file of the note. Without attachments
						// only plain text is sent.
						ArrayList<Uri> uris = new ArrayList<>();
						List<String> links = new ArrayList<>();
						boolean printText = false;
						Intent shareNote;
						if (note.hasSelections()) {
							if (note.getUriCount() == 1 && !note.isMultiPage()) {
								shareNote = new Intent(Intent.ACTION_SEND);
								String path = note.getFirstUri();
								// Links are shared as text
								if (path.startsWith("http")) {
									links.add(path);
									shareNote.setType("text/plain");
								} else {
									Uri uri = null;
									// Add support for sharing external files, with the caveat that
									// the FLAG_GRANT_READ_URI_PERMISSION flag must be added
									if (NoteUtils.isContentUri(path))
										uri = Uri.parse(path);
									else
										uri = FileProvider.getUriForFile(activity, "com.belrafen.notemanager.provider",
												new File(path));
									if (note.getFirstSelection() == 0 || note.getFirstSelection() == 10)
										shareNote.setType("image/*");
									else if (note.getFirstSelection() == 1 || note.getFirstSelection() == 11)
										shareNote.setType("video/*");
									else
										shareNote.setType(activity.getContentResolver().getType(uri));
									shareNote.putExtra(Intent.EXTRA_STREAM, uri);
								}
							} else {
								Toast errorToast = Toast.makeText(activity,
										R.string.error_multiple_send, Toast.LENGTH_LONG);
								errorToast.setGravity(Gravity.CENTER, 0, 0);
								errorToast.show();
								printText = true;
								// Intent to send all attachments at once
								shareNote = new Intent(Intent.ACTION_SEND_MULTIPLE);
								shareNote.setType("text/plain");
								// Links go into the text, files into the stream
								SparseArray<List<String>> uriLists = note.getUrisByPage();
								// valueAt walks only the pages present in the SparseArray; links
								// go to the text and files to the stream list.
								for (int i = 0; i < uriLists.size(); i++) {
									List<String> currentUris = uriLists.valueAt(i);
									if (currentUris != null)
										for (int j = 0; j < currentUris.size(); j++) {
											String path = currentUris.get(j);
											if (path.startsWith("http"))
												links.add(path);
											else if (NoteUtils.isContentUri(path))
												uris.add(Uri.parse(path));
											else {
												uris.add(FileProvider.getUriForFile(activity, "com.belrafen.notemanager.provider", new File(path)));
											}
										}
								}
							}
						} else {
							shareNote = new Intent(Intent.ACTION_SEND);
							shareNote.setType("text/plain");
						}

						String tagTitle = "";
						if (AppSettings.shareTags) {
							tagTitle = note.getStyleName();
							if (note.hasTitle())
								tagTitle += ": " + note.getTitle();
						} else if (note.hasTitle())
							tagTitle = note.getTitle();
						if (Build.VERSION.SDK_INT >= 21)
							shareNote.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
						shareNote.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						shareNote.putExtra(Intent.EXTRA_TITLE, tagTitle);
						shareNote.putExtra(Intent.EXTRA_SUBJECT, tagTitle);
						// Body layout: title, a blank line, the preview, then each link and the
						// tag line on their own lines. Example: title T, preview p and one link L
						// give "T\n\np\nL".
						StringBuilder sb = new StringBuilder();
						if(note.hasTitle())
							sb.append(note.getTitle());
						String text = note.buildPreview(activity, -1);
						if(!text.isEmpty()) {
							if(sb.length() > 0)
								sb.append("\n\n");
							sb.append(text);
						}
						if (!links.isEmpty()) {
							for (String url : links) {
								if (sb.length() > 0)
									sb.append("\n");
								sb.append(url);
							}
						}

						if (AppSettings.shareTags) {
							if (sb.length() > 0)
								sb.append("\n");
							sb.append(noteTagsText);
						}
						String noteText = sb.toString();
						if (AppSettings.shareWatermark)
							noteText = getString(R.string.shared_from, sb.toString());
						// With multiple attachments the text is also written to a .txt file, which
						// is appended to the stream list.
						if (printText) {
							List<String> noteLines = new ArrayList<>(1);
							noteLines.add(noteText);
							File tmpFile = NoteStorage.writeLines(activity, noteLines,
									note.buildFileName(activity) + ".txt");
							Uri selectedText = FileProvider.getUriForFile(activity, "com.belrafen.notemanager.provider", tmpFile);
							uris.add(selectedText);

							shareNote.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
						}
						shareNote.putExtra(Intent.EXTRA_TEXT, noteText);
						// When no app accepts the multiple intent, only the first attachment is
						// offered through ACTION_SEND, together with the text without the
						// watermark.
						if (shareNote.resolveActivity(activity.getPackageManager()) != null)
							activity.startActivity(
									Intent.createChooser(shareNote, activity.getString(R.string.send_to)));
						else if (printText) {
							// Fallback: share only the first attachment
							Intent sendUris = new Intent(Intent.ACTION_SEND);
							if (Build.VERSION.SDK_INT >= 21)
								sendUris.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
							sendUris.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							sendUris.putExtra(Intent.EXTRA_TITLE, tagTitle);
							sendUris.putExtra(Intent.EXTRA_SUBJECT, tagTitle);
							String path = note.getFirstUri();
							// Links are shared as text
							if (path.startsWith("http"))
								sendUris.setType("text/plain");
							else {
								Uri uri = null;
								// Add support for sharing external files, with the caveat
								// that the FLAG_GRANT_READ_URI_PERMISSION flag must be added
								if (NoteUtils.isContentUri(path))
									uri = Uri.parse(path);
								else {
									uri = FileProvider.getUriForFile(activity, "com.belrafen.notemanager.provider", new File(path));
								}
								if (note.getFirstSelection() == 0 || note.getFirstSelection() == 10)
									sendUris.setType("image/*");
								else if (note.getFirstSelection() == 1 || note.getFirstSelection() == 11) {
									sendUris.setType("video/*");
								} else
									sendUris.setType(activity.getContentResolver().getType(uri));
								sendUris.putExtra(Intent.EXTRA_STREAM, uri);
							}
							sendUris.putExtra(Intent.EXTRA_TEXT, sb.toString());
							if (sendUris.resolveActivity(activity.getPackageManager()) != null)
								activity.startActivity(
										Intent.createChooser(sendUris, activity.getString(R.string.send_to)));
						}
					}
		}
		hideShareMenu();
	}

	/**
	 * Moves the note to or from the trash.
	 */
	private static class UpdateTrashTask extends AsyncTask<Void, Void, Void> {
		private final WeakReference<ActivityShowNote> activityRef;
		NoteModel noteModel;

		UpdateTrashTask(ActivityShowNote activity, NoteModel note) {
			activityRef = new WeakReference<>(activity);
			noteModel = note;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Writes the trash flag in the background and skips the write once the activity is
			// finishing. onPostExecute then swaps the send icon, adds or removes the trash icon at
			// index 0 of the tags, and flags the list and trash for reload.
			Activity activity = activityRef.get();
			if (activity != null && !activity.isFinishing()) {
				NoteDatabase noteDatabase = NoteDatabase.getInstance(activity);
				noteDatabase.updateNoteTrashed(noteModel);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			ActivityShowNote activity = activityRef.get();
			if (activity == null || activity.isFinishing())
				return;

			// The starred state was already flipped by the caller before the task ran, so it tells
			// which way the note moved.
			if (noteModel.isStarred()) {
				activity.sendIcon.setImageResource(R.drawable.ic_untrash);
				View iconButton = CategoryButtonBuilder.createIconButton(activity);
				activity.tagContainer.addView(iconButton, 0);
				ViewGroup.MarginLayoutParams iconParams = (ViewGroup.MarginLayoutParams) iconButton
						.getLayoutParams();
				iconParams.rightMargin = AppSettings.dp5Px;
				iconParams.topMargin = AppSettings.dp4Px;
			}
			else {
				activity.sendIcon.setImageResource(R.drawable.ic_send);
				activity.tagContainer.removeViewAt(0);
			}
			AppSettings.dbWasEmpty = true;
			AppSettings.trashChanged = true;
		}
	}

	/**
	 * Loads the repeat reminder of the note.
	 */
	private static class LoadReminderTask extends AsyncTask<Void, Void, Reminder> {
		private final WeakReference<ActivityShowNote> activityRef;
		long noteId;

		LoadReminderTask(ActivityShowNote activity, long noteId) {
			activityRef = new WeakReference<>(activity);
			this.noteId = noteId;
		}

		@Override
		protected Reminder doInBackground(Void... params) {
			// Fetches the repeat record by the id the caller passed (note.getArchivedAt()). A null
			// result reaches setRepeatReminder, which then does not retry.
			Activity activity = activityRef.get();
			if (activity == null || activity.isFinishing())
				return null;
			NoteDatabase noteDatabase = NoteDatabase.getInstance(activity);
			return noteDatabase.getRepeatReminder(noteId);
		}

		@Override
		protected void onPostExecute(Reminder bundle) {
			super.onPostExecute(bundle);
			ActivityShowNote activity = activityRef.get();
			if (activity == null || activity.isFinishing())
				return;

			activity.setRepeatReminder(bundle);
		}
	}

	/**
	 * Loads the images of a mosaic section.
	 */
	private static class LoadMosaicTask extends AsyncTask<Void, Void, Void> {
		private final WeakReference<ActivityShowNote> activityRef;
		final WeakReference<FrameLayout> layoutRef;
		List<String> paths;
		List<Integer> types;
		List<Float> factors;
		String mode;
		int size;
		int count;
		boolean allowed;

		LoadMosaicTask(ActivityShowNote activity, FrameLayout layout, List<String> paths,
					   List<Integer> types, String mode, int size, boolean allowed) {
			activityRef = new WeakReference<>(activity);
			layoutRef = new WeakReference<>(layout);
			this.paths = paths;
			this.types = types;
			this.mode = mode;
			this.size = size;
			this.count = paths.size();
			this.allowed = allowed;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Activity activity = activityRef.get();
			if (activity == null || activity.isFinishing())
				return null;
			NoteDatabase noteDatabase = NoteDatabase.getInstance(activity);
			// Factors are looked up per image count and mosaic mode. If none are found, the table
			// is ensured and the lookup retried; if still none, each image gets 0.2.
			factors = noteDatabase.getMosaicFactors(count, mode);
			if (factors.isEmpty()) {
				// Try to create the table and load a second time
				noteDatabase = NoteDatabase.getInstance(activity);
				noteDatabase.ensureMosaicTable(activity);
				factors = noteDatabase.getMosaicFactors(count, mode);
				if (factors.isEmpty()) {
					factors = new ArrayList<>();
					for (int i = 0; i < count; i++)
						factors.add(0.2f);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			ActivityShowNote activity = activityRef.get();
			if (activity == null || activity.isFinishing())
				return;
			FrameLayout columnsContainer = layoutRef.get();
			// inflateMultiplePicsLayout fills the container for count images. Thumbnails are then
			// found by the tags "img0", "img1" and so on, and each tag is cleared after lookup.
			columnsContainer = MediaThumbnails.inflateMultiplePicsLayout(activity, columnsContainer,
					count, mode);
			if (columnsContainer != null) {
				String viewId;
				for (int i = 0; i < count; i++) {
					viewId = "img" + i;
					ImageView mosaicThumb = columnsContainer.findViewWithTag(viewId);
					if (mosaicThumb != null) {
						ThumbnailLoader loadImage = new ThumbnailLoader();
						loadImage.setCacheEnabled(allowed);
						// Clear the lookup tag
						mosaicThumb.setTag(null);
						// Thumbnail side is round(size × factor). Example: size 1000 with factor
						// 0.5 gives 500 px.
						int optionsalpha = Math.round(size * factors.get(i));
						int opcion = 0;
						// A selections list shorter than the paths gives option 0 to the remaining
						// images.
						if (types.size() > i)
							opcion = types.get(i);
						// Options 10 and 11 load a uri image or a video with the extra flag, 1
						// loads a plain video, 0 and 3 call loadImage with their own flags, and
						// any other option is passed on to loadImage as it is.
						if (opcion == 10) {
							loadImage.loadUri(activity, paths.get(i), optionsalpha, true);
						}
						else if (opcion == 11) {
							loadImage.loadVideo(activity, paths.get(i), optionsalpha, true);
						}
						else if (opcion == 1) {
							loadImage.loadVideo(activity, paths.get(i), optionsalpha);
						}
						else if (opcion == 0) {
							loadImage.loadImage(activity, paths.get(i), optionsalpha, false, true);
						}
						else if (opcion == 3) {
							loadImage.loadImage(activity, paths.get(i), optionsalpha, true);
						}
						else {
							loadImage.loadImage(activity, paths.get(i), optionsalpha, opcion);
						}
						loadImage.enableClick();
						loadImage.execute(mosaicThumb);
					}
				}
			}
		}
	}

	/**
	 * Loads the current reminder of the note.
	 */
	private static class LoadRepeatReminderTask extends AsyncTask<Void, Void, Reminder> {
		private final WeakReference<ActivityShowNote> activityRef;
		long noteId;

		LoadRepeatReminderTask(ActivityShowNote activity, long noteId) {
			activityRef = new WeakReference<>(activity);
			this.noteId = noteId;
		}

		@Override
		protected Reminder doInBackground(Void... params) {
			Activity activity = activityRef.get();
			if (activity == null || activity.isFinishing())
				return null;
			NoteDatabase noteDatabase = NoteDatabase.getInstance(activity);
			// Asks the database to refresh the note's reminder. onPostExecute ignores a null
			// result and shows any other through setReminder.
			return noteDatabase.refreshNoteReminder(noteId);
		}

		@Override
		protected void onPostExecute(Reminder bundle) {
			super.onPostExecute(bundle);
			ActivityShowNote activity = activityRef.get();
			if (activity == null || activity.isFinishing() || bundle == null)
				return;
			activity.setReminder(bundle);
		}
	}

	/**
	 * Loads the note to show.
	 */
	private static class LoadNoteTask extends AsyncTask<Void, Void, NoteModel> {
		private final WeakReference<ActivityShowNote> activityRef;
		long noteId;
		int position = -1;
		boolean pinboardNav = false;

		LoadNoteTask(ActivityShowNote activity, long id) {
			activityRef = new WeakReference<>(activity);
			noteId = id;
		}

		@Override
		protected NoteModel doInBackground(Void... params) {
			Activity activity = activityRef.get();
			if (activity == null || activity.isFinishing())
				return null;
			NoteDatabase noteDatabase;
			noteDatabase = NoteDatabase.getInstance(activity);
			// With navigation on and a position set, the note is fetched by list position instead
			// of by id.
			if (AppSettings.noteNavigation && position > -1)
				return noteDatabase.getNoteAtPosition(position, pinboardNav);
			return noteDatabase.getNote(noteId);
		}

		void setPosition(int pos, boolean pinboard) {
			position = pos;
			pinboardNav = pinboard;
		}

		@Override
		protected void onPostExecute(NoteModel bundle) {
			super.onPostExecute(bundle);
			ActivityShowNote activity = activityRef.get();
			if (activity == null || activity.isFinishing())
				return;
			activity.setNote(bundle);
		}
	}

	// ---- Tasks ----

	/**
	 * Saves the note.
	 */
	private static class SaveNoteTask extends AsyncTask<NoteModel, Void, Void> {
		WeakReference<ActivityShowNote> activityRef;
		boolean flagsOnly = false;
		boolean pinned = false;

		SaveNoteTask(ActivityShowNote activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		protected Void doInBackground(NoteModel... params) {
			// flagsOnly writes only the note flags. Otherwise the basic fields are written and,
			// when markPinned was called, the pinned notification is updated using the origin's
			// job id. markChanged is then called in both cases.
			NoteModel note = params[0];
			ActivityShowNote activity = activityRef.get();
			if (activity != null) {
				if (flagsOnly)
					NoteDatabase.getInstance(activity).updateNoteFlags(note);
				else {
					NoteDatabase.getInstance(activity).updateNoteBasics(note);
					if (pinned) {
						// Needs an origin reminder. Callers set markPinned only after checking
						// hasOrigin() and isFixed().
						NotificationHelper.updatePinnedNotification(activity, note, note.getOrigin().getJobId());
					}
				}
				activity.markChanged();
			}
			return null;
		}

		void markPinned() {
			pinned = true;
		}

		public void setFlagsOnly(boolean flagsOnly) {
			this.flagsOnly = flagsOnly;
		}
	}

	/**
	 * Saves, updates or deletes the reminder of the note.
	 */
	private static class SaveReminderTask extends AsyncTask<Reminder, Void, Void> {
		long repeatId = -1;
		long insertedId = -1;
		boolean removeRepeat = false;
		boolean deleteMode = false;
		boolean editAll = false;
		Reminder loadedRepeat = null;
		Reminder loadedReminder = null;
		WeakReference<ActivityShowNote> activityRef;
		NoteModel noteModel;

		SaveReminderTask(ActivityShowNote activity, NoteModel note) {
			activityRef = new WeakReference<>(activity);
			noteModel = note;
		}

		@Override
		protected Void doInBackground(Reminder... params) {
			ActivityShowNote activity = activityRef.get();
			if (activity != null) {
				NoteDatabase noteDatabase = NoteDatabase.getInstance(activity);
				// Three modes, checked in this order. removeRepeat deletes the repeat record. A
				// null reminder deletes the note's reminder and, for deleteMode or an isArchived
				// note, reloads what remains. Otherwise the reminder is saved, replacing the
				// series when editAll is set and updating in place otherwise.
				if (removeRepeat) {
					noteDatabase.removeRepeatReminder(repeatId, noteModel.getRowId());
				}
				// Delete reminder
				else if(params[0] == null) {
					noteDatabase.removeNoteReminder(noteModel);
					if (deleteMode || noteModel.isArchived()) {
						deleteMode = true;
						// The data of the recurring reminder
						loadedRepeat = noteDatabase.refreshNoteReminder(noteModel.getRowId());
						if (activity.repeatReminder == null)
							loadedReminder = noteDatabase.getReminderByNote(noteModel.getRowId());
					}
				} else {
					Reminder remind = params[0];
					if (editAll) {
						// 1º delete repeating reminder
						noteDatabase.removeRepeatReminder(noteModel.getArchivedAt(), noteModel.getRowId());
						// 2º If reminder is repetitive insert a configured reminder
						if (remind.isRepeating()) {
							repeatId = noteDatabase.insertNoteReminder(remind, noteModel.getRowId());
							noteDatabase.processPendingReminderIds(activity);
							loadedReminder = noteDatabase.getRepeatReminder(repeatId);
							loadedRepeat = noteDatabase.refreshNoteReminder(noteModel.getRowId());
						} else
							insertedId = noteDatabase.insertReminderForNote(remind, noteModel.getRowId());
					} else {
						long reminderUpdated = remind.getId();
						// A reminder without its own id updates the note's current one. Example:
						// id -1 on a note whose getUpdatedAt is 42 updates record 42. If the
						// reminder is repeating afterwards, editAll is switched on so
						// onPostExecute installs the reloaded pair.
						if (reminderUpdated == -1)
							reminderUpdated = noteModel.getUpdatedAt();
						// Without its own id the reminder of the note is updated
						if (reminderUpdated > -1) {
							Reminder oldReminder = noteDatabase.getReminder(reminderUpdated);
							noteDatabase.updateNoteReminder(remind, oldReminder);
							// Reload both reminders of a repeating reminder
							if (remind.isRepeating()) {
								noteDatabase.processPendingReminderIds(activity);
								loadedReminder = noteDatabase.getReminderByNote(noteModel.getRowId());
								loadedRepeat = noteDatabase.refreshNoteReminder(noteModel.getRowId());
								editAll = true;
							}
						}
					}
				}
				// Every mode flags the list for reload.
				AppSettings.dbWasEmpty = true;
				AppSettings.pendingReload = true;
			}
			return null;
		}

		void markDelete() {
			deleteMode = true;
		}

		void markRemoveRepeat(long repeatId) {
			removeRepeat = true;
			this.repeatId = repeatId;
		}

		void markEditAll() {
			editAll = true;
		}

		void markEditSingle() {
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Mirrors the flags set in doInBackground. Only a collected activity stops it, so it
			// still runs while the activity is finishing.
			ActivityShowNote activity = activityRef.get();
			if (activity == null)
				return;
			// Repeating reminder removed
			if (removeRepeat) {
				activity.reminder = null;
				activity.repeatReminder = null;
				activity.reminderContainer.setVisibility(View.GONE);
				activity.reminderRepeatContainer.setVisibility(View.GONE);
			} else if (deleteMode) {
				// A reminder left after deletion becomes the shown one, and its id goes into
				// updatedAt. The companion record is adopted only when none was loaded before.
				// With nothing left, both ids are reset to 0 and both rows hidden.
				if (loadedRepeat != null) {
					activity.reminder = loadedRepeat;
					activity.note.setOrigin(loadedRepeat);
					activity.note.setUpdatedAt(loadedRepeat.getId());
					// If the repetitive reminder is deleted and there remains a single one, we paint it
					if (activity.repeatReminder == null && loadedReminder != null) {
						activity.repeatReminder = loadedReminder;
						activity.note.setArchivedAt(loadedReminder.getId());
					}
					activity.updateReminderView();
					activity.updateRepeatView();
				}
				// All dates are deleted
				else {
					activity.reminder = null;
					activity.repeatReminder = null;
					activity.note.setOrigin((Reminder) null);
					activity.note.setUpdatedAt(0L);
					activity.note.setArchivedAt(0L);
					activity.reminderContainer.setVisibility(View.GONE);
					activity.reminderRepeatContainer.setVisibility(View.GONE);
				}

			}
			// Edit all
			else if (editAll) {
				if (loadedReminder != null) {
					// A reloaded series: loadedRepeat becomes the shown reminder and
					// loadedReminder the companion. The note keeps their ids in updatedAt and
					// archivedAt.
					activity.reminder = loadedRepeat;
					activity.repeatReminder = loadedReminder;
					activity.note.setOrigin(loadedRepeat);
					activity.note.setUpdatedAt(loadedRepeat.getId());
					activity.note.setArchivedAt(loadedReminder.getId());
				} else if (insertedId > -1) {
					// A single reminder replaced the series: the companion is dropped and the
					// inserted id is stored on the reminder and in updatedAt.
					activity.repeatReminder = null;
					activity.note.setArchivedAt(0L);
					activity.reminder.setId(insertedId);
					activity.note.setUpdatedAt(insertedId);
				}
				activity.updateReminderView();
				activity.updateRepeatView();
			} else {
				activity.updateReminderView();
				activity.updateRepeatView();
			}
		}
	}

}
