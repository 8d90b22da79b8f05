/*
 * Keeps the app's settings, purchase flags, list filters and derived theme and screen values in
 * static fields, and mirrors the settings in the app's default SharedPreferences file.
 * loadSettings reads everything back in a set order: purchases first, since several boolean and
 * style setters keep a free value unless the matching pack is owned; then the numbered booleans
 * and ints, through tables that map key numbers to preference names and fields; then sort, style,
 * theme, rating and metric values. The save methods commit a preference and then run the same
 * setter loadSettings uses, so fields and file agree. The filter and order methods turn the fields
 * into SQL fragments for the note list query, and methods without a Context rely on the prefs
 * object cached by an earlier call.
 */
package com.belrafen.notemanager.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import androidx.core.content.ContextCompat;

import com.belrafen.notemanager.ActivityThemeColors;
import com.belrafen.notemanager.R;
import com.belrafen.notemanager.model.ColorPalette;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Static holder of the app's settings, theme values, screen metrics, list filters and premium
 * flags. Settings live in the default SharedPreferences file; loadSettings reads them back.
 * Numbered settings (saveBooleanSetting, saveIntSetting, saveStyleSetting, getSettingInt) use the
 * key numbers of the callers.
 */
public class AppSettings {

    // ---- Premium ----

    /** Products offered on the premium screen. */
    public static final String[] packKeys = {"p_nm_search", "p_nm_backup", "p_nm_pack5", "p_nm_mmedia",
            "d_nm_support", "p_nm_sections", "p_nm_share", "p_nm_colors", "p_nm_mosaics",
            "p_nm_online_pictures", "p_nm_text_styles", "p_nm_media_files", "p_nm_minipack_media1",
            "p_nm_minipack_notecustom1", "p_nm_folder_styling", "p_nm_custom_order", "p_nm_subfolders"};
    /** No longer sold, but still honoured when bought. */
    private static final String LEGACY_FULL_PACK = "p_nm_pack4";
    /** Stored purchase per SKU, "sku;orderId;...;token;..." as written by ActivityPremium. */
    public static Map<String, String> packContents = new HashMap<>();

    /**
     * updatePackFlags sets these from packContents, sets pack3Owned, pack1Owned and
     * missingImageFilter to false, and keeps customOrderEnabled equal to customOrderOwned.
     */
    public static boolean searchPackOwned, backupPackOwned, sharePackOwned, colorsPackOwned,
            mediaPackOwned, sectionsPackOwned, onlinePicturesOwned, mosaicsOwned, textStylesOwned,
            mediaFilesOwned, customOrderOwned, customOrderEnabled, subfoldersOwned,
            folderStylingOwned, supportOwned, pack5Owned, pack4Owned, pack3Owned, pack1Owned,
            missingImageFilter;
    /** Editor gates; a feature pack or a minipack turns them on. */
    public static boolean premiumMedia, premiumFiles, premiumOnlinePics, premiumMosaics,
            premiumTextStyles, premiumSections;
    /** Setting 38: silently sync purchases with the store. */
    public static boolean verifyPremium, premiumSyncPending;
    /** Setting 21: revalidate stored purchases when the premium screen connects. */
    public static boolean needsValidatePurchases;
    public static boolean premiumSyncNeeded;

    // ---- Persisted settings ----

    public static boolean folderLayout, foldersMode, foldersEnabled, useTrashFolder, trashEnabled,
            showFolderShortcuts, compactFolders, showFolderCount, gridLayout, showListHeaders,
            showSections, showPinboard, showQuickList, noteNavigation, showNoteTextSnippet, cellBgColor,
            noteBgColor, folderColors, showNoteTab, bigImages, checkedListAtBottom, showWordCount,
            showNoteDate, showNoteCategorySelector, showCategories, showMediaButtonLabels,
            showMediaLabels, limitEditTextHeight, limitEditHeight, hideNontext, warningFirstImage,
            showImageWarning, useCopiesOfMedia, copyMedia, saveThumbs, createThumbnails, time24h,
            searchAnywhere, searchIgnoreTildes, ignoreAccents, shareTags, shareWatermark, useRTL,
            useThemeGrayBg, showWelcome, showDevicesWarning, showDamapioWarning,
            showUpdatesGreenWarning, showFilePermitsExplanation, warningReorderGrid, hasAlphaSort,
            dbEmpty = true;
    /**
     * Read from keys 16, 46, 19 and 48; autoBackupEnabled, together with backupFreqOption, decides
     * whether updateBackupDue reports a backup as due.
     */
    public static boolean autoBackupEnabled, wifiOnlyBackup, firstBackup, deleteOldVersionBackup;
    /**
     * colorScheme (key 15) drives darkTheme in refreshColors: 2 forces dark, 1 forces light, and
     * any other value follows the system night mode. backupFreqOption indexes BACKUP_DAYS.
     */
    public static int colorScheme, themeIndex, themeId, dateInputFormat, backupFreqOption, folderOrderby,
            langIndex, lastRating, rateDayOffset, launchCount, furthestReminderDate;
    /**
     * Milliseconds, 10 minutes when never saved; saveIntSetting with key 14 writes the current
     * value.
     */
    public static long snoozeTime;
    /**
     * An empty code means the device language; langIndex is the code's position in
     * config_lang_codes, or 0 when it is absent.
     */
    public static String langCode = "";
    /**
     * Written by saveAutobackupWorkId; empty when none is stored.
     */
    public static String autobackupWorkId = "";
    /**
     * Both become true once a password hash is stored.
     */
    public static boolean hasPassword, passwordSet;

    /** Note text styles, "font|size|colour|align|bold|italic|underline" (see NoteUtils.applyStyle). */
    private static final String TITLE_STYLE = "0|4|0|5|1|0|0";
    /**
     * Same fields as the title style, but size 0 and not bold.
     */
    private static final String BODY_STYLE = "0|0|0|5|0|0|0";
    /**
     * These keep the built-in styles unless textStylesOwned was true when setStyle ran; each
     * setStyle case sets two or three of them to one value.
     */
    public static String defaultTitleStyle = TITLE_STYLE, defaultTitleStyleList = TITLE_STYLE,
            legacyTitleStyle = TITLE_STYLE, defaultTextStyle = BODY_STYLE, defaultSectionStyle = BODY_STYLE,
            defaultListStyle = BODY_STYLE, defaultChecklistStyle = BODY_STYLE;

    /** Mosaic layouts are one character from alphaBase; "a" is the plain image list (no mosaic). */
    public static final char alphaBase = 'a';
    public static final String ascendingKey = "a", descendingKey = "a", defaultMosaicLayout = "a";
    /**
     * layoutIconFor picks an icon by the layout letter minus alphaBase, so "a" maps to the first
     * icon and "d" to the fourth.
     */
    private static final int[] LAYOUT_ICONS = {R.drawable.ic_layout_0, R.drawable.ic_layout_1,
            R.drawable.ic_layout_2, R.drawable.ic_layout_3};

    // ---- Sort order ----

