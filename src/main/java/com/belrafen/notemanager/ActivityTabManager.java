/*
 * Base class for the tab screens. It wires the bottom tab bar, decides where Back leads, and keeps
 * the tab history in static fields shared by every activity in the process. setCurrentTab records
 * a tab change and its history, and onBackPressed also writes currentTab directly. setupTabs looks
 * up the tab views, so it must run after the layout is set. An enabled icon marks the active tab,
 * and the main and calendar tab clicks only navigate while their icon is disabled; onResume and
 * onUserLeaveHint apply pending AppSettings flags.
 */
package com.belrafen.notemanager;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.widget.WidgetPinboard;
import com.belrafen.notemanager.widget.WidgetPinboardDark;

public class ActivityTabManager extends BaseActivity {

    /**
     * Id of the tab view of the screen in front, written by setCurrentTab and by onBackPressed.
     */
    public static int currentTab;
    /**
     * Last of tab_main or tab_folders to be visited; with folder layout, onBackPressed uses it to
     * choose between the folders screen and the main list.
     */
    public static int lastFolderTab;
    /**
     * Last of tab_main, tab_folders or tab_reminders_calendar to be visited; Back from config
     * returns to the calendar only when this holds the calendar tab.
     */
    public static int lastCalendarTab;
    protected View configTab;
    protected ImageView mainIcon;
    protected ImageView alarmsIcon;
    protected ImageView configIcon;
    protected View greenWarning;

