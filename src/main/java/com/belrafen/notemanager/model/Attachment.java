/*
 * Holds one note attachment, built either from a database row or from given values. It keeps the
 * URI string, the size, the media type, the list position, an optional display name and the
 * drawable picked for the media type. The cursor constructor fills every field and picks the icon.
 * The four-argument constructor sets only the URI, size and media type, so iconRes and position
 * stay 0 and name stays null until they are set.
 */
package com.belrafen.notemanager.model;

import android.database.Cursor;
import android.net.Uri;

import com.belrafen.notemanager.R;
import com.belrafen.notemanager.utils.NoteUtils;

public class Attachment {
    public static int TYPE_DEFAULT = 1;
    public static int TYPE_UNKNOWN = 0;
    private int iconRes;
    private String uriString;
    private long size;
    private int mediaType;
    private int position;
    private String name;

    /**
     * Columns are read by position: 1 is the URI, 2 the size, 3 the media type and 4 the position.
     * Column 5 is read as the name only when the row has more than five columns; otherwise name
     * stays null.
     */
    public Attachment(Cursor cursor) {
        cursor.getInt(0);
        this.uriString = cursor.getString(1);
        this.size = cursor.getLong(2);
        this.mediaType = cursor.getInt(3);
        resolveIcon(this.mediaType);
        this.position = cursor.getInt(4);
        if (cursor.getColumnCount() > 5) {
            this.name = cursor.getString(5);
        }
    }

    public Attachment(String uriString, int i, long size, int mediaType){
        this.uriString = uriString;
        this.size = size;
        this.mediaType = mediaType;
    }

    // 10: camera image, 11: video, 12: audio, anything else: generic file
    private void resolveIcon(int mediaType) {
        // Starts from the generic file icon, so any media type code not handled below keeps it.
        int iconRes = R.drawable.ic_media_file;

        if (mediaType == 10) {
            iconRes = R.drawable.ic_camera;
        } else if (mediaType == 11) {
            iconRes = R.drawable.ic_video_play;
        } else if (mediaType == 12) {
            iconRes = R.drawable.ic_audio;
        }
        this.iconRes = iconRes;
    }

    /**
     * Parses the stored string on every call instead of caching a Uri.
     */
    public Uri getUri() {
        return Uri.parse(this.uriString);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Works from the raw stored URI string, not from the parsed Uri.
     */
    public String getFileName() {
        return NoteUtils.fileNameFromPath(this.uriString);
    }

    public long getSize() {
        return this.size;
    }

    public String getName() {
        return this.name;
    }

    public int getPosition() {
        return this.position;
    }

    public int getMediaType() {
        return this.mediaType;
    }

    public int getIconRes() {
        return this.iconRes;
    }

    public String getUriString() {
        return this.uriString;
    }
}