    /** Criteria in order: 0 category, 1 date, 2 priority, 3 alphabetical, 4 reminder, 5 custom. */
    public static int reorderFirst = 1, reorderSecond = 0, reorderThird = 2, reorderFourth = 3,
            reorderFifth = 4, reorderSixth = 5;
    /** The first criterion, as read by the list adapters and NoteModel. */
    public static int sortMode = 1, listMode = 1, displayMode = 1, replySeparator = 1;
    /** Date: 0 modified / 1 created; 2 newest / 3 oldest first; 4 by day / 5 by date and time. */
    public static int dateFieldChoice, dateOrderChoice = 2, dateTimeChoice = 4, dateSortType;
    /** Alphabetical: 0 title, 1 text, 2 list; 0 A-Z, 1 Z-A. */
    public static int alphaTextChoice, alphaReverse, savedAlphaText;
    /**
     * Sort sub-options: a value of 1 sorts categories by name, priorities ascending and reminders
     * descending. setIntSetting changes them in memory before saveFilterReorder stores them.
     */
    private static int categoryOrder, priorityOrder, reminderOrder, exportFormat, tagOrder;
    public static QueryBuilder sortOptionPrimary, sortOptionSecondary;

    // ---- Filters of the note list (not persisted) ----

    public static int filterCatOption, archiveFilter, activeFilterCount, archivedInList;
    public static String defaultFilter = "";
    public static boolean hasReminders, privateOnly, textFilter, photoFilter, mediaVideoFilter,
            videoFilter, documentFilter, reminderFilter, customFilter;
    /**
     * Tags of the applied filter; getTagsList and setTagLists copy it out and in, so callers work
     * on copies.
     */
    private static List<String> tagList = new ArrayList<>();
    /** Filter dialog state kept while the tag search is open. */
    public static int selectedTab, archiveState, pendingMigrations;
    public static String pendingFilter = "";
    public static boolean privateOnFilter, reminderFilterOn;
    /**
     * Tags picked in the open filter dialog, kept apart from tagList until they are applied.
     */
    public static List<String> selectedTagList = new ArrayList<>();
    /** Private notes are shown; cleared when the screen locks. */
    public static boolean privateFilterEnabled, privateUnlocked;

    // ---- Runtime flags ----

    public static boolean firstLaunch, settingsLoaded, configLoaded, dbWasEmpty, reserved, initialized,
            pendingSync, pendingReload, pendingRefreshN, pendingDbRefresh, priorityChanged, pinnedChanged,
            trashChanged, timeFormatChanged, privateFilterChanged, needsRestart, needsRedraw,
            layoutRefreshNeeded, listLayoutChanged, recreateMain, reloadNotes, notesChanged,
            quickListChanged, quickListReload, reminderEnabled, remindersReady, appLocked, iconsHidden,
            showToolbarIcons = true, showEmptyState = true, scrollToTopOnReload = true;
    public static int defaultSortKey, widgetOption;
    public static Intent pendingRestart, restartIntent;
    public static boolean networkConnected, startupChecksEnabled;
    /**
     * Set only by refreshNetworkState.
     */
    private static boolean wifiConnected;

    // ---- Backup ----

    public static boolean autoBackupDue, autoBackupPending, backupOverdue, backupDeferred,
            showAutoBackupDialog, backupBlocked, backupBlockedFlag;
    /**
     * Key 18, true by default; loadSettings copies its inverse into backupBlockedFlag once per
     * process.
     */
    private static boolean lastBackupOk = true;
    /**
     * Wall-clock milliseconds of the last automatic backup, 0 when none has run.
     */
    private static long lastBackupRun;
    /**
     * Days between automatic backups for backupFreqOption 0, 1 and 2.
     */
    private static final int[] BACKUP_DAYS = {1, 7, 30};
    /**
     * Empty until loadSettings reads the string arrays.
     */
    public static String[] backupFreqLabels = new String[0], categoryFilterLabels = new String[0];

    // ---- Rating ----

    /** Dates are yyyyMMdd numbers. */
    public static int todayStamp;
    public static boolean rateDue, ratePromptPending, showRateDialog;
    /**
     * yyyyMMdd day from which the rate prompt is due; loadSettings compares todayStamp against it.
     */
    private static int rateDate;
    /**
     * Delay in days for the levels of scheduleRateDate, which clamps the level to 0..3: level 2
     * plans the prompt 90 days ahead.
     */
    private static final int[] RATE_DELAY_DAYS = {30, 60, 90, 180};

    // ---- Theme colours and metrics ----

    public static boolean darkTheme;
    /**
     * Fixed when the class loads, from the device's SDK level: true below 21.
     */
    public static final boolean flatTheme = Build.VERSION.SDK_INT < 21;
    /** activeColor and enabledTextColor are the accent too, used for enabled buttons. */
    public static int accentColor, activeColor, enabledTextColor, grayColor, hintTextColor;
    /**
     * Pixel sizes that loadSettings rounds from dp or sp for the current display; they stay zero
     * until it runs.
     */
    public static int dp2Px, dp3Px, dp4Px, dp5Px, dp6Px, dp10Px, dp12Px, dp14Px, dp15Px, dp16Px, dp50Px,
            dp60, text14Px, text16Px, text28Px, dialogTextSize, minithumbPx, thumbnailSize, previewWidth,
            defaultLimit, strokeWidth, catContainerMargin;
    /**
     * text1Sp is pixels per sp; the two elevations are pixel values too.
     */
    public static float text1Sp, categoryElevation, selectedCategoryElevation;

    /**
     * Set by each prefs(context) call and read by syncReorderState and resetPackFlags, which take
     * no Context.
     */
    private static SharedPreferences prefs;
    /**
     * Filled by loadSettings; until then setStyle finds no language and isExtendedLocale returns
     * false.
     */
    private static String[] langCodes = new String[0];
    /**
     * Guards the once-per-process block at the end of loadSettings.
     */
    private static boolean loadedOnce;

    /** The default preferences file; the last one used is kept for the methods without a Context. */
    private static SharedPreferences prefs(Context context) {
        // The file name PreferenceManager uses for an app's default preferences.
        prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        return prefs;
    }

