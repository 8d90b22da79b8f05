/*
 * Builds bitmaps for attached pictures and videos, keeps shrunken copies as JPEG files and opens
 * media in other apps. The get and load methods first try savedThumbnail, fall back to decoding
 * the image or taking a video frame, and pass the bitmap through result, which scales it and wraps
 * it in an ItemState. The save methods make the bitmap in the same ways and hand it to
 * saveThumbnail. A save and a later lookup must use the same key string, the file path or the
 * Uri's string, or the saved file is never found. The open methods turn a path into a Uri through
 * fileUri and start an ACTION_VIEW intent through view.
 */
package com.belrafen.notemanager.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.TypedValue;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;

import com.belrafen.notemanager.NoteDatabase;
import com.belrafen.notemanager.R;
import com.belrafen.notemanager.model.ItemState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Thumbnails, bitmaps and viewers for attached media. A thumbnail comes back as an ItemState in
 * mode 0 with its bitmap, or in the default mode 2 without one; video results are also collapsed,
 * and content videos loaded.
 * Saved thumbnails live in Pictures/thumbs, named after the hash of the file path or Uri.
 */
public class MediaThumbnails {
    private static final String AUTHORITY = "com.belrafen.notemanager.provider";

    public static ItemState getImageFileThumbnail(Context context, String path, int size, boolean fullSize, boolean useSaved, boolean square) {
        Bitmap b = null;
        // Only existing files are decoded, so a missing path gives a null bitmap and a state
        // without one.
        if (new File(path).exists()) {
            // Full-size requests skip the cache because saved thumbnails are capped by
            // saveThumbnail; savedThumbnail also returns null when the saved copy is smaller than
            // size.
            if (useSaved && !fullSize) b = savedThumbnail(context, path, size);
            if (b == null) b = decode(context, path, null, size, square);
        }
        return result(b, size, fullSize, square, false);
    }

    public static ItemState getImageThumbnail(Context context, Uri uri, int size, boolean fullSize, boolean useSaved, boolean square) {
        // The cache key here is uri.toString(), so the string given to saveVideoThumbnail must
        // match it exactly.
        Bitmap b = useSaved && !fullSize ? savedThumbnail(context, uri.toString(), size) : null;
        if (b == null) b = decode(context, null, uri, size, square);
        return result(b, size, fullSize, square, false);
    }

    /** A size of -1 keeps the frame at its own size. */
    public static ItemState loadVideoThumbnail(Context context, String path, int size) {
        // With size -1 any saved bitmap passes the check in savedThumbnail, since every side is at
        // least -1, and result then skips scaling because size is not positive.
        Bitmap b = savedThumbnail(context, path, size);
        // The platform extractor can return null for an unreadable file, which yields a state
        // without a bitmap.
        if (b == null) b = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        // Square is fixed here, so a positive size gives a centre crop of size by size.
        return result(b, size, false, true, true);
    }

    public static ItemState getVideoThumbnail(Context context, Uri uri, int size, boolean square) {
        Bitmap b = savedThumbnail(context, uri.toString(), size);
        if (b == null) b = videoFrame(context, uri);
        ItemState state = result(b, size, false, square, true);
        // Only this Uri variant marks its state as loaded.
        state.markLoaded();
        return state;
    }

    public static void saveImageThumbnail(Context context, String path) {
        // Decoded square and sampled towards thumbSide(); saveThumbnail then caps the shorter side
        // at the same value.
        saveThumbnail(context, path, decode(context, path, null, thumbSide(), true));
    }

