package com.belrafen.notemanager.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import com.belrafen.notemanager.utils.AppSettings;
import com.belrafen.notemanager.utils.CategoryCache;
import com.belrafen.notemanager.utils.NoteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NoteModel {

    /**
     * Database row id; stays 0 until read from the cursor or set by setRowId.
     */
    private long rowId = 0;
    private String title = null;
    private String firstText = null;
    /**
     * Text of all pages for display, with page separators turned into newlines by the cursor
     * constructor.
     */
    private String displayText = "";
    /**
     * Items of the first page that has any, not a merged list of every page.
     */
    private List<CheckItem> items = new ArrayList<>();
    /**
     * Check items keyed by page index; the cursor constructor adds no key for a page with no
     * items.
     */
    private SparseArray<List<CheckItem>> itemsByPage = new SparseArray<>();
    private int status = 0;
    private long updatedAt = 0;
    private String tagsRaw = null;
    private NoteItem style = null;
    private List<LabeledValue> attachments = new ArrayList<>();
    private List<String> attachmentNames = new ArrayList<>();
    /**
     * URIs of the first non-empty page; getUriCount allows for this being null after parseUris
     * when every page was empty.
     */
    private List<String> uris = new ArrayList<>();
    /**
     * Selection values of the first page that has any; when none are stored they default to one 0
     * per first-page URI.
     */
    private List<Integer> selections = new ArrayList<>();
    private SparseArray<List<String>> urisByPage = new SparseArray<>();
    private SparseArray<List<Integer>> selectionsByPage = new SparseArray<>();
    private SparseArray<String> pageLabels = new SparseArray<>();
    private SparseArray<String> pageTexts = new SparseArray<>();
    private SparseArray<String> pageNotes = new SparseArray<>();
    /**
     * Either 0 or 1; toggleSortKey flips it and usesSecondSortKey tests for 1.
     */
    private int sortKey = 0;
    /**
     * 1 when pinned, 0 otherwise, as written by setPinned.
     */
    private int pinned = 0;
    private Reminder origin = null;
    /**
     * Number of pages, kept as the largest count implied by texts, items and URIs.
     */
    private int pageCount = 0;
    /**
     * URI count: parseUris sums every page, while setUrisByPage takes one page's size.
     */
    private int itemCount = 0;
    /**
     * Check item count: the cursor constructor sums every page, setItemsByPage takes only the
     * first non-empty page.
     */
    private int entryCount = 0;
    /**
     * Alphabetical group header cached by computeSortKey case 3; once set it is not recomputed.
     */
    private String headerKey = null;
    private long sortValue = 1; // 1 when unset
    private Reminder snapshot = null;
    private String layoutConfig = "";
    private String firstColor = "";
    private String firstIcon = "";
    private SparseArray<String> pageColors = new SparseArray<>();
    private SparseArray<String> pageIcons = new SparseArray<>();
    /**
     * -1 until read from the cursor or set.
     */
    private long lastAccessed = -1;
    private boolean starred = false;
    private boolean multiPage = false;
    private boolean locked = false;

    /**
     * The default constructor fills all four date keys from NoteUtils.formatDateKey; resetKeys
     * later refreshes noteKey and reminderKey, while createdTime and reminderTime keep their
     * values.
     */
    private Long createdTime;
    private Long noteKey;
    private Long reminderTime;
    private Long reminderKey;

    // lazily calculated
    private String titleKey;
    /**
     * Cached normalized sort keys; null means not yet computed, and the getters fill them on first
     * use from NoteUtils.sortKey.
     */
    private String textKey;
    private String previewKey;
    /**
     * Non-zero means archived; see isArchived.
     */
    private long archivedAt;

    /**
     * Creates a blank note whose note key equals its created time and whose reminder key equals
     * its reminder time, taken from NoteUtils.formatDateKey with 0 and the flag shown.
     */
    public NoteModel() {
        createdTime = NoteUtils.formatDateKey(0, false);
        noteKey = createdTime;
        reminderTime = NoteUtils.formatDateKey(0, true);
        reminderKey = reminderTime;
    }

    /**
     * Reads one row in a fixed column order: 0 row id, 1 to 4 the date keys, 5 title, 6 page
     * texts, 7 items, 8 status, 9 updated time, 10 category id, 11 tags, 12 URIs, 13 sort key, 14
     * pinned, 15 selections, 16 to 18 sort keys, 19 labels, 20 archived time, 21 layout, 22
     * colors, 23 icons, 24 starred, 25 last accessed, 26 page notes, 27 sort value. Changing the
     * query's column order shifts every later read.
     */
    public NoteModel(Cursor cursor) {
        int pos = 0;
        rowId = cursor.getInt(pos++);
        createdTime = cursor.getLong(pos++);
        noteKey = cursor.getLong(pos++);
        reminderTime = cursor.getLong(pos++);
        reminderKey = cursor.getLong(pos++);

        // fix null.
        if ((title = cursor.getString(pos++)) == null)
            title = "";
        if ((firstText = cursor.getString(pos++)) == null)
            firstText = "";
        // Single-page text is shown as stored; the multi-page branch below rewrites it.
        displayText = firstText; // by default single page
        final String newline = "\u21A9";
        if (displayText.contains(newline)) {
            List<String> pages = NoteUtils.splitKeepEmpty(firstText, newline);
            pageCount = pages.size();
            if (displayText.startsWith(newline))
                displayText = displayText.substring(1);
            if (displayText.endsWith(newline))
                displayText = displayText.substring(0, displayText.length() - 1);
            displayText = displayText.replace(newline, "\n");

            // Cleared so the loop below takes the first non-null page text, even when that page is
            // empty.
            firstText = null; // for extracting first text.
            for (int i = 0; i < pages.size(); i++) {
                pageTexts.put(i, pages.get(i));
                if (firstText == null)
                    firstText = pages.get(i);
            }
        } else {
            pageTexts.put(0, firstText);
            pageCount = 1;
        }

        String itemsText = cursor.getString(pos++); // items
        // Each page holds "|"-separated encoded items; pages are keyed by their position, so empty
        // pages leave gaps in itemsByPage.
        if (itemsText != null && !itemsText.isEmpty()) {
            List<String> pages = NoteUtils.splitKeepEmpty(itemsText, newline);
            // Null marks that no filled page has been seen, so the first filled page becomes
            // items; it is set to an empty list below if none is found.
            items = null;
            int pageIndex = 0;
            for (String page : pages) {
                // add to the page-map
                if (page != null && !page.isEmpty()) {
                    String[] encodedItems = page.split("\\|");
                    List<CheckItem> listItems = new ArrayList<>();
                    List<CheckItem> uncheckedItems = new ArrayList<>();
                    List<CheckItem> checkedItems = new ArrayList<>();
                    for (String encodedItem : encodedItems) {
                        // With AppSettings.checkedListAtBottom set, items whose code starts with
                        // anything but '0' are moved after the others, keeping order within each
                        // group; otherwise every item stays in stored order.
                        if (!AppSettings.checkedListAtBottom || encodedItem.charAt(0) == '0')
                            uncheckedItems.add(new CheckItem(encodedItem));
                        else
                            checkedItems.add(new CheckItem(encodedItem));
                        // Counts entries on all pages, not only the first.
                        entryCount++;
                    }
                    listItems.addAll(uncheckedItems);
                    listItems.addAll(checkedItems);
                    itemsByPage.put(pageIndex, listItems);
                    if (items == null && !listItems.isEmpty())
                        items = listItems;
                }
                pageIndex++;
            }
            if (items == null)
                items = new ArrayList<>();

            int count = itemsByPage.size();
            if (itemsText.startsWith("\u21A9"))
                count++;
            if (itemsText.endsWith("\u21A9"))
                count++;
            // pageCount keeps the larger of the text-derived and item-derived counts.
            pageCount = Math.max(pageCount, count);
        }

        status = cursor.getInt(pos++);
        updatedAt = cursor.getLong(pos++);

        // Unknown category ids fall back to category 1.
        style = CategoryCache.getCategory(cursor.getInt(pos++));
        if (style == null)
            style = CategoryCache.getCategory(1); // Default category.

        tagsRaw = cursor.getString(pos++);
        // Column 12 is read without advancing pos, so the following reads use ++pos to move past
        // it.
        if (cursor.getString(pos) != null && !cursor.getString(pos).isEmpty())
            parseUris(cursor.getString(pos));

        sortKey = cursor.getInt(++pos);
        pinned = cursor.getInt(++pos);

        String keys = cursor.getString(++pos);
        if (keys != null && !keys.isEmpty()) {
            // Any occurrence of the digits 2, 4 or 5 anywhere in the raw string marks the note
            // multi-page before any page is parsed.
            multiPage = keys.contains(String.valueOf(2))
                    || keys.contains(String.valueOf(4))
                    || keys.contains(String.valueOf(5));

            List<String> pages = NoteUtils.splitKeepEmpty(keys, newline);
            selections = null;
            int filled = 0;
            int pageIndex = 0;
            for (String page : pages) {
                // This local array shadows the field, which is reached through this.selections
                // below.
                String[] selections = page.split("\\|");
                List<Integer> strings = new ArrayList<>(selections.length);
                for (String string : selections) {
                    // fix null
                    if (string != null && !string.isEmpty())
                        strings.add(Integer.parseInt(string));
                }
                if (!strings.isEmpty())
                    filled++;
                selectionsByPage.put(pageIndex, strings);
                // The first page's list is taken even if empty, then replaced by the first later
                // non-empty list; for example pages "" and "3|1" end with selections [3, 1].
                if (this.selections == null || this.selections.isEmpty() && !strings.isEmpty()) {
                    this.selections = strings;
                }
                pageIndex++;
            }
            // Two or more pages with selections also mark the note multi-page.
            multiPage |= filled > 1;
            if (this.selections == null)
                this.selections = new ArrayList<>();
        } else {
            // Without stored selections, one 0 is created per first-page URI when parseUris
            // counted any URIs.
            if (hasSelections()) {
                selections = new ArrayList<>(uris.size());
                for (int i = 0; i < uris.size(); i++)
                    selections.add(0);
            }
        }

        titleKey = cursor.getString(++pos); // title key.
        textKey = cursor.getString(++pos);
        previewKey = cursor.getString(++pos);

        keys = cursor.getString(++pos);
        // A null label column gives every counted page the default label; an empty string reaches
        // the last branch and becomes page 0's label.
        if (keys == null) {
            keys = AppSettings.descendingKey; // default label
            for (int i = 0; i < pageCount; i++)
                pageLabels.put(i, keys);
        } else if (keys.contains("\u21A9")) {
            List<String> pages = NoteUtils.splitKeepEmpty(keys, "\u21A9");
            for (int i = 0; i < pages.size(); i++)
                pageLabels.put(i, pages.get(i));
        } else {
            pageLabels.put(0, keys);
        }

        archivedAt = cursor.getLong(++pos);

        layoutConfig = cursor.getString(++pos);
        // A value with fewer than four "|" fields gets a fixed suffix appended; the fields are not
        // otherwise checked.
        if (layoutConfig == null || layoutConfig.isEmpty())
            layoutConfig = AppSettings.defaultTitleStyle;
        else if (layoutConfig.split("\\|").length < 4)
            layoutConfig = layoutConfig + "|5|1|0|0";

        // Each color belongs to a page
        keys = cursor.getString(++pos);
        // With no stored colors every counted page gets the default text style; otherwise
        // firstColor takes the first page's value.
        if (keys == null || keys.isEmpty()) {
            firstColor = AppSettings.defaultTextStyle;
            for (int i = 0; i < pageCount; i++)
                pageColors.put(i, AppSettings.defaultTextStyle);
        } else {
            List<String> pages = NoteUtils.splitKeepEmpty(keys, "\u21A9");
            firstColor = null; // for extracting first value.
            for (int i = 0; i < pages.size(); i++) {
                pageColors.put(i, pages.get(i));
                if (firstColor == null)
                    firstColor = pages.get(i);
            }
        }

        // Each icon belongs to a page
        keys = cursor.getString(++pos);
        // Same per-page scheme as the colors, using the default list style.
        if (keys == null || keys.isEmpty()) {
            firstIcon = AppSettings.defaultListStyle; // default
            // list style for all pages
            for (int i = 0; i < pageCount; i++)
                pageIcons.put(i, AppSettings.defaultListStyle);
        } else {
            List<String> pages = NoteUtils.splitKeepEmpty(keys, "\u21A9");
            firstIcon = null; // for extracting first value.
            for (int i = 0; i < pages.size(); i++) {
                pageIcons.put(i, pages.get(i));
                if (firstIcon == null)
                    firstIcon = pages.get(i);
            }
        }

        // Stored as an integer; only 1 counts as starred.
        starred = cursor.getInt(++pos) == 1;
        lastAccessed = cursor.getLong(++pos);

        pageNotes = new SparseArray<>(); // default
        // Column 26 is read only for multi-page notes, and only a value containing the separator
        // is split, so a single-page note keeps an empty map; the sort value below uses the
        // absolute index 27 and does not depend on pos.
        if (pageCount > 1) {
            keys = cursor.getString(++pos);
            if (keys != null && keys.contains("\u21A9")) {
                List<String> pageNotes = NoteUtils.splitKeepEmpty(keys, "\u21A9");
                for (int i = 0; i < pageNotes.size(); i++)
                    this.pageNotes.put(i, pageNotes.get(i));
            }
        }

        // sortValue stays 1, meaning unset, unless the note has an update time and the cursor has
        // a column 27.
        if (updatedAt > 0 && cursor.getColumnCount() > 27)
            sortValue = cursor.getLong(27);
    }

    /**
     * keyType 0 sets the title key, 2 the preview key, and any other value the text key; the text
     * is normalized with NoteUtils.sortKey first.
     */
    private void setKey(String key, int keyType) {
        key = NoteUtils.sortKey(key);
        switch (keyType) {
            case 0:
                titleKey = key;
                break;
            case 2:
                previewKey = key;
                break;
            default:
                textKey = key;
                break;
        }
    }

    public int getItemCount() {
        return itemCount;
    }

    /**
     * Recomputes only noteKey and reminderKey; createdTime and reminderTime keep their values.
     */
    public void resetKeys() {
        noteKey = NoteUtils.formatDateKey(0, false);
        reminderKey = NoteUtils.formatDateKey(0, true);
    }

    /** Pages up to the last one that has a key, so an empty page between filled ones is counted. */
    private static int pageTotal(SparseArray<?> pages) {
        // Example: keys 0 and 2 give 3.
        return pages.size() > 0 ? pages.keyAt(pages.size() - 1) + 1 : 0;
    }

    public String serializeUris() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < pageTotal(urisByPage); i++) {
            List<String> uris = urisByPage.get(i);
            if (i > 0)
                builder.append("\u21A9");
            if (uris == null)
                continue;
            for (int j = 0; j < uris.size(); j++) {
                if (j > 0)
                    builder.append("|");
                builder.append(uris.get(j));
            }
        }
        return builder.toString();
    }

    public void toggleSortKey() {
        // Alternates between 0 and 1.
        sortKey = (sortKey + 1) % 2;
    }

    /**
     * Unlike serializeUris, this loops over the map size and reads by index, so it expects a list
     * at every key from 0 to size - 1.
     */
    public String serializeSelections() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < selectionsByPage.size(); i++) {
            List<Integer> selections = selectionsByPage.get(i);
            if (i > 0)
                builder.append("\u21A9");

            for (int j = 0; j < selections.size(); j++) {
                if (j > 0)
                    builder.append("|");
                builder.append(selections.get(j));
            }
        }
        return builder.toString();
    }

    /**
     * Missing labels are filled with the default through getPageLabel; the loop runs over the map
     * size, so with keys 0 and 2 it writes index 0 and a default for 1, and key 2 is not written.
     */
    public String serializePageLabels() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < pageLabels.size(); i++) {
            if (i > 0)
                builder.append("\u21A9");
            builder.append(getPageLabel(i));
        }
        return builder.toString();
    }

    public int getStyleSortKeyColor() {
        return style.getSortKeyColor();
    }

    public int getEntryCount() {
        return entryCount;
    }

    public int getUriCount() {
        // uris may be null after parseUris when every page was empty.
        return uris != null ? uris.size() : 0;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getStatus() {
        return status;
    }

    public int getPinned() {
        return pinned;
    }

    public Reminder getOrigin() {
        return origin;
    }

    public long getArchivedAt() {
        return archivedAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public long getSortValue() {
        return sortValue;
    }

    public SparseArray<String> getPageIcons() {
        return pageIcons;
    }

    public SparseArray<List<CheckItem>> getItemsByPage() {
        return itemsByPage;
    }

    public SparseArray<List<String>> getUrisByPage() {
        return urisByPage;
    }

    public SparseArray<List<Integer>> getSelectionsByPage() {
        return selectionsByPage;
    }

    public SparseArray<String> getPageLabels() {
        return pageLabels;
    }

    public SparseArray<String> getPageNotes() {
        return pageNotes;
    }

    public SparseArray<String> getPageColors() {
        return pageColors;
    }

    public SparseArray<String> getPageTexts() {
        return pageTexts;
    }

    public String serializePageNotes() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < pageNotes.size(); i++) {
            if (i > 0)
                builder.append("\u21A9");
            builder.append(getPageNote(i));
        }
        return builder.toString();
    }

    public List<String> getContentUris() {
        List<String> contentUris = new ArrayList<>();
        for (int i = 0; i < urisByPage.size(); i++) {
            for (String uri : urisByPage.get(urisByPage.keyAt(i))) {
                if (!uri.startsWith("content://")
                        || uri.startsWith("content://media/external")
                        || uri.startsWith("content://com.android.providers.downloads"))
                {
                    continue;
                }
                contentUris.add(uri);
            }
        }
        return contentUris;
    }

    /**
     * Computed on first call from the first item of items; setItemsByPage later overwrites it
     * through setKey.
     */
    public String getPreviewKey() {
        if (previewKey == null) {
            String textPreview = "";
            if (items != null && !items.isEmpty())
                textPreview = items.get(0).getText();
            previewKey = NoteUtils.sortKey(textPreview);
        }
        return previewKey;
    }

    /**
     * Computed on first call from firstText; setPageTexts overwrites it.
     */
    public String getTextKey() {
        if (textKey == null)
            textKey = NoteUtils.sortKey(firstText);
        return textKey;
    }

    public int getSortKey() {
        return sortKey;
    }

    /**
     * Falls back to the default list style for pages with no icon or a null icon.
     */
    public String getPageIcon(int i) {
        String pageIcon = pageIcons.indexOfKey(i) > -1 ? pageIcons.get(i) : null;
        if (pageIcon == null)
            pageIcon = AppSettings.defaultListStyle;
        return pageIcon;
    }

    // Returns the file name for attached file, text or first item.
    public String buildFileName(Context context) {
        // The name comes from the title, else the first page text, else the first URI, so the last
        // case needs at least one URI.
        String baseName;
        if (hasTitle())
            baseName = title.replaceAll("\\W+", "_");
        else if (hasFirstText())
            baseName = firstText.replaceAll("\\W+", "_");
        else {
            String uriText = uris.get(0);
            if (NoteUtils.isMediaOrDownloadUri(uriText))
                baseName = NoteUtils.fileNameFromUri(context, Uri.parse(uriText));
            else
                baseName = NoteUtils.fileNameFromPath(uriText);
        }

        // Runs of non-word characters become "_", and names of 20 or more characters are cut to
        // 16: "Shopping list for weekend trip" becomes "Shopping_list_for_weekend_trip" (30
        // characters) and then "Shopping_list_fo".
        if (baseName.length() >= 20)
            baseName = baseName.substring(0, 16);
        // The note key and "_" go in front of the base name.
        String fileName = noteKey + "_" + baseName;
        return fileName;
    }

    /**
     * Builds newline-separated rows, each page giving its text and then each item's display text.
     * A maxLimit of 0 or less means no limit; otherwise building stops once the row count exceeds
     * maxLimit, so up to maxLimit + 1 rows appear. With maxLimit 2, a page text is row 1, its
     * items give rows 2 and 3, and after row 3 all loops stop.
     */
    public String buildPreview(Context context, int maxLimit) {
        StringBuilder builder = new StringBuilder();
        int showedRows = 0;
        for (int i = 0; i < pageCount; i++) {
            if (pageTexts.get(i) != null && !pageTexts.get(i).isEmpty()) {
                if (builder.length() > 0)
                    builder.append("\n");
                builder.append(pageTexts.get(i));
                showedRows++;
            }

            if (maxLimit > 0 && showedRows > maxLimit)
                break;

            if (itemsByPage.get(i) != null && !itemsByPage.get(i).isEmpty()) {
                for (CheckItem item : itemsByPage.get(i)) {
                    if (builder.length() > 0)
                        builder.append("\n");
                    builder.append(item.toDisplayText(context));
                    showedRows++;

                    // This break leaves only the item loop; the check below ends the page loop.
                    if (maxLimit > 0 && showedRows > maxLimit)
                        break;
                }
            }

            if (maxLimit > 0 && showedRows > maxLimit)
                break;
        }
        return builder.toString();
    }

    /* SETTERS */
    public void setLastAccessed(long timeInMillis) {
        lastAccessed = timeInMillis;
    }

    /**
     * firstIcon follows page 0 only, or "" when page 0 has none.
     */
    public void setPageIcons(SparseArray<String> pageIcons) {
        this.pageIcons = pageIcons;
        firstIcon = pageIcons.get(0) != null ? pageIcons.get(0) : "";
    }

    public void setStyle(NoteItem note) {
        this.style = note;
    }

    public void setSnapshot(Reminder reminder) {
        this.snapshot = reminder;
    }

    public void addAttachment(LabeledValue attachment) {
        attachments.add(attachment);
    }

    public void setCreatedTime(Long timeInMillis) {
        this.createdTime = timeInMillis;
    }

    /**
     * @param tags attachment names.
     */
    public void setTagsRaw(String tags) {
        // getAttachmentNames parses tagsRaw only while its list is empty, so names already read
        // are not replaced by a later call here.
        this.tagsRaw = tags;
    }

    public void setLocked(boolean status) {
        this.locked = status;
    }

    public String getTitleKey() {
        if (titleKey == null)
            titleKey = NoteUtils.sortKey(title);
        return titleKey;
    }

    public Reminder getSnapshot() {
        return snapshot;
    }

    public String getPageLabel(int i) {
        String pageLabel = AppSettings.descendingKey;
        return pageLabels.indexOfKey(i) > -1 ? pageLabels.get(i) : pageLabel;
    }

    /**
     * Resets entryCount and takes items and the preview key from the first non-empty page found at
     * indexes 0 to size - 1; entryCount becomes that one page's size. With no filled page the
     * preview key is the normalized empty string.
     */
    public void setItemsByPage(SparseArray<List<CheckItem>> itemsByPage) {
        entryCount = 0;
        this.itemsByPage = itemsByPage;
        boolean hasText = false;
        for (int i = 0; i < itemsByPage.size(); i++) {
            items = itemsByPage.get(i);
            if (items != null && !items.isEmpty()) {
                entryCount = items.size();
                setKey(items.get(0).getText(), 2);
                hasText = true;
                break;
            }
        }
        if (!hasText)
            setKey("", 2);
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void parseUris(String uris) {
        if (!uris.isEmpty()) {
            List<String> pages = NoteUtils.splitKeepEmpty(uris, "\u21A9");
            this.uris = null;
            int pageIndex = 0;
            for (String page : pages) {
                if (page != null && !page.isEmpty()) {
                    String[] uniqueUris = page.split("\\|");
                    List<String> uriSpike = new ArrayList<>(uniqueUris.length);
                    uriSpike.addAll(Arrays.asList(uniqueUris));
                    urisByPage.put(pageIndex, uriSpike);
                    // itemCount is added to, not reset, so repeated calls accumulate.
                    itemCount += uniqueUris.length;
                    // get first page uris.
                    if (this.uris == null)
                        this.uris = uriSpike;
                }
                pageIndex++;
            }
            int count = urisByPage.size();
            if (uris.startsWith("\u21A9"))
                count++;
            if (uris.endsWith("\u21A9"))
                count++;
            pageCount = Math.max(pageCount, count);
        }
    }

    public void setOrigin(Reminder reminder) {
        this.origin = reminder;
    }

    public void setPinned(boolean pinned) {
        // Stored as 0 or 1.
        this.pinned = 0;
        if (pinned)
            this.pinned = 1;
    }

    /**
     * Unlike the other style getters, this one falls back to category 1 when no style is set.
     */
    public int getStyleStrokeColor() {
        if (style == null)
            style = CategoryCache.getCategory(1); // Default category.
        return style.getStrokeColor();
    }

    public int getStyleBg50Color() {
        return style.getBg50Color();
    }

    public String getPageNote(int i) {
        // Returns "" for pages without a note.
        String pageNote = pageNotes.indexOfKey(i) > -1 ? pageNotes.get(i) : null;
        if (pageNote == null)
            pageNote = "";
        return pageNote;
    }

    public void setArchivedAt(long timeInMillis) {
        this.archivedAt = timeInMillis;
    }

    /**
     * pageCount grows to at least the map size. When page 0 has URIs, uris is that list and
     * itemCount its size; while itemCount is still 0, the first non-empty page in key order is
     * used instead.
     */
    public void setUrisByPage(SparseArray<List<String>> urisByPage) {
        this.urisByPage = urisByPage;
        pageCount = Math.max(pageCount, urisByPage.size());
        uris = urisByPage.get(0);
        if (uris == null) {
            uris = new ArrayList<>();
        } else { itemCount = uris.size(); }

        // set first value as uris
        if (itemCount == 0) {
            for (int i = 0; i < urisByPage.size(); i++) {
                uris = urisByPage.get(urisByPage.keyAt(i));
                if (uris != null && !uris.isEmpty()) {
                    itemCount = uris.size();
                    break;
                }
            }
        }
    }

    /**
     * Also refreshes the cached title key so sorting sees the new title.
     */
    public void setTitle(String title) {
        this.title = title;
        setKey(title, 0);
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public int getStyleColor400() {
        return style.getColor400();
    }

    public int getStyleId() {
        // Without a style the id is 1, matching the default category used elsewhere.
        return style != null ? style.getNoteId() : 1;
    }

    public String getPageColor(int i) {
        // Falls back to the default text style.
        String pageColor = pageColors.indexOfKey(i) > -1 ? pageColors.get(i) : null;
        if (pageColor == null)
            pageColor = AppSettings.defaultTextStyle;
        return pageColor;
    }

    public void setUpdatedAt(long timeInMillis) {
        this.updatedAt = timeInMillis;
    }

    /**
     * selections follows page 0 only, with an empty list when page 0 has none.
     */
    public void setSelectionsByPage(SparseArray<List<Integer>> selectionsByPage) {
        this.selectionsByPage = selectionsByPage;
        selections = selectionsByPage.get(0);
        if (selections == null)
            selections = new ArrayList<>();
    }

    public void setLayoutConfig(String layoutConfig) {
        this.layoutConfig = layoutConfig;
    }

    public List<LabeledValue> getAttachments() {
        // When no attachment is held but names exist, one entry per name is created with the
        // style's note id and -1.
        if (attachments.isEmpty() && !getAttachmentNames().isEmpty()) {
            for (String attachmentName : attachmentNames)
                attachments.add(new LabeledValue(attachmentName, style.getNoteId(), -1));
        }
        return attachments;
    }

    public String getStyleName() {
        return style.getName();
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Toggles the entry addressed by the key.
     * @param entryKey pageIndex_itemIndex
     */
    public void markEntryDone(String entryKey) {
        // Example: "1_3" toggles item 3 of page 1; that page must exist in itemsByPage.
        String[] keys = entryKey.split("_");
        int pageIndex = Integer.parseInt(keys[0]);
        int itemIndex = Integer.parseInt(keys[1]);
        itemsByPage.get(pageIndex).get(itemIndex).toggle();
    }

    public void setPageLabels(SparseArray<String> pageLabels) {
        this.pageLabels = pageLabels;
    }

    /**
     * @return comma separated attachment names.
     */
    public String joinAttachmentNames() {
        // Names are joined with ", ", so [a, b] gives "a, b".
        StringBuilder fileNames = new StringBuilder("");
        for (String name : getAttachmentNames()) {
            if (fileNames.length() > 0)
                fileNames.append(", ");
            fileNames.append(name);
        }
        return fileNames.toString();
    }

    public NoteItem getStyle() {
        return style;
    }

    public void setPageNotes(SparseArray<String> pageNotes) {
        this.pageNotes = pageNotes;
    }

    public List<String> getAttachmentNames() {
        // The first and last characters of tagsRaw are dropped before splitting on "|"; the result
        // comes from Arrays.asList, a fixed-size list, and is kept once non-empty.
        if (attachmentNames.isEmpty()) {
            if (tagsRaw != null && !tagsRaw.isEmpty())
                attachmentNames = Arrays.asList(tagsRaw.substring(1,
                        tagsRaw.length() - 1).split("\\|"));
        }
        return attachmentNames;
    }

    public List<CheckItem> getItems() {
        return items;
    }

    public void setPageColors(SparseArray<String> pageColors) {
        this.pageColors = pageColors;
        // firstColor follows page 0 only, or "" when page 0 has none.
        firstColor = pageColors.get(0) != null ? pageColors.get(0) : "";
    }

    public String getFirstText() {
        return firstText;
    }

    /**
     * Same page walk as serializeUris, writing each item's storage string, so empty pages between
     * filled ones keep their place.
     */
    public String serializeItems() {
        StringBuilder items = new StringBuilder();
        for (int pageIndex = 0; pageIndex < pageTotal(itemsByPage); pageIndex++) {
            List<CheckItem> page = itemsByPage.get(pageIndex);
            if (pageIndex > 0)
                items.append("\u21A9");
            if (page != null) {
                for (int i = 0; i < page.size(); i++) {
                    if (i > 0)
                        items.append("|");
                    items.append(page.get(i).toStorageString());
                }
            }
        }
        return items.toString();
    }

    /**
     * pageCount grows to at least the map size. firstText becomes the first non-empty page text at
     * indexes 0 to size - 1; if none is found it ends as the last page's value, or "" if that is
     * null, and the text key is refreshed from it.
     */
    public void setPageTexts(SparseArray<String> pageTexts) {
        this.pageTexts = pageTexts;
        pageCount = Math.max(pageCount, pageTexts.size());
        for (int i = 0; i < pageTexts.size(); i++) {
            firstText = pageTexts.get(i);
            if (firstText != null && !firstText.isEmpty())
                break;
        }
        if (firstText == null)
            firstText = "";
        setKey(firstText, 1);
    }

    public String joinPageTexts() {
        // Page 0 is kept as is while later pages are trimmed; the loop reads indexes 1 to size - 1
        // directly.
        StringBuilder result = new StringBuilder(pageTexts.get(0));
        for (int i = 1; i < pageTexts.size(); i++) {
            result.append("\u21A9");
            result.append(pageTexts.get(i).trim());
        }
        return result.toString();
    }

    public long getLastAccessed() {
        return lastAccessed;
    }

    /**
     * Runs over the map size, filling gaps with the default through getPageColor.
     */
    public String serializePageColors() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < pageColors.size(); i++) {
            if (i > 0)
                builder.append("\u21A9");
            builder.append(getPageColor(i));
        }
        return builder.toString();
    }

    public long getEffectiveTime() {
        // AppSettings.dateSortType 0 selects the note key, any other value the created time.
        return AppSettings.dateSortType == 0 ? noteKey : createdTime;
    }

    public String getTitle() {
        return title;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public String getLayoutConfig() {
        return layoutConfig;
    }

    public Long getNoteKey() {
        return noteKey;
    }

    public boolean isMultiPage() {
        return multiPage;
    }

    public boolean hasEntries() {
        return entryCount > 0;
    }

    public Long getReminderTime() {
        return reminderTime;
    }

    /**
     * Tests the URI count, not the selection list.
     */
    public boolean hasSelections() {
        return itemCount > 0;
    }

    public Long getReminderKey() {
        return reminderKey;
    }

    public String getFirstIcon() {
        return firstIcon;
    }

    public boolean isLocked() {
        return locked;
    }

    public String getFirstColor() {
        return firstColor;
    }

    public boolean isStyleEnabled() {
        return style.hasSortKey();
    }

    public String getDisplayText() {
        return displayText;
    }

    public boolean hasOrigin() {
        return origin != null;
    }

    /**
     * Chooses the grouping value from AppSettings.replySeparator: 0 style id, 1 effective time, 2
     * status, 3 an alphabetical header, 4 a date; any other value returns -1.
     */
    public long computeSortKey() {
        long sortedId = -1; // safe value
        switch (AppSettings.replySeparator) {
            case 0:
                sortedId = getStyleId();
                break;
            case 1:
                sortedId = getEffectiveTime();
                break;
            case 2:
                sortedId = getStatus();
                break;
            case 3:
                sortedId = 9997; // "0-9" header
                // The header is worked out once from the cached key chosen by
                // AppSettings.savedAlphaText (0 title, 2 preview, otherwise text); these fields
                // are read directly, so a key never computed counts as null.
                if (headerKey == null) {
                    String str;
                    switch (AppSettings.savedAlphaText) {
                        case 0:
                            str = titleKey;
                            break;
                        case 2:
                            str = previewKey;
                            break;
                        default:
                            str = textKey;
                            break;
                    }

                    String langControl = "\ufefc\ufefc\ufefc\ufefc\ufefc\ufefc\ufefc\ufefc";
                    // A null key is treated as the full marker run and lands in the "(---)" group.
                    if (str == null)
                        str = langControl;

                    // Longer marker runs are tested first so each shorter prefix only matches what
                    // the longer ones did not: eight markers give 9999, seven give 9998, six keep
                    // 9997 under "0-9", and five take the character after them as the header.
                    if (str.equals(langControl)) {
                        sortedId = 9999;
                        headerKey = "(---)";
                    } else if (str.startsWith("\ufefc\ufefc\ufefc\ufefc\ufefc\ufefc\ufefc")) {
                        headerKey = "(#@&!?)";
                        sortedId = 9998;
                    } else if (str.startsWith("\ufefc\ufefc\ufefc\ufefc\ufefc\ufefc")) {
                        headerKey = "0-9";
                    } else {
                        if (str.startsWith("\ufefc\ufefc\ufefc\ufefc\ufefc"))
                            headerKey = str.substring(5, 6).toUpperCase();
                        else
                            headerKey = str.substring(0, 1).toUpperCase();
                        sortedId = -1;
                    }
                } else if (headerKey.equals("(---)")) {
                    sortedId = 9999;
                } else if (headerKey.equals("(#@&!?)")) {
                    sortedId = 9998;
                } else if (!headerKey.equals("0-9")) {
                    sortedId = -1;
                }

                // Letter headers sort by Character.getNumericValue; a title key "apple" gives
                // header "A" and the value 10.
                if (sortedId == -1)
                    sortedId = Character.getNumericValue(headerKey.charAt(0));
                break;
            case 4:
                // A sortValue of 1 means unset and falls back to the note's date. A sortValue of
                // -1 maps to NoteUtils.todayDateKey.
                if (sortValue == 1)
                    sortedId = getEffectiveTime();
                else if (sortValue == -1)
                    sortedId = NoteUtils.todayDateKey;
                else
                    sortedId = NoteUtils.formatDateKey(sortValue, false);
                break;
        }

        return sortedId;
    }

    public boolean hasSortValue() {
        // 1 is the unset marker also checked by computeSortKey case 4.
        return sortValue != 1;
    }

    public long getRowId() {
        return rowId;
    }

    public boolean hasTagsRaw() {
        return tagsRaw != null && !tagsRaw.isEmpty();
    }

    public String getHeaderKey() {
        return headerKey;
    }

    public boolean hasFirstText() {
        return firstText != null && !firstText.isEmpty();
    }

    public int getStarredValue() {
        return starred ? 1 : 0;
    }

    public boolean hasTitle() {
        return title != null && !title.isEmpty();
    }

    public String getTagsRaw() {
        return tagsRaw;
    }

    public boolean usesSecondSortKey() {
        return sortKey == 1;
    }

    public String serializePageIcons() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < pageIcons.size(); i++) {
            if (i > 0)
                builder.append("\u21A9");
            builder.append(getPageIcon(i));
        }
        return builder.toString();
    }

    /**
     * @return true if the note is empty
     */
    public boolean isEmpty2() {
        // Empty means no first text, no title, no items on the first filled page and no URIs.
        return (firstText == null || firstText.isEmpty())
                && (title == null || title.isEmpty()) && items.isEmpty()
                && (itemCount <= 0);
    }

    public String getFileName() {
        String uri = getFirstUri();
        return uri.substring(uri.lastIndexOf("/") + 1);
    }

    public boolean isPinned() {
        return pinned == 1;
    }

    public String getFirstUri() {
        // Null when the first filled page has no URIs.
        return !uris.isEmpty() ? uris.get(0) : null;
    }

    public boolean isArchived() {
        // Any non-zero archive time, negative included, counts as archived.
        return archivedAt != 0;
    }

    public int getFirstSelection() {
        // -1 when there is no selection.
        return !selections.isEmpty() ? selections.get(0) : -1;
    }

    public boolean isStarred() {
        return starred;
    }
}
