/*
 * Shows reminders as a scrolling grid of weeks that starts at the current week, with a fixed
 * weekday header above it and a list of upcoming entries below it. onResume decides whether to
 * rebuild. loadCalendar recreates the header and grid adapters and starts LoadEventsTask, whose
 * result returns on the main thread through showEvents. showEvents feeds the same list to
 * CalendarGridAdapter and EventListAdapter. The grid adapter walks one shared Calendar cursor
 * forward cell by cell and caches each computed cell by position. Tapping a cell uses the date key
 * stored in its tag to scroll the list to that day or to open the note editor.
 */
package com.belrafen.notemanager;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.notemanager.model.BaseViewHolder;
import com.belrafen.notemanager.model.CellState;
import com.belrafen.notemanager.model.DateViewHolder;
import com.belrafen.notemanager.model.IconViewHolder;
import com.belrafen.notemanager.model.MonthViewHolder;
import com.belrafen.notemanager.model.NoteListItem;
import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.NoteUtils;
import com.belrafen.notemanager.utils.ThumbnailLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Pantalla de calendario de recordatorios: cuadricula de semanas y listado de entradas.
 */
public class ActivityReminderCalendar extends ActivityTabManager {
	
	/**
	 * Recreated by every loadCalendar call, but only attached to the grid in showEvents, once
	 * events have arrived.
	 */
	CalendarGridAdapter mCalendarAdapter;
	WeekHeaderAdapter mHeaderAdapter;
	/**
	 * Reference to this activity for the anonymous listeners and adapters that need one.
	 */
	ActivityReminderCalendar activity = this;
	
	TextView tvTitle; // Titulo en la parte superior
	GridView gvHeader; // Cabecera fija
	GridView gvCalendar; // Calendario

	RecyclerView rvList; // Lista
	EventListAdapter mListAdapter;
											
	/**
	 * Number of week rows in the grid; with 14 the grid has 14 * 7 = 98 cells.
	 */
	int cursorCache = 14; // Semanas inicialmente
	int todayDate; // Dia del mes actual
	int currentMonth; // Mes actual
	/**
	 * todayCode is today's compact date key. The code compares these keys with < and >= and builds
	 * a BETWEEN range on them, so it relies on them ordering like the dates they encode.
	 */
	int todayCode, grayColor, hintColor; // Fecha actual y colores
	int textDarkGrayColor, textBlackColor;							 
	int accentColor;
	int colorAppPrimaryLight, colorAppAccent, colorAppAccentLight; // Colores de la aplicacion
	int imageSize;