    /** Reads every persisted setting back and works out the values that follow from them. */
    public static void loadSettings(Context context) {
        // Also caches the object in prefs, for the methods without a Context.
        SharedPreferences p = prefs(context);
        Resources res = context.getResources();
        // Purchases first: paid settings below only apply when their pack is owned.
        readPacks(p);
        // Keys absent from the file get true only when listed in TRUE_BY_DEFAULT.
        for (int key : BOOLEAN_KEYS)
            setBoolean(key, p.getBoolean(booleanName(key), isTrueByDefault(key)));
        // Key 56 is not true by default, so until a clock format is saved, the device's 24-hour
        // setting replaces the false the loop set.
        if (!p.contains(booleanName(56)))
            time24h = DateFormat.is24HourFormat(context);
        // Keys 10, 12 and 36 reach the sub-option fields through setInt's default branch; the sort
        // keys default to 1, 0, 2, 3, 4 and 5.
        for (int key : INT_KEYS)
            setInt(key, p.getInt(intName(key), intDefault(key)));
        // The date and alphabetical sub-options are stored by saveFilterReorder under plain names,
        // outside the numbered keys.
        dateFieldChoice = dateSortType = p.getInt("dateField", 0);
        dateOrderChoice = p.getInt("dateDirection", 2);
        dateTimeChoice = p.getInt("dateTime", 4);
        alphaTextChoice = savedAlphaText = p.getInt("alphaField", 0);
        alphaReverse = p.getInt("alphaDirection", 0);
        snoozeTime = p.getLong("snoozeTime", TimeUnit.MINUTES.toMillis(10));
        // Must come before setStyle(37), which looks the language up in this array.
        langCodes = res.getStringArray(R.array.config_lang_codes);
        // The style keys run after readPacks, because setStyle keeps the built-in styles when the
        // text styles pack is not owned.
        setStyle(37, p.getString("language", ""));
        setStyle(43, p.getString("titleStyle", TITLE_STYLE));
        setStyle(44, p.getString("textStyle", BODY_STYLE));
        setStyle(45, p.getString("listStyle", BODY_STYLE));
        themeIndex = p.getInt("themeIndex", 0);
        // Needs themeIndex, key 79 and colorsPackOwned, all set above.
        updateThemeId();
        hasPassword = passwordSet = p.contains("passwordHash");
        hasAlphaSort = p.getBoolean("hasAlphaSort", false);
        dbEmpty = p.getBoolean("dbEmpty", true);
        lastRating = p.getInt("lastRating", 0);
        rateDayOffset = p.getInt("ratedOn", 0);
        furthestReminderDate = p.getInt("furthestReminder", 0);
        autobackupWorkId = p.getString("autobackupWorkId", "");
        // todayStamp and rateDate are both yyyyMMdd numbers, so >= compares days.
        todayStamp = dateStamp(0);
        // On the first run nothing is stored, so the first prompt is planned RATE_DELAY_DAYS[0],
        // 30 days, ahead; this writes rateDate before the next line reads it.
        if (!p.contains("rateDate"))
            scheduleRateDate(context, 0);
        rateDate = p.getInt("rateDate", 0);
        rateDue = todayStamp >= rateDate;
        // Private notes count as unlocked exactly when the private filter is enabled.
        privateUnlocked = privateFilterEnabled;
        backupFreqLabels = res.getStringArray(R.array.backup_freq_labels);
        categoryFilterLabels = res.getStringArray(R.array.filter_cat_labels);

        DisplayMetrics dm = res.getDisplayMetrics();
        // Each value is dp times density, rounded: at density 2.75, 3 dp gives round(8.25) = 8 px.
        dp2Px = dp(dm, 2);
        dp3Px = dp(dm, 3);
        dp4Px = dp(dm, 4);
        dp5Px = dp(dm, 5);
        dp6Px = dp(dm, 6);
        dp10Px = dp(dm, 10);
        dp12Px = dp(dm, 12);
        dp14Px = dp(dm, 14);
        dp15Px = dp(dm, 15);
        dp16Px = dp(dm, 16);
        dp50Px = dp(dm, 50);
        // Text sizes use scaledDensity, which includes the font scale: 14 sp at 2.0 gives 28 px.
        text1Sp = dm.scaledDensity;
        text14Px = Math.round(14 * dm.scaledDensity);
        text16Px = Math.round(16 * dm.scaledDensity);
        text28Px = Math.round(28 * dm.scaledDensity);
        dialogTextSize = Math.round(17 * dm.scaledDensity);
        minithumbPx = res.getDimensionPixelSize(R.dimen.minithumb);
        thumbnailSize = dp(dm, 120);
        // Half the screen width in pixels at load time.
        previewWidth = dm.widthPixels / 2;
        strokeWidth = dp3Px;
        catContainerMargin = dp(dm, 32);
        categoryElevation = dp4Px;
        selectedCategoryElevation = dp2Px;
        // Runs after colorScheme and themeId are set, since it reads both.
        refreshColors(context);

        if (!loadedOnce) {
            // Once per process: one-shot work after start-up.
            loadedOnce = true;
            settingsLoaded = configLoaded = true;
            defaultLimit = dp(dm, 100);
            // Counted once per process start, not once per loadSettings call; commit writes it
            // before the code goes on.
            launchCount = p.getInt("launchCount", 0) + 1;
            p.edit().putInt("launchCount", launchCount).commit();
            // A failed last backup (key 18 false) sets backupBlockedFlag, which keeps
            // updateBackupDue from reporting a backup as due while it stays set.
            backupBlockedFlag = !lastBackupOk;
            // Runs after backupBlockedFlag is set, because updateBackupDue reads it.
            loadBackupSettings(context);
            backupBlocked = showAutoBackupDialog;
        }
        // Recomputes the derived filter flags from the current filter fields, which are not
        // persisted.
        updateFilterFlags();
    }

    private static int dp(DisplayMetrics dm, int dp) {
        // Example: 5 dp at density 1.5 is 7.5, which rounds to 8.
        return Math.round(dp * dm.density);
    }

    // ---- Numbered settings ----

    private static final int[] BOOLEAN_KEYS = {13, 16, 17, 18, 19, 21, 24, 26, 27, 28, 29, 30, 38, 39,
            40, 41, 46, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 63, 64, 65, 66, 67, 68, 69,
            70, 71, 72, 73, 74, 79};
    /**
     * Boolean keys not listed here default to false.
     */
    private static final int[] TRUE_BY_DEFAULT = {13, 18, 19, 27, 28, 29, 38, 39, 40, 41, 46, 49, 50,
            51, 52, 57, 58, 59, 60, 63, 64, 66, 67, 68, 69, 72, 73, 74};
    /**
     * Each key needs a name in intName and a field in setInt or setIntSetting.
     */
    private static final int[] INT_KEYS = {1, 2, 3, 31, 32, 75, 10, 12, 36, 15, 20, 22, 42, 47, 62};

    private static boolean isTrueByDefault(int key) {
        // A linear scan over a short array.
        for (int k : TRUE_BY_DEFAULT)
            if (k == key) return true;
        return false;
    }

    private static String booleanName(int key) {
        // Unknown keys give null, which makes saveBooleanSetting ignore the call.
        switch (key) {
            case 13: return "showPinboard";
            case 16: return "autoBackup";
            case 17: return "backupChecked";
            case 18: return "lastBackupOk";
            case 19: return "firstBackup";
            case 21: return "validatePurchases";
            case 24: return "limitEditHeight";
            case 26: return "hideNonText";
            case 27: return "saveThumbs";
            case 28: return "shareTags";
            case 29: return "shareWatermark";
            case 30: return "gridLayout";
            case 38: return "syncPurchases";
            case 39: return "showWelcome";
            case 40: return "showDevicesWarning";
            case 41: return "showOtherAppsBadge";
            case 46: return "wifiOnlyBackup";
            case 48: return "deleteOldBackups";
            case 49: return "showListHeaders";
            case 50: return "showCategorySelector";
            case 51: return "showMediaLabels";
            case 52: return "imageWarning";
            case 53: return "showWordCount";
            case 54: return "searchAnywhere";
            case 55: return "ignoreAccents";
            case 56: return "time24h";
            case 57: return "checkedAtBottom";
            case 58: return "showPermitsExplanation";
            case 59: return "folderLayout";
            case 60: return "useTrash";
            case 61: return "copyMedia";
            case 63: return "showUpdatesBadge";
            case 64: return "folderShortcuts";
            case 65: return "bigImages";
            case 66: return "showFolderCount";
            case 67: return "noteNavigation";
            case 68: return "showTextSnippet";
            case 69: return "showNoteDate";
            case 70: return "compactFolders";
            case 71: return "useRtl";
            case 72: return "listNoteColor";
            case 73: return "noteBgColor";
            case 74: return "reorderGridWarning";
            case 79: return "grayBackground";
            default: return null;
        }
    }