    /**
     * A non-null context on any tab other than tab_show_note sends a local finish_activity
     * broadcast whose extra text names ActivityShowNote; setupTabs passes null, so only callers
     * that supply a context send it.
     */
    public static void setCurrentTab(int currentTab, Context context) {
        ActivityTabManager.currentTab = currentTab;
        if (context != null && currentTab!=R.id.tab_show_note) {
            Intent intent = new Intent("finish_activity");
            intent.putExtra("finish_activity", "Destroy ActivityShowNote!");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        // Main and folders reset both history fields, the calendar sets only lastCalendarTab, and
        // any other tab, such as config, leaves both alone, so Back from config can still tell
        // where the user came from.
        if( currentTab == R.id.tab_main  || currentTab == R.id.tab_folders){
            lastFolderTab = currentTab;
            lastCalendarTab = currentTab;
        }else if( currentTab == R.id.tab_reminders_calendar ){
            lastCalendarTab = currentTab;
        }
    }

    public void setupTabs(final int newTab) {
        // With a null context, recording the tab here never broadcasts.
        setCurrentTab(newTab, null);

        mainIcon = findViewById(R.id.tab_main_icon);
        alarmsIcon = findViewById(R.id.tab_alarms_icon);
        configIcon = findViewById(R.id.tab_config_icon);
        // All icons start disabled and the branches below enable the one for newTab; a disabled
        // icon means tapping its tab navigates, and an enabled one means the user is already
        // there.
        mainIcon.setEnabled(false);
        // The calendar tab may be missing from the layout, so alarmsIcon can be null; newTab may
        // only be tab_reminders_calendar in layouts that contain it.
        if (alarmsIcon != null) alarmsIcon.setEnabled(false);
        configIcon.setEnabled(false);

        //por defecto
        if( AppSettings.gridLayout ) mainIcon.setImageResource(R.drawable.ic_grid);
        else mainIcon.setImageResource(R.drawable.ic_main);

        // configuramos los iconos
        if (newTab == R.id.tab_main) {
            // With folder layout the main icon stays disabled and shows a back arrow, so tapping
            // it opens ActivityFolders instead of doing nothing.
            if(AppSettings.folderLayout){
                mainIcon.setEnabled(false);
                mainIcon.setImageResource(R.drawable.ic_back);
            }else {
                mainIcon.setEnabled(true);
            }
        } else if (newTab == R.id.tab_reminders_calendar) {
            alarmsIcon.setEnabled(true);
        } else if (newTab == R.id.tab_config) {
            configIcon.setEnabled(true);
        } else if (newTab == R.id.tab_show_note) {
            // On the note screen the icon stays disabled and shows a back arrow, so the main tab
            // leads back to the folders or list screen.
            mainIcon.setImageResource(R.drawable.ic_back);
        }

        findViewById(R.id.tab_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mainIcon.isEnabled()) {
                    Intent intent;
                    // folderLayout decides whether the main tab opens the folders screen or the
                    // flat list.
                    if(AppSettings.folderLayout){
                        intent = new Intent(getBaseContext(), ActivityFolders.class);
                    }else{
                        intent = new Intent(getBaseContext(), ActivityMainList.class);
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
            }
        });
        View calendarView = findViewById(R.id.tab_reminders_calendar);
        // Layouts without a calendar tab get no listener here.
        if (calendarView != null) {
            calendarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!alarmsIcon.isEnabled()) {
                        Intent intent = new Intent(getBaseContext(), ActivityReminderCalendar.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }
                }
            });
        }
        configTab = findViewById(R.id.tab_config);
        // The config tab has no enabled check; tapping it while on the menu screen just brings the
        // running ActivityMenu forward through REORDER_TO_FRONT.
        configTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ActivityMenu.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });


        greenWarning = findViewById(R.id.green_warning);
        // Layouts without the badge skip this, and onResume repeats the same check.
        if(greenWarning!=null){
            if(AppSettings.showUpdatesGreenWarning) greenWarning.setVisibility(View.VISIBLE);
            else greenWarning.setVisibility(View.GONE);
        }
    }

    /**
     * First picks a destination screen and tab, then opens it, or leaves the app when the user is
     * already on that tab.
     */
    @Override
    public void onBackPressed() {
        // cual destino?
        Class destinationClass = ActivityMainList.class;
        int destinationTab = R.id.tab_folders;

        // From config, when the calendar was the last list-type tab visited, Back returns to
        // ActivityReminderCalendar.
        if ( currentTab == R.id.tab_config &&
                lastCalendarTab == R.id.tab_reminders_calendar){
            destinationClass = ActivityReminderCalendar.class;
            destinationTab = R.id.tab_reminders_calendar;
        }else {
            // With folder layout and lastFolderTab other than tab_folders, Back from main, or from
            // config while AppSettings.dbWasEmpty, targets ActivityFolders on tab_folders, and
            // from elsewhere ActivityMainList on tab_main; with lastFolderTab at tab_folders it
            // targets ActivityFolders; without folder layout it targets ActivityMainList on
            // tab_main.
            if (AppSettings.folderLayout) {
                if (lastFolderTab != R.id.tab_folders) {
                    if (currentTab == R.id.tab_main || (currentTab == R.id.tab_config && AppSettings.dbWasEmpty)) {
                        destinationClass = ActivityFolders.class;
                    } else {
                        destinationTab = R.id.tab_main;
                    }
                } else {
                    destinationClass = ActivityFolders.class;
                }
            }else{
                destinationTab = R.id.tab_main;
            }
        }

        // go back
        if (currentTab == destinationTab) {
            // Already on the destination, e.g. Back on the main list without folder layout: the
            // home screen starts in a new task and this task goes to the background, and if no
            // home activity resolves, all activities of this affinity are finished.
            try {
                // si el destino es la carpeta mas raiz --> se sale de la app
                Intent launchHome = new Intent(Intent.ACTION_MAIN);
                launchHome.addCategory(Intent.CATEGORY_HOME);
                launchHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if ( launchHome.resolveActivity(getPackageManager()) != null ) {
                    startActivity(launchHome);
                }else{
                    finishAffinity();
                }
            } catch (SecurityException e) {
                // If launching home throws SecurityException, ActivityLauncher is started instead,
                // with CLEAR_TOP and an Exit extra set to true.
                Intent intent = new Intent(getApplicationContext(), ActivityLauncher.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("Exit", true);
                startActivity(intent);
            }
        } else {
            // Set directly, without the broadcast or history updates that setCurrentTab would
            // make.
            currentTab = destinationTab;
            Intent intent = new Intent(getApplicationContext(), destinationClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        // Skips the transition each time a tab activity returns to the front, matching the
        // NO_ANIMATION launches.
        overridePendingTransition(0, 0);
        super.onResume();
        if(greenWarning!=null){
            if (AppSettings.showUpdatesGreenWarning) greenWarning.setVisibility(View.VISIBLE);
            else greenWarning.setVisibility(View.GONE);
        }

        // The first tab_main screen to resume clears needsRestart and reapplies the main icon for
        // the current folder and grid settings, using the same choices as setupTabs.
        if(AppSettings.needsRestart && currentTab == R.id.tab_main) {
            AppSettings.needsRestart = false;
            if (AppSettings.folderLayout) {
                mainIcon.setEnabled(false);
                mainIcon.setImageResource(R.drawable.ic_back);
            } else {
                mainIcon.setEnabled(true);
                if (AppSettings.gridLayout) mainIcon.setImageResource(R.drawable.ic_grid);
                else mainIcon.setImageResource(R.drawable.ic_main);
            }
        }
    }

    // called when the user leaves the activity, e.g. by pressing Home
    @Override
    protected void onUserLeaveHint() {
        // Both pinboard widget variants are told to refresh, then the flag is reset, so later
        // leaves do nothing until new changes set it again.
        if(AppSettings.pendingSync) {
            WidgetPinboard.notifyDataChanged(this);
            WidgetPinboardDark.notifyDataChanged(this);
            AppSettings.pendingSync = false;
        }
        super.onUserLeaveHint();
    }

}