    /**
     * Refreshed in onCreate and on every onResume; it switches on the thumbnail loader's cache in
     * the list.
     */
    boolean hasWritePermission;
	View vLoading;									

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reminder_calendar);
		setupTabs(R.id.tab_reminders_calendar);

		measureScreen();
		// Makes the first onResume rebuild the calendar even when AppSettings.configLoaded is
		// false.
		AppSettings.pendingReload = true;

		// Passing 0 is how the code obtains today's key, here and again in onResume.
		todayCode = NoteUtils.compactDateKey(0);

        hasWritePermission = (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

		grayColor = ContextCompat.getColor(this, R.color.colorGris);
		hintColor = ContextCompat.getColor(this, R.color.textHint);
		textDarkGrayColor = ContextCompat.getColor(this, R.color.textDarkGray);
		textBlackColor = ContextCompat.getColor(this, R.color.textBlack);

		accentColor = AppSettings.accentColor;
		colorAppPrimaryLight = AppSettings.resolveAttrColor(this, R.attr.themeColorAccentDark);
		colorAppAccent = AppSettings.resolveAttrColor(this, R.attr.themeColorAccentBgLight);
		colorAppAccentLight = AppSettings.resolveAttrColor(this, R.attr.themeColorTagBg);
		imageSize = (int)getResources().getDimension(R.dimen.minithumb);

		// Must run before loadCalendar, which uses the views and the list adapter assigned here.
		initViews();
	}

	/**
	 * Recupera referencias de interfaz y configura separadores y adaptadores base.
	 */
	@SuppressWarnings("deprecation")
	private void initViews() {
		vLoading = findViewById (R.id.loading_background);
		
		gvHeader = findViewById(R.id.calendar_header);
		gvCalendar = findViewById(R.id.calendar);
		// Forces left-to-right layout so that columns keep calendar order under right-to-left
		// locales; the setter only exists from API 17.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			gvHeader.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
			gvCalendar.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		}
		
		// Replaced by a fresh instance on every loadCalendar call.
		mHeaderAdapter = new WeekHeaderAdapter(this);
		gvHeader.setAdapter(mHeaderAdapter);

		tvTitle = findViewById(R.id.calendar_month);

		rvList = findViewById(R.id.event_list);
		mListAdapter = new EventListAdapter(this);
		rvList.setAdapter(mListAdapter);

		findViewById(R.id.separator_calendar1).setBackgroundColor(accentColor);
		findViewById(R.id.separator_calendar2).setBackgroundColor(accentColor);
		findViewById(R.id.separator_calendar3).setBackgroundColor(accentColor);
	}

	/**
	 * Reconstruye los adaptadores del calendario y lanza la consulta de eventos.
	 */
	private void loadCalendar() {
		
		Calendar calendar = new GregorianCalendar(Locale.getDefault());
		todayDate = calendar.get(Calendar.DAY_OF_MONTH);
		currentMonth = calendar.get(Calendar.MONTH);
		// Offset of today from the locale's first weekday. For example, Thursday (5) with Monday
		// (2) first gives 3, so the date steps back three days to Monday. Sunday (1) with Monday
		// first gives -1, which becomes 6.
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek();
		if (dayOfWeek < 0) dayOfWeek += 7;
		calendar.add(Calendar.DAY_OF_YEAR, -dayOfWeek);
		// startCode is the key of the first grid cell. The grid adapter's constructor repeats the
		// same computation for its own cursor.
		int startCode = NoteUtils.compactDateKey(calendar.getTimeInMillis());
		// Moves 7 * cursorCache days ahead, so endCode is the key of the day right after the last
		// cell (98 days later for 14 weeks).
		calendar.add(Calendar.DAY_OF_YEAR, 7 * cursorCache);
		int endCode = NoteUtils.compactDateKey(calendar.getTimeInMillis());
		List<String> whereConditions = new ArrayList<String>(1);
		whereConditions.add("date BETWEEN " + startCode + " AND " + endCode);
		
		// A new header adapter starts with lastDay = -1 and its cursor at the week start, so the
		// weekday labels are written again from scratch.
		mHeaderAdapter = new WeekHeaderAdapter(this);
		gvHeader.setAdapter(mHeaderAdapter);

		tvTitle.setText(NoteUtils.formatYearMonth(todayCode));
		// The current month is passed as the fourth argument, which the constructor stores as
		// currMonth.
		mCalendarAdapter = new CalendarGridAdapter(this, cursorCache, todayDate, currentMonth);
		LoadEventsTask loadEventsTask = new LoadEventsTask(this, whereConditions);
		loadEventsTask.execute();

		gvCalendar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				// The tag is the cell's date key set in getView. getPosition returns the list row
				// of that day's first entry, or 0 when the day has none, because SparseIntArray
				// defaults to 0. Row 0 is the add row, so only values above 0 scroll.
				final int listPosition = mListAdapter.getPosition((Integer) view.getTag());
				if (listPosition > 0) {
					Handler handler = new Handler();
					// The scroll runs 100 ms after the click instead of immediately. Offset 0
					// places the day's first entry at the top of the list.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							LinearLayoutManager layoutManager = (LinearLayoutManager) rvList.getLayoutManager();
							if (layoutManager != null)
								layoutManager.scrollToPositionWithOffset(listPosition,0);
						}
					}, 100);
				} else {
					// Opens the editor preset to the tapped day, with request code 1.
					Intent intent = new Intent(getBaseContext(), ActivityAddNote.class);
					intent.putExtra("fromCalendar", true);
					intent.putExtra("calendarMillis", NoteUtils.parseCompactDate((Integer) view.getTag()));
					startActivityForResult(intent, 1);
				}
			}
		});
		
		// Long press always opens the editor for that day, even when it already has entries.
		// Returning true consumes the press.
		gvCalendar.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
				Intent intent = new Intent(getBaseContext(), ActivityAddNote.class);
				intent.putExtra("fromCalendar", true);
				intent.putExtra("calendarMillis", NoteUtils.parseCompactDate((Integer)view.getTag()));
				startActivityForResult(intent, 1);
				return true;
			}
		});

		gvCalendar.setOnScrollListener(new AbsListView.OnScrollListener() {
			@SuppressWarnings("unused")
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Picks a child by scaling the first visible index. For example, 14 gives 14 / 2.2
				// = 6.36, so child 6; 56 is first reduced to 49, giving child 22. getChildAt
				// counts visible children, not adapter positions.
				if (visibleItemCount > 0) {
					if (firstVisibleItem > 49)
						firstVisibleItem -= 7;
					int position = (int)((double)firstVisibleItem / 2.2);
					View view = gvCalendar.getChildAt(position);
					if (view == null) return;
					Integer tag = (Integer)view.getTag();
					if (tag == null) return;
					// At the very top the title shows today's month rather than the sampled
					// cell's.
					if (firstVisibleItem == 0) tag = todayCode;
					tvTitle.setText(NoteUtils.formatYearMonth(tag));
					
					int newColor = colorAppAccentLight;
					// The header takes colorAppAccent when the sampled month has the same parity
					// as the current month, and colorAppAccentLight otherwise.
					if (NoteUtils.extractMonth(tag) % 2 == currentMonth % 2)
						newColor = colorAppAccent;
					mHeaderAdapter.setHeaderColor(newColor);
				}
			}
		});
	}

	/**
	 * Recibe eventos y actualiza calendario y listado relacionado.
	 */
	public void showEvents(List<NoteListItem> result) {
		vLoading.setVisibility(View.GONE);
		// setEvents must run before setAdapter: the grid builds its cells as soon as it is
		// attached, and those cells read the event cursor that setEvents positions.
		mCalendarAdapter.setEvents(result);
		gvCalendar.setAdapter(mCalendarAdapter);
		gvCalendar.invalidate();
		mListAdapter.setEvents(result, true);
		// Swaps in the same adapter with removal of existing views, so every row is rebound from
		// the new data.
		rvList.swapAdapter(mListAdapter, true);
		rvList.invalidate();
	}

	@Override
	protected void onResume() {
		// Disables the transition animation when this tab is entered.
		overridePendingTransition(0, 0);
		ActivityTabManager.setCurrentTab(R.id.tab_reminders_calendar, activity);
		super.onResume();

        hasWritePermission = (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

		if (AppSettings.configLoaded) {
			// Consumes the flag so that a later resume does not rebuild again unless something
			// else requests it.
			AppSettings.configLoaded = false;
			loadCalendar();
		} else {
			int currentDay = NoteUtils.compactDateKey(0);
			// True when the stored key is older than today, which happens when the date changed
			// while this activity was alive.
			boolean requestReload = (todayCode < currentDay);
			if (AppSettings.pendingReload || requestReload) {
				AppSettings.pendingReload = false;
				if (requestReload) {
					// Today's key must be updated before the derived key is computed from it and
					// before the calendar is rebuilt.
					todayCode = currentDay;
					NoteDatabase dbAdapter = NoteDatabase.getInstance(activity);
					
					// The key computed by offsetDateAsInt from the new today goes both to the
					// repeat rescheduling and to setFurthestReminder.
					int newCurrentDay = NoteUtils.offsetDateAsInt(todayCode, 98, 0);
					dbAdapter.rescheduleRepeatReminders(newCurrentDay, todayCode);
					dbAdapter.refreshReminders();
					AppSettings.setFurthestReminder(activity, newCurrentDay);
				}
				loadCalendar();
			}
		}
	}

	// ------------------------------------------------------------------------
	
	/**Carga de forma asincrona los eventos del calendario**/
	private static class LoadEventsTask extends AsyncTask< Void, Void, List<NoteListItem>> {
		/**
		 * Holds the activity only weakly, so the pending task does not keep a finished activity in
		 * memory.
		 */
		private final WeakReference<ActivityReminderCalendar> activityRef;

		LoadEventsTask(ActivityReminderCalendar activity, List<String> s_parms) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		protected List<NoteListItem> doInBackground(Void... l_parms) {
			List<NoteListItem> result = new ArrayList<>();
			ActivityReminderCalendar activity = activityRef.get();
			// Runs on a worker thread. It returns an empty list when the activity is gone or
			// finishing, and onPostExecute then discards that list.
			if (activity == null || activity.isFinishing()) return result;
			NoteDatabase dbAdapter = NoteDatabase.getInstance(activity);
			result = dbAdapter.getReminderItems(activity);
			return result;
		}

		@Override
		protected void onPostExecute(final List<NoteListItem> result) {
			super.onPostExecute(result);
			ActivityReminderCalendar activity = activityRef.get();
			// Checked again on the main thread because the activity may finish while the query
			// runs.
			if (activity == null || activity.isFinishing()) return;
			activity.showEvents(result);
		}
	}

	// ------------------------------------------------------------------------
	
	/**Adaptador para la cuadricula del calendario**/

	public class CalendarGridAdapter extends BaseAdapter {
		/**
		 * colTitle holds today's day of month and currMonth the zero-based current month, as
		 * passed by loadCalendar.
		 */
		int colTitle;
		int currMonth;
		int totWeeks;
		/**
		 * nextItem and sItr form a forward-only cursor into the event list. Cells consume matching
		 * entries in order, so the list is expected to be ordered by date.
		 */
		NoteListItem nextItem = null;
		Iterator< NoteListItem> sItr = null;
		List< NoteListItem> list_items;
		/**
		 * Shared date cursor. It starts at the first cell's date and moves one day forward for
		 * each cell computed for the first time.
		 */
		Calendar calendar;
		/**
		 * Per-position cell state. getView reads it back as level = date key, count = day and
		 * total = month, with lock and hide marking black right and bottom borders and the extra
		 * holding the event count.
		 */
		SparseArray<CellState> cachedItems;

		CalendarGridAdapter(Context context, int cursorCache, int todayDate, int taskListColor) {
			totWeeks = cursorCache;
			colTitle = todayDate;
			currMonth = taskListColor;
			calendar = new GregorianCalendar(Locale.getDefault());
			int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek();
			if (dayOfWeek < 0) dayOfWeek += 7;
			// Same first-weekday alignment as loadCalendar, so the first cell matches startCode.
			calendar.add(Calendar.DAY_OF_YEAR, -dayOfWeek);
			cachedItems = new SparseArray<> (cursorCache * 7);
		}

		void setEvents(List<NoteListItem> result) {
			list_items = result;
			// If the list is empty, nextItem stays null and no cell shows an event marker.
			// Unscheduled items and items before the first cell at the head of the list are skipped.
			if (!list_items.isEmpty()) {
				// The cursor still points at the first cell here only because showEvents calls
				// this before the grid builds any view.
				int startKey = NoteUtils.compactDateKey(calendar.getTimeInMillis());
				sItr = list_items.iterator();
				nextItem = sItr.next();
				// The loop stops at the first scheduled entry on or after the first cell, or at
				// the last entry if there is none.
				while ((nextItem.isUnscheduled() || nextItem.getDateKey() < startKey) && sItr.hasNext())
					nextItem = sItr.next();
			}
		}

		@Override
		public int getCount() {
			// Seven cells per week row, for example 98 for 14 weeks.
			return totWeeks * 7;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			
			DateViewHolder holder;
			LayoutInflater inflater = getLayoutInflater();
			
			// Si la vista no existe, la creamos
			if (view == null) {
				view = inflater.inflate(R.layout.cell_calendar, parent, false);
			}
			// A new holder is built on every call; it is not stored on the view.
			holder = new DateViewHolder(view);
	
			// A cached position reuses its stored values. An uncached one reads the shared cursor,
			// so each position's first request must follow the previous position's first request
			// for the dates to line up.
			CellState cellInfo = cachedItems.get(position);
			boolean cachedInfo = (cellInfo != null);
			if (cellInfo == null)
				cellInfo = new CellState();

			
			// Si no existe en cache se calcula aqui
			int day; // Mes, dia y ID de celda
			int month;
			int cellDate;
			if (cachedInfo) {
				day = cellInfo.getCount();
				month = cellInfo.getTotal();
				cellDate = cellInfo.getLevel();
			} else {
				day    = calendar.get(Calendar.DAY_OF_MONTH);
				month  = calendar.get(Calendar.MONTH);
				cellDate = NoteUtils.compactDateKey(calendar.getTimeInMillis());
				cellInfo.setLevels(cellDate, day, month);
			}				
			view.setTag(cellDate);
			
			// Months alternate shades by parity. With currMonth 3, April cells get
			// colorAppAccentLight and May cells colorAppAccent. Any day before today is gray
			// regardless of month.
			int cellColor = colorAppAccent; // Imprimir dia
			if (month % 2 == currMonth % 2)
				cellColor = colorAppAccentLight;
			if (cellDate < todayCode)
				cellColor = grayColor;
			holder.root.setBackgroundColor(cellColor);
			holder.dateText.setText(String.valueOf(day));
			holder.dateText.setTypeface(null,Typeface.NORMAL);
			// Days outside the current month are gray. The current month's day equal to colTitle
			// is bold black. Other days take a theme-dependent color.
			if (month != currMonth) {
				holder.dateText.setTextColor(grayColor);
			} else if (day == colTitle) {
				holder.dateText.setTextColor(textBlackColor);
				holder.dateText.setTypeface(holder.dateText.getTypeface(),Typeface.BOLD);
			} else {
				if (AppSettings.darkTheme) {
					holder.dateText.setTextColor(textDarkGrayColor);
                } else {
					holder.dateText.setTextColor(colorAppPrimaryLight);
                }
			}

			if (!cachedInfo) { // Imprimir bordes                               
				// Except in the last column, the cursor peeks one day ahead. A change of month
				// draws a black right border and locks the cell, and the cursor is then moved
				// back. Position 6 gives (6 + 1) % 7 = 0, so it skips the peek.
				if ((position + 1) % 7 > 0) {
					calendar.add(Calendar.DAY_OF_MONTH, 1);
					
					if (calendar.get(Calendar.MONTH) != month) {
						holder.rightBorder.setBackgroundColor(textBlackColor);
						cellInfo.lock();
					} else {
						holder.rightBorder.setBackgroundColor(hintColor);
					}
					calendar.add(Calendar.DAY_OF_MONTH, -1);
				} else {
					holder.rightBorder.setBackgroundColor(hintColor);
				}
				// Except in the last row (positions from (totWeeks - 1) * 7, which is 91 for 14
				// weeks), the cursor peeks one week ahead. A month change draws a black bottom
				// border and hides the cell.
				if (position < (totWeeks - 1) * 7) {
					calendar.add(Calendar.DAY_OF_MONTH, 7);
					
					if (calendar.get(Calendar.MONTH) != month) {
						holder.bottomBorder.setBackgroundColor(textBlackColor);
						cellInfo.hide();
					} else {
						holder.bottomBorder.setBackgroundColor(hintColor);
					}
					calendar.add(Calendar.DAY_OF_MONTH, -7);
				} else {
					holder.bottomBorder.setBackgroundColor(hintColor);
				}														 
			} else {
				// Cached cells rebuild both borders from the hide and lock flags instead of moving
				// the cursor.
				if (cellInfo.isHidden()) {
					holder.bottomBorder.setBackgroundColor(textBlackColor);
				} else {
					holder.bottomBorder.setBackgroundColor(hintColor);
				}
				if (cellInfo.isLocked()) {
					holder.rightBorder.setBackgroundColor(textBlackColor);
				} else {
					holder.rightBorder.setBackgroundColor(hintColor);
				}
			}

			// Imprimir elementos de calendario
			holder.reminderIcon.setVisibility(View.GONE);
			// Reset first because recycled views may still show a previous cell's marker.
			holder.reminderCountText.setVisibility(View.GONE);
			if (cachedInfo) {
				if (cellInfo.hasExtra()) {
					holder.reminderIcon.setVisibility(View.VISIBLE);
					holder.reminderCountText.setText(cellInfo.getExtraLabel());
					holder.reminderCountText.setVisibility(View.VISIBLE);
				}
			} else {
				// Advances the shared cursor to the next cell's date, after this cell's date has
				// already been read.
				calendar.add(Calendar.DAY_OF_MONTH,1);
				if (nextItem != null && nextItem.getDay() == day) {
					// Compared against month + 1 because Calendar.MONTH is zero-based while the
					// item's month is treated as one-based. Only day and month are matched.
					if (nextItem.getMonth() == month + 1) {
						// Counts consecutive entries on the same day and leaves nextItem on the
						// first entry that does not match, ready for a later cell. For example,
						// three entries on the 5th give 3 and the label "+2"; a single entry shows
						// the icon with an empty label.
						int more_events = 1;
						while (sItr.hasNext()) {
							nextItem = sItr.next();
							if (nextItem.getDay() != day
							|| nextItem.getMonth() != month+1)
								break;
							more_events++;
						}
						cellInfo.setExtra(more_events);
						holder.reminderIcon.setVisibility(View.VISIBLE);
						String eventText;
						if (more_events > 1) eventText = "+" + (more_events - 1);
						else eventText = "";
						holder.reminderCountText.setText(eventText);
						holder.reminderCountText.setVisibility(View.VISIBLE);
					}
				}
			}

			if (!cachedInfo)
				cachedItems.put(position, cellInfo);
			return view;
		}
	}

		// ------------------------------------------------------------------------
	
	/**Adaptador para la lista del calendario**/

	private class EventListAdapter extends RecyclerView.Adapter<BaseViewHolder> {
		/**
		 * Entries shown in rows 1 to size; row 0 is the add row.
		 */
		List<NoteListItem> list_items = null;
		int textNormalColor, textBlackColor;
		/**
		 * sppositions maps a date key to the adapter row of that day's first entry. spstarts and
		 * spchanges are keyed by entry index and tell whether the entry starts a new day or a new
		 * month.
		 */
		SparseIntArray sppositions;
		SparseBooleanArray spchanges;
		SparseBooleanArray spstarts;
		Context context;

		EventListAdapter(Context ctx) {
			context = ctx;
			// Loaded separately from the activity's field of the same name.
			textBlackColor = ContextCompat.getColor(ctx, R.color.textBlack);
			textNormalColor = ContextCompat.getColor(ctx, R.color.textNormal);
		}

		@Override
		public int getItemCount() {
			// One add row, plus one row per entry, plus three filler rows when there is at least
			// one entry. Five entries give 9 rows; an empty or unset list gives 1.
			int count = 1;
			if (list_items != null)
				count = 1 + list_items.size();
			if (count > 1) count += 3; // Filas de relleno al final
			return count;
		}

		void computePositions(List<NoteListItem> l_items, int prevDate, int prevMonth) {

			// Row numbers start after the add row. For entries dated A, A, B, the counter gives A
			// → 1, skips to 2 for the second A, then B → 3.
			int position = sppositions.size();
			for (int i = 0; i < l_items.size(); i++) {
				int itemDate = l_items.get(i).getDateKey();
				// An entry starts a new day group when its date differs from the previous
				// entry's. The value -2 forces the first entry to start one.
				boolean eventDiff = (itemDate != prevDate);
				spstarts.put(i, eventDiff);
				if (eventDiff) {
					sppositions.put(l_items.get(i).getDateKey(), ++position);
				} else {
					position++;
				}
				prevDate = itemDate;
				// prevMonth starts at -1, so the first entry always gets a month band.
				eventDiff = (l_items.get(i).getMonth() != prevMonth);
				spchanges.put(i, eventDiff);
				if (eventDiff) {
					prevMonth = l_items.get(i).getMonth();
				}
			}
		}

		void setEvents(List<NoteListItem> result, boolean removePast) {
			// Drops the leading entries dated before today, which assumes date order. If every
			// entry is past, index reaches size and the list becomes empty.
			if (! result.isEmpty() && removePast) {
				int index;
				for (index = 0; index < result.size(); index++) {
					if (result.get(index).getDateKey() >= todayCode)
						break;
				}
				result = result.subList(index, result.size());
			}

			list_items = result;

			// The maps are rebuilt from scratch on every call, so computePositions starts counting
			// at 0.
			sppositions = new SparseIntArray(result.size());
			spstarts = new SparseBooleanArray(result.size());
			spchanges = new SparseBooleanArray(result.size());
			computePositions(result, -2, -1);
		}

		@Override
		public int getItemViewType(int position) {
			// The layout id itself serves as the view type, which onCreateViewHolder uses directly
			// to inflate.
			int layoutID = R.layout.cell_calendar_list_add;
			if (position == 0 || position > list_items.size()) {
				layoutID = R.layout.cell_calendar_list_add;
			} else {
				layoutID = R.layout.cell_calendar_list;
			}
			return layoutID;
		}

		@Override
		public BaseViewHolder onCreateViewHolder(ViewGroup parent, int layoutID) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View view = inflater.inflate(layoutID, parent, false);
			BaseViewHolder viewHolder;
			if (layoutID == R.layout.cell_calendar_list) {
				viewHolder = new MonthViewHolder(view);
			} else {
				viewHolder = new IconViewHolder(view);
			}
			return viewHolder;
		}

		@Override
		public void onBindViewHolder(BaseViewHolder viewHolder, int layoutPosition) {
			// The add row opens the editor without a preset date, with request code 1.
			if (layoutPosition == 0) {
				IconViewHolder holderAddItem = (IconViewHolder)viewHolder;
				holderAddItem.iconView.setVisibility(View.VISIBLE);
				holderAddItem.textView.setVisibility(View.VISIBLE);
				holderAddItem.iconView.setColorFilter(colorAppPrimaryLight);
				holderAddItem.root.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getBaseContext(), ActivityAddNote.class);
						intent.putExtra("fromCalendar", true);
						startActivityForResult(intent, 1);
					}
				});
				holderAddItem.root.setBackground(null);
			} else if (layoutPosition > list_items.size()) {
				// Filler rows keep their height but hide their content.
				IconViewHolder holderAddItem = (IconViewHolder)viewHolder;
				holderAddItem.iconView.setVisibility(View.INVISIBLE);
				holderAddItem.textView.setVisibility(View.INVISIBLE);
			} else {
				final MonthViewHolder holderItem = (MonthViewHolder)viewHolder;
				// The adapter position minus the add row gives the entry index.
				holderItem.selectedIndex = holderItem.getAdapterPosition() - 1;
				final NoteListItem item = list_items.get(holderItem.selectedIndex);
				// The day label and top border appear only on the first entry of each day, and
				// today's label is black.
				if (spstarts.get(holderItem.selectedIndex)) {
					holderItem.monthText.setVisibility(View.VISIBLE);
					holderItem.monthText.setText(String.format(Locale.getDefault(),"%1$d:",item.getDay()));
					if (item.getDateKey() == todayCode) {
						holderItem.monthText.setTextColor(textBlackColor);
					} else {
						holderItem.monthText.setTextColor(textNormalColor);
					}
					holderItem.topBorder.setVisibility(View.VISIBLE);
				} else {
					holderItem.monthText.setVisibility(View.INVISIBLE);
					holderItem.topBorder.setVisibility(View.INVISIBLE);
				}
				// The month band appears on the first entry of each month, with its shade chosen
				// by parity against the current month, as in the grid.
				if (spchanges.get(holderItem.selectedIndex)) {
					holderItem.dateText.setVisibility(View.VISIBLE);
					holderItem.accentView.setVisibility(View.VISIBLE);
					holderItem.dateText.setText(NoteUtils.formatYearMonth(item.getDateKey()));
					int textColor = colorAppAccentLight;
					int barColor = colorAppPrimaryLight;
					if (item.getMonth() % 2 == currentMonth % 2) {
						textColor = colorAppAccent;
					}
					holderItem.dateText.setBackgroundColor(textColor);
					holderItem.accentView.setBackgroundColor(barColor);
				} else {
					holderItem.dateText.setVisibility(View.GONE);
					holderItem.accentView.setVisibility(View.GONE);
				}
				// A new loader is built per bind. The item's color value selects the load call: 1
				// loads a video and shows the play overlay; 10, 11, 0 and 3 each use their own
				// call; any other value is passed to loadImage as is.
				if (item.hasCategory()) {
					holderItem.imageView.setVisibility(View.INVISIBLE);
					final ThumbnailLoader loadImageTask = new ThumbnailLoader();
					loadImageTask.setCacheEnabled(hasWritePermission);
					if (item.getColor() == 1) {
						loadImageTask.loadVideo(activity, item.getCategory(), imageSize);
						holderItem.videoPlayView.setVisibility(View.VISIBLE);
					} else {
						holderItem.videoPlayView.setVisibility(View.GONE);
						if (item.getColor() == 10)
							loadImageTask.loadUri(activity, item.getCategory(), imageSize, true);
						else
						if (item.getColor() == 11)
							loadImageTask.loadVideo(activity, item.getCategory(), imageSize, true);
						else
						if (item.getColor() == 0)
							loadImageTask.loadImage(activity, item.getCategory(), imageSize, false, true);
						else
						if (item.getColor() == 3)
							loadImageTask.loadImage(activity, item.getCategory(), imageSize, true);
						else
							loadImageTask.loadImage(activity, item.getCategory(), imageSize, item.getColor());
					}
					loadImageTask.execute(holderItem.imageView);
				} else {
					holderItem.imageView.setVisibility(View.GONE);
				}
				// Unscheduled entries show a pin in the accent color instead of the reminder icon.
				if (item.isUnscheduled()) {
					holderItem.pinnedView.setVisibility(View.VISIBLE);
					holderItem.pinnedView.setColorFilter(accentColor);
					holderItem.reminderIconView.setVisibility(View.GONE);
				} else {
					holderItem.pinnedView.setVisibility(View.GONE);
					holderItem.reminderIconView.setVisibility(View.VISIBLE);
				}
				holderItem.reminderDateText.setText(NoteUtils.formatReminderTime(context, item.getReminderTime()));
				if (item.hasTitle()) {
					holderItem.titleText.setText(item.getTitle());
					holderItem.titleText.setVisibility(View.VISIBLE);
				} else {
					holderItem.titleText.setVisibility(View.GONE);
				}
				if (item.hasPreview()) {
					holderItem.textView.setText(item.getPreview());
					holderItem.textView.setVisibility(View.VISIBLE);
				} else {
					holderItem.textView.setVisibility(View.GONE);
				}
				if (item.isStarred()) {
					holderItem.chargingView.setVisibility(View.VISIBLE);
				} else {
					holderItem.chargingView.setVisibility(View.GONE);
				}
				if (item.isLocked()) {
					holderItem.wifiView.setVisibility(View.VISIBLE);
				} else {
					holderItem.wifiView.setVisibility(View.GONE);
				}
				holderItem.body.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the note itself with request code 5, distinct from the editor's
						// request code 1.
						Intent i = new Intent(getBaseContext(), ActivityShowNote.class);
						i.putExtra("note_id", item.getId());
						i.putExtra("fromCalendar", true);
						startActivityForResult(i,5);
					}
				});
			}
		}

		int getPosition(int code) {
			// Returns 0 for a date with no entry, which the grid click handler reads as "open the
			// editor".
			return sppositions.get(code);
		}
	} 

	// ------------------------------------------------------------------------
	
	/**Adaptador para la cabecera del calendario**/

	public class WeekHeaderAdapter extends BaseAdapter {
		
		int sundayColor;
		Calendar calendar;
		/**
		 * Highest position whose label has been written. Positions at or below it keep the text
		 * already on their view.
		 */
		int lastDay;
		int headerColor;

		@SuppressWarnings("deprecation")
		WeekHeaderAdapter(Context context) {
			sundayColor = ContextCompat.getColor(context, R.color.colorRed);
			calendar = new GregorianCalendar(Locale.getDefault());
			int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek();
			calendar.add(Calendar.DAY_OF_YEAR, -dayOfWeek);
			lastDay = -1;
			// Must run before getView reads NoteUtils.dayNames.
			NoteUtils.initCalendarNames();
			headerColor = colorAppAccentLight;
		}

		private void advanceCursor(int position) {
			// The cursor moves one day only when a position is drawn for the first time, so the
			// labels follow the order in which positions are first requested.
			if (position > lastDay) {
				calendar.add(Calendar.DAY_OF_YEAR, 1);
				lastDay = position;
			}
		}

		void setHeaderColor(int newClr) {
			headerColor = newClr;
			// Redraws the header cells so they take the new background. Their labels stay
			// unchanged, since every position is at or below lastDay.
			gvHeader.invalidateViews();
		}
		
		@Override
		public int getCount() {
			return 7;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			
			LayoutInflater inflater = getLayoutInflater();
			if (view == null)
				view = inflater.inflate(R.layout.cell_calendar_header, parent, false);

			if (position > lastDay) {
				TextView txtDate = view.findViewById(R.id.date);
				int day = calendar.get(Calendar.DAY_OF_WEEK);
				// DAY_OF_WEEK runs from 1 (Sunday) to 7, hence the - 1 index into the names array.
				String weekDay = NoteUtils.dayNames[day - 1];
				txtDate.setText(weekDay);
				if (day == Calendar.SUNDAY)
					txtDate.setTextColor(sundayColor);
			}

			// Background is applied on every call, unlike the label, so setHeaderColor takes
			// effect after invalidation.
			view.setBackgroundColor(headerColor);
			advanceCursor(position);
			return view;
		}
	}
}