    /** Sets the field(s) of a boolean setting. Paid options keep their free value unless owned. */
    private static void setBoolean(int key, boolean value) {
        // The pack-gated cases read the pack flags at call time, whatever was stored: without the
        // share pack, keys 28 and 29 end up true; without the search pack, keys 54 and 55 end up
        // false.
        switch (key) {
            case 13: showPinboard = showQuickList = value; break;
            case 16: autoBackupEnabled = value; break;
            case 18: lastBackupOk = value; break;
            case 19: firstBackup = value; break;
            case 21: needsValidatePurchases = value; break;
            case 24: limitEditTextHeight = limitEditHeight = value; break;
            case 26: hideNontext = value; break;
            case 27: saveThumbs = createThumbnails = value; break;
            case 28: shareTags = value || !sharePackOwned; break;
            case 29: shareWatermark = value || !sharePackOwned; break;
            case 30: gridLayout = value; break;
            case 38: verifyPremium = premiumSyncPending = value; break;
            case 39: showWelcome = value; break;
            case 40: showDevicesWarning = value; break;
            case 41: showDamapioWarning = value; break;
            case 46: wifiOnlyBackup = value; break;
            case 48: deleteOldVersionBackup = value; break;
            case 49: showListHeaders = showSections = value; break;
            case 50: showNoteCategorySelector = showCategories = value; break;
            case 51: showMediaButtonLabels = showMediaLabels = value; break;
            case 52: warningFirstImage = showImageWarning = value; break;
            case 53: showWordCount = value; break;
            case 54: searchAnywhere = value && searchPackOwned; break;
            case 55: searchIgnoreTildes = ignoreAccents = value && searchPackOwned; break;
            case 56: time24h = value; break;
            case 57: checkedListAtBottom = value; break;
            case 58: showFilePermitsExplanation = value; break;
            case 59: folderLayout = foldersMode = foldersEnabled = value; break;
            case 60: useTrashFolder = trashEnabled = value; break;
            case 61: useCopiesOfMedia = copyMedia = value; break;
            case 63: showUpdatesGreenWarning = value; break;
            case 64: showFolderShortcuts = value; break;
            case 65: bigImages = value; break;
            case 66: showFolderCount = value; break;
            case 67: noteNavigation = value; break;
            case 68: showNoteTextSnippet = value; break;
            case 69: showNoteDate = value; break;
            case 70: compactFolders = value; break;
            case 71: useRTL = value; break;
            case 72: cellBgColor = value; break;
            case 73: noteBgColor = folderColors = showNoteTab = value; break;
            case 74: warningReorderGrid = value; break;
            // Key 79 changes the list of theme styles, so themeId is recomputed at once.
            case 79: useThemeGrayBg = value; updateThemeId(); break;
        }
    }

    /**
     * Writes synchronously with commit and then applies the value; keys 16 and 18 also recompute
     * the backup flags.
     */
    public static void saveBooleanSetting(Context context, int key, boolean value) {
        String name = booleanName(key);
        if (name == null) return;
        prefs(context).edit().putBoolean(name, value).commit();
        setBoolean(key, value);
        if (key == 16 || key == 18)
            updateBackupDue(context);
    }

    private static String intName(int key) {
        // Preference names of the int keys; null for any other key.
        switch (key) {
            case 1: return "sort1";
            case 2: return "sort2";
            case 3: return "sort3";
            case 31: return "sort4";
            case 32: return "sort5";
            case 75: return "sort6";
            case 10: return "categoryOrder";
            case 12: return "priorityOrder";
            case 36: return "reminderOrder";
            case 15: return "colorScheme";
            case 20: return "exportFormat";
            case 22: return "tagOrder";
            case 42: return "dateInputFormat";
            case 47: return "backupFrequency";
            case 62: return "folderOrder";
            default: return null;
        }
    }

    private static int intDefault(int key) {
        // Defaults for sort keys 1, 2, 3, 31, 32 and 75 are 1, 0, 2, 3, 4 and 5, the same as the
        // reorder field initialisers: date, category, priority, alphabetical, reminder, custom.
        switch (key) {
            case 1: return 1;
            case 3: return 2;
            case 31: return 3;
            case 32: return 4;
            case 75: return 5;
            default: return 0;
        }
    }

    private static void setInt(int key, int value) {
        switch (key) {
            // Key 1 also sets sortMode, listMode, displayMode and replySeparator, so they match
            // reorderFirst after each call.
            case 1: reorderFirst = sortMode = listMode = displayMode = replySeparator = value; break;
            case 2: reorderSecond = value; break;
            case 3: reorderThird = value; break;
            case 31: reorderFourth = value; break;
            case 32: reorderFifth = value; break;
            case 75: reorderSixth = value; break;
            case 15: colorScheme = value; break;
            case 20: exportFormat = value; break;
            case 22: tagOrder = value; break;
            case 42: dateInputFormat = value; break;
            // Stored options above 2 become 2, which keeps the BACKUP_DAYS index in range: 5 gives
            // 2, which is 30 days.
            case 47: backupFreqOption = Math.min(value, BACKUP_DAYS.length - 1); break;
            case 62: folderOrderby = value; break;
            // Routes keys 10, 12 and 36 to the sub-option fields; other keys change nothing there.
            default: setIntSetting(key, value);
        }
    }

    /**
     * Saves an option chosen in a dialog. Key 14 stores the current snoozeTime. The sort
     * sub-options (10, 12, 36) are not saved here: they wait for saveFilterReorder.
     */
    public static void saveIntSetting(Context context, int key, int value) {
        // The value argument is ignored for key 14, so snoozeTime must be set before the call.
        if (key == 14) {
            prefs(context).edit().putLong("snoozeTime", snoozeTime).commit();
            return;
        }
        String name = intName(key);
        // Sub-options wait for saveFilterReorder, so syncReorderState can drop those chosen in a
        // cancelled dialog.
        if (name == null || key == 10 || key == 12 || key == 36) return;
        prefs(context).edit().putInt(name, value).commit();
        setInt(key, value);
        // A new frequency changes the backup interval.
        if (key == 47)
            updateBackupDue(context);
    }

    /** Sets a sort sub-option (10 category, 12 priority, 36 reminder) until the order is saved. */
    public static void setIntSetting(int key, int value) {
        // Memory only: syncReorderState restores the stored values, and saveFilterReorder persists
        // these.
        if (key == 10) categoryOrder = value;
        else if (key == 12) priorityOrder = value;
        else if (key == 36) reminderOrder = value;
    }

    /** The current value of a numbered option, or -1 when the key has none. */
    public static int getSettingInt(int key) {
        // Key 30 reports the grid layout boolean as 1 or 0, and key 37 the language index; neither
        // has an int preference.
        switch (key) {
            case 1: return reorderFirst;
            case 2: return reorderSecond;
            case 3: return reorderThird;
            case 31: return reorderFourth;
            case 32: return reorderFifth;
            case 75: return reorderSixth;
            case 10: return categoryOrder;
            case 12: return priorityOrder;
            case 36: return reminderOrder;
            case 15: return colorScheme;
            case 20: return exportFormat;
            case 22: return tagOrder;
            case 30: return gridLayout ? 1 : 0;
            case 37: return langIndex;
            case 42: return dateInputFormat;
            case 47: return backupFreqOption;
            case 62: return folderOrderby;
            default: return -1;
        }
    }

    /** Sub-option of a sort criterion (0 category, 2 priority, 4 reminder) as shown in the dialog. */
    public static int getReorderValue(int criterion, boolean current) {
        // Takes criterion numbers of buildOrderClause, not setting keys: criterion 0 reads the
        // value of key 10.
        switch (criterion) {
            case 0: return categoryOrder;
            case 2: return priorityOrder;
            case 4: return reminderOrder;
            default: return 0;
        }
    }