    public static void saveVideoThumbnailFile(Context context, String path) {
        saveThumbnail(context, path, ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND));
    }

    /** For content Uris: type 11 is a video, any other an image. */
    public static void saveVideoThumbnail(Context context, String uri, int type) {
        Uri u = Uri.parse(uri);
        // The key is the uri string exactly as passed, so lookups must use the same spelling.
        saveThumbnail(context, uri, type == 11 ? videoFrame(context, u) : decode(context, null, u, thumbSide(), true));
    }

    public static boolean fileExists(Context context, String path) {
        return new File(path).exists();
    }

    public static boolean contentExists(Context context, String uri) {
        try {
            // Opening a read descriptor shows the provider can serve the Uri; any exception, such
            // as a missing file or a refused permission, reads as false.
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(Uri.parse(uri), "r");
            if (pfd == null) return false;
            pfd.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void deleteMediaFile(Context context, Uri uri) {
        try {
            // Failures are only logged; the caller gets no sign whether a row was deleted.
            context.getContentResolver().delete(uri, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openFileWithChooser(Activity activity, Uri uri) {
        view(activity, uri, activity.getContentResolver().getType(uri), true);
    }

    public static void openVideo(Activity activity, String path) {
        view(activity, fileUri(activity, path), "video/*", false);
    }

    public static void openAudio(Activity activity, String path) {
        view(activity, fileUri(activity, path), "audio/*", false);
    }

    /** Any other attached file, typed by its extension. */
    public static void openImage(Activity activity, String path) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path).toLowerCase(Locale.US));
        view(activity, fileUri(activity, path), type != null ? type : "*/*", true);
    }

    public static void openImageFile(Activity activity, String path) {
        // Shown in the app's own activity by path, so no Uri or read permission is needed.
        activity.startActivity(new Intent(activity, FullscreenImageActivity.class).putExtra("imgPath", path));
    }

    public static String newMediaFileName(boolean image) {
        // The timestamp has one-second resolution and uses Locale.US so its digits stay ASCII
        // whatever the device language.
        return (image ? "IMG_" : "VID_") + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + (image ? ".jpg" : ".mp4");
    }

    /** The provider's display name, given the type's extension when it has none; null if unknown. */
    public static String getDisplayName(ContentResolver resolver, Uri uri, String mimeType) {
        String name = null;
        // Only the first row's first column is read; a null cursor or a provider error leaves name
        // null.
        try (Cursor c = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) name = c.getString(0);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        // Example: "photo" with image/jpeg becomes "photo.jpg", while "photo.png" is kept because
        // it already contains a dot.
        if (name != null && ext != null && !name.contains(".")) name += "." + ext;
        return name;
    }

    /** Bundle with "uri", the capture target for the camera, and "path", the file it writes. */
    public static Bundle newCaptureBundle(Activity activity) {
        return captureBundle(activity, true);
    }

    public static Bundle newVideoCaptureBundle(Activity activity) {
        return captureBundle(activity, false);
    }

    public static Uri saveBitmapToFile(Context context, Bitmap bitmap, String dirName, String fileName) {
        File dir = NoteStorage.getStorageDir(context, dirName);
        if (dir == null) return null;
        File file = new File(dir, fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect; a null storage directory or a
            // write error returns null instead of a Uri.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return fileUri(context, file.getPath());
    }

    /** Draws the view over the theme's background color. */
    public static Bitmap captureView(Activity activity, View view) {
        TypedValue bg = new TypedValue();
        // With reference resolution on, bg.data holds the resolved color int, which fills whatever
        // the view leaves transparent.
        activity.getTheme().resolveAttribute(android.R.attr.colorBackground, bg, true);
        return capture(view, view.getWidth(), view.getHeight(), bg.data);
    }

    public static Bitmap captureViewWithColor(View view, int color) {
        return capture(view, view.getWidth(), view.getHeight(), color);
    }

    /** For a measured view that was never laid out, such as one built for a widget. */
    public static Bitmap captureViewWithWidth(View view, int width) {
        // Layout must run before drawing so children have positions; the height comes from an
        // earlier measure, and color 0 leaves the background transparent.
        view.layout(0, 0, width, view.getMeasuredHeight());
        return capture(view, width, view.getMeasuredHeight(), 0);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Drawables without an intrinsic size report -1, so each side is clamped to at least 1
        // because createBitmap rejects sizes below 1.
        return draw(drawable, Math.max(drawable.getIntrinsicWidth(), 1), Math.max(drawable.getIntrinsicHeight(), 1));
    }

    public static Bitmap loadResourceBitmap(Context context, int resId) {
        return drawableToBitmap(AppCompatResources.getDrawable(context, resId));
    }

    public static Bitmap createTintedIcon(Context context, int resId, int size, boolean white) {
        // mutate gives this drawable its own state, so the tint does not spread to other users of
        // the same resource.
        Drawable d = DrawableCompat.wrap(AppCompatResources.getDrawable(context, resId)).mutate();
        DrawableCompat.setTint(d, white ? 0xFFFFFFFF : ContextCompat.getColor(context, R.color.colorAccent));
        return draw(d, size, size);
    }

    /**
     * Replaces the container's content with count image views tagged "img0", "img1"… laid out in
     * rows; a row takes pictures while the sum of their mosaic factors stays within 1.
     */
    public static FrameLayout inflateMultiplePicsLayout(Context context, FrameLayout container, int count, String mosaicKey) {
        if (container == null) return null;
        container.removeAllViews();
        List<Float> factors = NoteDatabase.getInstance(context).getMosaicFactors(count, mosaicKey);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = null;
        float used = 0;
        for (int i = 0; i < count; i++) {
            // The factor list may be shorter than count; missing entries count as 0.5, so two such
            // pictures share a row.
            float f = i < factors.size() ? factors.get(i) : 0.5f;
            // Example: factors 0.5, 0.5, 1.0 put the first two in one row (sum 1.0) and the third
            // in a new row, since 2.0 exceeds 1.01; the slack absorbs float rounding in factors
            // meant to sum to 1.
            if (row == null || used + f > 1.01f) {
                row = new LinearLayout(context);
                column.addView(row);
                used = 0;
            }
            used += f;
            ImageView image = new ImageView(context);
            // Callers find each picture by this tag with findViewWithTag, in the order of the
            // factors.
            image.setTag("img" + i);
            image.setAdjustViewBounds(true);
            row.addView(image);
        }
        container.addView(column);
        return container;
    }

    private static Bundle captureBundle(Context context, boolean image) {
        File file = new File(NoteStorage.getPicturesDir(context, null), newMediaFileName(image));
        Bundle bundle = new Bundle();
        // The camera writes to "uri"; "path" lets the caller find that same file afterwards.
        bundle.putParcelable("uri", fileUri(context, file.getPath()));
        bundle.putString("path", file.getPath());
        return bundle;
    }

    private static Uri fileUri(Context context, String path) {
        File file = new File(path);
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                return FileProvider.getUriForFile(context, AUTHORITY, file);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return Uri.fromFile(file);
    }

    private static void view(Activity activity, Uri uri, String type, boolean chooser) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type);
        // Lets the receiving app read a FileProvider Uri it holds no permission for.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // ActivityNotFoundException is a RuntimeException, so having no app for the type ends
            // in the toast.
            activity.startActivity(chooser ? Intent.createChooser(intent, null) : intent);
        } catch (RuntimeException e) {
            Toast.makeText(activity, activity.getString(R.string.no_app_for_intent, uri.toString()), Toast.LENGTH_LONG).show();
        }
    }

    private static Bitmap capture(View view, int width, int height, int color) {
        try {
            // A view that was never laid out has width or height 0, which makes createBitmap throw
            // and the method return null.
            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            canvas.drawColor(color);
            view.draw(canvas);
            return b;
        } catch (OutOfMemoryError | IllegalArgumentException e) {
            return null;
        }
    }

    private static Bitmap draw(Drawable d, int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, width, height);
        d.draw(new Canvas(b));
        return b;
    }

    private static ItemState result(Bitmap b, int size, boolean fullSize, boolean square, boolean video) {
        if (b != null && size > 0 && !fullSize) {
            // Centre-crops to size by size, cutting away the longer side.
            if (square) b = ThumbnailUtils.extractThumbnail(b, size, size);
            else {
                // Example: 4000x3000 with size 400 gives f = 0.1 and 400x300; a bitmap already
                // within size has f >= 1 and is never enlarged.
                float f = (float) size / Math.max(b.getWidth(), b.getHeight());
                if (f < 1) b = Bitmap.createScaledBitmap(b, Math.round(b.getWidth() * f), Math.round(b.getHeight() * f), true);
            }
        }
        ItemState state = new ItemState(b, b != null ? 0 : 2);
        if (video) state.markCollapsed();
        return state;
    }

    /** Decodes a file path, or the Uri when path is null, sampled down towards size. */
    private static Bitmap decode(Context context, String path, Uri uri, int size, boolean square) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        o.inJustDecodeBounds = true;
        read(context, path, uri, o);
        // Square output uses the shorter side because the later crop keeps only that much;
        // otherwise the longer side must fit.
        int side = square ? Math.min(o.outWidth, o.outHeight) : Math.max(o.outWidth, o.outHeight);
        // The loop keeps the sampled side at or above size. Example: side 4000, size 500 gives 8
        // (500 px); a failed bounds read leaves the side negative, so sampling stays 1.
        o.inSampleSize = 1;
        while (size > 0 && side / (o.inSampleSize * 2) >= size) o.inSampleSize *= 2;
        o.inJustDecodeBounds = false;
        try {
            // The second read reopens the Uri, since the first pass consumed its stream.
            return read(context, path, uri, o);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    private static Bitmap read(Context context, String path, Uri uri, BitmapFactory.Options o) {
        // decodeFile signals failure by returning null rather than throwing.
        if (uri == null) return BitmapFactory.decodeFile(path, o);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, o);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static Bitmap videoFrame(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            return retriever.getFrameAtTime();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Release runs on both paths to free the retriever; newer platform versions
                // declare an exception here, which is ignored.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static int thumbSide() {
        // Saved thumbnails are twice AppSettings.thumbnailSize, so they stay sharp when drawn at
        // that size.
        return AppSettings.thumbnailSize * 2;
    }

    private static File thumbnailFile(Context context, String key) {
        File dir = NoteStorage.getPicturesDir(context, "thumbs");
        // The name depends only on the key's String.hashCode, so the same path or Uri string
        // always maps to the same file; a null folder turns caching off.
        return dir == null ? null : new File(dir, Integer.toHexString(key.hashCode()) + ".jpg");
    }

    /** A saved thumbnail, when there is one and its shorter side reaches size. */
    private static Bitmap savedThumbnail(Context context, String key, int size) {
        File file = thumbnailFile(context, key);
        Bitmap b = file != null && file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        // Example: size 300 and a saved 400x250 gives 250 < 300, so null is returned and the
        // caller decodes afresh.
        return b != null && Math.min(b.getWidth(), b.getHeight()) >= size ? b : null;
    }

    /** Stored with its shorter side at most thumbSide(). */
    private static void saveThumbnail(Context context, String key, Bitmap b) {
        File file = thumbnailFile(context, key);
        if (b == null || file == null) return;
        // Example: thumbSide() 400 and a 1600x1200 bitmap give f = 1/3 and 533x400; smaller
        // bitmaps are stored unscaled.
        float f = (float) thumbSide() / Math.min(b.getWidth(), b.getHeight());
        if (f < 1) b = Bitmap.createScaledBitmap(b, Math.round(b.getWidth() * f), Math.round(b.getHeight() * f), true);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG matches the .jpg name from thumbnailFile; any transparency is lost.
            b.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
