/*
 * Keeps the categories in static memory for the life of the process: a list in load order, a
 * SparseArray index by id, an index of child ids per parent, and an int-to-int depthCache.
 * loadCategories reads them from NoteDatabase, and addCategory, updateCategory and removeCategory
 * keep the list and the id index in step. Parent links come from getReminderIdValue of items whose
 * isAlarmEnabled is true, and depthCache is cleared whenever the child index gains entries or is
 * rebuilt.
 */
package com.belrafen.notemanager.utils;

import android.util.SparseArray;

import com.belrafen.notemanager.NoteDatabase;
import com.belrafen.notemanager.model.NoteItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CategoryCache {
    static List<NoteItem> categories;
    static SparseArray<NoteItem> categoriesById = new SparseArray<>();
    private static Map<Integer, Set<Integer>> childrenByParent = new HashMap<>();   //ids de hijos por padre
    private static Map<Integer, Integer> depthCache = new HashMap<>();

    /**
     * Returns the id of the first category whose name equals name exactly, or -1 if there is none;
     * the categories must already be loaded.
     */
    public static int findIdByName(String name) {
        int categoryId = -1;
        for (NoteItem item : categories) {
            if (item.getName().equals(name)) {
                categoryId = item.getNoteId();
                break;
            }
        }
        return categoryId;
    }

    /**
     * Never returns null: an unknown id falls back to category 1, and if that is missing too, to a
     * new NoteItem that is not stored in the cache.
     */
    public static NoteItem getCategory(int categoryId) {
        NoteItem category = categoriesById.get(categoryId);
        if (category == null) {
            category = categoriesById.get(1);
            if (category == null) {
                category = new NoteItem("Error", 0, 0);
            }
        }
        return category;
    }

    /**
     * The index is rebuilt from scratch because addChild only adds, so a child that moved to
     * another parent would otherwise stay listed under the old one.
     */
    private static void rebuildParentMap() { // hace un índice de hijos x padre
        childrenByParent = new HashMap<>();
        for (NoteItem item : categories) {
            if (item.isAlarmEnabled()) {
                addChild(item.getReminderIdValue(), item.getNoteId());
            }
        }
    }

    /**
     * Creates the set on a parent's first child; because it is a HashSet, adding the same child
     * twice leaves a single entry.
     */
    private static void addChild(int parentId, int childId) {
        Set<Integer> children = childrenByParent.get(parentId);
        if (children == null) {
            children = new HashSet<>();
        }
        children.add(childId);
        childrenByParent.put(parentId, children);
        depthCache.clear();
    }

    /**
     * Builds the new list and id index locally and assigns both at the end; synchronized makes
     * concurrent calls to this method run one at a time.
     */
    public static synchronized void loadCategories(NoteDatabase database) {
        List<NoteItem> categories = database.getCategories(null, null);
        SparseArray<NoteItem> categoriesById = new SparseArray<>();
        for (NoteItem category : categories) {
            categoriesById.put(category.getNoteId(), category);
            if (category.isAlarmEnabled()) {
                addChild(category.getReminderIdValue(), category.getNoteId());
            }
        }
        CategoryCache.categories = categories;
        CategoryCache.categoriesById = categoriesById;
        depthCache.clear();
    }

    public static void addCategory(NoteItem category) {
        categories.add(category);
        categoriesById.put(category.getNoteId(), category);
        if (category.isAlarmEnabled()) {
            addChild(category.getReminderIdValue(), category.getNoteId());
        }
    }

    public static String getNameById(int categoryId) {
        NoteItem category = getCategory(categoryId);
        return category.getName();
    }

    public static void putDepthCache(int depthCat, int sobs) {
        depthCache.put(Integer.valueOf(depthCat), Integer.valueOf(sobs));
    }

    /**
     * Removes the cached instance found by id, so the list entry is removed even when the argument
     * is a different object with the same id.
     */
    public static void removeCategory(NoteItem category) {
        categories.remove(categoriesById.get(category.getNoteId()));
        categoriesById.remove(category.getNoteId());
    }

    /**
     * The key must be present, which hasDepthCache checks: a missing key yields null, and unboxing
     * that to int throws NullPointerException.
     */
    public static int getDepthCache(int depthCat) {
        return depthCache.get(depthCat);
    }

    /**
     * Copies the fields into the cached instance instead of replacing it, so anything holding that
     * object sees the new values. An id not yet cached is added instead.
     */
    public static void updateCategory(NoteItem category) {
        if (categoriesById.indexOfKey(category.getNoteId()) > -1) {
            NoteItem item = categoriesById.get(category.getNoteId());
            item.setName(category.getName());
            item.setArchived(category.getSwipeDirection());
            item.setTitle(category.getTitle());
            item.setText(category.getText());
            item.setColor(category.getColor());
            item.setType(category.getType());
            item.setSortKey(category.getSortKey());
            item.setSummary(category.getSummary());
            // Only a change of parent requires rebuilding the child index and dropping depthCache.
            boolean parentChanged = item.getReminderIdValue() != category.getReminderIdValue();
            item.setReminderId(category.getReminderIdValue());
            categoriesById.put(category.getNoteId(), item);
            if (parentChanged) {
                int position = 0;
                while (position < categories.size() && categories.get(position).getNoteId() != item.getNoteId()) {
                    position++;
                }
                if (position < categories.size()) {
                    categories.remove(position);
                    categories.add(position, item);
                }
                rebuildParentMap();
                depthCache.clear();
            }
        } else {
            addCategory(category);
            if (category.isAlarmEnabled()) {
                addChild(category.getReminderIdValue(), category.getNoteId());
            }
        }
    }

    public static boolean hasDepthCache(int depthCat) {
        return depthCache.containsKey(depthCat);
    }
}