    private static void setStyle(int key, String value) {
        switch (key) {
            case 37:
                langCode = value;
                langIndex = 0;
                // An empty code looks up the device language; a language missing from langCodes
                // leaves the index at 0.
                String lang = value.isEmpty() ? Locale.getDefault().getLanguage() : value;
                for (int i = 0; i < langCodes.length; i++)
                    if (langCodes[i].equals(lang)) langIndex = i;
                break;
            // Custom default styles need the text styles pack.
            case 43:
                // Without the text styles pack, the stored value stays in the file but the
                // built-in style is used.
                defaultTitleStyle = defaultTitleStyleList = legacyTitleStyle = textStylesOwned ? value : TITLE_STYLE;
                break;
            case 44:
                defaultTextStyle = defaultSectionStyle = textStylesOwned ? value : BODY_STYLE;
                break;
            case 45:
                defaultListStyle = defaultChecklistStyle = textStylesOwned ? value : BODY_STYLE;
                break;
        }
    }

    /** Saves the language code (37) or a default title (43), text (44) or list (45) style. */
    public static void saveStyleSetting(Context context, int key, String value) {
        String name = key == 37 ? "language" : key == 43 ? "titleStyle" : key == 44 ? "textStyle"
                : key == 45 ? "listStyle" : null;
        // Keys other than 37, 43, 44 and 45 are ignored.
        if (name == null) return;
        prefs(context).edit().putString(name, value).commit();
        setStyle(key, value);
    }

    /** Saves the order of the six sort criteria and the sub-options chosen with it. */
    public static void saveFilterReorder(Context context, int first, int second, int third, int fourth,
                                         int fifth, int sixth) {
        // One commit writes the order together with the sub-options set earlier through
        // setIntSetting, setDateOptions and setAlphaOptions.
        prefs(context).edit().putInt("sort1", first).putInt("sort2", second).putInt("sort3", third)
                .putInt("sort4", fourth).putInt("sort5", fifth).putInt("sort6", sixth)
                .putInt("categoryOrder", categoryOrder).putInt("priorityOrder", priorityOrder)
                .putInt("reminderOrder", reminderOrder)
                .putInt("dateField", dateFieldChoice).putInt("dateDirection", dateOrderChoice)
                .putInt("dateTime", dateTimeChoice).putInt("alphaField", alphaTextChoice)
                .putInt("alphaDirection", alphaReverse).commit();
        // Goes through setInt so that the aliases of the first criterion follow.
        setInt(1, first);
        reorderSecond = second;
        reorderThird = third;
        reorderFourth = fourth;
        reorderFifth = fifth;
        reorderSixth = sixth;
    }

    /** Drops sub-options chosen in a cancelled order dialog: back to the saved ones. */
    public static void syncReorderState() {
        // Does nothing until a method with a Context has cached prefs; the defaults match those of
        // loadSettings.
        if (prefs == null) return;
        categoryOrder = prefs.getInt("categoryOrder", 0);
        priorityOrder = prefs.getInt("priorityOrder", 0);
        reminderOrder = prefs.getInt("reminderOrder", 0);
        dateFieldChoice = dateSortType = prefs.getInt("dateField", 0);
        dateOrderChoice = prefs.getInt("dateDirection", 2);
        dateTimeChoice = prefs.getInt("dateTime", 4);
        alphaTextChoice = savedAlphaText = prefs.getInt("alphaField", 0);
        alphaReverse = prefs.getInt("alphaDirection", 0);
    }

    public static void setDateOptions(boolean modified, boolean newest, boolean byDate) {
        // Example: created, oldest first, by day gives 1, 3 and 4.
        dateFieldChoice = dateSortType = modified ? 0 : 1;
        dateOrderChoice = newest ? 2 : 3;
        dateTimeChoice = byDate ? 4 : 5;
    }

    public static void setAlphaOptions(int field, int reverse) {
        alphaTextChoice = savedAlphaText = field;
        alphaReverse = reverse;
    }

    public static String getDateSubtext(Context context) {
        // The index is the field times 2, plus 1 for oldest first: created and oldest gives 3.
        // dateTimeChoice does not affect the text.
        return context.getResources().getStringArray(R.array.order_date_subtexts)[dateFieldChoice * 2
                + (dateOrderChoice == 3 ? 1 : 0)];
    }

    public static String getOrderByLabel(Context context) {
        // The index is the field times 2 plus the direction: the list field (2) in Z-A order gives
        // 5.
        return context.getResources().getStringArray(R.array.order_alpha_subtexts)[alphaTextChoice * 2
                + alphaReverse];
    }

    /** ORDER BY for the note list query (Note n, Reminders r, Cats c), from the six criteria. */
    public static String buildOrderClause(int limit) {
        // Each of the six criteria adds its term in order, and custom order adds nothing without
        // its pack. With default settings and no custom order pack, the clause is "n.dateModified
        // DESC, n._idCat, n.priority DESC, n.sortTitle ASC, r.milis IS NULL, r.milis ASC, n._id
        // DESC".
        StringBuilder order = new StringBuilder();
        for (int criterion : new int[]{reorderFirst, reorderSecond, reorderThird, reorderFourth, reorderFifth, reorderSixth}) {
            String term = null;
            switch (criterion) {
                case 0:
                    term = categoryOrder == 1 ? "c.name COLLATE NOCASE" : "n._idCat";
                    break;
                case 1:
                    String column = dateFieldChoice == 1 ? "Created" : "Modified";
                    // The column name joins a prefix and the field: by-time order on created dates
                    // gives n.datetimeCreated.
                    term = (dateTimeChoice == 5 ? "n.datetime" : "n.date") + column
                            + (dateOrderChoice == 3 ? " ASC" : " DESC");
                    break;
                case 2:
                    term = "n.priority" + (priorityOrder == 1 ? " ASC" : " DESC");
                    break;
                case 3:
                    term = (alphaTextChoice == 1 ? "n.sortText" : alphaTextChoice == 2 ? "n.sortList" : "n.sortTitle")
                            + (alphaReverse == 1 ? " DESC" : " ASC");
                    break;
                case 4:
                    // IS NULL sorts false before true, so notes with a reminder come before those
                    // without it in either direction.
                    term = "r.milis IS NULL, r.milis" + (reminderOrder == 1 ? " DESC" : " ASC");
                    break;
                case 5:
                    if (customOrderOwned) term = "n.pos DESC";
                    break;
            }
            if (term != null)
                order.append(term).append(", ");
        }
        // The id comes last as a tie-breaker, so notes with equal keys still sort by newest id.
        return order.append("n._id DESC").toString();
    }

    /** Folder list order for option 1 (name); null keeps the database default. */
    public static String getFolderOrder() {
        // Option 1 sorts folders by name, ignoring case.
        return folderOrderby == 1 ? "name COLLATE NOCASE" : null;
    }

    public static String getTagOrderQuery() {
        // Otherwise tags sort by the sum of their num column, largest first.
        return tagOrder == 1 ? "name COLLATE NOCASE" : "sum(num) DESC";
    }

    // ---- List filters ----

    public static List<String> getTagsList(boolean pending) {
        // Returns a copy, so callers can change it without touching the filter.
        return new ArrayList<>(pending ? selectedTagList : tagList);
    }

    public static void setTagLists(boolean pending, List<String> tags) {
        // Stores a copy; only the applied list feeds customFilter.
        if (pending)
            selectedTagList = new ArrayList<>(tags);
        else
            tagList = new ArrayList<>(tags);
        updateFilterFlags();
    }

