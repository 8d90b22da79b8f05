/*
 * Builds one note attachment's preview off the main thread and then wires it into a
 * ConstraintLayout. doInBackground picks a branch by the integer mode and the media flag, calls
 * MediaThumbnails or builds an ItemState itself, and leaves the decoded bitmap and the ready flag
 * in fields. onPostExecute reads the returned state's flags to choose a Glide load, a fixed icon
 * with a file title, or that bitmap, then sets one click listener that opens the item, starts an
 * ACTION_VIEW intent or shows a toast. Both stages return early if the activity is gone or
 * finishing.
 */
package com.belrafen.notemanager.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.belrafen.notemanager.ActivityAddNote;
import com.belrafen.notemanager.BaseActivity;
import com.belrafen.notemanager.R;
import com.belrafen.notemanager.model.ItemState;

import java.io.File;
import java.lang.ref.WeakReference;

public class MediaThumbnailTask extends AsyncTask<Void, Void, ItemState> {

    /**
     * Weak references let a finished activity or a detached layout be collected while the task
     * runs, so each is re-read and null-checked before use.
     */
    private final WeakReference<ConstraintLayout> layoutRef;
    private final WeakReference<BaseActivity> activityRef;
    private final String path;
    private final int mode;
    private final int size;
    private final boolean media;
    private Bitmap bitmap;
    /**
     * Set in doInBackground and read by the click listener through the task instance, so a tap
     * sees the value left when background work finished; false means a toast instead of opening.
     */
    private boolean ready = false;

    public MediaThumbnailTask(BaseActivity activity, ConstraintLayout layout,
                              String path, int mode, int size, boolean media) {
        activityRef = new WeakReference<>(activity);
        layoutRef = new WeakReference<>(layout);
        this.path = path;
        this.mode = mode;
        this.size = size;
        this.media = media;
    }

    @Override
    protected ItemState doInBackground(Void... voids) {
        ItemState state = new ItemState();
        BaseActivity activity = activityRef.get();
        // The empty state is returned without work; onPostExecute repeats the same check and then
        // returns without touching the views.
        if (activity == null || activity.isFinishing()) return state;
        // Read once so every branch of this run uses the same big-images setting.
        boolean big = AppSettings.bigImages;

        if (mode == 0) {
            if (media) {
                // For a .gif path, when onlinePicturesOwned is set, no bitmap is decoded: select()
                // plus setModeZero() sends onPostExecute to the Glide branch that loads the path
                // directly, while setModeDefault() for a missing file ends on the ic_noimg icon.
                if (AppSettings.onlinePicturesOwned && path.endsWith(".gif")) {
                    state = new ItemState();
                    state.select();
                    File file = new File(path);
                    if (file.exists()) {
                        state.setModeZero();
                        ready = true;
                    } else {
                        state.setModeDefault();
                    }
                } else {
                    state = MediaThumbnails.getImageFileThumbnail(activity, path,
                            size, false, true, big);
                    bitmap = state.getThumbnail();
                    ready  = state.isModeZero();
                }
            } else {
                // Non-media entries in modes 0, 1, 2 and 4 only get markSynced() and keep ready
                // false, so a tap shows the permits_msg_show toast.
                state.markSynced();
            }
        } else if (mode == 1) {
            if (media) {
                // Unlike the image branches, this call is not given the task's size.
                state = MediaThumbnails.loadVideoThumbnail(activity, path, -1);
                bitmap = state.getThumbnail();
                ready = true;
                // No frame could be read, so ready is cleared and the state is switched to mode 2
                // and collapsed.
                if (bitmap == null) {
                    ready = false;
                    state.setMode(2);
                    state.markCollapsed();
                }
            } else {
                state.markSynced();
            }
        } else if (mode == 2 || mode == 4) {
            if (media) {
                File file = new File(path);
                ready  = file.exists();
                // ready mirrors whether the file exists and goes into the two-argument ItemState
                // constructor with a flag for mode 2; on tap, mode 2 opens through openAudio and
                // mode 4 through openImage.
                state = new ItemState(ready, mode == 2);
            } else {
                state.markSynced();
            }
        } else if (mode == 10) {
            Uri uri = Uri.parse(path);
            String mimeType = activity.getContentResolver().getType(uri);
            // A null MIME type skips this shortcut. A gif Uri, when onlinePicturesOwned is set, is
            // not decoded: markLocked() sends onPostExecute to the Glide branch that loads the
            // Uri, and markLoaded() makes a tap open it with openFileWithChooser.
            if (mimeType != null && mimeType.contains("gif") && AppSettings.onlinePicturesOwned) {
                state = new ItemState();
                state.markLocked();
                state.markLoaded();
                ready = true;
            } else {
                state = MediaThumbnails.getImageThumbnail(activity, uri, size, false, true, big);
                bitmap = state.getThumbnail();
                // Any state not in default mode counts as openable.
                ready  = !state.isDefaultMode();
            }
        } else if (mode == 11) {
            // Without big images the frame is requested at three quarters of size, e.g. 400
            // becomes 300 by integer division.
            int dim = big ? size : size * 3 / 4;
            state = MediaThumbnails.getVideoThumbnail(activity, Uri.parse(path), dim, big);
            bitmap = state.getThumbnail();
            ready = !state.isDefaultMode();
        } else if (mode == 3) {
            // Mode 3 needs no background work: a starred state is loaded by Glide from the path in
            // onPostExecute and opened with an ACTION_VIEW intent on tap.
            state.markStarred();
        } else if (mode == 5) {
            state.clearThumbnail();
        } else if (AppSettings.isTenOrMore(mode)) {
            state = new ItemState(mode);
            ready = true;
        }

        return state;
    }

