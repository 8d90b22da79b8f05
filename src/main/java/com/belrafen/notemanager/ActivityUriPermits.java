/*
 * Lists the attachments returned by the note database's URI permission query and lets the user
 * release every persisted URI permission the app holds. On each resume the activity reads the
 * persisted grants from the content resolver into grantedUris and grantedCount. It then starts
 * UriPermitLoader, which queries the database off the main thread and hands the rows to
 * showPermitList. That method chooses between the list, a release prompt and an explanation panel,
 * and the adapter greys out rows whose URI is not among the grants. Tapping a row opens the owning
 * note or folder for editing.
 */
package com.belrafen.notemanager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belrafen.notemanager.model.Attachment;
import com.belrafen.notemanager.model.AttachmentHolder;
import com.belrafen.notemanager.utils.AppSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ActivityUriPermits extends BaseActivity {
    /**
     * Self reference, so the anonymous listeners and the inner adapter can pass this activity as a
     * Context.
     */
    ActivityUriPermits activity = this;

    private ScrollView scrollView;
    private TextView uriCountView;
    private RecyclerView recyclerView;
    private View loadingView, releasePermitsView, explanationView, seePermitsView;
    /**
     * grantedCount is the number of persisted grants read in loadGrantedUris. permissionFlags is
     * the read plus write mask passed when releasing them.
     */
    int grantedCount, permissionFlags;
    String filterText = "", sortText = "";
    UriPermitAdapter adapter;
    ImageView actionIcon;
    /**
     * String forms of the persisted grant URIs. The set is rebuilt by loadGrantedUris and matched
     * against each attachment's URI string when rows are bound.
     */
    Set<String> grantedUris = new HashSet<>();

    /**
     * Static nested task that holds only a weak reference, so a pending query does not keep a
     * closed activity alive. Filter and sort are copied when the task is built.
     */
    private static class UriPermitLoader extends AsyncTask<Void, Void, List<Attachment>> {
        private final WeakReference<ActivityUriPermits> activityRef;
        String filter;
        String sort;

        UriPermitLoader(ActivityUriPermits activity, String filterText, String sortText) {
            activityRef = new WeakReference<>(activity);
            filter = filterText;
            sort = sortText;
        }

        @Override
        protected List<Attachment> doInBackground(Void... voids) {
            List<Attachment> attachments = new ArrayList<>();
            ActivityUriPermits activity = activityRef.get();
            // When the activity is gone or finishing, the empty list is returned without touching
            // the database.
            if (activity != null && !activity.isFinishing()) {
                NoteDatabase db = NoteDatabase.getInstance(activity);
                attachments = db.getUriPermissions(filter, sort);
            }
            return attachments;
        }

        @Override
        protected void onPostExecute(List<Attachment> result) {
            super.onPostExecute(result);
            ActivityUriPermits activity = activityRef.get();
            // Checked again because the activity can be finished or collected while the query
            // runs.
            if (activity != null && !activity.isFinishing()) {
                activity.showPermitList(result);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The shared header layout holds a stub that is replaced here by this screen's body. The
        // body's views exist only after inflate.
        setContentView(R.layout.activity_with_back_header);
        ViewStub stub = findViewById(R.id.body_stub);
        stub.setLayoutResource(R.layout.activity_body_uri_permits);
        stub.inflate();

        // Set before any release can happen, so the long press handler passes both read and write
        // flags.
        permissionFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        setupViews();
    }

    @Override
    protected void onResume() {
        overridePendingTransition(0, 0);
        super.onResume();
        // BaseActivity.onResume runs first and clears canRefresh when the activity is about to be
        // rebuilt; the reload is then skipped.
        if (canRefresh) {
            // Grants are read before the count text is updated because the text shows
            // grantedCount.
            loadGrantedUris();
            updateCountText();
            // The list is queried on the first resume, when the adapter has no items yet, and on
            // every resume while reminderEnabled is set.
            if (AppSettings.reminderEnabled || adapter.isEmpty()) {
                loadPermitList();
            }
        }
    }

    private void setupViews() {
        TextView titleView = findViewById(R.id.multi_action_title);
        if (titleView != null) {
            titleView.setText(R.string.file_permissions_title);
        }

        // toggles between the explanation and the list of permits
        findViewById(R.id.action_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is shown only when the explanation is visible and there are rows. Any
                // other state, including an empty list, brings up the explanation.
                if (explanationView.getVisibility() == View.VISIBLE && !adapter.isEmpty()) {
                    recyclerView.setVisibility(View.VISIBLE);
                    releasePermitsView.setVisibility(View.GONE);
                    explanationView.setVisibility(View.GONE);
                } else {
                    explanationView.setVisibility(View.VISIBLE);
                    // The see permits link is hidden when there are no rows to show.
                    if (adapter.isEmpty()) {
                        seePermitsView.setVisibility(View.GONE);
                    } else {
                        seePermitsView.setVisibility(View.VISIBLE);
                    }
                    recyclerView.setVisibility(View.GONE);
                    releasePermitsView.setVisibility(View.GONE);

                    // Posted with a delay, so the scroll to the top runs after the newly visible
                    // explanation has been laid out.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.scrollTo(0, 0);
                        }
                    }, 100);
                }
            }
        });

        actionIcon = findViewById(R.id.action_icon);
        actionIcon.setImageResource(R.drawable.ic_howto);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        scrollView = findViewById(R.id.scroll);
        uriCountView = findViewById(R.id.uri_count);
        recyclerView = findViewById(R.id.uri_list);
        // The adapter is created here, before onResume calls adapter.isEmpty on it.
        adapter = new UriPermitAdapter(activity);
        recyclerView.setAdapter(adapter);
        loadingView = findViewById(R.id.loading_background);
        releasePermitsView = findViewById(R.id.release_permits);
        explanationView = findViewById(R.id.explanation_container);
        seePermitsView = findViewById(R.id.see_permits);
        // Only the loading panel is visible until showPermitList receives the query result.
        loadingView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        releasePermitsView.setVisibility(View.GONE);
        explanationView.setVisibility(View.GONE);

        // a long press releases all persisted uri permissions
        View.OnLongClickListener clearLongClick = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ContentResolver resolver = getContentResolver();
                // Each persisted grant is released with the read and write flags. Afterwards the
                // set and count are rebuilt from the resolver, so the count text drops to the
                // grants that remain.
                for (String uri : grantedUris) {
                    resolver.releasePersistableUriPermission(Uri.parse(uri), permissionFlags);
                }
                loadGrantedUris();
                updateCountText();
                NoteDatabase db = NoteDatabase.getInstance(activity);
                // The permission records in the database are cleared as well. Returning true
                // consumes the long press.
                db.clearUriPermissions(activity, false);
                return true;
            }
        };
        // The same handler serves both the count text and the release prompt.
        uriCountView.setOnLongClickListener(clearLongClick);
        releasePermitsView.setOnLongClickListener(clearLongClick);
        seePermitsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.setVisibility(View.VISIBLE);
                releasePermitsView.setVisibility(View.GONE);
                explanationView.setVisibility(View.GONE);
            }
        });
    }

    private void loadGrantedUris() {
        ContentResolver resolver = getContentResolver();
        List<UriPermission> permissions = resolver.getPersistedUriPermissions();
        grantedCount = permissions.size();
        // Cleared first, so URIs released since the last read drop out of the set.
        grantedUris.clear();
        for (UriPermission permit : permissions) {
            grantedUris.add(permit.getUri().toString());
        }
    }

    private void loadPermitList() {
        // Runs a new loader each time, passing the current filter and sort text.
        UriPermitLoader loader = new UriPermitLoader(ActivityUriPermits.this,
                filterText, sortText);
        loader.execute();
    }

    private void updateCountText() {
        // The grant count is formatted into the string resource; for example, 3 grants fills that
        // resource's placeholder with 3.
        uriCountView.setText(getString(R.string.uri_permits_granted, grantedCount));
    }

    /**
     * Chooses the visible panel from the result. With rows, the list is shown. With no rows but
     * grantedCount above zero, the release prompt is shown. With no rows and no grants, the
     * explanation is shown without the see permits link.
     */
    private void showPermitList(List<Attachment> permitItems) {
        loadingView.setVisibility(View.GONE);
        if (permitItems.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            // The empty list is still handed to the adapter, so isEmpty reports true afterwards.
            adapter.setItems(permitItems);
            if (grantedCount > 0) {
                releasePermitsView.setVisibility(View.VISIBLE);
                explanationView.setVisibility(View.GONE);
            } else {
                explanationView.setVisibility(View.VISIBLE);
                seePermitsView.setVisibility(View.GONE);
                releasePermitsView.setVisibility(View.GONE);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.scrollTo(0, 0);
                    }
                }, 100);
            }
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            releasePermitsView.setVisibility(View.GONE);
            adapter.setItems(permitItems);
        }

        // the explanation is shown once, then the setting is switched off
        if (AppSettings.showFilePermitsExplanation) {
            // This overrides whichever panel was chosen above, hiding the list and the release
            // prompt.
            explanationView.setVisibility(View.VISIBLE);
            if (permitItems.isEmpty()) {
                seePermitsView.setVisibility(View.GONE);
            } else {
                seePermitsView.setVisibility(View.VISIBLE);
            }
            recyclerView.setVisibility(View.GONE);
            releasePermitsView.setVisibility(View.GONE);
            AppSettings.saveBooleanSetting(activity, 58, false);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, 0);
                }
            }, 100);
        }
    }

    /**
     * Inner, non-static adapter, so binding can read the activity's grantedUris and start the
     * editors.
     */
    private class UriPermitAdapter extends RecyclerView.Adapter<AttachmentHolder> {
        List<Attachment> items = null;
        /**
         * Colors are resolved once in the constructor and reused for every bound row.
         */
        int colorDarkGray, colorNormal, colorHint;

        UriPermitAdapter(Context context) {
            colorDarkGray = ContextCompat.getColor(context, R.color.textDarkGray);
            colorNormal = ContextCompat.getColor(context, R.color.textNormal);
            colorHint = ContextCompat.getColor(context, R.color.textHint);
        }

        @Override
        public int getItemCount() {
            // Reports zero rows until the first setItems, so the list can be attached before the
            // query returns.
            return items != null ? items.size() : 0;
        }

        @Override
        public void onBindViewHolder(AttachmentHolder holder, int position) {
            final Attachment attachment = items.get(position);

            holder.iconView.setImageResource(attachment.getIconRes());
            holder.titleView.setText(attachment.getName());
            holder.nameView.setText(attachment.getFileName());

            // attachments whose permission is no longer held are greyed out
            if (grantedUris.contains(attachment.getUriString())) {
                holder.titleView.setTextColor(colorDarkGray);
                holder.nameView.setTextColor(colorNormal);
            } else {
                holder.titleView.setTextColor(colorHint);
                holder.nameView.setTextColor(colorHint);
            }

            holder.previewView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // size holds the owner's id: a note's, or on a folder row (tableId 1) the
                    // folder's, which the folder editor takes as an int.
                    boolean folderRow = attachment.getPosition() == Attachment.TYPE_DEFAULT;
                    // A folder row opens the folder editor and any other row opens the note
                    // editor; both use the same note_id key.
                    Intent intent = new Intent(getBaseContext(), folderRow ? ActivityEditFolder.class : ActivityAddNote.class);
                    if (folderRow) intent.putExtra("note_id", (int) attachment.getSize());
                    else intent.putExtra("note_id", attachment.getSize());
                    // REORDER_TO_FRONT brings an existing editor instance forward instead of
                    // stacking another. Request code 5 identifies the result.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivityForResult(intent, 5);
                }
            });
        }

        void setItems(List<Attachment> newItems) {
            items = newItems;
            // The whole list is rebound, since the new items may differ entirely from the previous
            // ones.
            notifyDataSetChanged();
        }

        @Override
        public AttachmentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.cell_uri_permit, parent, false);
            return new AttachmentHolder(view);
        }

        public boolean isEmpty() {
            // Null and empty both count as empty, which is what triggers the first load in
            // onResume.
            return items == null || items.isEmpty();
        }
    }

}