    /** Filters the list by one tag; null or "" clears the tag filter. */
    public static void setTagFilter(String tag) {
        // Replaces any earlier tag filter, so at most one tag stays selected.
        tagList = new ArrayList<>();
        if (tag != null && !tag.isEmpty())
            tagList.add(tag);
        updateFilterFlags();
    }

    public static void resetMediaFilters() {
        textFilter = photoFilter = mediaVideoFilter = videoFilter = documentFilter = false;
        updateFilterFlags();
    }

    /**
     * Condition for the media filters; "" when none is set. Media types in n.mediaType: 0/10 image,
     * 3 online image, 1/11 video, 2/12 audio, 4/14 file, 5 online file.
     */
    public static String buildMediaFilter() {
        // Each filter that is set becomes a parenthesised part, and the parts are joined with OR,
        // so a note passes when it matches any of them: photo plus document gives "(...) OR
        // (...)".
        updateFilterFlags();
        List<String> parts = new ArrayList<>();
        if (textFilter) parts.add("n.text <> '' OR n.checklist <> ''");
        // Counts a note as a photo when it has an image path and no media type, or a media type
        // entry of 0, 3 or 10.
        if (photoFilter) parts.add("n.imgPath <> '' AND (n.mediaType IS NULL OR n.mediaType = '') OR "
                + hasMediaType("0", "3", "10"));
        if (mediaVideoFilter) parts.add(hasMediaType("1", "11"));
        if (videoFilter) parts.add(hasMediaType("2", "12"));
        if (documentFilter) parts.add(hasMediaType("4", "5", "14"));
        StringBuilder clause = new StringBuilder();
        for (String part : parts)
            clause.append(clause.length() > 0 ? " OR (" : "(").append(part).append(")");
        return clause.toString();
    }

    private static String hasMediaType(String... types) {
        // mediaType holds entries joined by a separator character; the SQL rewrites it as |a|b|
        // and looks for |type|. So entries "11" and "1" become "|11|1|", which matches type 1,
        // while a lone "11" gives "|11|" and does not.
        StringBuilder clause = new StringBuilder();
        for (String type : types) {
            if (clause.length() > 0) clause.append(" OR ");
            clause.append("('|' || replace(n.mediaType, '\u21A9', '|') || '|') LIKE '%|").append(type).append("|%'");
        }
        return clause.toString();
    }

    public static String getReminderClause() {
        updateFilterFlags();
        // Empty when no reminder filter is set, so callers can leave the condition out.
        return hasReminders ? "idReminders > 0" : "";
    }

    /** 0 hides archived notes, 1 shows them too, 2 shows only them. */
    public static String getArchivedClause() {
        updateFilterFlags();
        // Any other value, such as 1, adds no condition.
        return archiveFilter == 0 ? "archived = 0" : archiveFilter == 2 ? "archived = 1" : "";
    }

    public static String getPrivateClause() {
        // With the private filter off, private notes are hidden; with it on, privateOnly shows
        // only them, and otherwise every note passes.
        if (!privateFilterEnabled) return "private = 0";
        return privateOnly ? "private = 1" : "";
    }

    /** Hides private notes while the private filter is off. */
    public static String getPrivateWhere() {
        return privateFilterEnabled ? "" : "private = 0";
    }

    /**
     * Called by the clause builders so the derived flags follow the latest filter fields.
     * activeFilterCount counts only the archive and private-only filters, while customFilter
     * covers tags and media types.
     */
    private static void updateFilterFlags() {
        reminderFilter = hasReminders;
        archivedInList = archiveFilter;
        activeFilterCount = (archiveFilter > 0 ? 1 : 0) + (privateOnly ? 1 : 0);
        customFilter = !tagList.isEmpty() || textFilter || photoFilter || mediaVideoFilter || videoFilter
                || documentFilter;
    }

    // ---- Theme, colours and language ----

    private static void updateThemeId() {
        // The gray background styles need both setting 79 and the colours pack.
        int[] styles = useThemeGrayBg && colorsPackOwned ? ActivityThemeColors.grayBgColorThemeStyles
                : ActivityThemeColors.colorThemeStyles;
        // Without the colours pack, or with an index past the end of the list, the first style is
        // used.
        int index = colorsPackOwned && themeIndex >= 0 && themeIndex < styles.length ? themeIndex : 0;
        themeId = styles[index];
    }

    public static void setThemeId(Context context, int colorIndex) {
        // The index is stored even without the colours pack; updateThemeId uses it only while the
        // pack is owned.
        prefs(context).edit().putInt("themeIndex", colorIndex).commit();
        themeIndex = colorIndex;
        updateThemeId();
    }

    public static boolean isGrayBackgroundTheme() {
        return useThemeGrayBg && colorsPackOwned;
    }

    public static boolean isDarkTheme() {
        return darkTheme;
    }

    public static boolean isDarkMode(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Works out the dark state and the theme colours used by dialogs and lists. */
    public static void refreshColors(Context context) {
        // && binds before ||: scheme 2 is dark, scheme 1 never is, and any other scheme follows
        // night mode.
        darkTheme = colorScheme == 2 || colorScheme != 1 && isDarkMode(context);
        // Resolving in a wrapper with themeId gives that theme's accent, not the accent of the
        // calling context's theme.
        Context themed = new ContextThemeWrapper(context, themeId);
        accentColor = activeColor = enabledTextColor = resolveAttrColor(themed, R.attr.themeColorAccent);
        grayColor = ContextCompat.getColor(context, R.color.textGray);
        hintTextColor = ContextCompat.getColor(context, R.color.textHint);
        // Re-initialised on each call, after darkTheme is set.
        ColorPalette.init(context);
    }

    public static int resolveAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Returns 0 when the theme lacks the attribute.
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        // A literal colour is returned as it is; a reference is loaded as a colour resource;
        // anything else returns the raw data.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    public static int getThemeColor(Context context, int attr) {
        return resolveAttrColor(context, attr);
    }

    /** Colour of a theme attribute in the given theme style. */
    public static int resolveThemeColor(Context context, int style, int attr) {
        TypedArray values = context.obtainStyledAttributes(style, new int[]{attr});
        int color = values.getColor(0, 0);
        // TypedArray instances must be recycled after use.
        values.recycle();
        return color;
    }

    /** Applies the language code ("" for the system language) to the context's resources. */
    public static void setLanguage(Context context, String code) {
        // A null or empty code picks the locale of the system configuration.
        Locale locale = code == null || code.isEmpty() ? Resources.getSystem().getConfiguration().locale
                : new Locale(code);
        Resources res = context.getResources();
        // Copies the current configuration so that only the locale changes.
        Configuration configuration = new Configuration(res.getConfiguration());
        configuration.locale = locale;
        res.updateConfiguration(configuration, res.getDisplayMetrics());
    }

    public static boolean isEnglishGroup(Locale locale) {
        return "en".equals(locale.getLanguage());
    }

    /** True when the app has a translation for the locale's language. */
    public static boolean isExtendedLocale(Locale locale) {
        // Compares only the language part; returns false before loadSettings fills langCodes.
        for (String code : langCodes)
            if (code.equals(locale.getLanguage())) return true;
        return false;
    }

    /** Prepares settings and colours for an activity that sets up its own views. */
    public static void setupActivity(Activity activity) {
        // Reloads every setting, including the once-per-process block on the first call.
        loadSettings(activity);
    }

    // ---- Display helpers ----

