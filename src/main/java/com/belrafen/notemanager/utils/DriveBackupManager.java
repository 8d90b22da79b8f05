/*
 * Backs up the app's SQLite database and settings file to the Drive app-data folder as one zip,
 * lists those backups newest first, and restores one over the local files. A server auth code,
 * from the sign-in result or the last signed-in account, is traded once for an access token, and
 * any refresh token returned is kept in a static field so later managers can get tokens without a
 * new code. Every HTTP request goes through call, which records the status in lastResponseCode for
 * callers to check afterwards. The working order is ensureSignedIn, refreshAccessToken,
 * fetchBackupList, then upload or restore, as syncBackup does; uploadBackup deletes whatever
 * backupFiles holds at that moment.
 */
package com.belrafen.notemanager.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.belrafen.notemanager.ActivityBackupAndRestore2;
import com.belrafen.notemanager.NoteDatabase;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Google Drive backup of the app's data files (the database and the settings) in the app's hidden
 * Drive folder, over Drive's REST v3 API. The server auth code from Google Sign-In is exchanged for
 * tokens at the OAuth token endpoint. A backup is one zip file named
 * "NoteManager_<data time yyyyMMddHHmm>_<note count>_<size>", the form ActivityBackupAndRestore2 reads.
 * The network methods block: callers run them in AsyncTasks. Sign-in methods run on the UI thread.
 * The URLs are the settings "driveBaseUrl" and "driveTokenUrl" (Google's by default), read when the
 * manager is made; the OAuth client is "driveClientId" / "driveClientSecret".
 */
public class DriveBackupManager {
    /** The backed-up files: dataDirs[i] (under Environment.getDataDirectory()) + dataFileNames[i]. */
    public static String[] dataDirs = {"/data/com.belrafen.notemanager/databases/", "/data/com.belrafen.notemanager/shared_prefs/"};
    /**
     * These names are also the zip entry names, and restore maps an entry back to its index here,
     * so the order must match dataDirs and dataFiles.
     */
    public static String[] dataFileNames = {"notesreminder.db", "com.belrafen.notemanager_preferences.xml"};
    /**
     * Static, set by updateBackupMetadata, and written into each backup's name.
     */
    public static int noteCount;
    public static long dataTimestamp;
    /** An unused auth code kept between screens; a new manager starts with it. */
    public static String pendingAuthCode;
    /**
     * Static, so it outlives a single manager; a new sign-in clears it.
     */
    private static String refreshToken;
    private static final String PREFIX = "NoteManager_";

    public GoogleSignInAccount signedInAccount;
    public String authCode;
    public boolean running;
    /**
     * Starts at 200 so status checks pass before any request. Besides real HTTP codes it can hold
     * 401 (no credential), 502 (unreadable JSON) or 503 (no answer).
     */
    public int lastResponseCode = 200;
    /**
     * Size text of the last uploaded zip, for example "1.5KB".
     */
    public String lastBackupSize = "";
    /** Newest first. */
    public List<DriveFile> backupFiles = new ArrayList<>();
    private final Activity activity;
    private final File[] dataFiles;
    private final String baseUrl, tokenUrl, clientId, clientSecret;
    /**
     * Sent as a Bearer header by call whenever it is non-null.
     */
    private String accessToken;

    /**
     * Fields come from Drive's file resource; optString turns a missing field into "", so sorting
     * by createdTime never meets null.
     */
    public static class DriveFile {
        final String id, name, createdTime;

        DriveFile(JSONObject file) {
            id = file.optString("id");
            name = file.optString("name");
            createdTime = file.optString("createdTime");
        }
    }

    /**
     * Settings are read only here, so changing the URL or client settings affects managers made
     * afterwards.
     */
    public DriveBackupManager(Activity activity) {
        this.activity = activity;
        authCode = pendingAuthCode;
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        baseUrl = prefs.getString("driveBaseUrl", "https://www.googleapis.com/");
        tokenUrl = prefs.getString("driveTokenUrl", "https://oauth2.googleapis.com/token");
        clientId = prefs.getString("driveClientId", "");
        clientSecret = prefs.getString("driveClientSecret", "");
        // The same files as dataDirs + dataFileNames, found through the context.
        dataFiles = new File[]{activity.getDatabasePath(dataFileNames[0]),
                new File(activity.getApplicationInfo().dataDir, "shared_prefs/" + dataFileNames[1])};
    }

    /**
     * Keeps an auth code not yet exchanged (refreshAccessToken clears it after use) for the next
     * manager; a null manager changes nothing.
     */
    public static void stashAuthCode(DriveBackupManager manager) {
        if (manager != null) {
            pendingAuthCode = manager.authCode;
        }
    }

    /** No Play services check is made here: it goes straight to the sign-in. */
    public void checkPlayServicesAndSignIn() {
        launchSignIn();
    }

    public void launchSignIn() {
        // The true flag asks for a code that yields a refresh token when exchanged, which the
        // static refreshToken depends on.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.appdata"))
                .requestServerAuthCode(clientId, true).build();
        // Request code 9002 must match the one the activity routes to onSignInResult.
        activity.startActivityForResult(GoogleSignIn.getClient(activity, options).getSignInIntent(), 9002);
    }

    /** Result of request 9002 on the backup screen: on success, lists the backups. */
    public void onSignInResult(int resultCode, Intent data) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        if (resultCode == Activity.RESULT_OK && task.getException() == null) {
            signedInAccount = task.getResult();
            authCode = signedInAccount.getServerAuthCode();
            // Clearing both makes the freshly signed-in account's code the only credential, so no
            // token from an earlier account is reused.
            pendingAuthCode = null;
            refreshToken = null;
            if (activity instanceof ActivityBackupAndRestore2) {
                ((ActivityBackupAndRestore2) activity).syncDrive();
            }
        } else {
            // Logs the exception message, or otherwise the result code, for example 0 for a
            // cancelled sign-in.
            NoteStorage.appendLog(activity, "driveBackup", "signin= " + (task.getException() != null ? task.getException().getMessage() : resultCode));
        }
    }

    /** Background thread. Without any credential, starts the sign-in (result 9002) and returns false. */
    public boolean ensureSignedIn() {
        // The cached account is consulted only when nothing is held; its server auth code can
        // still be null, which the next check catches.
        if (authCode == null && refreshToken == null) {
            signedInAccount = GoogleSignIn.getLastSignedInAccount(activity);
            if (signedInAccount != null) {
                authCode = signedInAccount.getServerAuthCode();
            }
        }
        if (authCode == null && refreshToken == null) {
            // Sign-in must start on the UI thread; this returns at once, so the caller has to try
            // again after the sign-in result arrives.
            activity.runOnUiThread(this::launchSignIn);
            return false;
        }
        return true;
    }

    /** Gets an access token from the auth code, or else from the refresh token; null on failure. */
    public String refreshAccessToken() {
        // Cleared first so the token request carries no Bearer header and a failure returns null.
        accessToken = null;
        // The auth code wins over the refresh token; a code "4/ab" becomes
        // "grant_type=authorization_code&redirect_uri=&code=4%2Fab".
        String grant = authCode != null ? "grant_type=authorization_code&redirect_uri=&code=" + Uri.encode(authCode)
                : refreshToken != null ? "grant_type=refresh_token&refresh_token=" + Uri.encode(refreshToken) : null;
        if (grant == null) {
            lastResponseCode = 401;
            return null;
        }
        grant += "&client_id=" + Uri.encode(clientId) + "&client_secret=" + Uri.encode(clientSecret);
        JSONObject token = json("POST", tokenUrl, "application/x-www-form-urlencoded", grant.getBytes(StandardCharsets.UTF_8));
        if (token != null) {
            // The code is dropped after any parsed answer since it can be used only once; a
            // missing refresh_token keeps the old one, and a missing access_token gives null.
            authCode = null;
            refreshToken = token.optString("refresh_token", refreshToken);
            accessToken = token.optString("access_token", null);
        }
        return accessToken;
    }

    public List<DriveFile> fetchBackupList() {
        // On a failed request this replaces the list with an empty one, so callers must check
        // lastResponseCode to tell failure from no backups.
        backupFiles = list("name contains '" + PREFIX + "' and trashed = false");
        return backupFiles;
    }

    public String getLatestBackupName() {
        return backupFiles == null || backupFiles.isEmpty() ? "" : backupFiles.get(0).name;
    }

    public String getLatestBackupId() {
        return backupFiles == null || backupFiles.isEmpty() ? "" : backupFiles.get(0).id;
    }

    /** Uploads the data files as a new backup, which then replaces the listed ones. */
    public boolean uploadBackup() {
        try {
            // Moves a write-ahead log into the database file before it is copied.
            Cursor cursor = NoteDatabase.getInstance(activity).getWritableDatabase().rawQuery("PRAGMA wal_checkpoint(FULL)", null);
            cursor.moveToFirst();
            cursor.close();
            // Runs after the checkpoint so the timestamp and count reflect the flushed database.
            updateBackupMetadata();
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
                for (int i = 0; i < dataFiles.length; i++) {
                    // A missing file is skipped; entries use the bare file name, not the path.
                    if (dataFiles[i].exists()) {
                        zip.putNextEntry(new ZipEntry(dataFileNames[i]));
                        try (InputStream in = new FileInputStream(dataFiles[i])) {
                            copy(in, zip);
                        }
                    }
                }
            }
            byte[] data = zipped.toByteArray();
            // Below 1 MiB it uses KB, so 1536 bytes gives "1.5KB" and 2097152 bytes gives "2.0MB".
            String size = data.length < 1048576 ? String.format(Locale.US, "%.1fKB", data.length / 1024f)
                    : String.format(Locale.US, "%.1fMB", data.length / 1048576f);
            // The appDataFolder parent places the file in the app's hidden folder; the note count
            // and size become the name's last two fields.
            JSONObject meta = new JSONObject().put("name", PREFIX + NoteUtils.formatDateKey(dataTimestamp, true) + "_" + noteCount + "_" + size)
                    .put("parents", new JSONArray().put("appDataFolder"));
            // A multipart/related body: a JSON metadata part, then the zip part, closed by the
            // boundary followed by "--".
            String boundary = "notemanager" + System.currentTimeMillis();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(("--" + boundary + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n" + meta + "\r\n--"
                    + boundary + "\r\nContent-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(data);
            body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            JSONObject created = json("POST", baseUrl + "upload/drive/v3/files?uploadType=multipart&fields=id,name,createdTime",
                    "multipart/related; boundary=" + boundary, body.toByteArray());
            if (created == null) {
                return false;
            }
            // deleteListedBackups overwrites lastResponseCode with its DELETE results, so the
            // upload's status is saved and put back; old backups are removed only after the upload
            // succeeded.
            int status = lastResponseCode;
            deleteListedBackups();
            lastResponseCode = status;
            // Goes in front of the pruned list, which now holds only backups that could not be
            // deleted, keeping newest first.
            backupFiles.add(0, new DriveFile(created));
            lastBackupSize = size;
            return true;
        } catch (IOException | JSONException | RuntimeException e) {
            NoteStorage.appendLog(activity, "driveBackup", "upload= " + e);
            return false;
        }
    }

    /** Downloads the backup and writes its files over the data files; the app is restarted after. */
    public boolean restoreBackup(String fileId) {
        // alt=media returns the file content instead of its metadata.
        byte[] data = call("GET", baseUrl + "drive/v3/files/" + Uri.encode(fileId) + "?alt=media", null, null);
        if (data == null) {
            return false;
        }
        Map<Integer, byte[]> files = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                // Entries with other names are ignored; with a repeated name, the later entry
                // replaces the earlier one in the map.
                int i = Arrays.asList(dataFileNames).indexOf(entry.getName());
                if (i >= 0) {
                    ByteArrayOutputStream file = new ByteArrayOutputStream();
                    copy(zip, file);
                    files.put(i, file.toByteArray());
                }
            }
            // Nothing local is touched unless at least one known file was found.
            if (files.isEmpty()) {
                return false;
            }
            // The database is closed before its file is overwritten, and its -wal and -shm files
            // are removed so an old log is not replayed onto the restored data.
            NoteDatabase.getInstance(activity).close();
            new File(dataFiles[0].getPath() + "-wal").delete();
            new File(dataFiles[0].getPath() + "-shm").delete();
            // Only files present in the zip are written; the others stay as they are.
            for (Map.Entry<Integer, byte[]> file : files.entrySet()) {
                try (OutputStream out = new FileOutputStream(dataFiles[file.getKey()])) {
                    out.write(file.getValue());
                }
            }
            return true;
        } catch (IOException e) {
            NoteStorage.appendLog(activity, "driveBackup", "restore= " + e);
            return false;
        }
    }

    /** Auto backup: token, listing, then upload. */
    public boolean syncBackup() {
        if (refreshAccessToken() == null) {
            return false;
        }
        fetchBackupList();
        // Stops when the listing failed, since an empty list then would keep the old backups from
        // being deleted after the upload.
        return lastResponseCode < 300 && uploadBackup();
    }

    /** Deletes the files in the app's Drive folder that are not backups of this version. */
    public boolean deleteAllBackups() {
        boolean ok = true;
        // Only names without the prefix are deleted; NoteManager_ backups stay. With nothing to
        // delete, the listing's status decides the result.
        for (DriveFile file : list("trashed = false")) {
            if (!file.name.startsWith(PREFIX)) {
                ok &= call("DELETE", baseUrl + "drive/v3/files/" + Uri.encode(file.id), null, null) != null;
            }
        }
        return ok && lastResponseCode < 300;
    }

    /** Deletes the listed backups; the ones that could not be deleted stay listed. */
    public boolean deleteListedBackups() {
        // Files whose DELETE fails are kept so a later call can retry them.
        List<DriveFile> left = new ArrayList<>();
        for (DriveFile file : backupFiles) {
            if (call("DELETE", baseUrl + "drive/v3/files/" + Uri.encode(file.id), null, null) == null) {
                left.add(file);
            }
        }
        backupFiles = left;
        return left.isEmpty();
    }

    /** The local side: notes not in the trash, and the time the database last changed. */
    public void updateBackupMetadata() {
        // Counts Note rows whose trashed column is 0 or null.
        noteCount = (int) DatabaseUtils.queryNumEntries(NoteDatabase.getInstance(activity).getReadableDatabase(), "Note", "IFNULL(trashed, 0) = 0");
        // lastModified is 0 for a missing file, so without a -wal file the database file's time is
        // used.
        dataTimestamp = Math.max(dataFiles[0].lastModified(), new File(dataFiles[0].getPath() + "-wal").lastModified());
    }

    private List<DriveFile> list(String query) {
        List<DriveFile> files = new ArrayList<>();
        // Reads a single page of up to 1000 files from the app-data space.
        JSONObject answer = json("GET", baseUrl + "drive/v3/files?spaces=appDataFolder&pageSize=1000&fields=files(id,name,createdTime)&q="
                + Uri.encode(query), null, null);
        JSONArray found = answer == null ? null : answer.optJSONArray("files");
        for (int i = 0; found != null && i < found.length(); i++) {
            files.add(new DriveFile(found.optJSONObject(i)));
        }
        // Sorted descending as text; Drive's RFC 3339 UTC times sort in time order as strings, so
        // index 0 is the newest.
        Collections.sort(files, (a, b) -> b.createdTime.compareTo(a.createdTime));
        return files;
    }

    private JSONObject json(String method, String url, String type, byte[] body) {
        byte[] answer = call(method, url, type, body);
        try {
            // A 2xx answer that is not a JSON object, including an empty body, is reported as 502.
            return answer == null ? null : new JSONObject(new String(answer, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            lastResponseCode = 502;
            return null;
        }
    }

    /** One request; the body of a 2xx answer, or null. lastResponseCode is 503 when no answer came. */
    private byte[] call(String method, String url, String type, byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // Connect waits up to 20 seconds and each read up to 60 seconds.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(60000);
            if (accessToken != null) {
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", type);
                // Sends a Content-Length header and streams the body without buffering it again.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            lastResponseCode = connection.getResponseCode();
            // Any code above 299, redirects included, gives null without reading the body.
            if (lastResponseCode > 299) {
                return null;
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                copy(in, answer);
            }
            return answer.toByteArray();
        } catch (IOException e) {
            // Also covers a malformed URL, since MalformedURLException is an IOException.
            lastResponseCode = 503;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Stops when read returns -1 at end of stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
