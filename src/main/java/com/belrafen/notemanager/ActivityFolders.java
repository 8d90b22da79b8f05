/*
 * Shows the top-level note folders in a RecyclerView, with header rows for shortcuts, all notes or
 * trash, and lets the user open, expand, edit, delete and reorder folders. Loading runs through
 * AsyncTasks that hold the activity by WeakReference: FoldersLoader fills the main FolderAdapter
 * through showFolders, FolderCellsLoader builds header-less nested adapters for expanded folders,
 * NoteCountLoader fills count badges, and FolderUpdater saves a folder after a confirmed delete.
 * The main adapter, the nested adapters and these tasks share folderCounts, cellAdapters, hasTrash
 * and the static expandedFolderIds set. Dialog results arrive in onReminderSaved and screen
 * results in onActivityResult, which may set AppSettings.reserved so that the next onResume
 * rebuilds the adapter and reloads.
 */
package com.belrafen.notemanager;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.belrafen.notemanager.model.FolderViewHolder;
import com.belrafen.notemanager.model.NoteItem;
import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.CategoryCache;
import com.belrafen.notemanager.utils.DriveBackupManager;
import com.belrafen.notemanager.utils.NoteStorage;
import com.belrafen.notemanager.utils.ThumbnailLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The dialog callbacks implemented here all end in onReminderSaved, which chooses what to do from
 * the class of the dialog that reported back.
 */
