/*
 * Stores notes, categories, tags, reminders, mosaic layout values and persisted URI grants in one
 * SQLite database, reached through a single shared NoteDatabase instance. Each table's schema
 * comes from parallel name and type arrays, and most queries refer to columns by index into those
 * arrays, built as text through QueryBuilder. Writes keep derived data in step: category note
 * counters, per-category tag counts, the descendant lists stored on ancestor categories, and the
 * Reminders rows that mirror jobs scheduled with JobNotesReminder or notifications pinned by
 * NotificationHelper. A repeating reminder becomes a base row, a RepeatReminder series row and
 * occurrence rows generated up to a date limit, which processPendingReminderIds later extends.
 * Methods share the database field and static AppSettings state such as the saved list queries,
 * defaultSortKey and pendingReload, so some helpers only work after an earlier call has opened the
 * database.
 */
package com.belrafen.notemanager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.util.SparseArray;

import com.belrafen.notemanager.model.Attachment;
import com.belrafen.notemanager.model.LabeledValue;
import com.belrafen.notemanager.model.NoteItem;
import com.belrafen.notemanager.model.NoteListItem;
import com.belrafen.notemanager.model.NoteModel;
import com.belrafen.notemanager.model.Reminder;
import com.belrafen.notemanager.notifications.JobNotesReminder;
import com.belrafen.notemanager.notifications.NotificationHelper;
import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.CategoryCache;
import com.belrafen.notemanager.utils.MediaThumbnails;
import com.belrafen.notemanager.utils.NoteStorage;
import com.belrafen.notemanager.utils.NoteUtils;
import com.belrafen.notemanager.utils.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Kept as one shared instance created lazily by getInstance; the private constructor stops other
 * code from opening a second helper on the same file.
 */
public class NoteDatabase extends SQLiteOpenHelper{

    /**
     * Set once by getInstance and never reset, so the helper and the context it holds live for the
     * rest of the process.
     */
    private static NoteDatabase instance;

    /**
     * Reassigned by most methods from getReadableDatabase() or getWritableDatabase() before use.
     * trashNotes, updateNotesField, addTag, decrementTagCount, updateTagCount, getNoteCategoryId,
     * moveNotesToCategory, updateArchivedCount, getNonEmptyCategories, removeRepeatReminder with a
     * noteId of 0 or more, and createMosaicTable with add false use it as an earlier call left it,
     * so the database must already have been opened.
     */
    private SQLiteDatabase database = null;
    /**
     * Column names of Cats, paired by index with catColumnTypes to build CREATE TABLE; code
     * elsewhere addresses columns as catColumns[n], so inserting or reordering an entry shifts
     * every such reference. Indexes 3 and 4 are the note counters kept by insertNote, saveNote,
     * deleteNote and moveNotes, 11 holds the parent category id (-1 at top level) and 12 the
     * encoded list of all descendant ids.
     */
    private final String[] catColumns = new String[]{ "_id", "name", "colorId", "numTotal", "numArchived", "iconName", "imgPath", "mediaType", "lastUsed", "initials", "bgColorId", "parentId", "subfoldersIds", "isPrivate"};
    /**
     * Each type carries its own trailing separator; only the last one lacks a comma because the
     * generated statement closes right after it.
     */
    private final String[] catColumnTypes = new String[]{ " INTEGER PRIMARY KEY AUTOINCREMENT, ", " TEXT NOT NULL, ", " INTEGER, ", " INTEGER DEFAULT 0, ", " INTEGER DEFAULT 0, ", " TEXT,", " TEXT,", " INTEGER, ", " INTEGER, ", " TEXT,", " INTEGER, ", " INTEGER, ", " TEXT, ", " INTEGER "};

    /**
     * Columns of Reminders. A row is either a scheduled reminder with its time in milis, or a
     * series template written by insertBaseReminder with milis -2 and jobUUID "base";
     * repeatReminderId links both kinds to the RepeatReminder row of their series, and onUpgrade
     * and updateReminderForNote set it to 0 for rows outside any series.
     */
    private final String[] reminderColumns = new String[]{ "_id", "idNote", "jobId", "milis", "exact", "charging", "wifi", "jobUUID", "repeatReminderId"};
    private final String[] reminderColumnTypes = new String[]{ " INTEGER PRIMARY KEY AUTOINCREMENT, ", " INTEGER, ", " INTEGER, ", " INTEGER, ", " INTEGER, ", " INTEGER, ", " INTEGER, ", " TEXT, ", " INTEGER "};

    /**
     * Columns of Note. idReminders (9) holds the Reminders _id of the note's current reminder or
     * 0, reminderBaseId (20) the base row id of its repeating series or 0, _idCat (10) its
     * category, and pos (25) a position value that starts equal to _id and is rewritten by
     * updatePositions; the "= 0" and "> 0" filters in this class test those zeros.
     */
    private final String[] noteColumns = new String[]{ "_id", "dateCreated", "dateModified", "datetimeCreated", "datetimeModified", "title", "text", "checklist", "priority", "idReminders", "_idCat", "tags", "imgPath", "archived", "private", "mediaType", "sortTitle", "sortText", "sortList", "mosaicLayout", "reminderBaseId", "titleStyle", "textStyle", "listStyle", "trashed", "pos", "separator"};
    /**
     * The last type keeps its trailing comma because onCreate appends a FOREIGN KEY clause after
     * it.
     */
    private final String[] noteColumnTypes = new String[]{ " INTEGER PRIMARY KEY AUTOINCREMENT, ", " INTEGER, ", " INTEGER, ", " INTEGER, ", " INTEGER, ", " TEXT, ", " TEXT, ", " TEXT, ", " INTEGER DEFAULT 0, ", " INTEGER DEFAULT 0, ", " INTEGER, ", " TEXT, ", " TEXT, ", " INTEGER DEFAULT 0, ", " INTEGER DEFAULT 0, ", " INTEGER,", " TEXT, ", " TEXT, ", " TEXT, ", " TEXT, ", " INTEGER, ", " TEXT, ", " TEXT, ", " TEXT, ", " INTEGER, ", " INTEGER, ", " TEXT, "};

    /**
     * Tags rows are found by name plus _idCat: the same tag name gets one row per category, and
     * num counts the notes of that category carrying it.
     */
    private final String[] tagColumns = new String[]{ "_id", "_idCat", "name", "num"};
    /**
     * As for Note, the final comma is there for the FOREIGN KEY clause onCreate appends.
     */
    private final String[] tagColumnTypes = new String[]{ " INTEGER PRIMARY KEY AUTOINCREMENT, ", " INTEGER, ", " TEXT NOT NULL, ", " INTEGER DEFAULT 0, "};

    /**
     * Columns of RepeatReminder, one row per repeating series. baseReminderId points at the
     * template Reminders row, freqFormula is the text NoteUtils.nextRepeatTime steps with, until
     * is an end date key or -1 when the series has no end, lastInsertedDate the date key of the
     * latest generated occurrence and lastCheckedDate the date limit occurrences were generated up
     * to.
     */
    private final String[] repeatReminderColumns = new String[]{ "_id", "baseReminderId", "noteId", "freqFormula", "until", "lastInsertedDate", "lastCheckedDate"};
    private final String[] repeatReminderColumnTypes = new String[]{ " INTEGER PRIMARY KEY AUTOINCREMENT, ", " INTEGER, ", " INTEGER, ", " TEXT NOT NULL, ", " INTEGER, ", " INTEGER, ", " INTEGER "};
    
    /**
     * One element holding two select items: every note column plus the reminder time from the
     * joined Reminders row, so NoteModel(cursor) also sees r.milis after the n.* columns.
     */
    private final String[] noteWithReminderColumns = new String[]{"n.*, r.milis"};

    /**
     * Rows come from the mosaics asset, one per image slot: numPics images in a named layout,
     * imgNumber the slot, and factor and bigFactor the two per-slot values getMosaicFactors
     * chooses between.
     */
    private final String[] mosaicColumns = new String[]{ "_id", "numPics", "layout", "imgNumber", "factor", "bigFactor"};
    private final String[] mosaicColumnTypes = new String[]{ " INTEGER PRIMARY KEY AUTOINCREMENT, ", " INTEGER, ", " TEXT, ", " INTEGER, ", " TEXT, ", " TEXT "};

    /**
     * noteId holds either a note id or a category id, told apart by tableId; type is the
     * attachment media type. The same URI may appear in several rows, one per reference, and its
     * persisted grant is released only once none remain, as checked by isUriUnused.
     */
    private final String[] uriPermissionColumns = new String[]{"_id", "uri", "noteId", "type", "tableId"};
    private final String[] uriPermissionColumnTypes = new String[]{" INTEGER PRIMARY KEY AUTOINCREMENT, ", " TEXT, ", " INTEGER, ", " INTEGER, ", " INTEGER "};

    /**
     * Single-expression projections shared by several queries; countColumn yields one row, so
     * callers read column 0 of the first row.
     */
    private final String[] countColumn = new String[]{"COUNT(*)"};
    /**
     * A single element naming two columns; countMissingImages reads them as result columns 0 and
     * 1.
     */
    private final String[] imgColumns = new String[]{"imgPath, mediaType"};
    private final String[] idColumn = new String[]{"_id"};
    private final String[] nameColumn = new String[]{"name"};
    private final String[] catIdColumn = new String[]{"_idCat"};
    private final String[] jobIdColumn = new String[]{"jobId"};
    /**
     * Order matters: exportCsv reads these as cursor columns 0 to 8 in exactly this sequence.
     */
    private final String[] noteListColumns = new String[]{ "datetimeModified", "title", "text", "checklist", "priority", "_idCat", "tags", "imgPath", "private"};
    /**
     * fillMissingSortKeys reads these by position: id, title, text and checklist.
     */
    private final String[] noteSearchColumns = new String[]{ "_id", "title", "text", "checklist"};
    private final String[] factorColumn = new String[]{"factor"};
    private final String[] bigFactorColumn = new String[]{"bigFactor"};

    /**
     * Qualified with the n and r aliases of the Reminders JOIN Note query in getReminderItems,
     * which builds one NoteListItem from each row.
     */
    private final String[] reminderListColumns = new String[]{ "n._id", "n.title", "n.text", "n.checklist", "n.imgPath", "n.mediaType", "r.milis", "r.charging", "r.wifi" };

    /**
     * Base reminder columns followed by three series columns, so a Reminder built from the join
     * with RepeatReminder also receives the formula, the end date and the last generated date.
     */
    private final String[] repeatReminderJoinColumns = new String[]{ "r.*", "freqFormula", "until", "lastInsertedDate" };

    /**
     * Attachment rows joined with the owning note's title or the owning category's name, for the
     * two queries in getUriPermissions.
     */
    private final String[] uriNoteColumns = new String[]{ "u.*", "n.title" };
    private final String[] uriCatColumns = new String[]{ "u.*", "c.name" };

    /**
     * Context from the first getInstance call; used for pinned notifications, the content resolver
     * and the media checks in countMissingImages.
     */
    private Context context;



    private NoteDatabase(Context context) {
        // 12 is the schema version: a lower version on disk makes SQLiteOpenHelper call onUpgrade
        // with the stored number, and a missing file makes it call onCreate, so raising it needs a
        // matching step in onUpgrade.
        super(context, "notesreminder.db", null, 12);
        this.context = context;
    }