    public static int getPinIcon(int level) {
        // Levels other than 1 to 3 get the level 0 icon.
        switch (level) {
            case 1: return R.drawable.ic_pin_1_widget;
            case 2: return R.drawable.ic_pin_2_widget;
            case 3: return R.drawable.ic_pin_3_widget;
            default: return R.drawable.ic_pin_0;
        }
    }

    public static int getPinColor(Context context, int level) {
        // Other levels give 0, a fully transparent colour int.
        switch (level) {
            case 1: return 0xFF176C0A;
            case 2: return 0xFF817D0C;
            case 3: return 0xFF810C0C;
            default: return 0;
        }
    }

    /** Icons of the layouts offered for a number of pictures; one or none gets the list only. */
    public static int[] getLayoutIcons(int count) {
        // For two or more pictures, the shared LAYOUT_ICONS array itself is returned.
        return count < 2 ? new int[]{LAYOUT_ICONS[0]} : LAYOUT_ICONS;
    }

    public static int layoutIconFor(int count, String layout) {
        int[] icons = getLayoutIcons(count);
        // Example: three pictures and layout "c" give index 2, ic_layout_2; one picture gives a
        // one-icon array, so "c" falls back to the first icon.
        int index = layout == null || layout.isEmpty() ? 0 : layout.charAt(0) - alphaBase;
        return index >= 0 && index < icons.length ? icons[index] : icons[0];
    }

    /** Media types of 10 and more are content URIs, lower ones file paths. */
    public static boolean isTenOrMore(int type) {
        return type >= 10;
    }

    public static boolean isContentType(int type) {
        // Same test as isTenOrMore.
        return isTenOrMore(type);
    }

    /** English ordinal suffix ("st", "nd", "rd", "th"); other languages get none. */
    public static String getOrdinalSuffix(String number) {
        // Only English gets suffixes; the language comes from langCode, or from the device when
        // langCode is empty.
        String lang = langCode.isEmpty() ? Locale.getDefault().getLanguage() : langCode;
        if (!"en".equals(lang)) return "";
        int n;
        try {
            n = Integer.parseInt(number.trim());
        } catch (NumberFormatException e) {
            return "";
        }
        // A last two digits of 11 to 13 take "th": 112 gives "th", while 22 gives "nd".
        if (n % 100 >= 11 && n % 100 <= 13) return "th";
        switch (n % 10) {
            case 1: return "st";
            case 2: return "nd";
            case 3: return "rd";
            default: return "th";
        }
    }

    public static String ordinalSuffix(String number) {
        return getOrdinalSuffix(number);
    }

    /**
     * Text of a repeat rule: frequency 1 daily, 2 weekly, 3 monthly, 4 yearly; value is the
     * formatted day; until is a yyyyMMdd end date or -1 for no end.
     */
    public static String describeRepeat(Context context, int frequency, String value, int until) {
        String text;
        // Frequency 1 and unknown values both give the daily text.
        switch (frequency) {
            case 2: text = context.getString(R.string.frequency_weekly_all, value); break;
            case 3: text = context.getString(R.string.frequency_monthly, value, ""); break;
            case 4: text = context.getString(R.string.frequency_yearly, value); break;
            default: text = context.getString(R.string.frequency_daily);
        }
        // 0 and -1 mean no end date.
        if (until > 0) {
            Calendar end = Calendar.getInstance();
            // The yyyyMMdd number is split by division; the month is 1-based here and 0-based in
            // Calendar, hence the minus 1.
            end.set(until / 10000, until / 100 % 100 - 1, until % 100);
            text = context.getString(R.string.repeat_until, text,
                    java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(end.getTime()));
        }
        return text;
    }

    // ---- Stored values ----

    public static void savePassword(Context context, byte[] hash, byte[] salt) {
        // NO_WRAP keeps each Base64 value on one line.
        prefs(context).edit().putString("passwordHash", Base64.encodeToString(hash, Base64.NO_WRAP))
                .putString("passwordSalt", Base64.encodeToString(salt, Base64.NO_WRAP)).commit();
        hasPassword = passwordSet = true;
    }

    public static byte[] loadPasswordHash(Context context) {
        // Null when no password has been stored; the salt loader behaves the same way.
        String value = prefs(context).getString("passwordHash", null);
        return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
    }

    public static byte[] loadPasswordSalt(Context context) {
        String value = prefs(context).getString("passwordSalt", null);
        return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
    }

    public static void saveDbEmpty(Context context) {
        // Writes the current dbEmpty field; setDbEmpty sets the field first.
        prefs(context).edit().putBoolean("dbEmpty", dbEmpty).commit();
    }

    public static void setDbEmpty(Context context, boolean empty) {
        dbEmpty = empty;
        saveDbEmpty(context);
    }

    public static void setFurthestReminder(Context context, int date) {
        furthestReminderDate = date;
        prefs(context).edit().putInt("furthestReminder", date).commit();
    }

    /** A new id for each notification, kept across starts. */
    public static int nextNotificationId(Context context) {
        SharedPreferences p = prefs(context);
        // Ids run from 1 to 100000 and then wrap: a stored 99999 gives 100000, and a stored 100000
        // gives 1.
        int id = p.getInt("notificationId", 0) % 100000 + 1;
        p.edit().putInt("notificationId", id).commit();
        return id;
    }

    public static void saveAutobackupWorkId(Context context, String workId) {
        autobackupWorkId = workId;
        prefs(context).edit().putString("autobackupWorkId", workId).commit();
    }

    // ---- Backup ----

    /** Saves the date of the last automatic backup (key 18) and when it ran. */
    public static void saveBackupDate(Context context, int key, long time) {
        // Only key 18 is recorded; time is saved as the backup date, while lastBackupRun takes the
        // current clock.
        if (key != 18) return;
        lastBackupRun = System.currentTimeMillis();
        prefs(context).edit().putLong("lastBackupDate", time).putLong("lastBackupRun", lastBackupRun).commit();
        updateBackupDue(context);
    }

    private static void updateBackupDue(Context context) {
        // Reread from the file on each call.
        lastBackupRun = prefs(context).getLong("lastBackupRun", 0);
        boolean allowed = backupPackOwned && autoBackupEnabled;
        // Option 1 gives 7 days in milliseconds.
        long interval = TimeUnit.DAYS.toMillis(BACKUP_DAYS[backupFreqOption]);
        long age = System.currentTimeMillis() - lastBackupRun;
        // With a 7-day interval, a backup 8 days old is due, and one 21 days old is also overdue.
        // A never-run backup (0) is due but not overdue, since overdue needs a run time above 0.
        autoBackupDue = autoBackupPending = allowed && !backupBlockedFlag && age >= interval;
        backupOverdue = allowed && lastBackupRun > 0 && age >= 3 * interval;
    }

    /** Works out whether an automatic backup is due or needs the user's attention. */
    public static void loadBackupSettings(Context context) {
        updateBackupDue(context);
        // && binds before ||, so overdue counts only when not deferred, while a failed last backup
        // or the delete-old setting raises the dialog on its own.
        showAutoBackupDialog = backupPackOwned && autoBackupEnabled
                && (!lastBackupOk || deleteOldVersionBackup || backupOverdue && !backupDeferred);
    }

    /** Called after a note is saved. */
    public static void checkBackupDue(Context context) {
        updateBackupDue(context);
    }

    public static boolean isBackupNetworkReady() {
        // Uses the state from the last refreshNetworkState call.
        return networkConnected && (!wifiOnlyBackup || wifiConnected);
    }

    public static boolean isBackupDue() {
        return autoBackupPending && isBackupNetworkReady();
    }