public class ActivityFolders extends BaseActivity implements RadioOptionsDialog.OptionSelectedListener,
        ConfirmDialogFragment.ConfirmListener, PasswordDialog.PasswordListener,
        FeedbackShareDialog.FeedbackShareListener, AutoBackupDialogFragment.AutoBackupDialogListener {

    /**
     * Main list adapter with the header rows; onResume replaces it with a new instance when
     * AppSettings.reserved is set.
     */
    FolderAdapter adapter;
    /**
     * Note counts keyed by folder id, with -1 for the all-notes row and -2 for the trash row;
     * NoteCountLoader fills it and row binding reads it. It stays null until showFolderCount is on
     * at creation or a loader or a folder row creates it.
     */
    protected HashMap<Integer, Integer> folderCounts;
    /**
     * Nested adapters keyed by parent folder id, so expanding or rebinding a folder reuses
     * children already loaded; showFolders replaces the map with an empty one on every load.
     */
    protected HashMap<Integer, FolderAdapter> cellAdapters;

    /**
     * Self reference read by the inner adapter's listeners and handed to the background tasks.
     */
    ActivityFolders activity = this;

    /**
     * Colours resolved once in onCreate from theme attributes and colour resources; setupClicks
     * and row binding read them, so they must be set before setupClicks runs.
     */
    int accentColor, primaryColor, lightColor, darkColor, textColor, backgroundColor;

    /**
     * Ids of expanded folders. Being static, it outlives this activity instance and survives the
     * reloads that reset the adapter's own expandedStates; it is emptied after a successful folder
     * create or edit and when AppSettings.reserved is handled.
     */
    static private HashSet<Integer> expandedFolderIds = new HashSet<>();
    RecyclerView folderList;
    View loadingView, gotoTopButton;
    /**
     * Set when the scroll listener starts a reload and cleared by showFolders, so the listener
     * starts no second reload until a result has been shown.
     */
    boolean loadingMore = false;

    /**
     * Set from FoldersLoader; decides whether a second header row exists and whether the trash
     * shortcut button appears.
     */
    boolean hasTrash = false;

    /**
     * Largest width in pixels a swipe panel may open to; computeSwipeWidth recomputes it on every
     * refreshing onResume.
     */
    int maxSwipeWidth = 0;

    /**
     * Created in onResume when an automatic backup is due; onActivityResult uses it only when it
     * is not null.
     */
    private DriveBackupManager backupManager = null;



    /**
     * Runs on the main thread from FoldersLoader. It swaps the loading view for the list, drops
     * cached nested adapters so expanded folders load their children again, hands the list to the
     * adapter and re-arms the scroll-triggered reload.
     */
    private void showFolders(List<NoteItem> foldersList) {
        loadingView.setVisibility(View.GONE);
        folderList.setVisibility(View.VISIBLE);
        cellAdapters = new HashMap<>();
        adapter.setFolders(foldersList);
        loadingMore = false;
    }



    /**
     * Creates the main adapter with its header and attaches the scroll and go-to-top handling; it
     * needs the views found by bindViews.
     */
    private void setupList() {
        adapter = new FolderAdapter(this, false);
        folderList.setAdapter(adapter);
        folderList.setNestedScrollingEnabled(false);

        // anade un listener para detectar cuando se ha llegado al final de la lista de notas
        folderList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (!loadingMore) {
                    int firstVisibleItem = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
                    int totalItemCount = adapter.getItemCount();

                    // A reload starts when the list has more than 40 rows and fewer than 40 rows
                    // remain from the first visible one. For example, 50 rows with row 12 on top
                    // gives 50 - 12 = 38, so a reload starts; a list of 35 rows never triggers it.
                    if (totalItemCount > 15 * 2 + 10 && totalItemCount - firstVisibleItem < 15 * 2 + 10) {
                        loadingMore = true;
                        reloadFolders();
                    }

                    // oculta el boton de goto_top
                    if (newState == 0)
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                gotoTopButton.setVisibility(View.GONE);
                            }
                        }, 500);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int firstVisibleItem = recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0));
                // The go-to-top button shows only while scrolling up (dy below 0) with a row past
                // index 15 on top; any other scroll posts a hide 500 ms later, so the button goes
                // away shortly after upward scrolling stops.
                if (dy < 0 && firstVisibleItem > 2 + 13)
                    gotoTopButton.setVisibility(View.VISIBLE);
                else
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            gotoTopButton.setVisibility(View.GONE);
                        }
                    }, 500);
            }
        });

        // boton de goto_top y su accion
        gotoTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                folderList.scrollToPosition(0);
            }
        });
    }



    View calendarButton, configButton, warningView, orderButton, newFolderButton, newNoteButton;


    /**
     * Finds the views used by setupClicks and setupList, so onCreate must call it before them. The
     * list stays hidden behind the loading view until showFolders swaps them.
     */
    private void bindViews() {
        calendarButton = findViewById(R.id.button_calendar);
        configButton = findViewById(R.id.button_config);
        warningView = findViewById(R.id.green_warning);
        orderButton = findViewById(R.id.button_order);
        newFolderButton = findViewById(R.id.button_new_folder);
        newNoteButton = findViewById(R.id.button_new_note);
        View okButton = findViewById(R.id.button_ok);
        ImageView okIcon = findViewById(R.id.icon_ok);
        ScrollView scrollView = findViewById(R.id.scroll);
        folderList = findViewById(R.id.folder_list);
        gotoTopButton = findViewById(R.id.goto_top);
        loadingView = findViewById(R.id.loading_background);

        // activa el loading y oculta la lista
        loadingView.setVisibility(View.VISIBLE);
        folderList.setVisibility(View.GONE);
    }



    /**
     * Wires the top-bar buttons. The new-folder and new-note screens start for a result with
     * request codes 7 and 1, which onActivityResult handles; the calendar and menu screens start
     * without one.
     */
    private void setupClicks() {
        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ActivityReminderCalendar.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        configButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ActivityMenu.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        // The config icon takes the accent colour only in portrait with the dark theme; this reads
        // accentColor, which onCreate resolves before calling this method.
        if (!landscape && AppSettings.darkTheme)
            ((ImageView) findViewById(R.id.icon_config)).setColorFilter(accentColor);

        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Showing a dialog after the activity state is saved throws IllegalStateException;
                // the click is then ignored rather than crashing.
                try {
                    RadioOptionsDialog rad = new RadioOptionsDialog();
                    rad.setTitleRes(R.string.order_by);
                    String[] arr = ActivityFolders.this.getResources().getStringArray(R.array.folders_order_by_options);
                    rad.setLabels(arr);
                    rad.setTexts(arr);
                    rad.setOptionKey(0b111110);
                    // The dialog opens on the current AppSettings.folderOrderby; when it reports
                    // back, onReminderSaved reloads the folders in the new order.
                    rad.setOptionValue(AppSettings.folderOrderby);
                    rad.setCancelable(true);
                    rad.show(getSupportFragmentManager(), "DialogOptions");
                } catch (IllegalStateException ignored) {
                }
            }
        });

        newFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ActivityEditFolder.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(intent, 7);
            }
        });

        newNoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), ActivityAddNote.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivityForResult(intent, 1);
            }
        });
    }



    /**
     * Uses a quarter of the shorter screen side, so rotation gives the same value. A 1080 x 1920
     * screen gives 1080 / 4 = 270 px, and a released panel then snaps open only past 135 px.
     */
    private void computeSwipeWidth() {
        int w = screenWidth, h = screenHeight;
        // usa la dimension menor de la pantalla
        maxSwipeWidth = (w > h ? h : w) / 4;
    }



    /**
     * Sends this callback to the shared dispatcher in onReminderSaved.
     */
    @Override
    public void onDialogDone(DialogFragment dialog) { onReminderSaved(dialog); }

    /**
     * Sends the share result to the same dispatcher as the other dialogs.
     */
    @Override
    public void onFeedbackShared(DialogFragment dialog) { onReminderSaved(dialog); }

    /**
     * Matches on the dialog's exact class with equals, so a subclass of any of these dialogs
     * matches no branch and is ignored.
     */
    @Override
    public void onReminderSaved(DialogFragment dialog) {
        // The delete confirmation carries the two values set in the end-panel click: getDuration
        // is used as the folder id looked up in CategoryCache, and getMode as the adapter row for
        // removeFolder, or -1 to force a full reload.
        if (ConfirmDialogFragment.class.equals(dialog.getClass())) {
            // actualiza la carpeta en la base de datos y en la cache
            new FolderUpdater(activity, CategoryCache.getCategory((int)
                    ((ConfirmDialogFragment) dialog).getDuration())).execute();

            // elimina la carpeta de la lista de mostradas
            adapter.removeFolder(((ConfirmDialogFragment) dialog).getMode());
        } else if (RadioOptionsDialog.class.equals(dialog.getClass()))
            // orden de las carpetas; recarga la lista
            reloadFolders();
        else if (PasswordDialog.class.equals(dialog.getClass())) {
            // filtro de notas privadas
            if (AppSettings.hasPassword) {
                // Runs only when a password is set; PasswordTask gets the entered password, a
                // progress message and this activity as its folder target.
                PasswordTask task = new PasswordTask();
                task.setContextAndMessage(this, getString(R.string.processing));
                task.setFolderTarget(activity);
                task.execute(((PasswordDialog) dialog).getPassword());
            }
        } else if (FeedbackShareDialog.class.equals(dialog.getClass())) {
            // opinar o compartir - muestra el dialogo del sistema para compartir
            // la recomendacion y el link a la app
            AppSettings.scheduleRateDate(this, 3);
            // The share text is the user's message, a blank line, then the link string formatted
            // with the package name. For example "Nice" becomes "Nice", two newlines, then the
            // links; an empty message gives only the link text.
            String text = ((FeedbackShareDialog) dialog).getMessage();
            if (!text.isEmpty()) text += "\n\n";
            text += getString(R.string.feedback_share_msg_links, getPackageName());
            final String subject = getString(R.string.feedback_share_subject);

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            sendIntent.setType("text/plain");

            sendIntent.putExtra(Intent.EXTRA_TITLE, subject);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);

            // resolveActivity avoids calling startActivity when no app handles ACTION_SEND, which
            // would throw ActivityNotFoundException.
            if (sendIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(Intent.createChooser(sendIntent,
                        getString(R.string.share_with)));
            }
        } else if (AutoBackupDialogFragment.class.equals(dialog.getClass())) {
            // abre la pantalla de copia de seguridad
            Intent intent = new Intent(getBaseContext(), ActivityBackupAndRestore2.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }



    /**
     * Android delivers this before onResume on return, so AppSettings.reserved set here is handled
     * by the onResume that follows. Request code 7 comes from the new-folder button, 1 from the
     * new-note button and 8 from a folder's edit panel; 9002 is handled below whatever the result
     * code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {

            if (requestCode == 7) {
                // si se ha creado una carpeta nueva la anade al principio de la lista;
                // si no, hay que recargar toda la lista
                int id = data.getIntExtra("folderId", 0);
                // A folderId above 0 without forceReload is inserted at the top from CategoryCache
                // and scrolled into view; a missing id, which reads as 0, or forceReload marks the
                // list for a full rebuild on resume.
                boolean forceReload = data.hasExtra("forceReload");
                if (id > 0 && !forceReload) {
                    adapter.addFolder(CategoryCache.getCategory(id));
                    folderList.scrollToPosition(0);
                } else
                    AppSettings.reserved = true;

                // Clearing the static set collapses every folder after any successful return from
                // the folder editor.
                expandedFolderIds = new HashSet<>();
            } else if (requestCode == 1) {
                // si habia alguna carpeta seleccionada y se ha creado una nota, la abre
                if (data != null) {
                    // A new note saved with a folderId above 0 opens that folder's note list
                    // straight away.
                    int folder = data.getIntExtra("folderId", 0);
                    if (folder > 0) {
                        Intent intent = new Intent(activity, ActivityMainList.class);
                        intent.putExtra("folderId", folder);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }
                }

                // al volver, el layout se resetea a su estado inicial
                AppSettings.reserved = true;
            } else if (requestCode == 8) {
                // After a folder edit, expansion is cleared and the list reloads at once, without
                // going through reserved.
                expandedFolderIds = new HashSet<>();
                reloadFolders();
            }
        }

        // copia de seguridad
        if (requestCode == 9002) {
            // Only acts when onResume created a backup manager. On success the last signed-in
            // account's server auth code is read; with a code present, the due flag and
            // DriveBackupManager.pendingAuthCode are cleared and AutoBackupTask starts. On failure
            // the sign-in exception message, if there is one, is appended to the log under
            // "driveBackup".
            if (backupManager != null) {
                if (resultCode == RESULT_OK) {
                    // cuando la respuesta es positiva sube directamente
                    backupManager.signedInAccount = GoogleSignIn.getLastSignedInAccount(this);
                    if (backupManager.signedInAccount != null) {
                        backupManager.authCode = backupManager.signedInAccount.getServerAuthCode();
                        if (backupManager.authCode != null) {
                            AppSettings.autoBackupDue = false;
                            DriveBackupManager.pendingAuthCode = null;
                            // lanza la tarea de copia de seguridad
                            new ActivityBackupAndRestore2.AutoBackupTask(this, backupManager).execute();
                        }
                    }
                } else {
                    // codigo de error
                    Exception e = GoogleSignIn.getSignedInAccountFromIntent(data).getException();
                    if (e != null)
                        NoteStorage.appendLog(activity, "driveBackup", "signin= " + e.getMessage());
                }
            }
        }
    }



    /**
     * Sends the user to the home screen instead of finishing back through the stack; with no home
     * activity it finishes the whole affinity. A SecurityException instead relaunches
     * ActivityLauncher with CLEAR_TOP and the Exit extra.
     */
    @Override
    public void onBackPressed() {
        // en la pantalla principal se sale directamente al presionar volver atras
        try {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (startMain.resolveActivity(getPackageManager()) != null) {
                startActivity(startMain);
            } else {
                finishAffinity();
            }
        } catch (SecurityException ignored) {
            // vuelve a la aplicacion pero forza el salir
            Intent intent = new Intent(getApplicationContext(), ActivityLauncher.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("Exit", true);
            startActivity(intent);
        }
    }



    /**
     * Order matters: bindViews must run before setupClicks and setupList, which use the bound
     * views, and the colours must be resolved before setupClicks, which reads accentColor.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_folders);
        measureScreen();

        bindViews();

        // Marks the folders tab as current in ActivityTabManager.
        ActivityTabManager.currentTab = R.id.tab_folders;

        // The count map is created here only when counts are shown; the loaders and folder rows
        // create it later when needed.
        if (AppSettings.showFolderCount)
            folderCounts = new HashMap<>();

        if (expandedFolderIds == null)
            expandedFolderIds = new HashSet<>();


        accentColor = AppSettings.resolveAttrColor(this, R.attr.themeColorAccent);
        primaryColor = AppSettings.resolveAttrColor(this, R.attr.themeColorPrimary);
        lightColor = ContextCompat.getColor(this, R.color.colorBlancoLight);
        darkColor = ContextCompat.getColor(this, R.color.colorBlancoDark);
        textColor = ContextCompat.getColor(this, R.color.textDarkGray);
        backgroundColor = AppSettings.resolveAttrColor(this, R.attr.themeColorBg);

        setupClicks();
        setupList();
    }



    /**
     * Builds a header-less adapter for a nested subfolder list. FolderCellsLoader is a static
     * class and FolderAdapter an inner one, so it needs this activity instance to create one.
     */
    public FolderAdapter createAdapter() {
        return new FolderAdapter(activity, true);
    }



    @Override
    protected void onResume() {
        // Passing 0 and 0 turns off the transition animation for this screen.
        overridePendingTransition(0, 0);

        ActivityTabManager.setCurrentTab(R.id.tab_folders, null);

        super.onResume();

        // All refresh work runs only when canRefresh is set; computeSwipeWidth runs first so
        // swipes use the current screen size.
        if (canRefresh) {
            // calcula el tamano maximo de la barra de accion al desplazar una carpeta
            computeSwipeWidth();

            // Loads when nothing is shown yet or when reserved was set. With reserved, expansion,
            // counts and the adapter are all replaced before loading, and the flag is cleared so
            // the next resume does not rebuild again.
            if (adapter.isEmpty() || AppSettings.reserved) {

                if (AppSettings.reserved) {
                    expandedFolderIds = new HashSet<>();
                    if (AppSettings.showFolderCount)
                        folderCounts = new HashMap<>();
                    adapter = new FolderAdapter(this, false);
                    folderList.setAdapter(adapter);

                    AppSettings.reserved = false;
                }

                reloadFolders();
            }

            // At most one of the welcome dialog, the backup dialog and the network work runs per
            // resume, in that order of priority.
            if (AppSettings.showWelcome) {
                // comienza la app
                try {
                    ConfirmDialog info = new ConfirmDialog();
                    info.setTitleAndMessage(R.string.welcome, R.string.welcome_message);
                    info.setIcon(R.drawable.ic_feedback);
                    info.show(getSupportFragmentManager(), "DialogComment");

                    AppSettings.saveBooleanSetting(activity, 39, false);
                } catch (IllegalStateException ignored) {
                }
            } else if (AppSettings.backupBlocked) {
                // muestra el dialogo de copia de seguridad
                AppSettings.backupBlocked = false;
                // backupBlocked is cleared before showing, so a failed show does not retry on
                // later resumes.
                try {
                    AutoBackupDialogFragment autoBackupDialog = new AutoBackupDialogFragment();
                    autoBackupDialog.setCancelable(true);
                    autoBackupDialog.show(getSupportFragmentManager(), "DialogOptions");
                } catch (IllegalStateException ignored) {
                }
            } else {
                // actualiza el estado de la conexion
                AppSettings.refreshNetworkState(this);
                // The backup check, purchase sync and rate prompt run only when
                // refreshNetworkState reports a connection.
                if (AppSettings.networkConnected) {

                    // solicita subir directamente una copia de seguridad
                    if (AppSettings.autoBackupDue && AppSettings.isBackupNetworkReady()) {
                        // A new DriveBackupManager and AutoBackupCheckTask start only when no
                        // earlier manager is still running; running and autoBackupDue are set
                        // first, so a quick second resume starts no duplicate.
                        if (backupManager == null || !backupManager.running) {
                            backupManager = new DriveBackupManager(this);
                            backupManager.running = true;
                            AppSettings.autoBackupDue = false;

                            // lanza la tarea de copia de seguridad
                            new ActivityBackupAndRestore2.AutoBackupCheckTask(this, backupManager).execute();
                        }
                    }

                    // verificar compras
                    if (AppSettings.verifyPremium) {
                        // Purchase sync is posted 100 ms later on the main thread instead of
                        // running inside onResume.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ActivityPremium.syncPurchases(activity);
                            }
                        }, 100L);
                    }

                    // solicitar puntuar
                    if (AppSettings.ratePromptPending) {
                        // scheduleRateDate is called with 0 only after the dialog is shown; if
                        // show throws, the schedule call is skipped.
                        try {
                            RateAppDialog rateDialog = new RateAppDialog();
                            rateDialog.setCancelable(true);
                            rateDialog.show(getSupportFragmentManager(), "DialogOptions");
                            AppSettings.scheduleRateDate(this, 0);
                        } catch (IllegalStateException ignored) {
                        }
                    }
                }
            }

            // muestra u oculta el aviso verde
            if (AppSettings.showUpdatesGreenWarning)
                warningView.setVisibility(View.VISIBLE);
            else
                warningView.setVisibility(View.GONE);
        }
    }



    /**
     * Counts the notes for one badge off the main thread and stores the count in folderCounts and
     * on the badge. Weak references let the activity and the view be collected if the task
     * outlives them, and the result is then dropped.
     */
    private static class NoteCountLoader extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityFolders> folderRef;
        private final WeakReference<TextView> badgeRef;
        int count = 0, folderId;

        NoteCountLoader(ActivityFolders activity, TextView badge, int folderId) {
            folderRef = new WeakReference<>(activity);
            badgeRef = new WeakReference<>(badge);
            this.folderId = folderId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ActivityFolders activity = folderRef.get();
            // The map is created here when missing, so it exists before onPostExecute stores into
            // it.
            if (activity != null && !activity.isFinishing()) {
                if (activity.folderCounts == null)
                    activity.folderCounts = new HashMap<>();

                // Example: folderId 5 gives "trashed = 0 AND archived = 0 AND _idCat = 5"; -2
                // switches to the trashed query; -1 and any other value of 0 or below keep the
                // base query, which counts every note that is neither trashed nor archived.
                String query = "trashed = 0 AND archived = 0";
                if (folderId > 0)
                    query += " AND _idCat = " + folderId;
                else if (folderId == -2)
                    query = "trashed = 1 AND archived = 0";

                // The number returned by getNoteIdWhere is narrowed to int for the badge.
                count = (int) NoteDatabase.getInstance(activity)
                        .getNoteIdWhere(query);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            ActivityFolders activity = folderRef.get();
            TextView badge = badgeRef.get();
            if (activity != null && !activity.isFinishing() && badge != null) {

                // Every finished count is cached, zero included, so later binds of the same id
                // show the badge without another query; a zero count hides the badge.
                activity.folderCounts.put(folderId, count);
                if (count > 0) {
                    badge.setText(String.valueOf(count));
                    badge.setVisibility(View.VISIBLE);
                } else
                    badge.setVisibility(View.GONE);
            }
        }
    }



    /**
     * Each call starts its own FoldersLoader; the list shows whichever result reaches
     * onPostExecute last.
     */
    void reloadFolders() {
        new FoldersLoader(this).execute();
    }



    /**
     * Lists the top-level folders and checks the trash in the background, then hands both to the
     * activity on the main thread.
     */
    private static class FoldersLoader extends AsyncTask<Void, Void, List<NoteItem>> {
        private final WeakReference<ActivityFolders> folderRef;
        boolean hasHidden = false;

        FoldersLoader(ActivityFolders activity) {
            folderRef = new WeakReference<>(activity);
        }

        @Override
        protected List<NoteItem> doInBackground(Void... params) {
            List<NoteItem> list = new ArrayList<>();
            ActivityFolders activity = folderRef.get();
            if (activity != null && !activity.isFinishing()) {
                NoteDatabase db = NoteDatabase.getInstance(activity);
                // CategoryCache is reloaded before listing, so lookups such as
                // CategoryCache.getCategory in onActivityResult and onReminderSaved see the
                // current folders.
                CategoryCache.loadCategories(db);
                // folderOrderby 0 uses getNonEmptyCategories(-1); any other value uses
                // getCategoriesByParent(-1) with AppSettings.getFolderOrder(). FolderCellsLoader
                // applies the same rule to a folder's children.
                list = AppSettings.folderOrderby == 0 ?
                        db.getNonEmptyCategories(-1) :
                        db.getCategoriesByParent(-1,
                                null, AppSettings.getFolderOrder());
                // Trash is checked only when useTrashFolder is on; otherwise hasHidden stays false
                // and no trash row or button appears.
                if (AppSettings.useTrashFolder)
                    hasHidden = db.hasTrashedNotes();
            }

            // If the activity is gone, the empty list is returned and onPostExecute checks the
            // activity again before using it.
            return list;
        }

        @Override
        protected void onPostExecute(List<NoteItem> list) {
            super.onPostExecute(list);

            ActivityFolders activity = folderRef.get();
            if (activity != null && !activity.isFinishing()) {
                // hasTrash is set before showFolders because the header size and every row offset
                // depend on it when notifyDataSetChanged rebinds.
                activity.hasTrash = hasHidden;
                activity.showFolders(list);
            }
        }
    }



    /**
     * Serves both the main list, with header rows, and nested subfolder lists, created with
     * hideHeader true. Folder rows get a swipe handler with a start panel that edits the folder
     * and an end panel that asks to delete it.
     */
    private class FolderAdapter extends RecyclerView.Adapter<FolderViewHolder> {
        /**
         * Stays null until setFolders; getItemCount then counts only header rows.
         */
        List<NoteItem> folders = null;
        /**
         * Expansion state for this adapter keyed by note id; setFolders replaces it, and
         * expandedFolderIds restores entries after a reload.
         */
        SparseBooleanArray expandedStates;
        Context context;
        /**
         * resetPending lets only the first delete after setFolders pass a row position; addFolder
         * and that first delete clear it.
         */
        boolean resetPending = true, hideHeader;
        /**
         * Last holder a swipe began on; when a different row starts swiping, this one's panels are
         * set to width 0.
         */
        FolderViewHolder swipedHolder;

        FolderAdapter(Context context, boolean hideHeader) {
            this.context = context;
            this.hideHeader = hideHeader;
        }



        /**
         * Changes only the width of the view's current layout params and sets them again so the
         * layout updates; the swipe panels open and close through it.
         */
        private void setViewWidth(View view, int width) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            view.setLayoutParams(params);
        }



        /**
         * Reuses the cached nested adapter for this folder id and shows it; otherwise
         * FolderCellsLoader loads the children, attaches a new adapter and caches it.
         */
        private void bindNestedList(FolderViewHolder folderHolder, NoteItem folder) {
            if (cellAdapters.containsKey(folder.getNoteId())) {
                folderHolder.subfoldersList.setAdapter(cellAdapters.get(folder.getNoteId()));
                folderHolder.subfoldersList.setVisibility(View.VISIBLE);
            } else {
                // muestra sus subcomponentes
                new FolderCellsLoader(activity, folder.getNoteId(), folderHolder.subfoldersList)
                        .execute();
            }
        }



        /**
         * Example: the main list with shortcuts on and 10 folders gives 2 + 10 = 12 rows;
         * shortcuts off and no trash gives 11; a nested adapter with 10 folders gives 10.
         */
        @Override
        public int getItemCount() {
            int itemsCount = 0;

            if (!hideHeader) {
                itemsCount = 1;
                if (AppSettings.showFolderShortcuts || hasTrash)
                    itemsCount = 2;
            }

            if (folders != null)
                itemsCount += folders.size();

            return itemsCount;
        }



        /**
         * Keys are note ids, as the expand button passes them.
         */
        void setExpanded(int folderPos, boolean expanded) {
            expandedStates.put(folderPos, expanded);
        }



        boolean isExpanded(int folderPos) {
            return expandedStates.get(folderPos, false);
        }



        /**
         * Does nothing before the first load. The new folder becomes index 0 of folders, which is
         * adapter row 1 or 2 by the header size; resetPending is cleared so the next delete passes
         * -1 and reloads everything instead of trusting a stored row.
         */
        void addFolder(NoteItem folder) {
            if (folders != null) {
                folders.add(0, folder);
                resetPending = false;
                int offset = AppSettings.showFolderShortcuts || hasTrash ? 2 : 1;
                notifyItemInserted(offset);
            }
        }



        @Override
        public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // viewType is the layout resource id returned by getItemViewType, so it is inflated
            // directly.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(viewType, parent, false);

            return new FolderViewHolder(itemView);
        }



        /**
         * Rows are told apart by getAdapterPosition, not the position argument. Holders are
         * recycled between header and folder rows, so each branch resets the views it relies on,
         * such as panel widths, images and the touch listener.
         */
        @Override
        public void onBindViewHolder(final FolderViewHolder folderHolder, int position) {
            // Header layout: with shortcuts shown, row 0 is the shortcuts row and row 1 is "all
            // notes", and the trash becomes a shortcut button. Without shortcuts, row 0 is "all
            // notes" and row 1 is the trash row when hasTrash is set.
            if (!hideHeader && AppSettings.showFolderShortcuts && folderHolder.getAdapterPosition() == 0) {
                // configura los botones de acceso directo de la cabecera
                folderHolder.priorityButton.setVisibility(View.VISIBLE);
                // mutate gives this button its own drawable state, so setColor does not recolour
                // other views that share the same background resource.
                folderHolder.priorityButton.setColorFilter(lightColor);
                GradientDrawable bg = ((GradientDrawable) ((GradientDrawable) folderHolder
                        .priorityButton.getBackground().getCurrent()).mutate());
                bg.setColor(ContextCompat.getColor(context, R.color.colorRed));
                folderHolder.priorityButton.setBackground(bg);

                folderHolder.priorityButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ActivityMainList.class);
                        // Each shortcut opens ActivityMainList with its own negative folderId; the
                        // trash button further down uses -2, the same id as the trash row.
                        intent.putExtra("folderId", -3);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }
                });

                folderHolder.remindersButton.setVisibility(View.VISIBLE);
                folderHolder.remindersButton.setColorFilter(lightColor);
                bg = ((GradientDrawable) ((GradientDrawable) folderHolder
                        .remindersButton.getBackground().getCurrent()).mutate());
                bg.setColor(ContextCompat.getColor(context, R.color.themeColorAccent));
                folderHolder.remindersButton.setBackground(bg);

                folderHolder.remindersButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ActivityMainList.class);
                        intent.putExtra("folderId", -4);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }
                });

                folderHolder.privateButton.setVisibility(View.VISIBLE);
                folderHolder.privateButton.setColorFilter(lightColor);
                bg = ((GradientDrawable) ((GradientDrawable) folderHolder
                        .privateButton.getBackground().getCurrent()).mutate());
                bg.setColor(ContextCompat.getColor(context, R.color.colorPurp));
                folderHolder.privateButton.setBackground(bg);

                folderHolder.privateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a password, opens ActivityConfig asking it to launch the
                        // password dialog; with a password and the private filter on, opens the
                        // list with -5; otherwise shows PasswordDialog, whose result goes through
                        // onReminderSaved to PasswordTask.
                        if (AppSettings.hasPassword) {
                            if (AppSettings.privateFilterEnabled) {
                                // abre la carpeta seleccionada
                                Intent intent = new Intent(context, ActivityMainList.class);
                                intent.putExtra("folderId", -5);
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivity(intent);
                            } else {
                                // muestra el dialogo de contrasena
                                try {
                                    PasswordDialog dlg = new PasswordDialog();
                                    dlg.setTexts(R.string.private_title, 0, android.R.string.ok);
                                    dlg.setCancelable(true);
                                    dlg.show(ActivityFolders.this.getSupportFragmentManager(), "DialogPwd");
                                } catch (IllegalStateException ignored) {
                                }
                            }
                        } else {
                            // ve a la pantalla de configuracion para establecer la contrasena
                            Intent intent = new Intent(context, ActivityConfig.class);
                            intent.putExtra("launchPwdDialog", true);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent);
                        }
                    }
                });

                // Unlike the other shortcut buttons, the archived button's visibility is not set
                // here, only its colour and click.
                folderHolder.archivedButton.setColorFilter(lightColor);
                bg = ((GradientDrawable) ((GradientDrawable) folderHolder
                        .archivedButton.getBackground().getCurrent()).mutate());
                bg.setColor(ContextCompat.getColor(context, R.color.colorPrice));
                folderHolder.archivedButton.setBackground(bg);

                folderHolder.archivedButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // muestra las notas archivadas
                        Intent intent = new Intent(context, ActivityMainList.class);
                        intent.putExtra("folderId", -6);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }
                });

                // The trash button appears in the shortcut row only when FoldersLoader found
                // trashed notes; its background follows the theme, light on dark and textColor
                // otherwise.
                if (hasTrash) {
                    folderHolder.trashButton.setVisibility(View.VISIBLE);
                    folderHolder.trashButton.setColorFilter(darkColor);
                    bg = ((GradientDrawable) ((GradientDrawable) folderHolder
                            .trashButton.getBackground().getCurrent()).mutate());
                    if (AppSettings.darkTheme)
                        bg.setColor(lightColor);
                    else
                        bg.setColor(textColor);
                    folderHolder.trashButton.setBackground(bg);

                    folderHolder.trashButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // muestra la papelera
                            Intent intent = new Intent(context, ActivityMainList.class);
                            intent.putExtra("folderId", -2);
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent);
                        }
                    });
                } else
                    folderHolder.trashButton.setVisibility(View.GONE);
            } else if (!hideHeader && (!AppSettings.showFolderShortcuts && folderHolder.getAdapterPosition() == 0
                    || AppSettings.showFolderShortcuts && folderHolder.getAdapterPosition() == 1)) {
                // si es la carpeta de todas las notas
                folderHolder.privateIconView.setVisibility(View.GONE);
                // Header rows collapse the swipe panels and hide the images and initials that a
                // recycled folder row may have left.
                setViewWidth(folderHolder.startView, 0);
                setViewWidth(folderHolder.endView, 0);
                folderHolder.folderImage.setVisibility(View.GONE);
                folderHolder.folderImageForeground.setVisibility(View.GONE);
                folderHolder.initialsText.setVisibility(View.GONE);
                folderHolder.folderIconView.setVisibility(View.VISIBLE);
                folderHolder.folderIconView.setImageResource(R.drawable.ic_app_nm);
                folderHolder.folderIconView.setColorFilter(null);
                folderHolder.folderIconView.clearColorFilter();
                GradientDrawable bg = ((GradientDrawable) ((GradientDrawable) folderHolder.
                        folderIconView.getBackground().getCurrent()).mutate());
                if (AppSettings.darkTheme)
                    bg.setColor(accentColor);
                else
                    bg.setColor(primaryColor);
                folderHolder.folderIconView.setBackground(bg);

                folderHolder.nameText.setText(getString(R.string.all_notes));
                folderHolder.countText.setVisibility(View.GONE);

                // The all-notes badge uses the -1 key, whose count query covers every note that is
                // neither trashed nor archived.
                if (AppSettings.showFolderCount) {
                    // consulta el numero de notas que contiene la carpeta
                    if (folderCounts != null && folderCounts.containsKey(-1)) {
                        // existe en la lista de contadores
                        int count = folderCounts.get(-1);
                        if (count > 0) {
                            folderHolder.countText.setVisibility(View.VISIBLE);
                            folderHolder.countText.setText(String.valueOf(count));
                        }
                    } else {
                        // muestra la contador de notas
                        new NoteCountLoader(activity, folderHolder.countText, -1).execute();
                    }
                }



                // quita el OnTouchListener cuando el item no es subcategoria
                folderHolder.rootView.setOnTouchListener(null);
                // The touch listener was removed just above, so taps on this row reach this click
                // listener.
                folderHolder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // abre la carpeta seleccionada
                        Intent intent = new Intent(context, ActivityMainList.class);
                        intent.putExtra("folderId", -1); // todas las notas
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }
                });

                // Header rows always use the base margin, without the nesting indent folder rows
                // may get.
                ViewGroup.LayoutParams marginParams = folderHolder.margin.getLayoutParams();
                marginParams.width = AppSettings.dp10Px;
                folderHolder.margin.setLayoutParams(marginParams);

                folderHolder.treeButtonIconText.setVisibility(View.GONE);
                folderHolder.subfoldersList.setVisibility(View.GONE);
                // The body goes back to the theme background in case a recycled folder row had its
                // own colour.
                folderHolder.folderBody.setBackgroundColor(backgroundColor);
            } else if (!hideHeader && !AppSettings.showFolderShortcuts && hasTrash && folderHolder.getAdapterPosition() == 1) {
                // si es la papelera
                folderHolder.privateIconView.setVisibility(View.GONE);
                setViewWidth(folderHolder.startView, 0);
                setViewWidth(folderHolder.endView, 0);
                folderHolder.folderImage.setVisibility(View.GONE);
                folderHolder.folderImageForeground.setVisibility(View.GONE);
                folderHolder.initialsText.setVisibility(View.GONE);
                folderHolder.folderIconView.setVisibility(View.VISIBLE);
                // The trash row shows ic_delete tinted dark, on the same theme-dependent
                // background as the trash shortcut button.
                folderHolder.folderIconView.setImageResource(R.drawable.ic_delete);
                folderHolder.folderIconView.setColorFilter(darkColor);
                GradientDrawable bg = ((GradientDrawable) ((GradientDrawable) folderHolder.
                        folderIconView.getBackground().getCurrent()).mutate());
                if (AppSettings.darkTheme)
                    bg.setColor(lightColor);
                else
                    bg.setColor(textColor);
                folderHolder.folderIconView.setBackground(bg);

                folderHolder.nameText.setText(getString(R.string.trash_folder));
                folderHolder.countText.setVisibility(View.GONE);

                // Like the "all notes" row, a missing folderCounts map starts a count query.
                if (AppSettings.showFolderCount) {
                    // consulta el numero de notas que contiene la carpeta
                    if (folderCounts != null && folderCounts.containsKey(-2)) {
                        // existe en la lista de contadores
                        int count = folderCounts.get(-2);
                        if (count > 0) {
                            folderHolder.countText.setVisibility(View.VISIBLE);
                            folderHolder.countText.setText(String.valueOf(count));
                        }
                    } else {
                        // muestra la contador de notas
                        new NoteCountLoader(activity, folderHolder.countText, -2).execute();
                    }
                }



                // quita el OnTouchListener cuando el item no es subcategoria
                folderHolder.rootView.setOnTouchListener(null);
                // Opens the trash list with the same -2 id used for its count.
                folderHolder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // abre la carpeta seleccionada
                        Intent intent = new Intent(context, ActivityMainList.class);
                        intent.putExtra("folderId", -2);
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }
                });

                ViewGroup.LayoutParams marginParams = folderHolder.margin.getLayoutParams();
                marginParams.width = AppSettings.dp10Px;
                folderHolder.margin.setLayoutParams(marginParams);

                folderHolder.treeButtonIconText.setVisibility(View.GONE);
                folderHolder.subfoldersList.setVisibility(View.GONE);
                folderHolder.folderBody.setBackgroundColor(backgroundColor);
            } else {
                // establece la posicion en la lista
                folderHolder.dropIndex = folderHolder.getAdapterPosition();

                // modifica la posicion para tener en cuenta la cabecera
                int headerOffset = 0;
                // headerOffset converts the position into an index in folders. With shortcuts
                // shown, row 5 reads folders.get(3). Nested adapters have hideHeader set, so the
                // offset is 0.
                if (!hideHeader && (AppSettings.showFolderShortcuts || hasTrash))
                    headerOffset = 2;
                else if (!hideHeader)
                    headerOffset = 1;

                // With shortcuts off but trash shown the offset is still 2; in a nested list, row
                // 3 reads folders.get(3).
                NoteItem item = folders.get(folderHolder.dropIndex - headerOffset);

                // Folders with a sort key use their own color for the row body. That same
                // color tints the image foreground below.
                int color = backgroundColor;
                if (item.hasSortKey())
                    color = item.getSortKeyColor();
                folderHolder.folderBody.setBackgroundColor(color);

                // The icon comes from the item: hasText loads a thumbnail under a foreground
                // tinted with the row colour, hasSummary shows initials on a circle of
                // getColor400, and otherwise getIconResource is drawn on that colour. The last two
                // branches hide the thumbnail views.
                if (item.hasText()) {
                    // si tiene fondo de color o una imagen
                    folderHolder.treeButton.setVisibility(View.GONE);
                    folderHolder.folderImage.setVisibility(View.VISIBLE);
                    folderHolder.folderImageForeground.setVisibility(View.VISIBLE);
                    folderHolder.folderImageForeground.setColorFilter(color);

                    ThumbnailLoader loader = new ThumbnailLoader();
                    // Source types 3 and 10 have their own preparation paths. Every other type
                    // goes through the other loadImage.
                    if (item.getColor() == 3)
                        loader.loadImage(activity, item.getText(), AppSettings.minithumbPx, true);
                    else if (item.getColor() == 10)
                        loader.loadUri(activity, item.getText(), AppSettings.minithumbPx, true);
                    else
                        loader.loadImage(activity, item.getText(), AppSettings.minithumbPx, false, true);
                    loader.enableRoundPlaceholder();
                    // The placeholder setting is applied before execute, which loads into
                    // folderImage.
                    loader.execute(folderHolder.folderImage);
                } else if (item.hasSummary()) {
                    // si su icono es texto
                    folderHolder.folderImage.setVisibility(View.GONE);
                    folderHolder.folderImageForeground.setVisibility(View.GONE);
                    folderHolder.treeButton.setVisibility(View.VISIBLE);
                    folderHolder.folderIconView.setVisibility(View.GONE);
                    folderHolder.initialsText.setVisibility(View.VISIBLE);
                    folderHolder.initialsText.setText(item.getSummary());
                    GradientDrawable bg = ((GradientDrawable) ((GradientDrawable)
                            folderHolder.initialsText.getBackground().getCurrent()).mutate());
                    bg.setColor(item.getColor400());
                    folderHolder.initialsText.setBackground(bg);
                } else {
                    // si es un recurso
                    folderHolder.folderImage.setVisibility(View.GONE);
                    folderHolder.folderImageForeground.setVisibility(View.GONE);
                    folderHolder.treeButton.setVisibility(View.VISIBLE);
                    folderHolder.initialsText.setVisibility(View.GONE);
                    folderHolder.folderIconView.setVisibility(View.VISIBLE);
                    folderHolder.folderIconView.setImageResource(item.getIconResource());
                    folderHolder.folderIconView.setColorFilter(lightColor);
                    GradientDrawable bg = ((GradientDrawable) ((GradientDrawable) folderHolder
                            .folderIconView.getBackground().getCurrent()).mutate());
                    bg.setColor(item.getColor400());
                    folderHolder.folderIconView.setBackground(bg);
                }

                // The private icon follows the item's getSwipeDirection value.
                if (item.getSwipeDirection())
                    folderHolder.privateIconView.setVisibility(View.VISIBLE);
                else
                    folderHolder.privateIconView.setVisibility(View.GONE);

                // The count text starts hidden and shows only once a count above 0 is known.
                folderHolder.nameText.setText(item.getName());
                folderHolder.countText.setVisibility(View.GONE);

                // Unlike the header rows, folder rows create the count map first when it is
                // missing.
                if (AppSettings.showFolderCount) {
                    // consulta el numero de notas que contiene la carpeta
                    if (folderCounts == null)
                        folderCounts = new HashMap<>();

                    if (folderCounts.containsKey(item.getNoteId())) {
                        // existe en la lista de contadores
                        int count = folderCounts.get(item.getNoteId());
                        if (count > 0) {
                            folderHolder.countText.setVisibility(View.VISIBLE);
                            folderHolder.countText.setText(String.valueOf(count));
                        }
                    } else {
                        // muestra la contador de notas
                        new NoteCountLoader(activity, folderHolder.countText, item.getNoteId()).execute();
                    }
                }



                // With subfoldersOwned on, the margin is dp10Px plus getCachedLevel pixels, which
                // indents deeper folders.
                if (AppSettings.subfoldersOwned) {
                    ViewGroup.LayoutParams marginParams = folderHolder.margin.getLayoutParams();
                    marginParams.width = AppSettings.dp10Px + item.getCachedLevel();
                    folderHolder.margin.setLayoutParams(marginParams);
                }

                // The expand button appears only for items with labels while subfoldersOwned is
                // on. Expansion lives in both expandedStates and the static expandedFolderIds; a
                // bind with no adapter state restores it from the static set.
                if (AppSettings.subfoldersOwned && item.hasLabels()) {
                    // boton para desplegar las subcarpetas
                    folderHolder.treeButtonIconText.setVisibility(View.VISIBLE);
                    // Toggling updates both stores, switches between "+" and the minus sign, and
                    // either hides the nested list or binds it through bindNestedList.
                    folderHolder.treeButtonIconText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // despliega/pliega las subcarpetas
                            if (isExpanded(item.getNoteId())) {
                                expandedFolderIds.remove(item.getNoteId());
                                setExpanded(item.getNoteId(), false);
                                folderHolder.treeButtonIconText.setText("+");
                                folderHolder.subfoldersList.setVisibility(View.GONE);
                            } else {
                                expandedFolderIds.add(item.getNoteId());
                                setExpanded(item.getNoteId(), true);
                                folderHolder.treeButtonIconText.setText("\u2212");
                                bindNestedList(folderHolder, item);
                            }
                        }
                    });

                    if (isExpanded(item.getNoteId())) {
                        folderHolder.treeButtonIconText.setText("\u2212");
                        bindNestedList(folderHolder, item);
                    } else {
                        // restaura el estado desplegado guardado por el id de la carpeta
                        if (expandedFolderIds.contains(item.getNoteId())) {
                            setExpanded(item.getNoteId(), true);
                            folderHolder.treeButtonIconText.setText("\u2212");
                            bindNestedList(folderHolder, item);
                        } else {
                            folderHolder.treeButtonIconText.setText("+");
                            folderHolder.subfoldersList.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // oculta los controles de subcarpetas
                    folderHolder.treeButtonIconText.setVisibility(View.GONE);
                    folderHolder.subfoldersList.setVisibility(View.GONE);
                }



                // addedSections repeats the header count used for headerOffset; restrict is true
                // only if this row's position falls inside the header, which blocks both swipe
                // sides.
                int addedSections;
                if (!hideHeader && (AppSettings.showFolderShortcuts || hasTrash))
                    addedSections = 2;
                else if (hideHeader)
                    addedSections = 0;
                else
                    addedSections = 1;

                final boolean restrict = folderHolder.dropIndex < addedSections;

                // Swipe is handled by hand: DOWN stores the start point, MOVE sizes a side panel,
                // UP or CANCEL snaps it fully open or shut, and a tap with no open panel opens the
                // folder. Tap handling happens in UP because the listener consumes the events.
                folderHolder.rootView.setOnTouchListener(new View.OnTouchListener() {
                    float x0, y0;
                    int side = -1;
                    // start blocks the start (edit) panel and end the end (delete) panel; end is
                    // also set when the item's note id is 1, so that folder cannot open its delete
                    // panel.
                    boolean start = restrict, end = restrict || item.getNoteId() == 1, swiped = false;
                    View swipeView;
                    // startWidth is captured when the panel first changes within a gesture, so
                    // difistX, measured from the down point, is applied to that base rather than
                    // summed over moves.
                    int startWidth;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // On DOWN the start point is stored, and side is taken from the holder so
                        // an already open panel keeps its direction.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // setting for button down event
                            x0 = event.getX();
                            y0 = event.getY();
                            swiped = false;
                            swipeView = null;
                            side = folderHolder.getSwipeDirection();
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            // difistX is signed and positive when the finger is left of the down
                            // point; distX and distY are unsigned distances.
                            float difistX = (float) x0 - event.getX();
                            float distX = Math.abs(Math.abs(x0) - Math.abs(event.getX()));
                            float distY = Math.abs(Math.abs(Math.abs(y0) - Math.abs(event.getY())));
                            // When the move is mostly vertical and past 10 px, the row is no
                            // longer treated as swiped and false lets the list handle the scroll.
                            if (distY > 10f && distY > distX) {
                                // swipe vertical, cancels horizontal
                                swiped = false;
                                return false;
                            }

                            if (difistX == 0 && folderHolder.getSwipeDirection() == SwipeViewHolder
                                    .DIRECTION_NONE)
                                side = -1;

                            // Example, not RTL, with the holder reporting DIRECTION_NONE on down:
                            // down at x 300 and move to 250 gives difistX 50 and distX 50, above
                            // 5, so the swipe starts; x0 minus x is 50, so side becomes END and
                            // the end panel widens to 0 + 50 = 50, clamped to maxSwipeWidth.
                            if (distX > 5f) {
                                swiped = true;
                                // Another row's panels are collapsed to width 0 when this row
                                // starts swiping.
                                if (swipedHolder != null && folderHolder.dropIndex != swipedHolder.dropIndex) {
                                    setViewWidth(swipedHolder.startView, 0);
                                    setViewWidth(swipedHolder.endView, 0);
                                }
                                swipedHolder = folderHolder;

                                // A side is picked from the direction of movement while none is
                                // set, and mirrored when useRTL is on.
                                if (side == SwipeViewHolder.DIRECTION_NONE) {
                                    if (x0 - event.getX() < 0) {
                                        side = SwipeViewHolder.DIRECTION_START;
                                        if (AppSettings.useRTL)
                                            side = SwipeViewHolder.DIRECTION_END;
                                    } else if (difistX > 0) {
                                        side = SwipeViewHolder.DIRECTION_END;
                                        if (AppSettings.useRTL)
                                            side = SwipeViewHolder.DIRECTION_START;
                                    }
                                }

                                // The panel width is its width at the start of the swipe plus
                                // or minus difistX, which is measured from the down point. It is
                                // clamped to the range 0..maxSwipeWidth. The start and end flags
                                // block their side, and then targetWidth is forced to 0.
                                View sideView = folderHolder.getBackgroundView(side);
                                if (sideView != swipeView) {
                                    swipeView = sideView;
                                    startWidth = sideView.getLayoutParams().width;
                                }
                                int targetWidth = startWidth;

                                // In RTL the arithmetic is mirrored: the END panel shrinks by
                                // difistX and the START panel grows by it.
                                if (AppSettings.useRTL) {
                                    if (side == SwipeViewHolder.DIRECTION_END && !end) {
                                        // swipe derecha
                                        targetWidth = (int) (targetWidth - difistX);
                                        if (targetWidth < 0) targetWidth = 0;
                                        else if (targetWidth > maxSwipeWidth)
                                            targetWidth = maxSwipeWidth;

                                        setViewWidth(sideView, targetWidth);
                                    } else if (!start) {
                                        // swipe izquierda
                                        targetWidth = (int) (targetWidth + difistX);
                                        if (targetWidth < 0) targetWidth = 0;
                                        else if (targetWidth > maxSwipeWidth)
                                            targetWidth = maxSwipeWidth;

                                        setViewWidth(sideView, targetWidth);
                                    } else
                                        targetWidth = 0;
                                } else if (side == SwipeViewHolder.DIRECTION_START && !start) {
                                    // swipe izquierda
                                    targetWidth = (int) (targetWidth - difistX);
                                    if (targetWidth < 0) targetWidth = 0;
                                    else if (targetWidth > maxSwipeWidth)
                                        targetWidth = maxSwipeWidth;

                                    setViewWidth(sideView, targetWidth);
                                } else if (!end) {
                                    // swipe derecha
                                    targetWidth = (int) (targetWidth + difistX);
                                    if (targetWidth < 0) targetWidth = 0;
                                    else if (targetWidth > maxSwipeWidth)
                                        targetWidth = maxSwipeWidth;

                                    setViewWidth(sideView, targetWidth);
                                } else
                                    targetWidth = 0;

                                // The panel icon shows only once the panel is at least dp12Px +
                                // dp14Px wide, so it never appears squeezed.
                                if (targetWidth < AppSettings.dp12Px + AppSettings.dp14Px) {
                                    folderHolder.getIconView(side).setVisibility(View.INVISIBLE);
                                } else {
                                    folderHolder.getIconView(side).setVisibility(View.VISIBLE);
                                }
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            // setting for button up event
                            if (swiped) {
                                // A panel wider than half of maxSwipeWidth snaps fully open and is
                                // marked swiped; otherwise it closes. With maxSwipeWidth 270, a
                                // release at 140 opens to 270 and one at 120 closes to 0.
                                swiped = false;
                                if (folderHolder.getBackgroundView(side).getLayoutParams().width
                                        > maxSwipeWidth / 2) {
                                    // opened start
                                    folderHolder.getIconView(side).setVisibility(View.VISIBLE);
                                    folderHolder.setSwiped(side, true);

                                    setViewWidth(folderHolder.getBackgroundView(side), maxSwipeWidth);
                                } else {
                                    // closed
                                    folderHolder.getIconView(side).setVisibility(View.INVISIBLE);
                                    folderHolder.setSwiped(side, false);

                                    setViewWidth(folderHolder.getBackgroundView(side), 0);
                                }
                            } else if (!(folderHolder.isSwiped(SwipeViewHolder.DIRECTION_START)
                                    || folderHolder.isSwiped(SwipeViewHolder.DIRECTION_END))) {
                                // A tap with no panel open on either side opens this folder's
                                // notes; a tap while a panel is open closes both panels instead of
                                // navigating.
                                Intent intent = new Intent(context, ActivityMainList.class);
                                intent.putExtra("folderId", item.getNoteId());
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                startActivity(intent);
                            } else {
                                // cierra ambos lados
                                folderHolder.getIconView(SwipeViewHolder.DIRECTION_START).setVisibility(View.INVISIBLE);
                                folderHolder.setSwiped(SwipeViewHolder.DIRECTION_START, false);
                                setViewWidth(folderHolder.getBackgroundView(SwipeViewHolder.DIRECTION_START), 0);

                                folderHolder.getIconView(SwipeViewHolder.DIRECTION_END).setVisibility(View.INVISIBLE);
                                folderHolder.setSwiped(SwipeViewHolder.DIRECTION_END, false);
                                setViewWidth(folderHolder.getBackgroundView(SwipeViewHolder.DIRECTION_END), 0);
                            }
                        } else if (swiped && event.getAction() == MotionEvent.ACTION_CANCEL) {
                            // setting for button cancel event
                            if (swiped) {
                                // CANCEL, sent when a parent takes over the gesture, gets the same
                                // snap as UP but never opens the folder.
                                swiped = false;
                                if (folderHolder.getBackgroundView(side).getLayoutParams().width > maxSwipeWidth / 2) {
                                    // opened start
                                    folderHolder.getIconView(side).setVisibility(View.VISIBLE);
                                    folderHolder.setSwiped(side, true);

                                    setViewWidth(folderHolder.getBackgroundView(side), maxSwipeWidth);
                                } else {
                                    // closed
                                    folderHolder.getIconView(side).setVisibility(View.INVISIBLE);
                                    folderHolder.setSwiped(side, false);

                                    setViewWidth(folderHolder.getBackgroundView(side), 0);
                                }
                            }
                        }

                        return true;
                    }
                });

                // The start panel is closed on every bind; its click opens ActivityEditFolder for
                // this folder with request code 8, which clears expansion and reloads on success.
                setViewWidth(folderHolder.startView, 0);
                folderHolder.startClick.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // edita el nombre de la carpeta
                        Intent intent = new Intent(getBaseContext(), ActivityEditFolder.class);
                        intent.putExtra("note_id", item.getNoteId());
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivityForResult(intent, 8);
                    }
                });

                // boton para eliminar la carpeta
                setViewWidth(folderHolder.endView, 0);
                // The end panel is closed on every bind; its click opens the delete confirmation,
                // answered in onReminderSaved.
                folderHolder.endClick.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // abre el dialogo de confirmar eliminar la carpeta
                        ConfirmDialogFragment fr = new ConfirmDialogFragment();
                        fr.setTexts(R.string.dialog_confirm_delete,
                                R.string.dialog_delete_folder, R.string.delete);

                        // solo la primera eliminacion pasa la posicion; las siguientes
                        // hacen que se recargue toda la lista
                        if (resetPending) {
                            // Example: after a fresh load, deleting the folder in row 4 passes 4
                            // and removeFolder drops only that row; any later delete before the
                            // next load passes -1 and reloads everything. The flag is cleared when
                            // the dialog opens, even if the user then cancels.
                            resetPending = false;
                            fr.setDuration(item.getNoteId(), folderHolder.dropIndex);
                        } else
                            fr.setDuration(item.getNoteId(), -1);

                        fr.setCancelable(true);
                        fr.show(activity.getSupportFragmentManager(), "DialogConfirm");
                    }
                });
            }
        }



        /**
         * Returns layout ids: the shortcuts layout for row 0 of the main list when shortcuts are
         * on, otherwise the compact or normal folder cell by compactFolders. The all-notes and
         * trash rows use the folder cell too, so they share holders with folder rows.
         */
        @Override
        public int getItemViewType(int position) {
            if (!hideHeader && AppSettings.showFolderShortcuts && position == 0)
                return R.layout.cell_folder_shortcuts;
            else
                return AppSettings.compactFolders ? R.layout.cell_folder_list_compact :
                        R.layout.cell_folder_list;
        }



        /**
         * Takes the given list as is, re-arms resetPending, forgets this adapter's expansion state
         * and rebinds every row.
         */
        void setFolders(List<NoteItem> foldersList) {
            folders = foldersList;
            resetPending = true;
            expandedStates = new SparseBooleanArray();
            notifyDataSetChanged();
        }



        /**
         * True before the first load and for an empty result; onResume then reloads.
         */
        public boolean isEmpty() {
            return folders == null || folders.isEmpty();
        }



        /**
         * Example: shortcuts on, position 5 gives folderIndex 3, which is removed and row 5
         * animated out. A position of -1, one inside the header or past the end, or a call on a
         * header-less adapter, reloads instead.
         */
        void removeFolder(int position) {
            if (position > -1 && !hideHeader) {
                int offset = AppSettings.showFolderShortcuts || hasTrash ? 2 : 1;
                int folderIndex = position - offset;
                if (folderIndex >= 0 && folderIndex < folders.size()) {
                    folders.remove(folderIndex);
                    notifyItemRemoved(position);
                } else
                    reloadFolders();
            } else
                reloadFolders();
        }
    }



    /**
     * Runs after a confirmed delete: in the background it calls setName(null) on the cached
     * folder, saves it with saveCategory and reloads CategoryCache; on the main thread it adds the
     * folder's cached note count to another entry and then refreshes one row or reloads the list.
     */
    private static class FolderUpdater extends AsyncTask<Void, Void, Void> {
        private final WeakReference<ActivityFolders> folderRef;
        NoteItem folder;

        FolderUpdater(ActivityFolders activity, NoteItem folder) {
            folderRef = new WeakReference<>(activity);
            this.folder = folder;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ActivityFolders activity = folderRef.get();
            if (activity != null && !activity.isFinishing()) {
                // folder is the object taken from CategoryCache in onReminderSaved, so the change
                // is made on that cached object before saving.
                folder.setName(null);
                NoteDatabase db = NoteDatabase.getInstance(activity);
                db.saveCategory(activity, folder);
                CategoryCache.loadCategories(db);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            ActivityFolders activity = folderRef.get();
            if (activity != null && !activity.isFinishing()) {
                // actualiza la lista de contadores
                boolean childRemoved = false;
                int parentKey = -1;
                // Example: the folder had 4 counted notes and getReminderIdValue gives 12, whose
                // count was 3, so key 12 becomes 7; a value of -1 uses key 1 instead. A count of 0
                // or no cached count changes nothing.
                if (AppSettings.showFolderCount && activity.folderCounts
                        .containsKey(folder.getNoteId())) {

                    int diff = activity.folderCounts.get(folder.getNoteId());
                    if (diff > 0) {
                        int mapKey = folder.getReminderIdValue();
                        if (mapKey == -1)
                            mapKey = 1;

                        Integer previous = activity.folderCounts.get(mapKey);
                        if (previous == null)
                            previous = 0;

                        activity.folderCounts.put(mapKey, previous + diff);
                        childRemoved = true;
                        parentKey = mapKey;
                    }
                }

                // si no hace falta recargar toda la lista, solo refresca la cabecera
                if (!folder.isAlarmEnabled() && !folder.hasLabels()) {
                    // A reload is avoided unless isAlarmEnabled() or hasLabels() is true.
                    // Otherwise only the row of the entry that received the count is refreshed,
                    // and only when a count was moved.
                    if (childRemoved) {
                        // Searches the shown top-level folders for the key that received the count
                        // and rebinds that row at offset plus its index; a key not among them
                        // refreshes nothing.
                        int offset = AppSettings.showFolderShortcuts || activity.hasTrash ? 2 : 1;
                        List<NoteItem> shown = activity.adapter.folders;
                        for (int i = 0; shown != null && i < shown.size(); i++)
                            if (shown.get(i).getNoteId() == parentKey)
                                activity.adapter.notifyItemChanged(offset + i);
                    }
                } else
                    activity.reloadFolders();
            }
        }
    }



    /**
     * Loads one folder's children with the same order rule as FoldersLoader, puts them in a new
     * header-less adapter on the given nested RecyclerView and caches it in cellAdapters so
     * rebinding the parent reuses it.
     */
    private static class FolderCellsLoader extends AsyncTask<Void, Void, Void> {
        List<NoteItem> folders = null;
        private final WeakReference<ActivityFolders> folderRef;
        int folderId;
        private final WeakReference<RecyclerView> listRef;

        /**
         * oldFolderId is kept as folderId, the parent whose children are loaded and the key the
         * adapter is cached under.
         */
        FolderCellsLoader(ActivityFolders activity, int oldFolderId, RecyclerView list) {
            folderRef = new WeakReference<>(activity);
            folderId = oldFolderId;
            listRef = new WeakReference<>(list);
        }

        @Override
        protected Void doInBackground(Void... params) {
            ActivityFolders activity = folderRef.get();
            if (activity != null && !activity.isFinishing()) {
                NoteDatabase db = NoteDatabase.getInstance(activity);

                if (AppSettings.folderOrderby == 0)
                    folders = db.getNonEmptyCategories(folderId);
                else
                    folders = db.getCategoriesByParent(
                            folderId, null, AppSettings.getFolderOrder());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            ActivityFolders activity = folderRef.get();
            RecyclerView list = listRef.get();
            // A null result, as when the activity was finishing during the background step, hides
            // the list; a non-null empty list still makes it visible with no rows.
            if (activity != null && !activity.isFinishing() && list != null) {
                // muestra en su desplegable las subcategorias si las tiene
                if (folders != null) {
                    // si tiene subcarpetas
                    list.setVisibility(View.VISIBLE);
                    FolderAdapter adapter = activity.createAdapter();
                    adapter.setFolders(folders);
                    list.setAdapter(adapter);
                    // The entry goes into the map set by the last showFolders; the next load
                    // replaces that map and drops it.
                    activity.cellAdapters.put(folderId, adapter);
                } else
                    list.setVisibility(View.GONE);
            }
        }
    }
}
