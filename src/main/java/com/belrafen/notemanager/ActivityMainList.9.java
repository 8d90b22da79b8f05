package com.belrafen.notemanager;

import android.content.Context;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.notemanager.model.CategoryHeaderViewHolder;
import com.belrafen.notemanager.model.DateHeaderViewHolder;
import com.belrafen.notemanager.model.NoteModel;
import com.belrafen.notemanager.model.NoteViewHolder;
import com.belrafen.notemanager.model.PinHeaderViewHolder;
import com.belrafen.notemanager.model.SmallDateViewHolder;
import com.belrafen.notemanager.model.SmallNoteViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ActivityMainList extends ActivityTabManager
        implements FilterDialogFragment.FilterListener,
        ReorderDialogFragment.ReorderDialogListener,
        ConfirmDialogFragment.ConfirmListener,
        FeedbackShareDialog.FeedbackShareListener,
        PremiumDialog.PremiumListener,
        AutoBackupDialogFragment.AutoBackupDialogListener,
        PasswordDialog.PasswordListener,
        SelectFolderDialog.FolderSelectListener {
    boolean customOrderActive = false;
    boolean pendingFadeIn = false;
    private boolean isSimpleList;
    View emptyContainer;
    View emptyStateView;
    RecyclerView listView;
    View fabView;
    SearchView searchView;
    String lastQuery;
    class NoteListAdapter extends RecyclerView.Adapter<NoteViewHolder> {
        List<NoteModel> notes = null;
        List<Boolean> checked = new ArrayList<>();
        long anchorId = -2L;
        boolean grouping = false;
        ArrayList<Long> groupIds = new ArrayList<>();
        LongSparseArray<Integer> groupCounts = new LongSparseArray<>();
        int groupCount = 1;
        // original order values by note id, built lazily before reordering
        Map<Long, Long> idMap = null;
        // order values changed by swaps, by note id
        Map<Long, Long> idMap2;
        // helpers for better reordering
        List<NoteModel> allNotes;
        Context context;
        NoteViewHolder currentHolder;

        void addNotes(List<NoteModel> newItems) {
            int qty = notes.size();
            notes.addAll(newItems);
            addItems(newItems);
            b(qty, newItems.size());
            // With a live cache, new items are appended to allNotes and idMap too, so later swaps
            // can address and look them up.
            if (idMap != null) {
                allNotes.addAll(newItems);
                for (NoteModel nm : newItems) {
                    idMap.put(nm.getId(), nm.getSortOrder());
                }
            }
        }

        // returns true when the list is empty afterwards
        boolean removeNote(NoteModel note) {
            if (notes != null) {
                long id = note.getId();
                NoteModel match = null;
                Iterator<NoteModel> iterator = notes.iterator();
                while (iterator.hasNext()) {
                    NoteModel candidate = iterator.next();
                    // Matches by id, and only the first match is removed.
                    if (candidate.getId() == id) {
                        match = candidate;
                        break;
                    }
                }
                if (match != null) {
                    notes.remove(match);
                    notifyDataSetChanged();
                    // Forces buildCache on the next swap, which also starts idMap2 empty.
                    idMap = null;
                }
            }
            // A null list also counts as empty.
            return notes == null || notes.isEmpty();
        }

        @Override
        public int getItemViewType(int position) {
            // With grouping off, listMode picks the cell: 0→1, 1 or 4→2, 2→3, 3 or 5→4. Grouping
            // or any other mode gives 0, the pinboard cell.
            if (!grouping) {
                int mode = com.belrafen.notemanager.utils.AppSettings.listMode;
                if (mode == 1 || mode == 4) {
                    return 2;
                }
                if (mode == 0) {
                    return 1;
                }
                if (mode == 2) {
                    return 3;
                }
                if (mode == 3 || mode == 5) {
                    return 4;
                }
            }
            return 0;
        }

        @Override
        public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                // category
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_note_mainlist_cat, parent, false);
                return new CategoryHeaderViewHolder(v);
            } else if (viewType == 2) {
                // date
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_note_mainlist_date, parent, false);
                return new DateHeaderViewHolder(v);
            } else if (viewType == 3) {
                // pin
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_note_mainlist_pin, parent, false);
                return new PinHeaderViewHolder(v);
            } else if (viewType == 4) {
                // AB/C
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_note_mainlist_abc, parent, false);
                return new SmallDateViewHolder(v);
            }
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_note_pinboard, parent, false);
            return new SmallNoteViewHolder(v);
        }

        /**
         * The list is kept by reference, so addNotes and removeNote change the caller's list.
         */
        void setNotes(List<NoteModel> list) {
            notes = list;
            checked = new ArrayList<>();
            anchorId = -2L;
            groupCount = 1;
            groupCounts = new LongSparseArray<>();
            addItems(list);
            notifyDataSetChanged();
            idMap = null;
        }

        /**
         * Swaps two cached positions and records net order changes. Each note takes the other's
         * current order value. An entry is dropped once it matches the note's original value. For
         * example, with A=10 and B=20, one swap stores A→20 and B→10, and swapping back empties
         * idMap2.
         */
        void swapItems(int from, int to) {
            // Positions index allNotes, a snapshot taken here, not notes. The first swap after any
            // idMap reset rebuilds it and discards pending changes.
            if (idMap == null) buildCache();
            NoteModel item = allNotes.get(from);
            NoteModel item2 = allNotes.get(to);
            long id = item.getId();
            long id2 = item2.getId();
            // This is recomputed on every swap, so it reflects only the latest pair. It is true
            // only for a simple list where either note has priority above 0.
            com.belrafen.notemanager.utils.AppSettings.initialized =
                    ActivityMainList.this.isSimpleList && (item.getPriority() > 0 || item2.getPriority() > 0);
            // The current value is the pending change if there is one, else the original order
            // value.
            Long copy = idMap2.containsKey(id) ? idMap2.get(id) : idMap.get(id);
            Long item2Copy = idMap2.containsKey(id2) ? idMap2.get(id2) : idMap.get(id2);
            // If either id is absent from both maps, nothing is recorded and allNotes keeps its
            // order.
            if (copy != null && item2Copy != null) {
                if (item2Copy.equals(idMap.get(id))) idMap2.remove(id);
                else idMap2.put(id, item2Copy);
                if (copy.equals(idMap.get(id2))) idMap2.remove(id2);
                else idMap2.put(id2, copy);
                Collections.swap(allNotes, from, to);
            }
        }

        void invalidateCache() {
            // The cache is kept while the list is empty or any entry is checked.
            if (notes.size() > 0 && checked.isEmpty()) {
                listView.invalidate();
                idMap = null;
            }
        }

        void clearPositions() {
            idMap = null;
        }

        void buildCache() {
            allNotes = new ArrayList<>(notes.size());
            allNotes.addAll(notes);
            idMap = new HashMap<>(notes.size());
            for (NoteModel note : notes) {
                idMap.put(note.getId(), note.getSortOrder());
            }
            idMap2 = new HashMap<>();
        }

        /**
         * Returns the live map. It is null until buildCache first runs.
         */
        Map<Long, Long> getPendingOrder() { return idMap2; }

        public boolean isEmpty() {
            return notes == null || notes.isEmpty();
        }

        void resetIds() {
            groupIds = new ArrayList<>();
            groupCount = 1;
            groupCounts = new LongSparseArray<>();
        }

        void resetChecked() {
            checked.clear();
            addItems(notes);
            notifyDataSetChanged();
        }

        void hideHeaders() { grouping = true; }

        final ActivityMainList getOuter() {
            return ActivityMainList.this;
        }
    }
}
