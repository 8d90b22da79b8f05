/*
 * Background task that works out how to show one item's thumbnail in an ImageView. The caller
 * first calls one of the loadImage, loadVideo or loadUri setups, plus optional enableClick,
 * setCacheEnabled or enableRoundPlaceholder, and then execute(imageView). doInBackground reads the
 * resulting flags in a fixed order and builds an ItemState, either through MediaThumbnails or by
 * marking flags on it. On the UI thread, onPostExecute turns that state into a Glide load, a fixed
 * icon, an error drawable or the decoded bitmap, and can attach a click handler that opens the
 * item or explains why it cannot. The activity and view are held weakly and rechecked, so a closed
 * screen is left alone.
 */
package com.belrafen.notemanager.utils;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.belrafen.notemanager.BaseActivity;
import com.belrafen.notemanager.R;
import com.belrafen.notemanager.model.ItemState;

import java.io.File;
import java.lang.ref.WeakReference;

public class ThumbnailLoader  extends AsyncTask<ImageView, Void, ItemState > {

    /**
     * Weak, so the task does not keep a finished activity or a dropped view alive; each use
     * rechecks get() for null.
     */
    private WeakReference<BaseActivity> activityRef;
    private WeakReference<ImageView> imageViewRef;

    private String uriString;
    private int size;
    private boolean squareThumb, fullSize;
    private int type;
    /**
     * Kind flags set by the setup methods; doInBackground tests them in order and the first match
     * wins, so isProtected with isImage takes the protected branch before isFileOnly is looked at.
     */
    private boolean isImage = false, isVideo = false, isOnlineMedia = false, isFileOnly = false, isDocument = false, isSystemFile = false, isProtected = false;
    private boolean clickEnabled = false;
    /**
     * When false, the unprotected branches only mark flags on the state and do no file checks or
     * thumbnail decoding.
     */
    private boolean cacheEnabled = true;
    private boolean useRoundPlaceholder = false;

    @Override
    protected ItemState doInBackground(ImageView... imageView) {
        // Only the first view passed to execute is used.
        imageViewRef = new WeakReference<>(imageView[0]);
        ItemState item = new ItemState();

        BaseActivity activity = activityRef.get();
        if (activity == null || activity.isFinishing()) return item;

        // The protected branch runs only on API 21 and later; on older devices a protected item
        // falls through to the later branches.
        if (isProtected && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (isImage) {
                Uri uri = Uri.parse(uriString);

                // This local MIME type shadows the type field, which is only read in the else
                // branch below.
                String type = activity.getContentResolver().getType(uri);
                // A GIF with onlinePicturesOwned set skips decoding; the locked state makes
                // onPostExecute hand the parsed Uri to Glide.
                if (type != null && type.contains("gif") && AppSettings.onlinePicturesOwned  ) {
                    item = new ItemState();
                    item.markLocked();
                    item.markLoaded();
                    item.resetMode();
                } else {
                    item = MediaThumbnails.getImageThumbnail(activity, uri, size, fullSize, squareThumb, squareThumb);

                }
            } else if (isVideo) {
                Uri uri = Uri.parse(uriString);

                item = MediaThumbnails.getVideoThumbnail(activity, uri, size, squareThumb);
            } else {
                // Protected items that are neither image nor video take their state from the
                // numeric type; for example loadImage with type 14 sets only isDocument and
                // isProtected and ends here.
                item = new ItemState(type);
            }
        } else if (isFileOnly) {
            item = new ItemState();
            // Starred makes onPostExecute load uriString through Glide with the online-photo
            // placeholder.
            item.markStarred();
        } else if (isSystemFile) {
            item = new ItemState();
            item.clearThumbnail();
        } else if (!cacheEnabled) {
            if (isVideo) {
                item.markCollapsed();
            } else if (isOnlineMedia || isDocument) {
                item = new ItemState(false, isOnlineMedia);
            }
            // Synced makes a later click show permits_msg_show whenever the state is not in mode
            // zero.
            item.markSynced();
        } else {
            if (isVideo) {

                item = MediaThumbnails.loadVideoThumbnail(activity, uriString, size);
            } else if (isOnlineMedia || isDocument) {
                // Protected items count as present without a check; all others need a file at
                // uriString read as a path.
                boolean loaded = isProtected || new File(uriString).exists();

                item = new ItemState(loaded, isOnlineMedia);
                if(isProtected) {
                    item.markLoaded();
                }
            } else {
                // GIF paths go to Glide: the selected state loads the file when it exists, and
                // default mode shows an error icon when it does not.
                if (AppSettings.onlinePicturesOwned && uriString.endsWith(".gif")) {
                    item = new ItemState();
                    item.select();
                    if (new File(uriString).exists()) {
                        item.setModeZero();
                    } else {
                        item.setModeDefault();
                    }

                } else {
                    item = MediaThumbnails.getImageFileThumbnail(activity, uriString, size, fullSize, squareThumb, squareThumb);
                }
            }
        }

        return item;
    }

// fin doInBackground

