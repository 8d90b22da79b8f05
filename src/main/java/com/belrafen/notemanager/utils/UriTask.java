/*
 * Deletes the media file at a URI and then calls NoteStorage.clearTempDir off the main thread. The
 * Context is held weakly, and the work is skipped if it has been collected.
 */
package com.belrafen.notemanager.utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class UriTask extends AsyncTask<Void, Void, Void> {

    private WeakReference<Context> contextRef;
    private Uri uri;

    public UriTask(Context context, Uri uri) {
        contextRef = new WeakReference<Context>(context);
        this.uri = uri;
    }

    @Override
    protected Void doInBackground(Void... model) {
        Context context = contextRef.get();
        if (context != null) {
            MediaThumbnails.deleteMediaFile(context, uri);
            NoteStorage.clearTempDir(context);
        }
        return null;
    }

}