    public static void refreshNetworkState(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No service, or no active network, counts as disconnected, which also makes wifiConnected
        // false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        networkConnected = info != null && info.isConnected();
        wifiConnected = networkConnected && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Checks run when the note list resumes: network, purchase sync and rate prompt. */
    public static void refreshStartupFlags(Context context) {
        refreshNetworkState(context);
        // Network-dependent start-up work is enabled only when connected.
        startupChecksEnabled = networkConnected;
        // Shows the rate prompt only if one was already pending.
        showRateDialog = ratePromptPending;
    }

    // ---- Rating and contact ----

    private static int dateStamp(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        // Calendar handles month and year rollover; its month is 0-based, hence the + 1, and the
        // resulting numbers sort in the same order as the days.
        day.add(Calendar.DAY_OF_YEAR, daysFromToday);
        return day.get(Calendar.YEAR) * 10000 + (day.get(Calendar.MONTH) + 1) * 100 + day.get(Calendar.DAY_OF_MONTH);
    }

    /** Answer of the rate prompt: 1 not good, 2 ok, 3 love it. */
    public static void saveLastRating(Context context, int rating) {
        lastRating = rating;
        // Stores the day of the answer as a yyyyMMdd number.
        rateDayOffset = dateStamp(0);
        prefs(context).edit().putInt("lastRating", rating).putInt("ratedOn", rateDayOffset).commit();
    }

    /** Plans the next rate prompt; the better the level (0 later ... 3 rated or shared), the later. */
    public static void scheduleRateDate(Context context, int level) {
        // The level is clamped to 0..3: 7 gives 180 days, and -1 gives 30.
        rateDate = dateStamp(RATE_DELAY_DAYS[Math.max(0, Math.min(level, 3))]);
        prefs(context).edit().putInt("rateDate", rateDate).commit();
        // Clears every prompt flag until the new date arrives.
        rateDue = ratePromptPending = showRateDialog = false;
    }

    public static void saveRatePromptState(Context context, int level) {
        scheduleRateDate(context, level);
    }

    /** After a purchase the rate prompt becomes due again. */
    public static void resetRateDate(Context context) {
        // Today's stamp also makes rateDue true on the next loadSettings.
        rateDate = dateStamp(0);
        prefs(context).edit().putInt("rateDate", rateDate).commit();
        rateDue = true;
    }

    /** Code put in contact mail addresses: which products are owned, in base 36. */
    public static String buildLicenseCode(Context context) {
        // Bit i marks packKeys[i], and the old full pack takes the bit after the last one, bit 17,
        // so reordering packKeys changes every code. Owning only the search and backup packs gives
        // mask 3 and "c3"; owning only the old pack gives 131072, "c2t4w".
        long mask = 0;
        for (int i = 0; i < packKeys.length; i++)
            if (hasOwnedPack(packKeys[i])) mask |= 1L << i;
        if (hasOwnedPack(LEGACY_FULL_PACK)) mask |= 1L << packKeys.length;
        return "c" + Long.toString(mask, 36);
    }

    public static String getAccountName(Context context) {
        // Returns the licence code built from the owned packs.
        return buildLicenseCode(context);
    }

    // ---- Purchases ----

    /** A stored value counts only when it is a purchase record of that product. */
    public static boolean hasOwnedPack(String sku) {
        String value = packContents.get(sku);
        // Example: "p_nm_search;..." counts for p_nm_search, while a value of any other form does
        // not.
        return value != null && value.startsWith(sku + ";");
    }

    public static List<String> getOwnedPacks() {
        List<String> owned = new ArrayList<>();
        // The order follows the HashMap and is unspecified.
        for (String sku : packContents.keySet())
            if (hasOwnedPack(sku)) owned.add(sku);
        return owned;
    }

    /** Stores a purchase as answered by the billing client and updates the flags. */
    public static void savePackValue(Context context, String sku, String value) {
        // Settings gated by packs (share, search, text styles) keep their old values until
        // loadSettings runs again.
        prefs(context).edit().putString("purchase_" + sku, value).commit();
        packContents.put(sku, value);
        updatePackFlags();
    }

    /** Reads the stored purchases and sets the premium flags from them. */
    public static void applyPackPurchases(Context context) {
        // Also caches prefs for later calls without a Context.
        readPacks(prefs(context));
    }

    /** Forgets every purchase; the store's answer fills them in again. */
    public static void resetPackFlags() {
        // Without cached prefs only memory is cleared, and the stored purchases come back on the
        // next readPacks.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            for (String sku : packContents.keySet())
                editor.remove("purchase_" + sku);
            editor.commit();
        }
        packContents.clear();
        updatePackFlags();
    }

    private static void readPacks(SharedPreferences p) {
        // Clearing first drops purchases that are no longer in the file.
        packContents.clear();
        for (String sku : packKeys)
            putIfStored(p, sku);
        // The old full pack is read as well, though it is not in packKeys.
        putIfStored(p, LEGACY_FULL_PACK);
        updatePackFlags();
    }

    private static void putIfStored(SharedPreferences p, String sku) {
        String value = p.getString("purchase_" + sku, null);
        if (value != null) packContents.put(sku, value);
    }

    /**
     * Premium pack (p_nm_pack5) and the old full pack (p_nm_pack4) include the packs sold before the
     * minipacks; the minipacks open editor features only.
     */
    private static void updatePackFlags() {
        pack5Owned = hasOwnedPack("p_nm_pack5");
        pack4Owned = hasOwnedPack(LEGACY_FULL_PACK);
        // Set to false on every update.
        pack3Owned = pack1Owned = missingImageFilter = false;
        // The two full packs imply the older feature packs below, but not custom order,
        // subfolders, folder styling or support, which each need their own purchase.
        boolean full = pack5Owned || pack4Owned;
        boolean mediaMini = hasOwnedPack("p_nm_minipack_media1");
        boolean noteMini = hasOwnedPack("p_nm_minipack_notecustom1");
        searchPackOwned = full || hasOwnedPack("p_nm_search");
        backupPackOwned = full || hasOwnedPack("p_nm_backup");
        sharePackOwned = full || hasOwnedPack("p_nm_share");
        colorsPackOwned = full || hasOwnedPack("p_nm_colors");
        mediaPackOwned = full || hasOwnedPack("p_nm_mmedia");
        sectionsPackOwned = full || hasOwnedPack("p_nm_sections");
        onlinePicturesOwned = full || hasOwnedPack("p_nm_online_pictures");
        mosaicsOwned = full || hasOwnedPack("p_nm_mosaics");
        textStylesOwned = full || hasOwnedPack("p_nm_text_styles");
        mediaFilesOwned = full || hasOwnedPack("p_nm_media_files");
        customOrderOwned = customOrderEnabled = hasOwnedPack("p_nm_custom_order");
        subfoldersOwned = hasOwnedPack("p_nm_subfolders");
        folderStylingOwned = hasOwnedPack("p_nm_folder_styling");
        supportOwned = hasOwnedPack("d_nm_support");
        // The editor gates also open with the media minipack (media, files, online pictures,
        // mosaics) or the note minipack (text styles, sections).
        premiumMedia = mediaPackOwned || mediaMini;
        premiumFiles = mediaFilesOwned || mediaMini;
        premiumOnlinePics = onlinePicturesOwned || mediaMini;
        premiumMosaics = mosaicsOwned || mediaMini;
        premiumTextStyles = textStylesOwned || noteMini;
        premiumSections = sectionsPackOwned || noteMini;
    }
}