    @Override
    protected void onPostExecute(ItemState result) {
        super.onPostExecute(result);

        BaseActivity activity = activityRef.get();
        // Nothing is touched when the activity is finishing or the view has been collected.
        if (activity == null || activity.isFinishing() || imageViewRef.get() == null) return;

        // Clears a tint from an earlier run on the same view; only the icon branch below sets one
        // again.
        imageViewRef.get().setColorFilter(null);

        // Branch order is starred, locked, selected in mode zero, pinned or archived or hidden,
        // default mode, then the decoded bitmap.
        if(result.isStarred()) {

            if (squareThumb) {

                imageViewRef.get().setMinimumWidth(size);
                imageViewRef.get().setMinimumHeight(size);


                com.bumptech.glide.RequestBuilder<Drawable> req = com.bumptech.glide.Glide.with(activity)
                        .load(uriString);
                req.thumbnail(0.1f);

                req.centerCrop()
                        .override(size, size)
                        .placeholder(R.drawable.ic_online_photo)
                        .error(R.drawable.ic_noimg_cloud_sqr)
                        .into(imageViewRef.get());
            } else {
                // Non-square thumbnails take their minimum size from AppSettings.defaultLimit,
                // while Glide still decodes at size.
                imageViewRef.get().setMinimumWidth(AppSettings.defaultLimit);
                imageViewRef.get().setMinimumHeight(AppSettings.defaultLimit);


                com.bumptech.glide.RequestBuilder<Drawable> req = com.bumptech.glide.Glide.with(activity)
                        .load(uriString);
                req.thumbnail(0.1f);

                req.override(size)
                        .placeholder(R.drawable.ic_online_photo)
                        .error(R.drawable.ic_noimg_cloud)
                        .into(imageViewRef.get());
            }

        } else if(result.isLocked()) {
            // In the locked branch, AppSettings.bigImages rather than squareThumb picks the
            // minimum size, and both paths crop to size by size.
            int errorRes = useRoundPlaceholder ? R.drawable.ic_noimg_round : R.drawable.ic_noimg_sqr;
            if (AppSettings.bigImages) {
                imageViewRef.get().setMinimumWidth(size);
                imageViewRef.get().setMinimumHeight(size);

                com.bumptech.glide.RequestBuilder<Drawable> req = com.bumptech.glide.Glide.with(activity)
                    .load(Uri.parse(uriString));
                req.thumbnail(0.1f);

                req.centerCrop()
                    .override(size, size)
                    .placeholder(R.drawable.ic_online_photo)
                    .error(errorRes)
                    .into(imageViewRef.get());
            } else {
                imageViewRef.get().setMinimumWidth(AppSettings.defaultLimit);
                imageViewRef.get().setMinimumHeight(AppSettings.defaultLimit);

                com.bumptech.glide.RequestBuilder<Drawable> req = com.bumptech.glide.Glide.with(activity)
                    .load(Uri.parse(uriString));
                req.thumbnail(0.1f);

                    // Unlike the branch above, no placeholder is shown while loading.
                    req.centerCrop()
                    .override(size, size)
                            .error(errorRes)
                    .into(imageViewRef.get());
                }
        } else if(result.isSelected() && result.isModeZero()) {
            if (squareThumb) {
                imageViewRef.get().setMinimumWidth(size);
                imageViewRef.get().setMinimumHeight(size);

                com.bumptech.glide.RequestBuilder<Drawable> req = com.bumptech.glide.Glide.with(activity)
                    .load(uriString);
                req.thumbnail(0.1f);

                req.centerCrop()
                    .override(size, size)
                    .error(R.drawable.ic_noimg_sqr)
                    .into(imageViewRef.get());
            } else {
                imageViewRef.get().setMinimumWidth(AppSettings.defaultLimit);
                imageViewRef.get().setMinimumHeight(AppSettings.defaultLimit);

                com.bumptech.glide.RequestBuilder<Drawable> req = com.bumptech.glide.Glide.with(activity)
                    .load(uriString);
                req.thumbnail(0.1f);

                req.override(size)
                    .error(R.drawable.ic_noimg)
                    .into(imageViewRef.get());
            }
        } else if(result.isPinned() || result.isArchived() || result.isHidden()) {
            if (result.isPinned()) {
                imageViewRef.get().setImageResource(R.drawable.ic_audio);
            } else if(result.isHidden()) {
                imageViewRef.get().setImageResource(R.drawable.ic_media_online_file);
            } else {
                  imageViewRef.get().setImageResource(R.drawable.ic_media_file);
            }



            // Default mode greys the icon so an unavailable item looks disabled.
            if(result.isDefaultMode()) {
                imageViewRef.get().setColorFilter(ContextCompat.getColor(activity, R.color.colorGris));
            }

            imageViewRef.get().setMinimumWidth(size);
            imageViewRef.get().setMinimumHeight(size);
            // CENTER keeps the small icon at its own size inside the size-by-size minimum area.
            imageViewRef.get().setScaleType(ImageView.ScaleType.CENTER);

        } else if(result.isDefaultMode()) {
            // The round placeholder wins over every other choice and skips the padding and
            // resizing below.
            int errorRes;

                if (useRoundPlaceholder) {
                    errorRes = R.drawable.ic_noimg_round;
                } else {
                    // Collapsed is set only in the uncached video branch, so that case gets the
                    // video icon.
                    if (result.isCollapsed()) {
                        errorRes = R.drawable.ic_novid;
                    } else if (squareThumb) {
                        errorRes = R.drawable.ic_noimg_sqr;
                    } else {
                        errorRes = R.drawable.ic_noimg;
                    }

                    if (squareThumb) {
                        imageViewRef.get().setPadding(AppSettings.dp3Px, AppSettings.dp3Px, AppSettings.dp3Px, AppSettings.dp3Px);
                        ViewGroup.LayoutParams params = imageViewRef.get().getLayoutParams();
                        // Forces a square box, so a size of 120 gives a 120 by 120 view that
                        // FIT_XY fills.
                        params.width = params.height = size;

                        imageViewRef.get().setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                }
            imageViewRef.get().setImageResource(errorRes);

        } else {
            // Remaining states carry a bitmap decoded in the background.
            imageViewRef.get().setImageBitmap(result.getThumbnail());
        }

        // Reached by every branch, so the view is shown whichever result came back.
        imageViewRef.get().setVisibility(View.VISIBLE);


        if(clickEnabled) {
            // The listener captures result and activity, so a click uses the state from this run.
            imageViewRef.get().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(result.isStarred() || result.isHidden()) {
                        Intent webIntent = new Intent(Intent.ACTION_VIEW);
                        webIntent.setData(Uri.parse(uriString));

                        // Checks for a handling app first and shows a toast naming uriString if
                        // there is none, so startActivity is only called when something can open
                        // it.
                        if (activity.getPackageManager().queryIntentActivities(webIntent, 0).isEmpty()) {
                            Toast.makeText(activity, activity.getString(R.string.no_app_for_intent, uriString), Toast.LENGTH_LONG).show();
                            return;
                        }

                        activity.startActivity(webIntent);
                        return;
                    }

                    // Any state not in mode zero shows a message instead of opening; synced is
                    // checked before the video, image and file messages.
                    if(!result.isModeZero()) {
                        int errorRes;
                        if(result.isSynced()) {
                            errorRes = R.string.permits_msg_show;
                        } else if(isVideo) {
                            errorRes = R.string.video_not_found;
                        } else if(isImage) {
                            errorRes = R.string.img_not_found;
                        } else {
                            errorRes = R.string.file_not_found;
                        }

                        String itemText = uriString;

                        // Protected content URIs are reported by their file name rather than the
                        // raw URI text.
                        if(isProtected &&  NoteUtils.isContentUri(uriString)) {
                            itemText = NoteUtils.fileNameFromUri(activity, Uri.parse(uriString));
                        }

                        Toast.makeText(activity, activity.getString(errorRes, itemText), Toast.LENGTH_SHORT).show();

                        return;
                    }

                    // Loaded items open through the chooser before the kind flags are consulted.
                    if(result.isLoaded()) {
                        MediaThumbnails.openFileWithChooser(activity, Uri.parse(uriString));
                        return;
                    }

                    // The opener follows the same kind flags, with protected items first.
                    if(isProtected) {
                        MediaThumbnails.openFileWithChooser(activity, Uri.parse(uriString));
                    } else if(isVideo) {
                        MediaThumbnails.openVideo(activity, uriString);
                    } else if(isOnlineMedia) {
                        MediaThumbnails.openAudio(activity, uriString);
                    } else if(isDocument) {
                        MediaThumbnails.openImage(activity, uriString);
                    } else {
                        MediaThumbnails.openImageFile(activity, uriString);
                    }

                }

            });
        }

    }



    /**
     * Plain image path; without isProtected it reaches getImageFileThumbnail, or the GIF handling
     * when onlinePicturesOwned is set.
     */
    public void loadImage(BaseActivity activity, String urimg, int size, boolean fullSize, boolean squareThumb) {
        this.activityRef = new WeakReference<>(activity);
        this.uriString = urimg;
        this.size = size;
        this.fullSize = fullSize;
        this.squareThumb = squareThumb;
        this.isImage = true;
    }

    /**
     * File-only setup; doInBackground marks it starred, so Glide loads uriString directly.
     */
    public void loadImage(BaseActivity activity, String urimg, int size, boolean squareThumb) {
        this.activityRef = new WeakReference<>(activity);
        this.uriString = urimg;
        this.isFileOnly = true;
        this.size = size;
        this.squareThumb = squareThumb;
    }

    /**
     * Maps type to flags: 2 and 12 set isOnlineMedia, 4 and 14 isDocument, 5 isSystemFile, and 12
     * and 14 also isProtected; any other value sets none of them and, when cached, reaches the
     * image file branch.
     */
    public void loadImage(BaseActivity activity, String uriString, int size, int type) {
        this.activityRef = new WeakReference<>(activity);
        this.uriString = uriString;
        this.size = size;
        this.type = type;

        this.isOnlineMedia = type == 2 || type == 12;
        this.isDocument = type == 4 || type == 14;
        this.isSystemFile = type == 5;

        this.isProtected = type == 12 || type == 14;
    }

    /**
     * Unprotected video; loadVideo(activity, path, -1) leaves size at its initial 0 and
     * squareThumb false when loadVideoThumbnail runs.
     */
    public void loadVideo(BaseActivity activity, String urimg, int size) {
        this.activityRef = new WeakReference<>(activity);
        this.uriString = urimg;
        this.isVideo = true;
        // a negative size keeps the default size and a non-square thumbnail
        if(size > -1) {
            this.size = size;
            this.squareThumb = true;
        }
    }


    /**
     * Protected image URI; on API 21 and later it goes through getImageThumbnail or the GIF case.
     */
    public void loadUri(BaseActivity activity, String uriString, int size, boolean squareThumb) {
        this.activityRef = new WeakReference<>(activity);
        this.uriString = uriString;
        this.size = size;
        this.isImage = true;
        this.isProtected = true;
        this.squareThumb = squareThumb;
    }

    /**
     * Protected video URI, decoded with getVideoThumbnail on API 21 and later.
     */
    public void loadVideo(BaseActivity activity, String uriString, int size, boolean squareThumb) {
        this.activityRef = new WeakReference<>(activity);
        this.uriString = uriString;
        this.size = size;
        this.isVideo = true;
        this.isProtected = true;
        this.squareThumb = squareThumb;
    }



    /**
     * These options must be set before execute, because the task methods read the fields while
     * running.
     */
    public void enableClick() {
        this.clickEnabled = true;
    }
    /**
     * Passing false sends unprotected items to the flag-only branch with no file checks or
     * thumbnail decoding.
     */
    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }
    public void enableRoundPlaceholder() { this.useRoundPlaceholder = true;}
}