    /**
     * Synchronized so two threads calling at once cannot create two helpers; the context argument
     * of any call after the first is ignored.
     */
    public static synchronized NoteDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new NoteDatabase(context);
        }
        return instance;
    }



    /**
     * Makes sure Mosaics exists and holds rows: the first query looks for the table, the second
     * counts its rows, and either a missing table or a count of 0 recreates and refills it.
     * firstLaunch is cleared on every path, including when the table was already filled.
     */
    public void ensureMosaicTable(Context context){
        boolean exists = false;
        database = getReadableDatabase();
        // sqlite_master lists every table of the database, so a row named Mosaics means the table
        // exists.
        Cursor cursor = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = " + "'Mosaics'", null);
        cursor.moveToFirst();
        if(!cursor.isAfterLast() && cursor.getCount() > 0)
            exists = true;
        cursor.close();
        if(!exists)
            createMosaicTable(context, true);
        else {
            QueryBuilder queryBuilder = new QueryBuilder(countColumn, "Mosaics");
            cursor = database.rawQuery(queryBuilder.build(), null);
            cursor.moveToFirst();
            if(!cursor.isAfterLast())
                exists = cursor.getInt(0) > 0;
            cursor.close();
            if(!exists)
                createMosaicTable(context, true);
        }
        AppSettings.firstLaunch = false;
    }

    /**
     * With add true the table is dropped, recreated from the mosaic arrays and filled; with add
     * false only the fill runs, against the database as last opened. The error raised when
     * dropping a table that does not exist is swallowed, so a first creation also works.
     */
    public void createMosaicTable(Context context, boolean add){
        String sql = null;
        if(add){
            database = getWritableDatabase();
            try {
                database.execSQL("DROP TABLE " + "Mosaics");
            } catch (SQLiteException e){
            }
            sql = "CREATE TABLE " + "Mosaics" + " ( ";
            for (int i = 0; i < mosaicColumns.length; i++)
                sql += mosaicColumns[i] + mosaicColumnTypes[i];
            sql += ");";
            database.execSQL(sql);
        }
        // Each asset line holds five ';'-separated fields in the order numPics, layout, imgNumber,
        // factor, bigFactor. A line with fewer fields throws, the catch skips
        // setTransactionSuccessful, and endTransaction then rolls back every row of the batch.
        List<String> lineas = NoteStorage.readAssetLines(context, "mosaics");
        try {
            database.beginTransaction();
            for (String linea : lineas) {
                ContentValues values = new ContentValues();
                String[] linea_cols = linea.split(";");
                values.put(mosaicColumns[1], linea_cols[0]);
                values.put(mosaicColumns[2], linea_cols[1]);
                values.put(mosaicColumns[3], linea_cols[2]);
                values.put(mosaicColumns[4], linea_cols[3]);
                values.put(mosaicColumns[5], linea_cols[4]);
                database.insert("Mosaics", null, values);
            }
            database.setTransactionSuccessful();
            // Reached only when every line was inserted, so a failed fill leaves firstLaunch as it
            // was.
            AppSettings.firstLaunch = false;
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns one value per image slot of the layout for numImages pictures, ordered by imgNumber
     * so list index i is slot i; the column read is bigFactor when AppSettings.bigImages is set,
     * factor otherwise. No matching row gives an empty list, and stored text that is not a number
     * makes Float.parseFloat throw.
     */
    public List<Float> getMosaicFactors(int numImages, String layout) {
        List<Float> factors = new ArrayList<>();
        database = getReadableDatabase();
        String[] cols = AppSettings.bigImages ? bigFactorColumn : factorColumn;
        QueryBuilder queryBuilder = new QueryBuilder(cols, "Mosaics");
        queryBuilder.where(mosaicColumns[1] + " = " + numImages);
        // The layout is compared as a double-quoted literal, which SQLite reads as a string when
        // no column has that name.
        queryBuilder.where(mosaicColumns[2] + " = " + '\"' + layout + '\"');
        queryBuilder.orderBy(mosaicColumns[3] + " ASC");

        Cursor cursor = database.rawQuery(queryBuilder.build(), null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            factors.add(Float.parseFloat(cursor.getString(0)));
            cursor.moveToNext();
        }
        cursor.close();
        return factors;
    }

    /**
     * Builds the category list in two parts: categories with at least one note neither trashed nor
     * archived, most such notes first, then categories whose numTotal is 0 in getCategories'
     * default order. With subfoldersOwned both parts keep only children of id, and with the
     * private filter off private categories are left out. The first query runs on the database as
     * last opened.
     */
    List<NoteItem> getNonEmptyCategories(int id) {
        List<NoteItem> cats = new ArrayList<>();
        QueryBuilder joinBuilder = new QueryBuilder(new String[] { "c.*" }, "Note n JOIN Cats c on " + noteColumns[10] + " = c." + catColumns[0]);
        if(AppSettings.subfoldersOwned) joinBuilder.where("c.parentId = " + id);
        joinBuilder.where(noteColumns[24] + " = 0");
        joinBuilder.where(noteColumns[13] + " = 0");
        if(!AppSettings.privateFilterEnabled) joinBuilder.where(catColumns[13] + " = 0");
        // Grouping by the note's category gives one row per category, and count() in the ORDER BY
        // counts the notes in each group.
        joinBuilder.groupBy(noteColumns[10]);
        joinBuilder.orderBy("count() desc");
        Cursor cursor = database.rawQuery(joinBuilder.build(), null);
        if(cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                cats.add(new NoteItem(cursor));
                cursor.moveToNext();
            }
            cursor.close();
        }
        // These conditions are passed as text, and getCategories adds each one to its WHERE
        // clause.
        List<String> args = new ArrayList<>();
        args.add(catColumns[3] + " = 0");
        if(AppSettings.subfoldersOwned) args.add(catColumns[11] + " = " + id);
        if(!AppSettings.privateFilterEnabled) args.add(catColumns[13] + " = 0");
        cats.addAll(getCategories(args, null));
        return cats;
    }

    /**
     * Appends the parent and private conditions to argsQuery in place, so a caller's list comes
     * back with them added; null starts a new list sized for these two.
     */
    List<NoteItem> getCategoriesByParent(int parentId, List<String> argsQuery, String order) {
        if (argsQuery == null)
            argsQuery = new ArrayList<>(2);
        if (AppSettings.subfoldersOwned)
            argsQuery.add(catColumns[11] + " = " + parentId);
        if(!AppSettings.privateFilterEnabled)
             argsQuery.add(catColumns[13] + " = 0");

        return getCategories(argsQuery, order);
    }

    /**
     * Returns null instead of throwing when the SQL fails, so every caller must check for null
     * before reading; a null or empty argument list selects all categories.
     */
    private Cursor queryCats(List<String> arguments, String order) {
        database = getReadableDatabase();
        QueryBuilder queryBuilder = new QueryBuilder(catColumns, "Cats");
        if(arguments != null && !arguments.isEmpty()) {
             for (String a : arguments)
                queryBuilder.where(a);
        }
        queryBuilder.orderBy(order);
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(queryBuilder.build(), null);
        } catch (SQLiteException e) {
        }
        return cursor;
    }

    /**
     * Loads notes with their current reminder time. The LEFT JOIN keeps notes without a reminder
     * (r.milis is then NULL), while the INNER JOIN on Cats drops any note whose category row is
     * missing. Empty conditions are skipped, and a limit of 0 or below returns every match with
     * offset ignored.
     */
    public List<NoteModel> getNotes(List<String> args, int limit, int offset, boolean isFavorite) {
        List<NoteModel> notes = new ArrayList<>();

        QueryBuilder queryNotes = new QueryBuilder(noteWithReminderColumns, "Note n LEFT JOIN Reminders r ON n.idReminders = r._id INNER JOIN Cats c ON n._idCat = c._id");

        if (args == null)
            args = new ArrayList<>();
        for(String a : args) {
            if (!a.isEmpty())
                queryNotes.where(a);
        }
        queryNotes.orderBy(AppSettings.buildOrderClause(limit));
        // With note navigation on, a copy of the query is saved before limit and offset are added,
        // so getNoteAtPosition can later page through the whole list; isFavorite picks which of
        // the two saved slots is replaced. Callers that only need the data, such as
        // deleteTrashedNotes and refreshReminders, save and restore the primary slot around this
        // call.
        if(AppSettings.noteNavigation) {
            if(isFavorite)
                AppSettings.sortOptionSecondary = new QueryBuilder(queryNotes);
            else
                AppSettings.sortOptionPrimary = new QueryBuilder(queryNotes);
        }
        if(limit > 0) {
            queryNotes.limit(limit);
            queryNotes.offset(offset);
        }
        database = getReadableDatabase();
        Cursor cursor = database.rawQuery(queryNotes.build(), null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            notes.add(new NoteModel(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return notes;
    }

    // Loads the note at the given position of the last saved list query and marks whether another one follows
    NoteModel getNoteAtPosition(int position, boolean isFavorite) {
        QueryBuilder savedQuery = AppSettings.sortOptionPrimary;
        if(isFavorite)
            savedQuery = AppSettings.sortOptionSecondary;
        NoteModel note = null;
        if(savedQuery != null) {
            QueryBuilder queryNotes = new QueryBuilder(savedQuery);
            // Only two rows are used: the note at position and the one after it. Position 0 asks
            // for 2 rows; for position 3 the limit is 4 with offset 3, reading rows from 3 onward,
            // of which the first two count.
            if(position == 0)
                queryNotes.limit(2);
            else
                queryNotes.limit(position + 1);
            queryNotes.offset(position);
            database = getReadableDatabase();
            Cursor cursor = database.rawQuery(queryNotes.build(), null);
            cursor.moveToFirst();
            if(!cursor.isAfterLast()) {
                note = new NoteModel(cursor);
                cursor.moveToNext();
                note.setLocked(!cursor.isAfterLast());
            }
            cursor.close();
        }
        // Null when navigation never saved a query for this list or the position lies past its
        // end.
        return note;
    }

    public List<NoteItem> getCategories(List<String> args, String order) {
        List<NoteItem> cats = new ArrayList<>();
        // Without an explicit order, categories with more notes come first, and ties fall back to
        // _id, which AUTOINCREMENT makes the creation order.
        Cursor cursor = queryCats(args, order == null ? catColumns[3] + " DESC, " + catColumns[0] + " ASC" : order);
        if(cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                cats.add(new NoteItem(cursor));
                cursor.moveToNext();
            }
            cursor.close();
        }
        return cats;
    }

    /**
     * Keys are note ids and values their new pos. All updates run in one transaction, so an
     * exception rolls back every change in the map, not just the failing one.
     */
    synchronized void updatePositions(Map<Long, Long> actualNewPosition) {
        database = getWritableDatabase();
        try {
            database.beginTransaction();
            for (Long actual : actualNewPosition.keySet()) {
                ContentValues values = new ContentValues(1);
                values.put(noteColumns[25], actualNewPosition.get(actual));
                database.update("Note", values, "_id = ?", new String[]{String.valueOf(actual)});
            }
            database.setTransactionSuccessful();
        } catch(Exception e){
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Each id is loaded first because deleteNote needs the full note to fix counters, tags,
     * reminders and URI grants; an id with no row yields null, which deleteNote ignores. The
     * deletions are not grouped in a transaction.
     */
    void deleteNotes(long[] idNote) {
        if(idNote != null) {
            for(long id : idNote)
                deleteNote(getNote(id));
        }
    }

    /**
     * An empty WHERE clause updates every row, so the named column becomes the empty string in all
     * notes.
     */
    void clearColumn(String column) {
        database = getWritableDatabase();
        ContentValues values = new ContentValues(1);
        values.put(column, "");
        database.update("Note", values, "", null);
    }

    /**
     * Sets archived to 1 per note and adds one to numArchived of that note's category;
     * getNoteCategoryId returns -1 for an id with no row, which leaves the counters alone.
     */
    synchronized void archiveNotes(long[] idNote) {
        database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(noteColumns [13], 1);
        for(long id : idNote) {
            database.update("Note", values, "_id = ?", new String[]{String.valueOf(id)});
            long idCat = getNoteCategoryId(id);
            if(idCat > -1) { database.execSQL("UPDATE " +  "Cats" + " SET " + catColumns [4] + " = " + catColumns [4] + " + 1 WHERE " + catColumns [0] + " = " + idCat + ";"); }
        }
    }

    /**
     * Writes the trashed flag given in value for each id of 0 or more inside one transaction, on
     * the database as last opened; category counters and tag counts stay as they are.
     */
    void trashNotes(long[] idNote, int value) {
        if(idNote != null) {
            try {
                database.beginTransaction();
                for(long id : idNote) {
                    if(id > -1) {
                        ContentValues values = new ContentValues(1);
                        values.put(noteColumns[24], value);
                        database.update("Note", values, "_id = ?", new String[]{String.valueOf(id)});
                    }
                }
                database.setTransactionSuccessful();
            } catch (Exception e){
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Same as trashNotes for any column: field must be a Note column name, and value is written to
     * it for every id of 0 or more; a null array or field does nothing.
     */
    void updateNotesField(long[] idNote, String field, int value) {
        if(idNote != null && field != null) {
            try {
                database.beginTransaction();
                for(long id : idNote) {
                    if(id > -1) {
                        ContentValues values = new ContentValues(1);
                        values.put(field, value);
                        database.update("Note", values, "_id = ?", new String[]{String.valueOf(id)});
                    }
                }
                database.setTransactionSuccessful();
            } catch (Exception e){
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Removes subfolderId from the descendant list of categoryId and of every ancestor, recording
     * each new encoded list under its category id. It follows getReminderIdValue(), the stored
     * parentId, and stops at a category whose parent is -1: for 7 under 4 under 2, with 2 at top
     * level, the map gets entries for 4 and 2 without 7. Cached NoteItem objects change in place,
     * so a later call on the same category sees earlier changes and its put stores a list holding
     * both.
     */
    private Map<Integer, String> collectSubfoldersInto(Map<Integer, String> map, int categoryId, int subfolderId) {
        NoteItem category = CategoryCache.getCategory(categoryId);
        category.removeLabelId(subfolderId);
        map.put(categoryId, category.encodeLabelIds());
        if(category.getReminderIdValue() > -1) {
            map = collectSubfoldersInto(map, category.getReminderIdValue(), subfolderId);
        }
        return map;
    }

    /**
     * Mirror of collectSubfoldersInto that adds subfolderId to the list of categoryId and each
     * ancestor; the map only collects the lists, and callers write them back to subfoldersIds.
     */
    private Map<Integer, String> collectSubfolders(Map<Integer, String> map, int categoryId, int subfolderId) {
        NoteItem category = CategoryCache.getCategory(categoryId);
        category.addLabelId(subfolderId);
        map.put(categoryId, category.encodeLabelIds());
        if(category.getReminderIdValue() > -1) {
            map = collectSubfolders(map, category.getReminderIdValue(), subfolderId);
        }
        return map;
    }

    /**
     * Moves every note of oldCatId to catId row by row and adds the number moved to catId's
     * numTotal; the target's numArchived and the source's counters are not touched, and
     * saveCategory deletes the source right after. Runs on the database as the caller opened it.
     */
    private void moveNotesToCategory(int catId, String oldCatId) {
        QueryBuilder queryBuilder = new QueryBuilder(idColumn, "Note");
        queryBuilder.where(noteColumns[10] + " = " + oldCatId);
        Cursor cursor = database.rawQuery(queryBuilder.build(), null);
        cursor.moveToFirst();
        int moved = 0;
        while (!cursor.isAfterLast()) {
            ContentValues values = new ContentValues();
            values.put(noteColumns[10], catId);
            database.update("Note", values, "_id = ?", new String[]{cursor.getString(0)});
            cursor.moveToNext();
            moved++;
        }
        cursor.close();
        if(moved > 0) {
            database.execSQL("UPDATE " + "Cats" + " SET " + catColumns[3] + " = " + catColumns[3] + " + " + moved + " WHERE " + catColumns[0] + " = " + catId + ";");
        }
    }

    /**
     * Saves a category and keeps the descendant lists of its ancestors in step. getNoteId() below
     * 0 means a new category; otherwise a null name means delete and any other name an update.
     * getReminderIdValue() is the parent id, -1 at top level. Returns the category id, new or
     * existing.
     */
    synchronized long saveCategory(Context context, NoteItem category) {
        long ret = 0;
        int parentId = category.getReminderIdValue();
        int matchA = category.getNoteId();
        if (category.getNoteId() < 0) {
            ret = insertCategory(category);
            // For a new category with isAlarmEnabled set, its new id is added to the lists of its
            // parent and every ancestor, and each changed list is written back.
            if(category.isAlarmEnabled()) {
                Map<Integer, String> allSubfolders = new HashMap<>();
                allSubfolders = collectSubfolders(allSubfolders, parentId, (int) ret);
                if (allSubfolders.size() > 0) {
                    for (Integer id : allSubfolders.keySet()) {
                        database.execSQL("UPDATE " + "Cats" + " SET " + catColumns[12] + " = '" + allSubfolders.get(id) + "' WHERE " + catColumns [0] + " = " + id + ";");
                    }
                }
            }
        } else {
            ret = category.getNoteId();
            // From API 19, when isTenOrMore holds for the old category's stored mediaType
            // (getColor()) and its external content URI image changes, its UriPermissions row is
            // removed and the persisted grant is released once no other row refers to the URI; a
            // SecurityException for a grant not held is ignored.
            if(android.os.Build.VERSION.SDK_INT >= 19) {
                NoteItem oldCat = CategoryCache.getCategory(category.getNoteId());
                String oldImgPath = oldCat.getText();
                if (AppSettings.isTenOrMore(oldCat.getColor()) && oldImgPath != null && !oldImgPath.equals(category.getText()) && NoteUtils.isExternalContentUri(oldImgPath)) {
                    deleteUriPermission(oldImgPath, Attachment.TYPE_DEFAULT, category.getNoteId());
                    if(isUriUnused(oldImgPath)) {
                        try {
                            context.getContentResolver().releasePersistableUriPermission(Uri.parse(oldImgPath), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        } catch (SecurityException e) {
                        }
                    }
                }
            }
            // The old parent, from the cached copy, is compared with the new one below to decide
            // how the descendant lists move.
            NoteItem oldCat = CategoryCache.getCategory(matchA);
            int oldParentId = oldCat.getReminderIdValue();
            database = getWritableDatabase();
            ContentValues values = new ContentValues();
            // Deletion path: notes move to the parent, or to category 1 at top level; direct
            // children are re-parented; with isAlarmEnabled the id is removed from the ancestor
            // lists; then the row and its Tags rows are deleted.
            if (category.getName() == null) {
                String catId = String.valueOf(category.getNoteId());
                moveNotesToCategory(parentId == -1 ? 1 : parentId, catId);

                // Every category whose parentId is the deleted one now points to the deleted one's
                // parent, so no child points at the removed row.
                database.execSQL("UPDATE " + "Cats" + " SET " + catColumns[11] + " = " + parentId + " WHERE " + catColumns[11] + " = " + ret + ";");

                Map<Integer, String> allSubfolders = new HashMap<>();
                if(category.isAlarmEnabled()) {
                    allSubfolders = collectSubfoldersInto(allSubfolders, parentId, matchA);
                    if (allSubfolders.size() > 0) {
                        for (Integer id : allSubfolders.keySet()) {
                            database.execSQL("UPDATE " + "Cats" + " SET " + catColumns[12] + " = '" + allSubfolders.get(id) + "' WHERE " + catColumns [0] + " = " + id + ";");
                        }
                    }
                }

                database.delete("Cats", "_id = ?", new String[]{catId});
                values.put(noteColumns [10], 0);
                database.delete("Tags", tagColumns[1] + " = ?", new String[]{catId});
            } else {
                // Update path: all editable columns are rewritten and lastUsed is set to the
                // current date key.
                values.put(catColumns [1], category.getName());
                values.put(catColumns [2], category.getType());
                values.put(catColumns [5], category.getTitle());
                values.put(catColumns [6], category.getText());
                values.put(catColumns [7], category.getColor());
                values.put(catColumns [8], NoteUtils.formatDateKey(0, true));
                values.put(catColumns [9], category.getSummary());
                values.put(catColumns [10], category.getSortKey());
                values.put(catColumns [11], category.getReminderIdValue());
                values.put(catColumns [12], category.encodeLabelIds());
                values.put(catColumns [13], category.getStatus());
                database.update("Cats", values, "_id = ?", new String[]{String.valueOf(category.getNoteId())});
                // A new parent moves the category, and each descendant in its own list, from the
                // old ancestor chain to the new one. In the last case each id is removed from the
                // old chain before being added to the new one, so an ancestor shared by both
                // chains gets both changes in that order and keeps the id.
                if(oldParentId != parentId) {
                    Map<Integer, String> allSubfolders = new HashMap<>();
                    if(oldParentId == -1) {
                        allSubfolders = collectSubfolders(allSubfolders, parentId, matchA);
                        if (category.hasLabels()) {
                            for (Integer id : category.getLabelIds())
                                allSubfolders = collectSubfolders(allSubfolders, parentId, id);
                        }
                    } else if (parentId == -1) {
                        allSubfolders = collectSubfoldersInto(allSubfolders, oldParentId, matchA);
                        if (category.hasLabels()) {
                            for (Integer id : category.getLabelIds())
                                allSubfolders = collectSubfoldersInto(allSubfolders, oldParentId, id);
                        }
                    } else {
                        allSubfolders = collectSubfoldersInto(allSubfolders, oldParentId, matchA);
                        allSubfolders = collectSubfolders(allSubfolders, parentId, matchA);
                        if (category.hasLabels()) {
                            for (int id : category.getLabelIds()) {
                                allSubfolders = collectSubfoldersInto(allSubfolders, oldParentId, id);
                                allSubfolders = collectSubfolders(allSubfolders, parentId, id);
                            }
                        }
                    }
                    if (allSubfolders.size() > 0) {
                        for (Integer id : allSubfolders.keySet()) {
                            database.execSQL("UPDATE " + "Cats" + " SET " + catColumns[12] + " = '" + allSubfolders.get(id) + "' WHERE " + catColumns [0] + " = " + id + ";");
                        }
                    }
                }
                // Turning getSwipeDirection() from false to true sets the private column on every
                // note of the category; the reverse change leaves the notes as they are.
                if(!oldCat.getSwipeDirection() && category.getSwipeDirection())
                    database.execSQL("UPDATE " +  "Note" + " SET " + noteColumns [14] + " = 1 WHERE " + noteColumns[10] + " = " + matchA + ";");
            }
        }
        return ret;
    }

    /**
     * With an id of 0 or more this only adds one to that category's numTotal and returns -1;
     * otherwise it inserts a row with both counters at 0 and lastUsed now, returning the new id,
     * or -1 when the insert fails. colorId is left NULL when getType() is below 0.
     */
    public synchronized long insertCategory(NoteItem category) {
        database = getWritableDatabase();
        ContentValues values = new ContentValues();
        long ret = -1;
        if(category.getNoteId() > -1) {
            database.execSQL("UPDATE " + "Cats" + " SET " + catColumns[3] + " = " + catColumns[3] + " + 1 WHERE " + catColumns[0] + " = " + category.getNoteId() + ";");
        } else {
            values.put(catColumns [1], category.getName());
            if(category.getType() > -1)
                values.put(catColumns [2], category.getType());
            values.put(catColumns [3], 0);
            values.put(catColumns [4], 0);
            values.put(catColumns [5], category.getTitle());
            values.put(catColumns [6], category.getText());
            values.put(catColumns [7], category.getColor());
            values.put(catColumns [8], NoteUtils.formatDateKey(0, true));
            values.put(catColumns [9], category.getSummary());
            values.put(catColumns [10], category.getSortKey());
            values.put(catColumns [11], category.getReminderIdValue());
            values.put(catColumns [12], category.encodeLabelIds());
            values.put(catColumns [13], category.getStatus());
            ret = database.insert("Cats", null, values);
        }
        return ret;
    }

    /**
     * Inserts the note, then brings everything derived from it up to date: pos, the reminder rows
     * and scheduled job, the category counters and the tag counts. Returns the new note id.
     */
    synchronized long insertNote(NoteModel note) {
        database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(noteColumns [1], note.getCreatedTime());
        values.put(noteColumns [2], note.getNoteKey());
        values.put(noteColumns [3], note.getReminderTime());
        values.put(noteColumns [4], note.getReminderKey());
        values.put(noteColumns [5], note.getTitle());
        values.put(noteColumns [6], note.joinPageTexts());
        values.put(noteColumns [8], note.getStatus());
        values.put(noteColumns [10], note.getStyleId());
        values.put(noteColumns [11], note.getTagsRaw());

        // checklist stays NULL for a note without entries.
        if(note.hasEntries())
            values.put(noteColumns[7], note.serializeItems());

        values.put(noteColumns [12], note.serializeUris());
        values.put(noteColumns [13], note.getSortKey());
        values.put(noteColumns [14], note.getPinned());
        values.put(noteColumns [15], note.serializeSelections());
        values.put(noteColumns [16], note.getTitleKey());
        values.put(noteColumns [17], note.getTextKey());
        values.put(noteColumns [18], note.getPreviewKey());
        values.put(noteColumns [19], note.serializePageLabels());

        // Columns 9 and 20 get 0 when there is nothing to link, matching the "= 0" tests used
        // elsewhere; otherwise the reminder code below fills them.
        if(!note.hasOrigin())
            values.put(noteColumns[9], 0);
        if(!note.isArchived())
            values.put(noteColumns[20], 0);

        values.put(noteColumns [21], note.getLayoutConfig());
        values.put(noteColumns [22], note.serializePageColors());
        values.put(noteColumns [23], note.serializePageIcons());
        values.put(noteColumns [24], note.getStarredValue());
        values.put(noteColumns [26], note.serializePageNotes());

        long noteId = database.insert("Note", null, values);

        // pos starts equal to the new id, so each note begins with a distinct pos in insertion
        // order until updatePositions rewrites it.
        database.execSQL("UPDATE " + "Note" + " SET " + noteColumns[25] + " = " + noteId + " WHERE " + noteColumns[0] + " = " + noteId + ";");

        if(note.hasOrigin()) {
            Reminder reminder = note.getOrigin();
            reminder.setNoteId(noteId);
            // A fixed reminder is shown as a pinned notification; its row is stored and linked
            // only when pinNote returns a job id of 0 or more, so a failed pin leaves idReminders
            // at 0.
            if (reminder.isFixed()) {
                note.setRowId(noteId);
                int jobId = NotificationHelper.pinNote(context, note);
                if(jobId > -1) {
                    reminder.setJobId(jobId);
                    database.execSQL("UPDATE " + "Note" + " SET " + noteColumns[9] + " = " + insertScheduledReminder(reminder) + " WHERE " + noteColumns[0] + " = " + noteId + ";");
                }
            } else if(reminder.isRepeating()) {
                // insertNoteReminder writes the base, series and occurrence rows and links the
                // note itself.
                insertNoteReminder(reminder, noteId);
            } else {
                // Any other reminder is scheduled as a one-time job whose id goes into jobUUID.
                // When its date key lies past furthestReminderDate, defaultSortKey records it, so
                // processPendingReminderIds later extends repeating series up to that date.
                reminder.setUuid(JobNotesReminder.scheduleReminder(reminder, true).toString());
                database.execSQL("UPDATE " + "Note" + " SET " + noteColumns[9] + " = " + insertScheduledReminder(reminder) + " WHERE " + noteColumns[0] + " = " + noteId + ";");

                int date = (int) NoteUtils.formatDateKey(reminder.getTime(), false);
                if (date > AppSettings.furthestReminderDate)
                    AppSettings.defaultSortKey = date;
            }
            AppSettings.pendingReload = true;
        }
        // Adds one to numTotal, and to numArchived when usesSecondSortKey() holds, in the note's
        // category, and stamps lastUsed with the current date key.
        database.execSQL("UPDATE " + "Cats" + " SET " + catColumns[3] + " = " + catColumns[3] + " + 1" + (note.usesSecondSortKey() ? ", " + catColumns [4] + " = " + catColumns [4] + " + 1" : "") + ", " + catColumns[8] + " = " + NoteUtils.formatDateKey(0, true) + " WHERE " + catColumns[0] + " = " + note.getStyleId() + ";");

        // Attachments with an index of 0 or more name an existing Tags row; the others are looked
        // up or created by name through addTag.
        for(LabeledValue a : note.getAttachments())
            updateTagCount(a);
        return noteId;
    }

    /**
     * Inserts when no row has this note's id; otherwise updates the row and reconciles what
     * depends on the old state, which is why the old note is loaded before anything is written.
     * dateCreated and datetimeCreated are not rewritten on update.
     */
    public synchronized void saveNote(NoteModel note){
        NoteModel oldNote = getNote(note.getRowId());
        if (oldNote == null)
            insertNote(note);
        else {
            database = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(noteColumns [2], note.getNoteKey());
            values.put(noteColumns [4], note.getReminderKey());
            values.put(noteColumns [5], note.getTitle());
            values.put(noteColumns [6], note.joinPageTexts());
            values.put(noteColumns [8], note.getStatus());
            values.put(noteColumns [10], note.getStyleId());
            values.put(noteColumns [11], note.getTagsRaw());
            // checklist is written when either version has entries, so a list emptied by the edit
            // is stored, while a note that never had entries keeps NULL.
            if(note.hasEntries() || oldNote.hasEntries())
                values.put(noteColumns[7], note.serializeItems());
            values.put(noteColumns [12], note.serializeUris());
            values.put(noteColumns [13], note.getSortKey());
            values.put(noteColumns [14], note.getPinned());
            values.put(noteColumns [15], note.serializeSelections());
            values.put(noteColumns [16], note.getTitleKey());
            values.put(noteColumns [17], note.getTextKey());
            values.put(noteColumns [18], note.getPreviewKey());
            values.put(noteColumns [19], note.serializePageLabels());

            // idReminders and reminderBaseId are reset to 0 only when the note has no reminder and
            // holds no id in the matching field, getUpdatedAt() and getArchivedAt(); otherwise the
            // reminder handling below decides their value.
            if(!note.hasOrigin() && note.getUpdatedAt() == 0)
                values.put(noteColumns[9], 0);
            if(!note.isArchived() && note.getArchivedAt() == 0)
                values.put(noteColumns[20], 0);

            values.put(noteColumns [21], note.getLayoutConfig());
            values.put(noteColumns [22], note.serializePageColors());
            values.put(noteColumns [23], note.serializePageIcons());
            values.put(noteColumns [24], note.getStarredValue());
            values.put(noteColumns [25], note.getLastAccessed());
            values.put(noteColumns [26], note.serializePageNotes());


            database.update("Note", values, "_id = ?", new String[]{String.valueOf(note.getRowId())});

            // Reminder changes fall into three cases: a reminder before and after, one added, or
            // one removed. Fixed reminders are pinned notifications, repeating ones are series,
            // the rest one-time jobs; each transition cancels what the old kind scheduled and
            // creates what the new kind needs.
            if(note.hasOrigin()) {
                Reminder reminder = note.getOrigin();
                if(oldNote.hasOrigin()) {
                    Reminder oldReminder = oldNote.getOrigin();
                    // isSameAs is called before the null check below, so it receives the old
                    // reminder even when that is null.
                    if(!reminder.isSameAs(oldReminder)) {
                        if(oldReminder == null)
                            oldReminder = new Reminder();
                        // Series to series replaces the whole series; series to single drops the
                        // series and inserts a one-time reminder with its interval cleared, so the
                        // new row belongs to no series.
                        if(oldReminder.isRepeating() && reminder.isRepeating()) {
                            removeRepeatReminder(oldNote.getArchivedAt(), note.getRowId());
                            insertNoteReminder(reminder, note.getRowId());
                        } else if(oldReminder.isRepeating()) {
                            reminder.setInterval(0L);
                            removeRepeatReminder(oldNote.getArchivedAt(), note.getRowId());
                            insertReminderForNote(reminder, note.getRowId());
                        } else {
                            // From a single reminder, the old pinned notification or job is
                            // cancelled first; a new series then replaces the old row, while a new
                            // single reminder goes through updateNoteReminder.
                            if(oldReminder.isFixed())
                                NotificationHelper.cancelNotification(context, oldReminder.getJobId());
                            else if(oldReminder.hasUuid())
                                JobNotesReminder.cancelReminder(oldReminder.getUuidValue());
                            if(reminder.isRepeating()) {
                                removeNoteReminder(oldNote);
                                insertNoteReminder(reminder, note.getRowId());
                            } else {
                                updateNoteReminder(reminder, oldReminder);
                            }
                        }
                    } else if(reminder.isFixed()) {
                        // Same fixed reminder: the pinned notification is rebuilt from the edited
                        // note and the new job id is saved in the existing Reminders row.
                        NotificationHelper.cancelNotification(context, oldReminder.getJobId());
                        int jobId = NotificationHelper.pinNote(context, note);
                        if (jobId > -1) {
                            reminder.setJobId(jobId);
                            database.execSQL("UPDATE " + "Reminders" + " SET " + reminderColumns [2] + " = " + jobId + " WHERE " + reminderColumns[0] + " = " + oldReminder.getId() + ";");
                        }
                    }
                } else {
                    // No reminder before: the new one is created the same way insertNote does.
                    if(reminder.isRepeating()) {
                        insertNoteReminder(reminder, note.getRowId());
                    }
                    else if(reminder.isFixed()) {
                        int jobId = NotificationHelper.pinNote(context, note);
                        if (jobId > -1) {
                            reminder.setJobId(jobId);
                            database.execSQL("UPDATE " + "Note" + " SET " + noteColumns[9] + " = " + insertScheduledReminder(reminder) + " WHERE " + noteColumns[0] + " = " + note.getRowId() + ";");
                        }
                    } else {
                        reminder.setUuid(JobNotesReminder.scheduleReminder(reminder, true).toString());
                        database.execSQL("UPDATE " + "Note" + " SET " + noteColumns[9] + " = " + insertScheduledReminder(reminder) + " WHERE " + noteColumns[0] + " = " + note.getRowId() + ";");

                        int date = (int) NoteUtils.formatDateKey(reminder.getTime(), false);
                        if (date > AppSettings.furthestReminderDate)
                            AppSettings.defaultSortKey = date;
                    }

                    AppSettings.pendingReload = true;
                }
            } else if(oldNote.hasOrigin()) {
                // Reminder removed. For an old note linked to a series, a repeating reminder drops
                // the whole series, while a single occurrence is removed and refreshNoteReminder
                // points the note at the next pending occurrence or clears the link.
                Reminder oldReminder = oldNote.getOrigin();
                if(oldNote.isArchived()) {
                    if(oldReminder.isRepeating())
                        removeRepeatReminder(oldNote.getArchivedAt(), note.getRowId());
                    else {
                        if(oldReminder.isFixed())
                            NotificationHelper.cancelNotification(context, oldReminder.getJobId());
                        removeNoteReminder(oldNote);
                        refreshNoteReminder(note.getRowId());
                    }
                } else {
                    if(oldReminder.isFixed())
                        NotificationHelper.cancelNotification(context, oldReminder.getJobId());
                    removeNoteReminder(oldNote);
                }

                AppSettings.pendingReload = true;
            }
            List<String> oldAttachments = new ArrayList<>();
            oldAttachments.addAll(oldNote.getAttachmentNames());
            List<String> attachments = new ArrayList<>();
            attachments.addAll(note.getAttachmentNames());
            // A category change moves the note out of the old category's counters and tags and
            // into the new one's; otherwise only numArchived is adjusted when usesSecondSortKey()
            // changed.
            if(oldNote.getStyleId() != note.getStyleId()) {
                String archivedChange = "";
                if(oldNote.usesSecondSortKey())
                    archivedChange = ", " + catColumns[4] + " = " + catColumns[4] + " - 1";
                database.execSQL("UPDATE " + "Cats" + " SET " + catColumns[3] + " = " + catColumns[3] + " - 1" + archivedChange + " WHERE " + catColumns[0] + " = " + oldNote.getStyleId() + ";");
                for (String a : oldAttachments)
                    decrementTagCount(oldNote.getStyleId(), a);

                database.execSQL("UPDATE " + "Cats" + " SET " + catColumns[3] + " = " + catColumns[3] + " + 1" + (note.usesSecondSortKey() ?  ", " + catColumns [4] + " = " + catColumns [4] + " + 1" : "") + ", " + catColumns[8] + " = " + NoteUtils.formatDateKey(0, true) + " WHERE " + catColumns[0] + " = " + note.getStyleId() + ";");
                for (String a : attachments)
                    addTag(note.getStyleId(), a);
            } else if (oldNote.usesSecondSortKey() != note.usesSecondSortKey()) {
                updateArchivedCount(oldNote, note);
            }
            // Null tag strings become empty so the equality test below cannot throw.
            if(oldNote.getTagsRaw() == null)
                oldNote.setTagsRaw("");
            if(note.getTagsRaw() == null)
                note.setTagsRaw("");
            // In the same category, tags in both versions are left alone; only removed ones are
            // decremented and new ones added. Old [a, b] and new [b, c] decrement a and add c.
            if(oldNote.getStyleId() == note.getStyleId() && !oldNote.getTagsRaw().equals(note.getTagsRaw())) {
                List<String> oldStrings = new ArrayList<>();
                for (String a : attachments) {
                    if (oldAttachments.contains(a))
                        oldStrings.add(a);
                }
                for(String oldString : oldStrings) {
                    oldAttachments.remove(oldString);
                    attachments.remove(oldString);
                }

                for (String a : oldAttachments)
                    decrementTagCount(oldNote.getStyleId(), a);

                for (String a : attachments)
                    addTag(note.getStyleId(), a);
            }
            // From API 19, each URI dropped by the edit loses one UriPermissions row and, once no
            // row refers to it, its persisted grant. Matches are removed from the new list as
            // found, so a URI listed twice before and once after still has one row dropped.
            if(android.os.Build.VERSION.SDK_INT >= 19) {
                List<String> oldUris = oldNote.getContentUris();
                List<String> uris = note.getContentUris();
                for (String s : oldUris) {
                    if (uris.contains(s)) {
                        uris.remove(s);
                    } else {
                        deleteUriPermission(s, Attachment.TYPE_UNKNOWN, note.getRowId());
                        if(isUriUnused(s)) {
                            try {
                                context.getContentResolver().releasePersistableUriPermission(Uri.parse(s), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            } catch (SecurityException e) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rewrites only the modified dates, priority, checklist and sortList; counters, tags and
     * reminders are not touched.
     */
    synchronized void updateNoteBasics(NoteModel note) {
        database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(noteColumns [2], note.getNoteKey());
        values.put(noteColumns [4], note.getReminderKey());
        values.put(noteColumns [8], note.getStatus());
        values.put(noteColumns[7], note.serializeItems());
        values.put(noteColumns [18], note.getPreviewKey());
        database.update("Note", values, "_id = ?", new String[]{String.valueOf(note.getRowId())});
    }

    /**
     * The old row is read before the write because updateArchivedCount needs the previous
     * usesSecondSortKey() value; reading after the write would compare the note with itself.
     */
    synchronized void updateNoteFlags(NoteModel note) {
        database = getWritableDatabase();
        NoteModel oldNote = getNote(note.getRowId());
        ContentValues values = new ContentValues();
        values.put(noteColumns [13], note.getSortKey());
        values.put(noteColumns [14], note.getPinned());
        database.update("Note", values, "_id = ?", new String[]{String.valueOf(note.getRowId())});
        updateArchivedCount(oldNote, note);
    }

    /**
     * Writes only the trashed flag; category and tag counts keep counting the note.
     */
    void updateNoteTrashed(NoteModel note) {
        database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(noteColumns [24], note.getStarredValue());
        database.update("Note", values, "_id = ?", new String[]{String.valueOf(note.getRowId())});
    }

    /**
     * Loads all Note columns for one id, or null when none exists. A positive getUpdatedAt(), the
     * stored idReminders, also loads that Reminders row as the note's origin, which is null when
     * the row has gone.
     */
    public NoteModel getNote(long idNote) {
        NoteModel note = null;
        QueryBuilder queryBuilder = new QueryBuilder(noteColumns, "Note");
        queryBuilder.where(noteColumns[0] + " = " + idNote);
        database = getReadableDatabase();

        Cursor cursor = database.rawQuery(queryBuilder.build(), null);
        cursor.moveToFirst();
        if(!cursor.isAfterLast()) {
            note = new NoteModel(cursor);
        }
        cursor.close();
        if(note != null && note.getUpdatedAt() > 0)
            note.setOrigin(getReminder(note.getUpdatedAt()));
        return note;
    }

    /**
     * Null when no Reminders row has this id.
     */
    public Reminder getReminder(long idReminder) {
        Reminder reminder = null;
        QueryBuilder queryBuilder = new QueryBuilder(reminderColumns, "Reminders");
        queryBuilder.where(reminderColumns[0] + " = " + idReminder);
        database = getReadableDatabase();

        Cursor cursor = database.rawQuery(queryBuilder.build(), null);
        cursor.moveToFirst();
        if(!cursor.isAfterLast()) {
            reminder = new Reminder(cursor);
        }
        cursor.close();
        return reminder;
    }

    /**
     * Looks up by the base row's id; a reminder that is not the base of a series finds no
     * RepeatReminder row and returns null.
     */
    public Reminder getRepeatReminder(long idReminder) {
        Reminder reminder = null;
        database = getReadableDatabase();
        QueryBuilder queryReminder = new QueryBuilder(repeatReminderJoinColumns, "Reminders r JOIN RepeatReminder rr ON r._id = rr.baseReminderId");
        queryReminder.where("r." + reminderColumns[0] + " = " + idReminder);
        Cursor cursor = database.rawQuery(queryReminder.build(), null);
        cursor.moveToFirst();
        if(!cursor.isAfterLast()) {
            reminder = new Reminder(cursor);
        }
        cursor.close();
        return reminder;
    }

    /**
     * Looks up the series by its noteId; with several series for one note the row returned is
     * whichever SQLite yields first, since no order is given.
     */
    public Reminder getReminderByNote(long idNote) {
        Reminder reminder = null;
        database = getReadableDatabase();
        QueryBuilder queryReminder = new QueryBuilder(repeatReminderJoinColumns, "Reminders r JOIN RepeatReminder rr ON r._id = rr.baseReminderId");
        queryReminder.where("rr." + repeatReminderColumns[2] + " = " + idNote);
        Cursor cursor = database.rawQuery(queryReminder.build(), null);
        cursor.moveToFirst();
        if(!cursor.isAfterLast()) {
            reminder = new Reminder(cursor);
        }
        cursor.close();
        return reminder;
    }

    /**
     * -1 when the row is missing, which callers treat like a reminder with no notification to
     * cancel.
     */
    public int getReminderJobId(long idReminder) {
        int ret = -1;
        QueryBuilder queryBuilder = new QueryBuilder(jobIdColumn, "Reminders");
        queryBuilder.where(reminderColumns[0] + " = " + idReminder);
        database = getReadableDatabase();

        Cursor cursor = database.rawQuery(queryBuilder.build(), null);
        cursor.moveToFirst();
        if(!cursor.isAfterLast()) {
            ret =  cursor.getInt(0);
        }
        cursor.close();
        return ret;
    }

    /**
     * Lists scheduled reminder rows joined with their notes, earliest first. milis > -2 leaves out
     * series base rows, and each occurrence of a series is its own row, so a repeating note can
     * appear several times.
     */
    public List<NoteListItem> getReminderItems(Context context) {
        List<NoteListItem> notes = new ArrayList<>();

        QueryBuilder queryBuilder = new QueryBuilder(reminderListColumns, "Reminders r JOIN Note n ON n." + noteColumns[0] + " = r." + reminderColumns [1]);
        queryBuilder.where(reminderColumns[3] + " > -2");
        queryBuilder.orderBy("r." + reminderColumns [3] + " ASC");
        database = getReadableDatabase();

        Cursor cursor = database.rawQuery(queryBuilder.build(), null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            notes.add(new NoteListItem(cursor, context));
            cursor.moveToNext();
        }
        cursor.close();
        return notes;
    }

    /**
     * Returns getNoteIdWhere(null): the number of notes under the private filter, not an id.
     */
    public long getFirstNoteId() {
        long ret = getNoteIdWhere(null);
        return ret;
    }

    /**
     * Highest _id, which AUTOINCREMENT makes the most recently inserted note; 0 when the table is
     * empty.
     */
    public long getLatestNoteId() {
        long ret = 0;
        database = getReadableDatabase();
        QueryBuilder queryBuilder = new QueryBuilder(idColumn, "Note");
        queryBuilder.orderBy(noteColumns[0] + " DESC");
        queryBuilder.limit(1);
        Cursor cursor = database.rawQuery(queryBuilder.build(), null);
        cursor.moveToFirst();
        if(!cursor.isAfterLast())
            ret = cursor.getLong(0);
        cursor.close();
        return ret;
    }

    // Counts the notes matching the condition and the private filter
    long getNoteIdWhere(String where) {
        database = getReadableDatabase();
        QueryBuilder queryBuilder = new QueryBuilder(countColumn, "Note");
        if(where != null) queryBuilder.where(where);
        // The private filter is always added, so hasTrashedNotes also leaves out notes the filter
        // hides.
        queryBuilder.where(AppSettings.getPrivateWhere());
        Cursor cursor = database.rawQuery(queryBuilder.build(), null);
        cursor.moveToFirst();
        long ret = 0;
        if(!cursor.isAfterLast())
            ret = cursor.getLong(0);
        cursor.close();
        return ret;
    }

    /**
     * UriPermissions.noteId is matched against Note ids in the first query and Cats ids in the
     * second; tableId (0 note, 1 category) keeps each row in its own list. where may only use
     * columns present in both joins.
     */
    List<Attachment> getUriPermissions(String where, String join) {
        List<Attachment> attachments = new ArrayList<>();
        QueryBuilder queryBuilder = new QueryBuilder(uriNoteColumns, "UriPermissions u JOIN Note n ON u." + uriPermissionColumns[2] + " = n." + noteColumns[0]);
        queryBuilder.where(where);
        // tableId is bound as a parameter: TYPE_UNKNOWN for rows owned by notes here, TYPE_DEFAULT
        // for rows owned by categories below.
        queryBuilder.where("u." + uriPermissionColumns[4] + " = ?");
        database = getReadableDatabase();

        Cursor cursor = database.rawQuery(queryBuilder.build(), new String[]{String.valueOf(Attachment.TYPE_UNKNOWN)});
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            attachments.add(new Attachment(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        // SQLite table names ignore case, so cats matches Cats; noteColumns[0] is _id, the same
        // name as the category key.
        QueryBuilder queryBuilder2 = new QueryBuilder(uriCatColumns, "UriPermissions u JOIN cats c ON u." + uriPermissionColumns[2] + " = c." + noteColumns[0]);
        queryBuilder2.where(where);
        queryBuilder2.where("u." + uriPermissionColumns[4] + " = ?");
        database = getReadableDatabase();

        cursor = database.rawQuery(queryBuilder2.build(), new String[]{String.valueOf(Attachment.TYPE_DEFAULT)});
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            attachments.add(new Attachment(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return attachments;
    }

    /**
     * Finds notes that still point to a series (reminderBaseId > 0) but have no current reminder
     * (idReminders 0), and lets refreshNoteReminder relink each to its next pending occurrence or
     * clear it. Ids are gathered and the cursor closed before any write.
     */
    void cleanDanglingReminders() {
        List<Long> noteIds = new ArrayList<>();
        QueryBuilder queryBuilder = new QueryBuilder(new String[] {"n." + noteColumns[0]}, "Note n LEFT JOIN Reminders r ON n." + noteColumns[9] + " = r." + reminderColumns [0] + " INNER JOIN Cats c ON n." + noteColumns[10] + " = c." + catColumns[0]);
        queryBuilder.where(noteColumns[9] + " = 0 AND " + noteColumns[20] + " > 0");
        database = getReadableDatabase();
        Cursor cursor = database.rawQuery(queryBuilder.build(), null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            noteIds.add(cursor.getLong(0));
            cursor.moveToNext();
        }
        cursor.close();
        for(long noteId : noteIds)
            refreshNoteReminder(noteId);
    }

    /**
     * Quotes are replaced with U+201C exactly as addTag does when storing, otherwise the name
     * would not match its row. Runs on the database as last opened.
     */
    private synchronized void decrementTagCount(Integer catId, String name){
        database.execSQL("UPDATE " + "Tags" + " SET " + tagColumns[3] + " = " + tagColumns[3] + " - 1 WHERE " + tagColumns[2] + " = ? AND " + tagColumns[1] + " = ?;", new Object[]{name.replace("\"", "\u201c"), catId});
    }

    /**
     * An index of 0 or more is a Tags row id and value the category id, compared as a number;
     * without an index the tag is looked up or created by its label, and value must parse as an
     * integer.
     */
    private synchronized void updateTagCount(LabeledValue tag){
        if (tag.getIndex() > -1) {
            database.execSQL("UPDATE " + "Tags" + " SET " + tagColumns[3] + " = " + tagColumns[3] + " + 1 WHERE " + tagColumns[0] + " = " + tag.getIndex() + " AND " + tagColumns[1] + " = " + tag.getValue() + ";");
        } else
            addTag(Integer.valueOf(tag.getValue()), tag.getLabel());
    }

    /**
     * Adds one to the count of the tag in this category, or creates it with count 1. Double quotes
     * become U+201C first, so the name can sit inside the double-quoted literals of both
     * statements.
     */
    private synchronized void addTag(Integer catId, String name) {
        QueryBuilder queryTags = new QueryBuilder(new String[] { tagColumns[0], tagColumns[3] }, "Tags");
        name = name.replace("\"", "\u201c");
        queryTags.where(tagColumns[2] + " = \"" + name + '\"');
        queryTags.where(tagColumns[1] + " = " + catId);
        Cursor cursor = database.rawQuery(queryTags.build(), null);
        cursor.moveToFirst();
        // Any matching row means the tag exists; the count is read before the cursor is closed.
        int cnt = cursor.getCount();
        if(cnt > 0) {
            database.execSQL("UPDATE " + "Tags" + " SET " + tagColumns[3] + " = " + tagColumns[3] + " + 1 WHERE " + tagColumns[2] + " = \"" + name + "\"" + " AND " + tagColumns[1] + " = " + catId + ";");
            cursor.close();
        }
        else{
            cursor.close();
            ContentValues values = new ContentValues();
            values.put(tagColumns [2], name);
            values.put(tagColumns [1], catId);
            values.put(tagColumns [3], 1);
            database.insert("Tags", null, values);
        }
    }

    /**
     * Returns up to 20 distinct tag names still used by at least one note; notIn is added verbatim
     * as a condition. Rows are grouped by name, so a tag used in several categories appears once
     * and sum(num) adds its counts.
     */
    List<String> getTagNames(String filter, String notIn) {
        List<String> tagNames = new ArrayList<>();
        database = getReadableDatabase();
        QueryBuilder queryTags = new QueryBuilder(nameColumn, "Tags");
        queryTags.where(notIn);
        queryTags.where(tagColumns[3] + " > 0");
        // Doubled quotes keep the filter inside the double-quoted GLOB pattern. With
        // searchAnywhere the filter may occur anywhere in the name; otherwise at its start or
        // after a space, so "wo" matches "work" and "home work" but not "two".
        if(!filter.isEmpty()) {
            String pattern = filter.replace("\"", "\"\"");
            if(AppSettings.searchAnywhere)
                queryTags.where("lower(" + tagColumns[2] + ") GLOB \"*" + pattern + "*\"");
            else
                queryTags.where("lower(" + tagColumns[2] + ") GLOB \"" + pattern + "*\" OR lower(" + tagColumns[2] + ") GLOB \"* " + pattern + "*\"");
            queryTags.orderBy(AppSettings.getTagOrderQuery());
        } else {
            // Without a filter the most used tags come first.
            queryTags.orderBy("sum(" + tagColumns[3] + ") DESC");
        }
        queryTags.groupBy(tagColumns[2]);
        queryTags.limit(20);

        Cursor cursor = database.rawQuery(queryTags.build(), null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
            tagNames.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();
        return tagNames;
    }

    /**
     * Returns "-1" when the file was written and "1" when it was not or on any exception. Writes
     * one ';'-separated line per non-trashed note, latest datetimeModified first: datetimeModified,
     * title, text, checklist, priority, category name, tags, imgPath, private label.
     */
    public String exportCsv(Context context) {
        String list = "1";
        Cursor cursor = null;
        try {
            List<String> fileContent = new ArrayList<>();
            database = getReadableDatabase();
            QueryBuilder queryNotes = new QueryBuilder(noteListColumns, "Note");
            queryNotes.where(noteColumns[24] + " = 0");
            queryNotes.orderBy(noteColumns[4] + " DESC");

            cursor = database.rawQuery(queryNotes.build(), null);
            cursor.moveToFirst();
            int aux;
            // Category names are looked up once per id and cached here for the rest of the export.
            SparseArray<String> cat_names = new SparseArray<>();
            String label;
            String privateLabel = context.getString(R.string.label_private);
            String checkkEmpty = context.getString(R.string.checkitem_empty);
            String checkkSel = context.getString(R.string.checkitem_selected);
            while (!cursor.isAfterLast()) {
                StringBuilder sb = new StringBuilder("");
                sb.append(cursor.getString(0));
                sb.append(";");

                label = cursor.getString(1);
                // ';' inside a field becomes '_' and newlines in the text become '|', so each note
                // stays on one line with a fixed field count.
                if(label !=  null && !label.isEmpty()) sb.append(label.replace(";", "_"));
                sb.append(";");

                label = cursor.getString(2);
                if(label !=  null && !label.isEmpty()) sb.append(label.replace(";", "_").replace("\n", "|"));
                sb.append(";");

                // Checklist items are '|'-separated; the first character of an item is its flag
                // and the text starts at index 2. "0-milk|1-eggs" becomes the empty-item label, "
                // milk", '|', the selected label and " eggs"; any flag other than '0' counts as
                // selected.
                String items = cursor.getString(3);
                if(items != null && !items.isEmpty()) {
                    String itemSep = "|";
                    String[] itemArray = items.split("\\|");
                    for(aux = 0; aux < itemArray.length; aux++) {
                        String item = itemArray[aux];
                        if(aux > 0) sb.append(itemSep);
                        if(item.charAt(0) == '0') {
                            sb.append(checkkEmpty);
                            sb.append(" ");
                            sb.append(item.substring(2));
                        } else {
                            sb.append(checkkSel);
                            sb.append(" ");
                            sb.append(item.substring(2));
                        }
                    }
                }
                sb.append(";");

                sb.append(cursor.getString(4));
                sb.append(";");

                aux = cursor.getInt(5);
                if(cat_names.indexOfKey(aux) < 0) {
                    label = CategoryCache.getNameById(aux);
                    cat_names.put(aux, label);
                } else {
                    label = cat_names.get(aux);
                }
                if(!label.isEmpty()) sb.append(label);
                sb.append(";");

                // Stored tags may carry a leading and a trailing '|'; those are stripped and the
                // rest joined with ", ", so "|a|b|" exports as "a, b".
                label = cursor.getString(6);
                if(label != null && !label.isEmpty()) {
                    if(label.charAt(0) == '|') label = label.substring(1);
                    if(label.charAt(label.length() - 1) == '|') label = label.substring(0, label.length() - 1);
                    sb.append(label.replace("|", ", ").replace(";", "_"));
                }
                sb.append(";");

                label = cursor.getString(7);
                if(label != null) sb.append(label);
                sb.append(";");

                if(cursor.getInt(8) == 1) sb.append(privateLabel);
                fileContent.add(sb.append(";").toString());
                cursor.moveToNext();
            }
            cursor.close();
            // The result depends only on whether the file exists after writeLines returns.
            list = NoteStorage.writeLines(context, fileContent, context.getString(R.string.backup_file_csv) + ".csv").exists() ? "-1" : "1";
        } catch(Exception e) {
            e.printStackTrace();
            if(cursor != null) cursor.close();
            list = "1";
        }
        return list;
    }

    /**
     * Finds notes with more than one reminder row whose milis is -1, keeps the highest _id among
     * all reminder rows of each such note and deletes the others in one transaction. Rows arrive
     * newest first per note, so the first row of each note is kept: rows 9, 7 and 3 of one note
     * keep 9 and delete 7 and 3.
     */
    public void removeDuplicateReminders() {
        List<Long> duplicateIds = new ArrayList<>();
        database = getWritableDatabase();
        // The subquery only picks the notes; the outer query returns every reminder row of those
        // notes, whatever its milis.
        Cursor cursor = database.rawQuery("select r.idNote, r._id from reminders r join (select idNote from reminders where milis = -1 group by idNote having count(*) > 1) s where r.idNote = s.idNote order by r.idNote desc, r._id desc", null);
        cursor.moveToFirst();
        long lastNoteId = 0L;
        while (!cursor.isAfterLast()) {
            long noteId = cursor.getLong(0);
            if(noteId != lastNoteId)
                lastNoteId = noteId;
            else
                duplicateIds.add(cursor.getLong(1));
            cursor.moveToNext();
        }
        cursor.close();
        if(duplicateIds.size() > 0) {
            try {
                database.beginTransaction();
                for(long id : duplicateIds) {
                    if(id > -1L)
                        database.delete("Reminders", "_id = ?", new String[]{String.valueOf(id)});
                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Builds every table from its name and type arrays, with Note and Tags referencing Cats(_id)
     * through a FOREIGN KEY clause. The tables created here must match what onUpgrade produces
     * from any older version.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "CREATE TABLE " + "Cats" + " ( ";
        for(int i = 0; i < catColumns.length; i++)
            sql += catColumns[i] + catColumnTypes[i];
        sql += ");";
        db.execSQL(sql);
        sql = "CREATE TABLE " + "Reminders" + " ( ";
        for(int i = 0; i < reminderColumns.length; i++)
            sql += reminderColumns[i] + reminderColumnTypes[i];
        sql += ");";
        db.execSQL(sql);
        sql = "CREATE TABLE " + "Note" + " ( ";
        for(int i = 0; i < noteColumns.length; i++)
            sql += noteColumns[i] + noteColumnTypes[i];
        sql += " FOREIGN KEY (" + noteColumns[10] + ") REFERENCES " + "Cats" + " (" + catColumns[0] + "));";
        db.execSQL(sql);
        sql = "CREATE TABLE " + "Tags" + " ( ";
        for(int i = 0; i < tagColumns.length; i++)
            sql += tagColumns[i] + tagColumnTypes[i];
        sql += " FOREIGN KEY (" + tagColumns[1] + ") REFERENCES " + "Cats" + " (" + catColumns[0] + "));";
        db.execSQL(sql);
        sql = "CREATE TABLE " + "Mosaics" + " ( ";
        for(int i = 0; i < mosaicColumns.length; i++)
            sql += mosaicColumns[i] + mosaicColumnTypes[i];
        sql += ");";
        db.execSQL(sql);
        // Created empty here, as in onUpgrade: the launcher fills it on this first launch.
        AppSettings.firstLaunch = true;

        sql = "CREATE TABLE " + "RepeatReminder" + " ( ";
        for(int i = 0; i < repeatReminderColumns.length; i++)
            sql += repeatReminderColumns[i] + repeatReminderColumnTypes[i];
        sql += ");";
        db.execSQL(sql);

        sql = "CREATE TABLE " + "UriPermissions" + " ( ";
        for(int i = 0; i < uriPermissionColumns.length; i++)
            sql += uriPermissionColumns[i] + uriPermissionColumnTypes[i];
        sql += ");";
        db.execSQL(sql);
    }

    /**
     * Applies a changed reminder over an existing one, choosing by whether each repeats and
     * whether each is fixed; nothing happens when isSameAs reports no change. Each branch cancels
     * what the old kind scheduled, a pinned notification or a job, before creating the new one,
     * and pendingReload is set afterwards.
     */
    synchronized void updateNoteReminder(Reminder reminder, Reminder oldReminder) {
        database = getWritableDatabase();
        if(!reminder.isSameAs(oldReminder)) {
            if(oldReminder == null)
                oldReminder = new Reminder();
            if (oldReminder.isRepeating() != reminder.isRepeating()) {
                // From a series to a single reminder: a fixed one replaces the old row with a
                // newly pinned notification; any other one is rewritten by updateReminder under
                // reminder.getId().
                if(oldReminder.isRepeating()) {
                    if(oldReminder.hasUuid())
                        JobNotesReminder.cancelReminder(oldReminder.getUuidValue());
                    if(reminder.isFixed()) {
                        deleteReminder(oldReminder.getId());
                        int jobId = NotificationHelper.pinNote(context, getNote(reminder.getNoteId()));
                        if(jobId > -1) {
                            reminder.setJobId(jobId);
                            database.execSQL("UPDATE " + "Note" + " SET " + noteColumns[9] + " = " + insertScheduledReminder(reminder) + " WHERE " + noteColumns[0] + " = " + reminder.getNoteId() + ";");
                        }
                    } else {
                        updateReminder(reminder);
                    }
                } else {
                    // From a single reminder to a series: the old row is deleted and
                    // insertNoteReminder builds the new series and relinks the note.
                    if(oldReminder.isFixed())
                        NotificationHelper.cancelNotification(context, oldReminder.getJobId());
                    else if(oldReminder.hasUuid())
                        JobNotesReminder.cancelReminder(oldReminder.getUuidValue());
                    deleteReminder(oldReminder.getId());
                    insertNoteReminder(reminder, reminder.getNoteId());
                }
            } else {
                // Fixed to timed schedules a job and inserts a new row; timed to fixed cancels the
                // job, deletes the old row and pins a notification, storing a row only when
                // pinning returned a job id.
                if(oldReminder.isFixed() != reminder.isFixed()) {
                    if(oldReminder.isFixed()) {
                        NotificationHelper.cancelNotification(context, oldReminder.getJobId());
                        reminder.setUuid(JobNotesReminder.scheduleReminder(reminder, true).toString());
                        database.execSQL("UPDATE " + "Note" + " SET " + noteColumns[9] + " = " + insertScheduledReminder(reminder) + " WHERE " + noteColumns[0] + " = " + reminder.getNoteId() + ";");

                        int date = (int) NoteUtils.formatDateKey(reminder.getTime(), false);
                        if (date > AppSettings.furthestReminderDate)
                            AppSettings.defaultSortKey = date;
                    } else {
                        if(oldReminder.hasUuid())
                            JobNotesReminder.cancelReminder(oldReminder.getUuidValue());
                        deleteReminder(oldReminder.getId());
                        int jobId = NotificationHelper.pinNote(context, getNote(reminder.getNoteId()));
                        if (jobId > -1) {
                            reminder.setJobId(jobId);
                            database.execSQL("UPDATE " + "Note" + " SET " + noteColumns[9] + " = " + insertScheduledReminder(reminder) + " WHERE " + noteColumns[0] + " = " + reminder.getNoteId() + ";");
                        }
                    }
                } else if(reminder.isFixed()) {
                    // Still fixed: the existing notification is redrawn from the stored note under
                    // the same job id.
                    NotificationHelper.updatePinnedNotification(context, getNote(reminder.getNoteId()), reminder.getJobId());
                } else {
                    // Still timed: the old job is cancelled and updateReminder rewrites the row,
                    // scheduling a new job when the reminder carries a uuid.
                    if(oldReminder.hasUuid())
                        JobNotesReminder.cancelReminder(oldReminder.getUuidValue());
                    updateReminder(reminder);
                }
            }
            AppSettings.pendingReload = true;
        }
    }

    /**
     * Deletes the note's base rows, found by jobUUID "base", and its RepeatReminder rows;
     * occurrence rows of the series stay.
     */
    synchronized void deleteNoteReminders(long idNote) {
        database = getWritableDatabase();
        database.delete("Reminders", reminderColumns [1] + " = ? AND " + reminderColumns [7] + " = ?", new String[] {String.valueOf(idNote), "base"});
        database.delete("RepeatReminder", repeatReminderColumns[2] + " = ? ", new String[] {String.valueOf(idNote)});
    }

    /**
     * Creates a repeating reminder for a note and returns the base row id. The base row comes
     * first because the series row stores its id; the series id is then set as the interval before
     * any occurrence is inserted, so each occurrence row carries it. The first occurrence becomes
     * the note's idReminders and the base row its reminderBaseId. The reminder object ends with
     * the time and uuid of the last occurrence written.
     */
    long insertNoteReminder(Reminder reminder, long noteId) {
        database = getWritableDatabase();

        long ret = insertBaseReminder(reminder);
        reminder.setId(ret);
        long baseId = insertRepeatReminder(reminder);
        reminder.setInterval(baseId);
        database.execSQL("UPDATE " + "Reminders" + " SET " + reminderColumns [8] + " = " + baseId + " WHERE " + reminderColumns[0] + " = " + ret + ";");
        reminder.setUuid(JobNotesReminder.scheduleReminder(reminder, true).toString());
        database.execSQL("UPDATE " + "Note" + " SET " + noteColumns[9] + " = " + insertScheduledReminder(reminder) + ", " + noteColumns[20] + " = " + ret + " WHERE " + noteColumns[0] + " = " + noteId + ";");

        // Occurrences are generated up to specialDate: furthestReminderDate, or the first
        // occurrence's date key when later (then also noted in defaultSortKey), capped by the
        // series end date when one is set.
        long nextTime = reminder.getTime();
        int specialDate = AppSettings.furthestReminderDate;
        int date = (int) NoteUtils.formatDateKey(nextTime, false);
        if (date > AppSettings.furthestReminderDate) {
            AppSettings.defaultSortKey = date;
            specialDate = date;
        }
        if (reminder.getRepeatCount() > 0)
            specialDate = Math.min(reminder.getRepeatCount(), specialDate);

        long limitDate = NoteUtils.reminderBoundaryMillis(reminder.getTitle(), specialDate, false);

        // The last date written is the latest occurrence inserted, or the first one if none followed
        long lastTime = nextTime;
        nextTime = NoteUtils.nextRepeatTime(reminder.getTitle(), nextTime);

        // With steps T1, T2 and T3 from nextRepeatTime and only T1 and T2 below limitDate, rows
        // are added for T1 and T2; they are scheduled but not linked to the note.
        while(nextTime < limitDate) {
            reminder.setTime(nextTime);
            reminder.setUuid(JobNotesReminder.scheduleReminder(reminder, true).toString());
            insertScheduledReminder(reminder);
            lastTime = nextTime;
            nextTime = NoteUtils.nextRepeatTime(reminder.getTitle(), nextTime);
        }

        // lastInsertedDate and lastCheckedDate let rescheduleRepeatReminders later continue the
        // series from where this left off.
        database.execSQL("UPDATE " + "RepeatReminder" + " SET " + repeatReminderColumns[5] + " = " + (int) NoteUtils.formatDateKey(lastTime, false) + ", " + repeatReminderColumns[6] + " = " + specialDate + " WHERE " + repeatReminderColumns[0] + " = " + baseId + ";");

        return ret;
    }

    /**
     * Template row of a series: milis -2 keeps it out of the "> -2" and "> 0" filters on scheduled
     * reminders, and jobUUID "base" is what deleteNoteReminders matches. No job is scheduled for
     * it.
     */
    private long insertBaseReminder(Reminder reminder) {
        long ret;
        database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(reminderColumns [1], reminder.getNoteId());
        values.put(reminderColumns [2], reminder.getJobId());
        values.put(reminderColumns [3], -2);
        values.put(reminderColumns [4], reminder.getTimedFlag());
        values.put(reminderColumns [5], reminder.getChargingFlag());
        values.put(reminderColumns [6], reminder.getWifiFlag());
        values.put(reminderColumns [7], "base");
        ret = database.insert("Reminders", null, values);
        return ret;
    }

    /**
     * freqFormula comes from getTitle() and may not be null, as the column is NOT NULL; until
     * comes from getRepeatCount(). lastInsertedDate starts at -1 and lastCheckedDate NULL until
     * insertNoteReminder fills both.
     */
    private long insertRepeatReminder(Reminder reminder) {
        database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(repeatReminderColumns[1], reminder.getId());
        values.put(repeatReminderColumns[2], reminder.getNoteId());
        values.put(repeatReminderColumns[3], reminder.getTitle());
        values.put(repeatReminderColumns[4], reminder.getRepeatCount());
        values.put(repeatReminderColumns[5], -1);
        return database.insert("RepeatReminder", null, values);
    }

    /**
     * Writes one scheduled reminder row with its time, job id, flags, job uuid and the series id
     * from getInterval(), and returns the new row id.
     */
    private long insertScheduledReminder(Reminder reminder) {
        long ret;
        database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(reminderColumns [1], reminder.getNoteId());
        values.put(reminderColumns [2], reminder.getJobId());
        values.put(reminderColumns [3], reminder.getTime());
        values.put(reminderColumns [4], reminder.getTimedFlag());
        values.put(reminderColumns [5], reminder.getChargingFlag());
        values.put(reminderColumns [6], reminder.getWifiFlag());
        values.put(reminderColumns [7], reminder.getUuid());
        values.put(reminderColumns [8], reminder.getInterval());
        ret = database.insert("Reminders", null, values);
        return ret;
    }

    /**
     * Returns the _id of the series whose baseReminderId is the given id, or 0 when there is none.
     */
    public long getRepeatReminderId(long baseReminderId) {
        long ret;
        database = getReadableDatabase();
        QueryBuilder queryBuilder = new QueryBuilder(repeatReminderColumns, "RepeatReminder");
        queryBuilder.where(repeatReminderColumns[1] + " = " + baseReminderId);
        Cursor cursor = database.rawQuery(queryBuilder.build(), null);
        cursor.moveToFirst();
        ret = !cursor.isAfterLast() ? cursor.getLong(0) : 0;
        cursor.close();
        return ret;
    }

    /**
     * Rewrites every column except idNote of row reminder.getId(). The job is rescheduled only
     * when the reminder already has a uuid, with false as the second scheduleReminder argument
     * where inserts pass true. A date past furthestReminderDate is noted in defaultSortKey.
     */
    public synchronized void updateReminder(Reminder reminder) {
        if(reminder.hasUuid()) {
            reminder.setUuid(JobNotesReminder.scheduleReminder(reminder, false).toString());
        }
        database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(reminderColumns [2], reminder.getJobId());
        values.put(reminderColumns [3], reminder.getTime());
        values.put(reminderColumns [4], reminder.getTimedFlag());
        values.put(reminderColumns [5], reminder.getChargingFlag());
        values.put(reminderColumns [6], reminder.getWifiFlag());
        values.put(reminderColumns [7], reminder.getUuid());
        values.put(reminderColumns [8], reminder.getInterval());
        database.update("Reminders", values, "_id = ?", new String[]{String.valueOf(reminder.getId())});

        int date = (int) NoteUtils.formatDateKey(reminder.getTime(), false);
        if(date > AppSettings.furthestReminderDate)
            AppSettings.defaultSortKey = date;
    }

    /**
     * Deletes one row only; cancelling its notification or job is left to the caller.
     */
    public synchronized void deleteReminder(long idReminder) {
        database = getWritableDatabase();
        database.delete("Reminders", reminderColumns [0] + " = ?", new String[]{String.valueOf(idReminder)});
    }

    /**
     * reminderId here is a series id. The series goes only when no scheduled occurrence (milis >
     * -2) still refers to it; then the note's reminderBaseId is cleared when noteId is 0 or more,
     * and the remaining base row and the series row are deleted.
     */
    public void deleteRepeatReminder(long reminderId, long noteId) {
        int othersCount = 0;
        QueryBuilder query = new QueryBuilder(countColumn, "Reminders");
        query.where(reminderColumns[8] + " = " + reminderId);
        query.where(reminderColumns[3] + " > -2");
        database = getReadableDatabase();
        Cursor cursor = database.rawQuery(query.build(), null);
        cursor.moveToFirst();
        if(!cursor.isAfterLast())
            othersCount = cursor.getInt(0);
        cursor.close();
        if(othersCount == 0) {
            database = getWritableDatabase();
            if(noteId > -1) database.execSQL("UPDATE " + "Note" + " SET " + noteColumns[20] + " = 0 WHERE " + noteColumns[0] + " = " + noteId + ";");
            database.delete("Reminders", reminderColumns [8] + " = ?", new String[]{String.valueOf(reminderId)});
            database.delete("RepeatReminder", repeatReminderColumns[0] + " = ?", new String[]{String.valueOf(reminderId)});
        }
    }

    /**
     * getNotes replaces the saved navigation query, so it is put back afterwards. Only trashed
     * notes whose category row exists are returned, since getNotes joins Cats.
     */
    void deleteTrashedNotes(Context context) {
        List<String> parts = new ArrayList<>(1);
        parts.add(noteColumns[24] + " = 1");

        QueryBuilder savedQuery = AppSettings.sortOptionPrimary;
        for(NoteModel note : getNotes(parts, -1, -1, false))
            deleteNote(note);
        AppSettings.sortOptionPrimary = savedQuery;
    }

    /**
     * True when at least one trashed note is visible under the private filter.
     */
    boolean hasTrashedNotes(){
        return getNoteIdWhere(noteColumns[24] + " = 1") > 0;
    }

    /**
     * Deletes the note and undoes what insertNote set up: category counters and tag counts go
     * down, the current reminder's notification and job are cancelled and its row deleted, a
     * linked series is removed, and URI grants no longer referenced are released. A null note does
     * nothing.
     */
    synchronized void deleteNote(NoteModel note) {
        if(note != null) {
            database = getWritableDatabase();
            database.delete("Note", noteColumns [0] + " = ?", new String[]{ String.valueOf(note.getRowId())});
            List<String> attachments = note.getAttachmentNames();
            database.execSQL("UPDATE " + "Cats" + " SET " + catColumns[3] + " = " + catColumns[3] + " - 1" + (note.usesSecondSortKey() ? ", " + catColumns[4] + " = " + catColumns[4] + " - 1" : "") + " WHERE " + catColumns[0] + " = " + note.getStyleId() + ";");
            for (String a : attachments) {
                decrementTagCount(note.getStyleId(), a);
            }

            if(note.getUpdatedAt() > 0) {
                int jobId;
                // The job id comes from the loaded reminder when there is one, otherwise from the
                // stored row.
                if(note.hasOrigin()) jobId = note.getOrigin().getJobId();
                else jobId = getReminderJobId(note.getUpdatedAt());
                if(jobId > -1) {
                    NotificationHelper.cancelNotification(context, jobId);
                    if(note.hasOrigin() && note.getOrigin().hasUuid())
                        JobNotesReminder.cancelReminder(note.getOrigin().getUuidValue());
                }
                deleteReminder(note.getUpdatedAt());
                if(note.isArchived()) {
                    // noteId -1 skips updating the Note row, which is already deleted.
                    removeRepeatReminder(note.getArchivedAt(), -1L);
                }
            }

            if(android.os.Build.VERSION.SDK_INT >= 19) {
                List<String> uris = note.getContentUris();
                for (String s : uris) {
                    deleteUriPermission(s, Attachment.TYPE_UNKNOWN, note.getRowId());
                    if (isUriUnused(s)) {
                        try {
                            context.getContentResolver().releasePersistableUriPermission(Uri.parse(s), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        } catch (SecurityException e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * For each note the category changes, numTotal moves from the old category to the new one, the
     * new one's lastUsed is stamped, and each tag count moves too. Every id must name an existing
     * note, since its old category and tags are read through getNote.
     */
    synchronized void moveNotes(long[] idNote, int catId) {
        database = getWritableDatabase();
        for(long id : idNote) {
            NoteModel note = getNote(id);
            ContentValues values = new ContentValues();
            values.put(noteColumns [10], catId);
            database.update("Note", values, "_id = ?", new String[]{String.valueOf(id)});
            database.execSQL("UPDATE " + "Cats" + " SET " + catColumns[3] + " = " + catColumns[3] + " - 1 WHERE " + catColumns[0] + " = " + note.getStyleId() + ";");
            database.execSQL("UPDATE " + "Cats" + " SET " + catColumns[3] + " = " + catColumns[3] + " + 1, " + catColumns[8] + " = " + NoteUtils.formatDateKey(0, true) + " WHERE " + catColumns[0] + " = " + catId + ";");
            List<String> attachments = note.getAttachmentNames();
            for (String a : attachments) {
                decrementTagCount(note.getStyleId(), a);
                addTag(catId, a);
            }
        }
    }

    /**
     * Column mapping: getSize() fills noteId, getMediaType() fills type and getPosition() fills
     * tableId.
     */
    void insertUriPermission(Attachment attachment) {
        database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(uriPermissionColumns [1], attachment.getUriString());
        values.put(uriPermissionColumns [2], attachment.getSize());
        values.put(uriPermissionColumns [3], attachment.getMediaType());
        values.put(uriPermissionColumns [4], attachment.getPosition());
        database.insert("UriPermissions", null, values);
    }


    /**
     * The LIMIT 1 subquery removes a single matching row, so a URI referenced several times by the
     * same owner loses one reference per call. Only the URI is bound as a parameter; pos and
     * noteId are written into the text.
     */
    private void deleteUriPermission(String uri, int pos, long noteId) {
        database = getWritableDatabase();
        String sql = "DELETE FROM " +  "UriPermissions" + " WHERE " + uriPermissionColumns[0] + " IN " +
                " (SELECT " + uriPermissionColumns[0] + " FROM " + "UriPermissions"
                + " WHERE " + uriPermissionColumns[1] + " = ?"
                + " AND " + uriPermissionColumns[4] + " = " + pos
                + " AND " + uriPermissionColumns[2] + " = " + noteId + " LIMIT 1);";
        database.execSQL(sql, new Object[]{uri});
    }

    /**
     * Counts rows for the URI across all owners; true when none remain, which is when callers
     * release its persisted grant.
     */
    boolean isUriUnused(String uri) {
        int counter = 0;
        QueryBuilder query = new QueryBuilder(countColumn, "UriPermissions");
        query.where(uriPermissionColumns[1] + " = ?");
        database = getReadableDatabase();
        Cursor cursor = database.rawQuery(query.build(), new String[]{uri});
        cursor.moveToFirst();
        if(!cursor.isAfterLast())
            counter = cursor.getInt(0);
        cursor.close();
        return counter == 0;
    }

    /**
     * Cancels the pinned notification when the loaded reminder has a job id, deletes the row
     * idReminders points to and sets idReminders to 0. A one-time job is not cancelled here.
     */
    synchronized void removeNoteReminder(NoteModel note) {
        database = getWritableDatabase();
        if(note.hasOrigin()) {
            Reminder reminder = note.getOrigin();
            if (reminder.getJobId() > -1)
                NotificationHelper.cancelNotification(context, reminder.getJobId());
        }
        database.delete("Reminders", reminderColumns [0] + " = ?", new String[]{String.valueOf(note.getUpdatedAt())});
        database.execSQL("UPDATE " + "Note" + " SET " + noteColumns[9] + " = 0 WHERE " + noteColumns[0] + " = " + note.getRowId() + ";");
    }

    /**
     * Removes a whole series: every notification and job of its rows is cancelled, then its
     * Reminders rows and RepeatReminder row are deleted. A noteId of 0 or more also clears both
     * reminder links of that note, and baseReminderId -1 means the series is looked up by noteId.
     * The base row's uuid is skipped because it holds "base", not a job.
     */
    void removeRepeatReminder(long baseReminderId, long noteId) {
        if(noteId > -1)
            database.execSQL("UPDATE " + "Note" + " SET " + noteColumns[9] + " = 0, " +  noteColumns[20] + " = 0 WHERE " + noteColumns[0] + " = " + noteId + ";");

        long repeatReminderId;

        if(baseReminderId == -1) {
            Reminder reminder = getReminderByNote(noteId);
            baseReminderId = reminder.getId();
            // The joined row's interval is read from the base row's repeatReminderId, which is the
            // series id.
            repeatReminderId = reminder.getInterval();
        } else {
            QueryBuilder query = new QueryBuilder(idColumn, "RepeatReminder");
            query.where(repeatReminderColumns[1] + " = " + baseReminderId);
            database = getReadableDatabase();
            Cursor cursor = database.rawQuery(query.build(), null);
            cursor.moveToFirst();
            // -1 when no series has this base, in which case nothing is deleted.
            repeatReminderId = !cursor.isAfterLast() ? cursor.getLong(0) : -1;
            cursor.close();
        }

        if(repeatReminderId > -1){
            List<Reminder> reminders = new ArrayList<>();
            QueryBuilder query = new QueryBuilder(reminderColumns, "Reminders");
            query.where(reminderColumns [8] + " = " + repeatReminderId);
            database = getReadableDatabase();

            Cursor cursor = database.rawQuery(query.build(), null);
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                reminders.add(new Reminder(cursor));
                cursor.moveToNext();
            }
            cursor.close();

            for(Reminder reminder : reminders) {
                int jobId = reminder.getJobId();
                if(jobId > -1)
                    NotificationHelper.cancelNotification(context, jobId);
                if(reminder.getId() != baseReminderId && reminder.hasUuid())
                    JobNotesReminder.cancelReminder(reminder.getUuidValue());
            }

            database.delete("Reminders", reminderColumns [8] + " = ?", new String[]{String.valueOf(repeatReminderId)});
            database.delete("RepeatReminder", repeatReminderColumns[0] + " = ?", new String[]{String.valueOf(repeatReminderId)});
        }

    }



    /**
     * Turns an occurrence into a standalone reminder: it is rescheduled, its jobId and
     * repeatReminderId are set to 0, and the note points at it. Its former series, from
     * getInterval(), is then removed by deleteRepeatReminder if no other occurrence is left;
     * detaching first keeps this row out of that count.
     */
    public void updateReminderForNote(Reminder reminder, long noteId) {
        long repeatReminderId = reminder.getInterval();
        database = getWritableDatabase();
        String jobParams = JobNotesReminder.scheduleReminder(reminder, true).toString();
        // The job id text is written between single quotes inside the statement.
        database.execSQL("UPDATE " + "Reminders" + " SET " + reminderColumns [3] + " = " + reminder.getTime() + ", " + reminderColumns [2] + " = " + 0 + ", " + reminderColumns [7] + " = " + '\'' + jobParams + '\'' + ", " + reminderColumns [8] + " = " + 0 + " WHERE " + reminderColumns[0] + " = " + reminder.getId() + ";");
        database.execSQL("UPDATE " + "Note" + " SET " + noteColumns[9] + " = " + reminder.getId() + " WHERE " + noteColumns[0] + " = " + noteId + ";");

        if(repeatReminderId > 0)
            deleteRepeatReminder(repeatReminderId, noteId);
    }

    /**
     * Replaces the note's reminder row with one for a newly pinned notification; the new row is
     * inserted and linked only when pinNote returns a job id of 0 or more.
     */
    public void attachReminder(NoteModel note) {
        database = getWritableDatabase();
        deleteReminder(note.getUpdatedAt());
        int jobId = NotificationHelper.pinNote(context, note);
        Reminder reminder = note.getOrigin();
        if(jobId > -1) {
            reminder.setJobId(jobId);
            database.execSQL("UPDATE " + "Note" + " SET " + noteColumns[9] + " = " + insertScheduledReminder(reminder) + " WHERE " + noteColumns[0] + " = " + reminder.getNoteId() + ";");
        }
    }

    /**
     * Schedules a one-time job, stores the row, links it as the note's current reminder and
     * returns its id.
     */
    long insertReminderForNote(Reminder reminder, long noteId) {
        database = getWritableDatabase();
        reminder.setUuid(JobNotesReminder.scheduleReminder(reminder, true).toString());
        long ret = insertScheduledReminder(reminder);
        database.execSQL("UPDATE " + "Note" + " SET " + noteColumns[9] + " = " + ret + " WHERE " + noteColumns[0] + " = " + noteId + ";");
        int date = (int) NoteUtils.formatDateKey(reminder.getTime(), false);
        if (date > AppSettings.furthestReminderDate)
            AppSettings.defaultSortKey = date;
        return ret;
    }

    // Drops finished reminders of the note and points it to its next pending one
    Reminder refreshNoteReminder(long noteId) {
        database = getWritableDatabase();
        // Removes the note's rows with a positive time that either have an empty jobUUID or lie in
        // the past with charging and wifi both 0; past rows waiting on charging or wifi stay, and
        // base rows (milis -2) are never matched.
        database.delete("Reminders", "idNote = ? AND milis > ? AND (jobUUID = ? OR (milis < ? AND charging = ? AND wifi = ?))",
                new String[]{String.valueOf(noteId), "0", "", String.valueOf(new Date().getTime()), "0", "0"});
        // The earliest positive time left becomes the note's current reminder.
        QueryBuilder query = new QueryBuilder(reminderColumns, "Reminders");
        query.where(reminderColumns[1] + " = " + noteId);
        query.where(reminderColumns[3] + " > 0");
        query.orderBy(reminderColumns[3] + " ASC");
        query.limit(1);
        database = getReadableDatabase();
        Reminder reminder = null;
        Cursor cursor = database.rawQuery(query.build(), null);
        cursor.moveToFirst();
        if(!cursor.isAfterLast())
            reminder = new Reminder(cursor);
        cursor.close();
        String reminderValue;
        if(reminder != null) {
            reminderValue = String.valueOf(reminder.getId());
        } else {
            deleteNoteReminders(noteId);
            // No pending occurrence is left, so the note's series rows are dropped. This text
            // widens the SET clause so that idReminders and reminderBaseId both get 0 in one
            // statement, matching the "= 0" tests elsewhere.
            reminderValue = "0, reminderBaseId = 0";
        }
        database.execSQL("UPDATE " + "Note" + " SET " + noteColumns[9] + " = " + reminderValue + " WHERE " + noteColumns[0] + " = " + noteId + ";");
        return reminder;
    }

    /**
     * A positive defaultSortKey means some scheduled reminder lies past furthestReminderDate.
     * Series are extended first, then the new furthest date is stored and the marker cleared; the
     * order matters because rescheduleRepeatReminders compares series ends with the old value.
     */
    void processPendingReminderIds(Context context) {
        int date = AppSettings.defaultSortKey;
        if(date > 0) {
            rescheduleRepeatReminders(date, AppSettings.furthestReminderDate);
            AppSettings.setFurthestReminder(context, AppSettings.defaultSortKey);
            AppSettings.defaultSortKey = 0;
        }
    }


    /**
     * Extends each series not yet generated up to specialDate whose end is open (-1) or not before
     * currentFurthest. Occurrences continue after the last generated date up to specialDate, or
     * the series end when earlier: with end U below specialDate S the limit is U, while an end of
     * -1 makes Math.min return -1, which is replaced by S.
     */
    public void rescheduleRepeatReminders(int specialDate, int currentFurthest) {

        List<Reminder> reminders = new ArrayList<>();

        QueryBuilder query = new QueryBuilder(repeatReminderJoinColumns, "Reminders r JOIN RepeatReminder rr ON r._id = rr.baseReminderId");
        query.where(repeatReminderColumns[4] + " = -1 OR " + repeatReminderColumns[4] + " >= " + currentFurthest);
        query.where(repeatReminderColumns[6] + " < " + specialDate);
        database = getReadableDatabase();
        Cursor cursor = database.rawQuery(query.build(), null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            reminders.add(new Reminder(cursor));
            cursor.moveToNext();
        }
        cursor.close();

        int currentLimit;
        long limitDate;
        long baseTime, nextTime, lastTime;

        for(Reminder reminder : reminders) {
            baseTime = NoteUtils.reminderBoundaryMillis(reminder.getTitle(), (int) reminder.getEndTime(), true);
            currentLimit = Math.min(reminder.getRepeatCount(), specialDate);
            currentLimit = currentLimit == -1 ? specialDate : currentLimit;
            limitDate = NoteUtils.reminderBoundaryMillis(reminder.getTitle(), currentLimit, false);

            lastTime = baseTime;
            // A step is taken only when its time is below the limit; if none is, lastTime stays at
            // the start and lastInsertedDate is rewritten with the same day.
            for(; NoteUtils.nextRepeatTime(reminder.getTitle(), baseTime) < limitDate; baseTime = nextTime) {
                nextTime = NoteUtils.nextRepeatTime(reminder.getTitle(), baseTime);
                reminder.setTime(nextTime);
                reminder.setUuid(JobNotesReminder.scheduleReminder(reminder, true).toString());
                insertScheduledReminder(reminder);
                lastTime = nextTime;
            }

            // The series row is found through getInterval(), the series id carried in the base
            // row's repeatReminderId.
            database.execSQL("UPDATE " + "RepeatReminder" + " SET " + repeatReminderColumns[5] + " = " + (int) NoteUtils.formatDateKey(lastTime, false) + ", " + repeatReminderColumns[6] + " = " + currentLimit + " WHERE " + repeatReminderColumns[0] + " = " + reminder.getInterval() + ";");

        }

    }


    /**
     * Fills sortTitle, sortText and sortList for notes whose sortTitle is NULL. The checklist
     * drops its first two characters only when longer than two, the same prefix exportCsv skips.
     * All updates share one transaction, rolled back on any exception.
     */
    void fillMissingSortKeys() {
        database = getWritableDatabase();
        QueryBuilder queryNotes = new QueryBuilder(noteSearchColumns, "Note");
        queryNotes.where(noteColumns[16] + " IS NULL");
        queryNotes.orderBy(noteColumns[0] + " DESC");
        Cursor cursor = database.rawQuery(queryNotes.build(), null);
        cursor.moveToFirst();
        try {
            database.beginTransaction();
            while (!cursor.isAfterLast()) {
                ContentValues values = new ContentValues(3);
                values.put(noteColumns[16], NoteUtils.sortKey(cursor.getString(1)));
                values.put(noteColumns[17], NoteUtils.sortKey(cursor.getString(2)));
                String items = cursor.getString(3);
                if(items != null && items.length() > 2) items = items.substring(2);
                values.put(noteColumns[18], NoteUtils.sortKey(items));
                database.update("Note", values, "_id = ?", new String[]{cursor.getString(0)});
                cursor.moveToNext();
            }
            database.setTransactionSuccessful();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
        cursor.close();
    }

    /**
     * With release set and API 19 or later, the persisted grant of every stored URI is released,
     * ignoring a SecurityException for one not held; the table is emptied either way.
     */
    void clearUriPermissions(Context context, boolean release) {
        database = getWritableDatabase();
        if(release && android.os.Build.VERSION.SDK_INT >= 19) {
            QueryBuilder query = new QueryBuilder(new String[] { uriPermissionColumns[1] }, "UriPermissions");
            Cursor cursor = database.rawQuery(query.build(), null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String uri = cursor.getString(0);
                try {
                    context.getContentResolver().releasePersistableUriPermission(Uri.parse(uri), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (SecurityException e) {
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        database.execSQL("DELETE FROM " +  "UriPermissions");
    }

    /**
     * Brings reminder rows, jobs and notifications back in line with the notes. Dangling series
     * are fixed first; then rows with an empty jobUUID that have a job id of 0 or less or a
     * positive time are deleted, as are the rows of notes with idReminders 0. Each note still
     * linked is then checked: a missing row clears the link, a fixed reminder gets its
     * notification shown again if inactive, and a timed one is handled by its time.
     */
    public void refreshReminders() {
        cleanDanglingReminders();
        database = getWritableDatabase();
        database.delete("Reminders", reminderColumns [7] + " = '' AND (" + reminderColumns [2] + " <= ? OR " + reminderColumns [3] + " > 0)", new String[]{"0"});
        database.execSQL("DELETE FROM " + "Reminders" + " WHERE " + reminderColumns[0] + " IN (SELECT r." + reminderColumns[0] + " FROM " + "Reminders" + " r JOIN " + "Note" + " n ON r." + reminderColumns [1] + " = n." + noteColumns[0] + " where n." + noteColumns[9] + " = 0)");

        List<String> parts = new ArrayList<>(1);
        parts.add(noteColumns[9] + " > " + 0);
        // getNotes with isFavorite false replaces the primary saved query, so it is restored right
        // after.
        QueryBuilder savedQuery = AppSettings.sortOptionPrimary;
        List<NoteModel> notes = getNotes(parts, -1, 0, false);
        AppSettings.sortOptionPrimary = savedQuery;
        for(NoteModel note : notes) {
            Reminder reminder = getReminder(note.getUpdatedAt());
            if(reminder == null) {
                ContentValues values = new ContentValues();
                values.put(noteColumns[9], 0);
                database.update("Note", values, "_id = ?", new String[]{String.valueOf(note.getRowId())});
            } else if(reminder.isFixed()) {
                if(!NotificationHelper.isNotificationActive(context, reminder.getJobId())){
                    NotificationHelper.showPinnedNotification(context, note, reminder.getJobId(), false);
                }
            } else {
                long now = new Date().getTime();
                // Future reminders get a new job whose uuid replaces the stored one. Ones after
                // NoteUtils.todayOffsetMillis(-7, 0) fire now, or through a job 800 ms from now
                // when isConstrained() holds; older ones are deleted and unlinked from the note.
                if(reminder.getTime() > now) {
                    UUID jobId = JobNotesReminder.rescheduleReminder(reminder, true);
                    ContentValues values = new ContentValues();
                    values.put(reminderColumns [7], jobId.toString());
                    values.put(reminderColumns [2], 0);
                    database.update("Reminders", values, "_id = ?", new String[]{String.valueOf(reminder.getId())});
                } else if(reminder.getTime() > NoteUtils.todayOffsetMillis(-7, 0)) {
                    if(reminder.isConstrained()) {
                        reminder.setTime(now + 800);
                        UUID jobId = JobNotesReminder.rescheduleReminder(reminder, false);
                        ContentValues values = new ContentValues();
                        values.put(reminderColumns [7], jobId.toString());
                        values.put(reminderColumns [2], 0);
                        database.update("Reminders", values, "_id = ?", new String[]{String.valueOf(reminder.getId())});
                    } else {
                        NotificationHelper.showReminderNotification(context, note.getRowId(), false);
                    }
                } else {
                    database.delete("Reminders", reminderColumns [0] + " = ?", new String[] {String.valueOf(reminder.getId())});
                    ContentValues values = new ContentValues();
                    values.put(noteColumns[9], 0);
                    database.update("Note", values, "_id = ?", new String[]{String.valueOf(note.getRowId())});
                }
            }
        }

    }


    /**
     * Returns the note's _idCat, or -1 when no note has this id; runs on the database as last
     * opened.
     */
    private long getNoteCategoryId(long idNote) {
        long cat = -1;
        QueryBuilder queryBuilder = new QueryBuilder(catIdColumn, "Note");
        queryBuilder.where(noteColumns[0] + " = " + idNote);
        Cursor cursor = database.rawQuery(queryBuilder.build(), null);
        cursor.moveToFirst();
        if(!cursor.isAfterLast()) {
            cat = cursor.getInt(0);
        }
        cursor.close();
        return cat;
    }

    /**
     * Checks the stored images and videos of all notes and returns "missing/checked", or an empty
     * string when nothing is missing. imgPath and mediaType are parallel '|'-separated lists; an
     * entry with no type, noType or imgType is checked with fileExists, videoEntryType or
     * videoItemType with contentExists, and other types are skipped and not counted. Two missing
     * of five checked gives "2/5".
     */
    String countMissingImages() {
        String missing = "";
        database = getReadableDatabase();

        QueryBuilder queryBuilder = new QueryBuilder(imgColumns, "Note");
        queryBuilder.where(noteColumns[12] + " NOT NULL");
        // SQLite reads a negative limit as no limit.
        queryBuilder.limit(-1);
        Cursor cursor = database.rawQuery(queryBuilder.build(), null);
        cursor.moveToFirst();
        int total = 0;
        int check = 0;
        boolean missingImg;
        String noType = String.valueOf(0);
        String imgType = String.valueOf(1);
        String videoEntryType = String.valueOf(10);
        String videoItemType = String.valueOf(11);
        while (!cursor.isAfterLast()) {
            String str1 = cursor.getString(0);
            String str2 = cursor.getString(1);
            if(!str1.isEmpty()) {
                String imgUris[] = str1.split("\\|");
                String mediaType[] = null;
                if(str2 != null && !str2.isEmpty())
                    mediaType = str2.split("\\|");
                for(int a = 0; a < imgUris.length; a++) {
                    if((mediaType == null || "".equals(mediaType[a]) || noType.equals(mediaType[a]))) {
                        missingImg = !MediaThumbnails.fileExists(context, imgUris[a]);
                        ++check;
                        if(missingImg)
                            ++total;
                    } else if(imgType.equals(mediaType[a])) {
                        missingImg = !MediaThumbnails.fileExists(context, imgUris[a]);
                        ++check;
                        if(missingImg)
                            ++total;
                    } else if(videoEntryType.equals(mediaType[a]) || videoItemType.equals(mediaType[a])) {
                        missingImg = !MediaThumbnails.contentExists(context, imgUris[a]);
                        ++check;
                        if(missingImg)
                            ++total;
                    }
                }
            }
            cursor.moveToNext();
        }
        cursor.close();
        if(total > 0) {
            missing = String.valueOf(total) + '/' + check;
        }
        return missing;
    }

    /**
     * Drops and recreates every table. The grants are released before UriPermissions is dropped
     * because clearUriPermissions reads the URIs from it; firstLaunch ends true, as after onCreate
     * on a new file.
     */
    public void resetDatabase() {
        database = getWritableDatabase();
        database.execSQL("DROP TABLE " + "Tags");
        database.execSQL("DROP TABLE " + "Note");
        database.execSQL("DROP TABLE " + "Reminders");
        database.execSQL("DROP TABLE " + "Cats");
        database.execSQL("DROP TABLE " + "Mosaics");
        database.execSQL("DROP TABLE " + "RepeatReminder");
        clearUriPermissions(context, true);
        database.execSQL("DROP TABLE " + "UriPermissions");
        this.onCreate(database);
        AppSettings.firstLaunch = true;
    }

    /**
     * Reads notes.dnnm from a folder derived from the storage path and passes its lines to
     * importCsv.
     */
    String importNotesFile(Context context) {
        NoteStorage.initStoragePath(context);
        return importCsv(context, NoteStorage.readLinesFromFile(context, "notes.dnnm", NoteStorage.storagePath.replace("manager", "s")));
    }

    /**
     * Imports categories and notes from lines split on U+058D: lines before "***" are categories,
     * the rest notes; without "***" indexOf gives -1, the category loop does not run and every
     * line is read as a note. Category references are the file's own ids, mapped to local ids in
     * cats. Returns an empty string on success, an error tag otherwise, or "PathFileException"
     * when there are no lines.
     */
    String importCsv(Context context, List<String> newLines) {
        CategoryCache.loadCategories(getInstance(context));
        if (newLines != null && !newLines.isEmpty()) {
            String ret = "";
            database = getWritableDatabase();

            int separatorIndex = newLines.indexOf("***");
            Map<String, Integer> cats = new HashMap<>();
            Map<String, String> parent = new HashMap<>();
            Map<String, String> labels = new HashMap<>();

            String[] cols;
            for(int aux = 0; aux < separatorIndex; aux++){
                cols = newLines.get(aux).split("\u058d");
                // A category with the same name as an existing one is merged: its note count is
                // added to numTotal, and image, initials or bgColorId fill fields the existing one
                // lacks. A count that is not a number stops with "CategoryException"; rows written
                // before it stay, as no transaction is open.
                int catId = CategoryCache.findIdByName(cols[1]);
                if (catId > -1){
                    cats.put(cols[0], catId);

                    try {
                        int noteCount = Integer.parseInt(cols[3]);
                        if(noteCount > 0){
                            database.execSQL("UPDATE " + "Cats" + " SET " + catColumns[3] + " = " + catColumns[3] + " + " + noteCount + " WHERE " + catColumns[0] + " = " + catId + ";");
                        }
                    } catch (NumberFormatException e) {
                        ret = "CategoryException";
                        break;
                    }
                    if(cols.length > 8) {
                        NoteItem existing = CategoryCache.getCategory(catId);
                        ContentValues val = new ContentValues();
                        if (!existing.hasText() && !cols[5].isEmpty()) {
                            val.put(catColumns[6], cols[5]);
                            val.put(catColumns[7], cols[6]);
                        } else if(!existing.hasSummary() && !cols[8].isEmpty())
                            val.put(catColumns[9], cols[8]);
                        if(!existing.hasSortKey() && !cols[9].equals("-1"))
                            val.put(catColumns[10], cols[9]);
                        if(val.size() > 0)
                            database.update("Cats", val, "_id = ?", new String[]{String.valueOf(catId)});
                    }
                } else {
                    // Category fields by position: 0 file id, 1 name, 2 colorId, 3 note count, 4
                    // iconName, 5 imgPath, 6 mediaType, 7 lastUsed, 8 initials, 9 bgColorId, 10
                    // parent's file id or -1, 11 '|'-separated subfolder file ids, 12 isPrivate.
                    // Shorter lines get defaults. parentId and subfoldersIds start empty and are
                    // filled in the next pass, once every referenced category has a local id.
                    ContentValues values = new ContentValues();
                    values.put(catColumns [1], cols[1]);
                    values.put(catColumns [2], cols[2]);
                    values.put(catColumns [3], cols[3]);
                    values.put(catColumns [4], 0);
                    if(cols.length > 4) {
                        values.put(catColumns [5], cols[4]);
                        values.put(catColumns [6], cols[5]);
                        values.put(catColumns [7], cols[6]);
                        values.put(catColumns [8], cols[7]);
                        if(cols.length > 8) {
                            values.put(catColumns [9], cols[8]);
                            values.put(catColumns [10], cols[9]);
                            values.put(catColumns [11], -1);
                            values.put(catColumns [12], "");
                            values.put(catColumns [13], cols[12]);
                            
                            if(!cols[10].equals("-1"))
                                parent.put(cols[0], cols[10]);
                            if(!cols[11].isEmpty())
                                labels.put(cols[0], cols[11]);
                        } else {
                            values.put(catColumns [9], "");
                            values.put(catColumns [10], -1);
                            values.put(catColumns [11], -1);
                            values.put(catColumns [12], "");
                            values.put(catColumns [13], 0);
                        }
                    } else {
                        values.put(catColumns [5], "");
                        values.put(catColumns [6], "");
                        values.put(catColumns [7], -1);
                        values.put(catColumns [8], NoteUtils.formatDateKey(0, true));
                        values.put(catColumns [9], "");
                        values.put(catColumns [10], -1);
                        values.put(catColumns [11], -1);
                        values.put(catColumns [12], "");
                        values.put(catColumns [13], 0);
                    }
                    long id = database.insert("Cats", null, values);
                    cats.put(cols[0], (int) id);
                }
            }

            // Second pass: the cache is reloaded so collectSubfolders sees the new rows. Parent
            // updates are queued and run only after every reference resolves, so an unknown file
            // id, which unboxes a null and throws, leaves every parentId unchanged and returns
            // "SubCategoryException".
            if(ret.isEmpty() && !parent.isEmpty()) {
                CategoryCache.loadCategories(getInstance(context));
                List<String> queries = new ArrayList<>();
                Map<Integer, String> allSubfolders = new HashMap<>();
                try {
                    String cat_ref;
                    int cat_id, local_parent_ref;
                    for (String cat_id_ref : parent.keySet()) {
                        cat_id = cats.get(cat_id_ref);
                        local_parent_ref = cats.get(parent.get(cat_id_ref));
                        queries.add("UPDATE " + "Cats" + " SET " + catColumns[11] + " = " + local_parent_ref + " WHERE " + catColumns[0] + " = " + cat_id + ";");
                        allSubfolders = collectSubfolders(allSubfolders, local_parent_ref, cat_id);
                        if (labels.containsKey(cat_id_ref)) {
                            cat_ref = labels.get(cat_id_ref);
                            cols = cat_ref.split("\\|");
                            for (String labelId : cols) {
                                if (!labelId.isEmpty())
                                    allSubfolders = collectSubfolders(allSubfolders, local_parent_ref, cats.get(labelId));
                            }
                        }
                    }
                    for (String s : queries)
                        database.execSQL(s);
                    if (allSubfolders.size() > 0) {
                        for (Integer id : allSubfolders.keySet()) {
                            database.execSQL("UPDATE " + "Cats" + " SET " + catColumns[12] + " = '" + allSubfolders.get(id) + "' WHERE " + catColumns [0] + " = " + id + ";");
                        }
                    }
                } catch(Exception e) {
                    ret = "SubCategoryException";
                }
            }

            if(ret.isEmpty()) {
                try {
                    // Deletes notes whose trashed value is the empty string, the value an imported
                    // line can carry until the update after this block turns it into 0.
                    database.execSQL("DELETE FROM " + "Note" + " WHERE " + noteColumns[24] + " = ''");
                    database.beginTransaction();
                    // Note fields by position: 0 to dateCreated and dateModified, 1 to both
                    // datetime columns, 2 title, 3 text with U+205E turned back into newlines, 5
                    // category file id, 6 tags, 7 imgPath, 8 mediaType, 9 private, 10 sortTitle,
                    // 11 mosaicLayout, 12 priority, 13 and 14 title and text style, 15 trashed, 16
                    // separator. All notes share one transaction; a short line or other exception
                    // rolls them all back and returns "ParseException" with the message.
                    for (int aux = separatorIndex + 1; aux < newLines.size(); aux++) {
                        String b = newLines.get(aux);
                        List<String> cols2 = NoteUtils.splitKeepEmpty(b, "\u058d");
                        ContentValues values = new ContentValues();
                        values.put(noteColumns[1], cols2.get(0));
                        values.put(noteColumns[2], cols2.get(0));
                        values.put(noteColumns[3], cols2.get(1));
                        values.put(noteColumns[4], cols2.get(1));
                        values.put(noteColumns[5], cols2.get(2));
                        String desc = cols2.get(3).replace("\u205e", "\n");
                        values.put(noteColumns[6], desc);
                        values.put(noteColumns[8], cols2.get(12));
                        values.put(noteColumns [10], cats.get(cols2.get(5)));
                        values.put(noteColumns[11], cols2.get(6));
                        values.put(noteColumns[12], cols2.get(7));
                        values.put(noteColumns[13], "0");
                        values.put(noteColumns[14], cols2.get(9));
                        values.put(noteColumns[15], cols2.get(8));
                        values.put(noteColumns[16], cols2.get(10));
                        values.put(noteColumns[17], NoteUtils.sortKey(desc));
                        values.put(noteColumns[18], NoteUtils.sortKey(null));
                        values.put(noteColumns[19], cols2.get(11));
                        values.put(noteColumns[20], 0);
                        if (cols2.size() > 13) {
                            values.put(noteColumns[21], cols2.get(13));
                            values.put(noteColumns[22], cols2.get(14));
                        } else {
                            values.put(noteColumns[21], "");
                            values.put(noteColumns[22], "");
                        }
                        values.put(noteColumns[23], "");
                        if (cols2.size() > 15)
                            values.put(noteColumns[24], cols2.get(15));
                        else
                            values.put(noteColumns[24], 0);
                        if(cols2.size() > 16)
                            values.put(noteColumns[26], cols2.get(16));
                        // pos -1 marks the imported rows; the UPDATE after the transaction sets
                        // their pos to their own _id without touching existing notes.
                        values.put(noteColumns[25], -1);

                        database.insert("Note", null, values);
                    }
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    ret = "ParseException: " + e.getMessage();
                    e.printStackTrace();
                } finally {
                    database.endTransaction();
                }
                database.execSQL("UPDATE " + "Note" + " SET " + noteColumns[24] + " = 0 WHERE " + noteColumns[24] + " = ''");
                database.execSQL("UPDATE " + "Note" + " SET " + noteColumns[25] + " = " + noteColumns[0] + " WHERE " + noteColumns[25] + " = -1");

                // Tag counts are added per imported note in a separate transaction after leading
                // and trailing '|' are stripped; category note counts were already raised from the
                // category lines.
                if(ret.isEmpty()) {

                    try {
                        database.beginTransaction();
                        for(int aux = separatorIndex + 1; aux < newLines.size(); aux++) {
                            String b = newLines.get(aux);
                            List<String> cols2 = NoteUtils.splitKeepEmpty(b, "\u058d");
                            String tags = cols2.get(6);
                            if(tags != null && !tags.isEmpty()) {
                                if(tags.charAt(0) == '|') tags = tags.substring(1);
                                if(tags.charAt(tags.length() - 1) == '|') tags = tags.substring(0, tags.length() - 1);
                                for(String s : tags.split("\\|"))
                                    addTag(cats.get(cols2.get(5)), s);
                            }
                        }

                        database.setTransactionSuccessful();
                    } catch (Exception e) {
                        ret = "TagException: " + e.getMessage();
                        e.printStackTrace();
                    } finally {
                        database.endTransaction();
                    }
                }
            }

            return ret;
        }

        return "PathFileException";
    }

    /**
     * Runs on every open and turns write-ahead logging off, keeping the database in
     * rollback-journal mode.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        db.disableWriteAheadLogging();
    }

    /**
     * Each step tests oldVersion < n, so an old file passes through every later step in order;
     * from version 4 the steps for 5, 6, 8, 9, 10, 11 and 12 run. The column arrays always
     * describe the newest schema, so a table created here already has every later column.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        boolean createMosaics = false, createUri = false;

        if(oldVersion == 1) {
            db.execSQL("ALTER TABLE " + "Note" + " ADD COLUMN " + noteColumns [15] + " INTEGER;");
        }
        if(oldVersion < 3) {
            db.execSQL("ALTER TABLE " + "Reminders" + " ADD COLUMN " + reminderColumns [7] + " TEXT;");
        }
        if(oldVersion < 4) {
            db.execSQL("ALTER TABLE " + "Note" + " ADD COLUMN " + noteColumns [16] + " TEXT;");
            db.execSQL("ALTER TABLE " + "Note" + " ADD COLUMN " + noteColumns [17] + " TEXT;");
            db.execSQL("ALTER TABLE " + "Note" + " ADD COLUMN " + noteColumns [18] + " TEXT;");
        }
        if(oldVersion < 5) {
            db.execSQL("ALTER TABLE " + "Note" + " ADD COLUMN " + noteColumns [19] + " TEXT;");
            // createMosaics and createUri record tables created in this run from the current
            // arrays; the step for 10 then skips adding bigFactor or tableId, which those tables
            // already have.
            String sql = "CREATE TABLE " + "Mosaics" + " ( ";
            for(int i = 0; i < mosaicColumns.length; i++)
                sql += mosaicColumns[i] + mosaicColumnTypes[i];
            sql += ");";
            db.execSQL(sql);
            AppSettings.firstLaunch = true;
            createMosaics = true;
        }
        if(oldVersion < 6) {
            db.execSQL("ALTER TABLE " + "Note" + " ADD COLUMN " + noteColumns [20] + " INTEGER;");
            db.execSQL("ALTER TABLE " + "Reminders" + " ADD COLUMN " + reminderColumns [8] + " INTEGER;");
            String sql = "CREATE TABLE " + "RepeatReminder" + " ( ";
            for(int i = 0; i < repeatReminderColumns.length; i++)
                sql += repeatReminderColumns[i] + repeatReminderColumnTypes[i];
            sql += ");";
            db.execSQL(sql);
            // Existing rows get 0 in reminderBaseId and repeatReminderId, the value the rest of
            // the class reads as no link.
            ContentValues values = new ContentValues();
            values.put(noteColumns [20], 0);
            db.update("Note", values, "", null);
            ContentValues values2 = new ContentValues();
            values2.put(reminderColumns [8], 0);
            db.update("Reminders", values2, "", null);
        }
        if(oldVersion < 8) {
            db.execSQL("ALTER TABLE " + "Note" + " ADD COLUMN " + noteColumns [21] + " TEXT;");
            db.execSQL("ALTER TABLE " + "Note" + " ADD COLUMN " + noteColumns [22] + " TEXT;");
            db.execSQL("ALTER TABLE " + "Note" + " ADD COLUMN " + noteColumns [23] + " TEXT;");
            // Existing rows get empty strings rather than NULL in the new text columns.
            db.execSQL("UPDATE " + "Note" + " SET " + noteColumns [21] + " = ''");
            db.execSQL("UPDATE " + "Note" + " SET " + noteColumns [22] + " = ''");
            db.execSQL("UPDATE " + "Note" + " SET " + noteColumns [23] + " = ''");
        }
        if(oldVersion < 9) {
            String sql = "CREATE TABLE " + "UriPermissions" + " ( ";
            for(int i = 0; i < uriPermissionColumns.length; i++)
                sql += uriPermissionColumns[i] + uriPermissionColumnTypes[i];
            sql += ");";
            db.execSQL(sql);
            createUri = true;
        }
        if(oldVersion < 10) {
            db.execSQL("ALTER TABLE " + "Cats" + " ADD COLUMN " + catColumns [5] + " TEXT;");
            db.execSQL("ALTER TABLE " + "Cats" + " ADD COLUMN " + catColumns [6] + " TEXT;");
            db.execSQL("ALTER TABLE " + "Cats" + " ADD COLUMN " + catColumns [7] + " INTEGER;");
            db.execSQL("ALTER TABLE " + "Cats" + " ADD COLUMN " + catColumns [8] + " INTEGER;");
            db.execSQL("UPDATE " + "Cats" + " SET " + catColumns [5] + " = ''");
            db.execSQL("UPDATE " + "Cats" + " SET " + catColumns [6] + " = ''");
            db.execSQL("UPDATE " + "Cats" + " SET " + catColumns [7] + " = -1");
            // Existing categories get empty image fields, mediaType -1 and a constant lastUsed
            // value; existing notes start untrashed.
            db.execSQL("UPDATE " + "Cats" + " SET " + catColumns [8] + " = 202001131730");

            db.execSQL("ALTER TABLE " + "Note" + " ADD COLUMN " + noteColumns [24] + " INTEGER;");
            db.execSQL("UPDATE " + "Note" + " SET " + noteColumns [24] + " = 0");
            if(!createMosaics)
                db.execSQL("ALTER TABLE " + "Mosaics" + " ADD COLUMN " + mosaicColumns [5] + " TEXT;");
            if(!createUri) {
                db.execSQL("ALTER TABLE " + "UriPermissions" + " ADD COLUMN " + uriPermissionColumns[4] + " INTEGER;");
                db.execSQL("UPDATE " + "UriPermissions" + " SET " + uriPermissionColumns[4] + " = 0");
            }
        }
        if(oldVersion < 11) {
            db.execSQL("ALTER TABLE " + "Cats" + " ADD COLUMN " + catColumns [9] + " TEXT;");
            db.execSQL("ALTER TABLE " + "Cats" + " ADD COLUMN " + catColumns [10] + " INTEGER;");
            db.execSQL("ALTER TABLE " + "Cats" + " ADD COLUMN " + catColumns [11] + " INTEGER;");
            db.execSQL("ALTER TABLE " + "Cats" + " ADD COLUMN " + catColumns [12] + " TEXT;");
            db.execSQL("ALTER TABLE " + "Cats" + " ADD COLUMN " + catColumns [13] + " INTEGER;");
            db.execSQL("UPDATE " + "Cats" + " SET " + catColumns [9] + " = ''");
            db.execSQL("UPDATE " + "Cats" + " SET " + catColumns [10] + " = -1");
            db.execSQL("UPDATE " + "Cats" + " SET " + catColumns [11] + " = -1");
            db.execSQL("UPDATE " + "Cats" + " SET " + catColumns [12] + " = ''");
            db.execSQL("UPDATE " + "Cats" + " SET " + catColumns [13] + " = 0");
            // pos starts equal to _id, so existing notes keep the order of their ids.
            db.execSQL("ALTER TABLE " + "Note" + " ADD COLUMN " + noteColumns [25] + " INTEGER;");
            db.execSQL("UPDATE " + "Note" + " SET " + noteColumns [25] + " = " + noteColumns [0]);
        }
        if(oldVersion < 12) {
            db.execSQL("ALTER TABLE " + "Note" + " ADD COLUMN " + noteColumns [26] + " TEXT;");
            db.execSQL("UPDATE " + "Note" + " SET " + noteColumns [26] + " = ''");
        }
    }


    /**
     * Adjusts numArchived of the note's current category by one when usesSecondSortKey() differs
     * between versions: down when it turned off, up when it turned on. Null notes or an unchanged
     * flag do nothing; runs on the database as last opened.
     */
    private void updateArchivedCount(NoteModel oldNote, NoteModel note) {
        if(oldNote != null && note != null && oldNote.usesSecondSortKey() != note.usesSecondSortKey()) {
            database.execSQL("UPDATE " + "Cats" + " SET " + catColumns[4] + " = " + catColumns[4] + (oldNote.usesSecondSortKey() && !note.usesSecondSortKey() ? " - 1" : " + 1") + " WHERE " + catColumns[0] + " = " + note.getStyleId() + ";");
        }
    }


}