    @Override
    protected void onPostExecute(ItemState state) {
        super.onPostExecute(state);
        BaseActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) return;
        // A non-positive size also stops here, as size feeds Glide's override and the view's
        // minimum dimensions.
        if (layoutRef.get() == null || size <= 0) return;

        ImageView imageView = layoutRef.get().findViewById(R.id.note_pic);
        View button = null;
        TextView text = null;

        // Branches are tested in this order, so a state with several flags takes the first match:
        // starred, then pinned, archived or hidden, then locked, then selected in mode zero, then
        // the decoded bitmap.
        if (state.isStarred()) {
            // With big images the view is forced to size by size and the picture is center-cropped
            // into a square with square error drawables; otherwise only override(size) limits the
            // request.
            if (AppSettings.bigImages) {
                imageView.setMinimumWidth(size);
                imageView.setMinimumHeight(size);
                RequestBuilder<Drawable> builder = Glide.with(activity).load(path);
                builder.thumbnail(0.1f);
                builder.centerCrop().override(size, size)
                        .placeholder(R.drawable.ic_online_photo)
                        .error(R.drawable.ic_noimg_cloud_sqr)
                        .into(imageView);
            } else {
                RequestBuilder<Drawable> builder = Glide.with(activity).load(path);
                builder.thumbnail(0.1f);
                builder.override(size)
                        .placeholder(R.drawable.ic_online_photo)
                        .error(R.drawable.ic_noimg_cloud)
                        .into(imageView);
            }

        } else if (state.isPinned() || state.isArchived() || state.isHidden()) {
            if (state.isPinned()) {
                imageView.setImageResource(R.drawable.ic_audio);
            } else if (state.isHidden()) {
                imageView.setImageResource(R.drawable.ic_media_online_file);
            } else {
                imageView.setImageResource(R.drawable.ic_media_file);
            }
            if (state.isDefaultMode()) {
                imageView.setColorFilter(AppSettings.grayColor);
            }
            text = layoutRef.get().findViewById(R.id.media_title);
            // Loaded states whose path NoteUtils accepts as a media or download Uri take the name
            // from a content resolver lookup; all others use the name parsed from the path string.
            String title = (state.isLoaded() && NoteUtils.isMediaOrDownloadUri(path))
                    ? NoteUtils.fileNameFromUri(activity, Uri.parse(path))
                    : NoteUtils.fileNameFromPath(path);
            text.setText(title);
            text.setVisibility(View.VISIBLE);

        } else if (state.isLocked()) {
            if (AppSettings.bigImages) {
                imageView.setMinimumWidth(size);
                imageView.setMinimumHeight(size);
                RequestBuilder<Drawable> builder = Glide.with(activity).load(Uri.parse(path));
                builder.thumbnail(0.1f);
                builder.centerCrop().override(size, size)
                        .placeholder(R.drawable.ic_online_photo)
                        .error(R.drawable.ic_noimg_sqr)
                        .into(imageView);
            } else {
                // Here the minimum dimensions come from AppSettings.defaultLimit rather than size,
                // while the request is still capped by override(size).
                imageView.setMinimumWidth(AppSettings.defaultLimit);
                imageView.setMinimumHeight(AppSettings.defaultLimit);
                RequestBuilder<Drawable> builder = Glide.with(activity).load(Uri.parse(path));
                builder.thumbnail(0.1f);
                builder.override(size)
                        .error(R.drawable.ic_noimg)
                        .into(imageView);
            }

        } else if (state.isSelected() && state.isModeZero()) {
            if (AppSettings.bigImages) {
                imageView.setMinimumWidth(size);
                imageView.setMinimumHeight(size);
                RequestBuilder<Drawable> builder = Glide.with(activity).load(path);
                builder.thumbnail(0.1f);
                builder.centerCrop().override(size, size)
                        .placeholder(R.drawable.ic_online_photo)
                        .error(R.drawable.ic_noimg_cloud_sqr)
                        .into(imageView);
            } else {
                imageView.setMinimumWidth(AppSettings.defaultLimit);
                imageView.setMinimumHeight(AppSettings.defaultLimit);
                RequestBuilder<Drawable> builder = Glide.with(activity).load(path);
                builder.thumbnail(0.1f);
                builder.override(size)
                        .error(R.drawable.ic_noimg)
                        .into(imageView);
            }

        } else {
            if (state.isDefaultMode()) {
                // Collapsed states, as set in the video branch when no frame could be read, show
                // the no-video icon; other default-mode states show the no-image icon.
                if (state.isCollapsed()) {
                    imageView.setImageResource(R.drawable.ic_novid);
                } else {
                    imageView.setImageResource(R.drawable.ic_noimg);
                }
            } else {
                imageView.setImageBitmap(bitmap);
                // The play overlay appears only when the state is both collapsed and in mode zero;
                // the weakly held layout is checked again before lookup.
                if (state.isCollapsed() && state.isModeZero()) {
                    if (layoutRef.get() != null) {
                        button = layoutRef.get().findViewById(R.id.note_pic_videoplay);
                        if (button != null) button.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        imageView.setVisibility(View.VISIBLE);
        layoutRef.get().setVisibility(View.VISIBLE);

        // Mode and the state flags are copied into locals that the anonymous listener captures,
        // while ready and path are read from the task when tapped.
        int m = mode;
        boolean other = state.isStarred() || state.isHidden();
        boolean allowed = state.isSynced();
        boolean down = state.isLoaded();
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden first when the host is ActivityAddNote, before any
                // activity or toast appears.
                if (activity instanceof ActivityAddNote) {
                    ((ActivityAddNote) activity).hideKeyboard2();
                }
                if (other) {
                    Intent act = new Intent(Intent.ACTION_VIEW);
                    act.setData(Uri.parse(path));
                    // Checking for a handler avoids the ActivityNotFoundException startActivity
                    // would throw; the toast then shows the raw path.
                    if (activity.getPackageManager().queryIntentActivities(act, 0).isEmpty()) {
                        Toast.makeText(activity, activity.getString(R.string.no_app_for_intent, path),
                                Toast.LENGTH_LONG).show();
                    } else {
                        activity.startActivity(act);
                    }
                } else if (ready) {
                    // Loaded items always go through the chooser whatever the mode; otherwise the
                    // mode picks the opener, and any other mode, such as 0 or 10, uses
                    // openImageFile.
                    if (down) {
                        MediaThumbnails.openFileWithChooser(activity, Uri.parse(path));
                    } else if (m == 1) {
                        MediaThumbnails.openVideo(activity, path);
                    } else if (m == 2) {
                        MediaThumbnails.openAudio(activity, path);
                    } else if (m == 4) {
                        MediaThumbnails.openImage(activity, path);
                    } else {
                        MediaThumbnails.openImageFile(activity, path);
                    }
                } else {
                    String text = path;
                    if (down && NoteUtils.isMediaOrDownloadUri(path)) {
                        text = NoteUtils.fileNameFromUri(activity, Uri.parse(path));
                    }
                    // Synced states get the permission message and all others the file-not-found
                    // message, both formatted with the path or the resolved file name.
                    int id = allowed ? R.string.permits_msg_show : R.string.file_not_found;
                    Toast.makeText(activity, activity.getString(id, text), Toast.LENGTH_SHORT).show();
                }
            }
        };
        layoutRef.get().setOnClickListener(listener);
        // The media title, when shown, gets the same listener so a tap on it acts like a tap on
        // the preview.
        if (text != null) text.setOnClickListener(listener);
    }
}
