/*
 * Stores the app's text files, logs and media folders on device storage. Line-based text is
 * written by writeLines and read back by the read methods as UTF-8, one list element per line. The
 * storage folder is found once by initStoragePath and cached in the static storagePath, which
 * writeLines, readStorageLines and clearStorage share; clearStorage sets it back to null so the
 * next call looks it up again. Folder lookups depend on the SDK level: newer releases use
 * app-specific external folders through findStorageDir, and older ones try a public folder through
 * resolveDirectory. Most I/O failures are caught and logged, and show up as empty lists, null or
 * false.
 */
package com.belrafen.notemanager.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NoteStorage {
    private static final String LOG_TAG = "DFile";
    /**
     * Null until initStoragePath fills it, and set back to null by clearStorage; the file methods
     * build their paths from it.
     */
    public static String storagePath;

    /**
     * A single shared formatter whose pattern ends in three spaces, so each log line reads as a
     * millisecond timestamp, a gap, then the message. It is only used inside the synchronized
     * appendLog, so format calls never overlap.
     */
    private static SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS   ", Locale.getDefault());

    /**
     * Synchronized on the class, so writes and the synchronized reads never overlap. When a write
     * fails, the partial file is removed, so callers find that it does not exist.
     */
    public static synchronized File writeLines(Context context, List<String> lines, String filename) {
        // filename is resolved against the cached storage folder, so the path must be set before
        // the File is built.
        initStoragePath(context);
        File file = new File(storagePath, filename);

        // The old file is removed before the stream opens, so if opening fails there is no stale
        // copy left behind.
        if(file.exists()) {
            boolean deleted = file.delete();
        }

        FileOutputStream fos = null;
        OutputStreamWriter osr = null;
        BufferedWriter bw = null;
        boolean failed = false;

        try {
            fos = new FileOutputStream(file);
            // Uses the same encoding the read methods decode with, so text survives a write and
            // read round trip.
            osr = new OutputStreamWriter(fos, "UTF-8");
            bw = new BufferedWriter(osr);
            for(String line: lines) {
                bw.write(line);
                // A separator follows every line, including the last, so readLine gives back the
                // same list: ["a", "b"] is written as "a", newline, "b", newline and read back as
                // two elements.
                bw.newLine();
            }
        }
        catch (FileNotFoundException ex) {
            failed = true;
            Log.e(LOG_TAG, ex.getMessage());
        }
        catch (UnsupportedEncodingException eu) {
            failed = true;
            Log.e(LOG_TAG, eu.getMessage());
        }
        catch (IOException eo) {
            failed = true;
            Log.e(LOG_TAG, eo.getMessage());
        }
        finally {
            // Closing the BufferedWriter also closes osr and fos beneath it. A flush failure
            // counts as failed because buffered text may not have reached the file. The later
            // closes act on streams that are already closed.
            if(bw != null) {
                try {
                    bw.flush();
                    bw.close();
                }
                catch (IOException e) {
                    failed = true;
                    Log.e(LOG_TAG, e.getMessage());
                }
            }
            if(osr != null) {
                try {
                    osr.close();
                }
                catch (IOException e) {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }
            if(fos != null) {
                try {
                    fos.close();
                }
                catch (IOException e) {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }
        }
        // The File is returned either way, so after a failure callers see exists() as false.
        if (failed) file.delete();

        return file;
    }


    /**
     * Makes one directory level. When child is given, parent is handled first by a recursive call
     * with a null child, then parent/child is made with mkdir (not mkdirs). Returns null when the
     * folder is neither present nor created.
     */
    private static File ensureDir(String parent, String child) {
        File dir = null;

        if(child != null) {
            // The parent's result is not checked. If the parent could not be made, mkdir of the
            // child fails and null comes back.
            ensureDir(parent, null);
            parent += "/" + child;
        }

        File file = new File(parent);
        if(file.exists() || file.mkdir()) {
            dir = file;
        }

        return dir;
    }

    /**
     * Copies the stream into the media folder under outputFilename and returns the resulting path,
     * or null after an error. If the file already exists nothing is written and its path is still
     * returned.
     */
    public static String copyStreamToFile(Context context, InputStream inputStream, String outputFilename) {
        FileOutputStream fileOutputStream = null;
        File file = null;
        String targetFilename = null;

        try {
            file = new File(getMediaDir(context), outputFilename);
            if(!file.exists()) {
                fileOutputStream = new FileOutputStream(file);

                // Copies in 1024-byte chunks and flushes after each chunk.
                byte[] buf = new byte[1024];
                int len;
                while ((len = inputStream.read(buf, 0, 1024)) != -1) {
                    fileOutputStream.write(buf, 0, len);
                    fileOutputStream.flush();
                }
            }


            targetFilename = file.getPath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // The delete only happens when this call opened the output. A file that already
            // existed is never removed here, only a partly written one.
            if (fileOutputStream != null) {
                boolean deleted = file.delete();
            }
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The caller's stream is closed in every case, so it cannot be used again after this
            // call.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return targetFilename;
    }

    /**
     * Reads a file from the cached storage folder. A missing file gives an empty list.
     */
    public static synchronized ArrayList<String> readStorageLines(Context context, String filename) {
        initStoragePath(context);

        return readLinesFromFile(context, filename, storagePath);
    }

    /**
     * The caller's stream is not closed here. On a read error, the lines read so far are returned.
     */
    public static synchronized ArrayList<String> readLinesFromStream(InputStream inputStream) {
        ArrayList<String> lines = new ArrayList<>();
        InputStreamReader isr = null;
        BufferedReader br = null;

        try {
            isr = new InputStreamReader(inputStream, "UTF-8");
            br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                lines.add(line);
            }
        }
        catch (UnsupportedEncodingException eu) {
            eu.printStackTrace();
            Log.e(LOG_TAG, eu.getMessage());
        }
        catch (FileNotFoundException ex) {
            Log.e(LOG_TAG, ex.getMessage());
        }
        catch (IOException eo) {
            Log.e(LOG_TAG, eo.getMessage());
        }

        return lines;
    }

    public static synchronized ArrayList<String> readLinesFromFile(Context context, String filename, String location) {
        // Fills the cached path even though location is passed in explicitly.
        initStoragePath(context);
        FileInputStream fis = null;
        File file = new File(location, filename);

        ArrayList<String> lines = new ArrayList<>();
        InputStreamReader isr;
        BufferedReader br = null;

        // A missing file gives an empty list without opening anything.
        if(file.exists()) {
            try {
                fis = new FileInputStream(file);
                isr = new InputStreamReader(fis, "UTF-8");
                br = new BufferedReader(isr);
                String line;
                while ((line = br.readLine()) != null) {
                    lines.add(line);
                }
            }
            catch (UnsupportedEncodingException eu) {
                eu.printStackTrace();
                Log.e(LOG_TAG, eu.getMessage());
            }
            catch (FileNotFoundException ex) {
                Log.e(LOG_TAG, ex.getMessage());
            }
            catch (IOException eo) {
                Log.e(LOG_TAG, eo.getMessage());
            }
            finally {
                try {
                    // Closing br also closes the reader and fis. fis is closed directly only when
                    // the reader chain was never built.
                    if(br != null) {
                        br.close();
                    }
                    else if(fis != null) {
                        fis.close();
                    }
                }
                catch (IOException e) {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }
        }
        return lines;
    }

    /**
     * Reads a bundled asset. Any exception, including a missing asset, leaves the lines read
     * before it, or an empty list.
     */
    public static synchronized List<String> readAssetLines(Context context, String filename) {
        List<String> lines = new ArrayList<>();

        AssetManager assetManager = context.getAssets();
        InputStream is = null;
        try {
            is = assetManager.open(filename);
            InputStreamReader isr = new InputStreamReader(is, "UTF-8");
            BufferedReader br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                lines.add(line);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return lines;
    }

    /**
     * Deletes the files in the storage folder, then the folder itself. Results of single deletes
     * are ignored, and false is returned only when an exception is thrown. The folder delete
     * succeeds only if nothing is left in it.
     */
    static boolean clearStorage(Context context) {
        boolean result = true;
        initStoragePath(context);
        try {
            File dir = new File(storagePath);
            if (dir.exists()) {
                String[] children = dir.list();
                for(int i = 0; i < children.length; i++) {
                    boolean deleted = new File(dir, children[i]).delete();
                }
                boolean deleted = dir.delete();
                // The cached path is reset so the next initStoragePath looks the folder up again.
                storagePath = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Empties the named pictures folder of plain files, leaving any subfolders, then tries to
     * remove it. That removal succeeds only when no subfolders remain.
     */
    static boolean clearDirectory(Context context, String name) {
        boolean result = true;
        try {
            File dir = getPicturesDir(context, name);
            if (dir.exists()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    File fd = new File(dir, children[i]);
                    boolean deleted;
                    if (!fd.isDirectory()) {
                        deleted = fd.delete();
                    }
                }
                String fPath = dir.getAbsolutePath();
                boolean deleted = dir.delete();
                if (Build.VERSION.SDK_INT < 29) {
                    Intent deleteIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    deleteIntent.setData(Uri.parse("file://" + fPath));
                    context.sendBroadcast(deleteIntent);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Tries, in order: external root + "/NoteManager/name", the lower-case variant, the internal
     * files folder + name, the bare internal files folder, then findStorageDir. The outcome is
     * written to the "storage" log. For example, name "media" with storage mounted gives <external
     * root>/NoteManager/media when that folder can be created.
     */
    private static File resolveDirectory(Context context, String name) {
        File dir = null;
        String dPath = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dPath = Environment.getExternalStorageDirectory() + "/NoteManager";
            dir = ensureDir(dPath, name);
            if(dir == null) {
                dPath = Environment.getExternalStorageDirectory() +  "/notemanager";
                dir = ensureDir(dPath, name);
            }
        }

        if(dir == null) {
            dPath = context.getFilesDir().getPath();
            dir = ensureDir(dPath, name);

            // If the named subfolder cannot be made, the files folder itself is used, so callers
            // get the parent instead of the subfolder.
            if(dir == null && name != null) {
                dPath = context.getFilesDir().getPath();
                dir = ensureDir(dPath, null);
            }
        }

        if(dir == null) {
            dir = findStorageDir(context, name);
            if (dir == null) {
                // dPath holds the last path that was tried.
                appendLog(context, "storage", "failed paths: " + dPath);
            }
            else {
                appendLog(context, "storage", "alt path: " + dir.getAbsolutePath());
            }
        }
        return dir;
    }

    public static File getMediaDir(Context context) {
        // The cutoff is P (API 28), one release lower than getStorageDir's cutoff of 29. On API
        // 28, media therefore comes from findStorageDir while other named folders still go through
        // resolveDirectory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return findStorageDir(context, "media");
        }
        else {
            return resolveDirectory(context, "media");
        }
    }

    public static File getStorageDir(Context context, String name) {
        File dir;
        if (Build.VERSION.SDK_INT >= 29) {
            dir = findStorageDir(context, name);
        }
        else {
            dir = resolveDirectory(context, name);
        }

        // The temp folder gets a .nomedia marker so media scanners skip it. clearTempDir leaves
        // this marker in place.
        if(name != null && name.equals("temp")) {
            File nomedia = new File(dir, ".nomedia");
            if ( !nomedia.exists()) { try {
                boolean created = nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            }
        }
        return dir;
    }

    /**
     * From API 28 on, this is the app-specific external folder of type Pictures or
     * Pictures/subdir. Earlier releases use the public Pictures/NoteManager[/subdir], made with
     * mkdirs so missing parents are created too.
     */
    public static File getPicturesDir(Context context, String subdir) {
        File folder = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String dName = Environment.DIRECTORY_PICTURES;
            if(subdir != null) {
                dName += "/" + subdir;
            }

            folder = findStorageDir(context, dName);
        }
        else {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            String dName = "/NoteManager";
            if(subdir != null) {
                dName += "/" + subdir;
            }
            folder = new File(dir, dName);
            // The mkdirs result is ignored, so the folder is returned even if it could not be
            // created.
            boolean created = folder.mkdirs();
        }

        return folder;
    }
    /**
     * Deletes the plain files in the temp folder but keeps .nomedia and the folder itself, so the
     * marker stays for later use.
     */
    static void clearTempDir(Context context) {
        try {
            File dir = getStorageDir(context, "temp");
            if (dir.exists()) {
                String[] children = dir.list();
                // list() returns null when the folder cannot be read. An empty array lets the loop
                // run zero times.
                if(children == null) {
                    children = new String[0];
                }
                for(String dirChild : children) {
                    if(!dirChild.equals(".nomedia")) {
                        File fd = new File(dir, dirChild);
                        if (!fd.isDirectory()) {
                            boolean deleted = fd.delete();
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like clearDirectory, but on the media folder from getMediaDir.
     */
    static boolean clearMediaDir(Context context) {
        boolean result = true;
        try {
            File dir = getMediaDir(context);
            if (dir.exists()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    File fd = new File(dir, children[i]);
                    boolean deleted;
                    if (!fd.isDirectory()) {
                        deleted = fd.delete();
                    }
                }
                String fPath = dir.getAbsolutePath();
                boolean deleted = dir.delete();
                if (Build.VERSION.SDK_INT < 29) {
                    Intent deleteIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    deleteIntent.setData(Uri.parse("file://" + fPath));
                    context.sendBroadcast(deleteIntent);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * getExternalFilesDirs lists one entry per volume, and the last is taken: the secondary volume
     * when two exist, the primary when only one does. An unavailable volume shows up as a null
     * entry, which moves on to the external cache folders and then the app data folder.
     */
    private static File findStorageDir(Context context, String name)
    {
        File dir = null;
        File[] dirs = ContextCompat.getExternalFilesDirs(context, name);
        if (dirs.length > 0) {
            dir = dirs[dirs.length - 1];
        }

        if(dir == null) {
            dirs = ContextCompat.getExternalCacheDirs(context);
            if (dirs.length > 0) {
                dir = dirs[dirs.length - 1];
            }
            if(dir == null) {
                dir = ContextCompat.getDataDir(context);
            }
        }

        return  dir;
    }

    /**
     * Resolved once and cached for the process. Later calls keep the first path even if volumes
     * change, until clearStorage resets it.
     */
    public static void initStoragePath(Context context) {
        if (storagePath == null) {
            // A null type makes findStorageDir return the root app-specific folder, or one of its
            // fallbacks.
            storagePath = findStorageDir(context, null).getPath();
        }
    }

    /**
     * Appends one timestamped line to <internal files>/logs/<filename>.log. It does not use
     * storagePath, so resolveDirectory can still log here when external storage lookup fails.
     */
    public static synchronized void appendLog(Context context, String filename, String message) {
        File folder = new File(context.getFilesDir() + "/logs/");
        if(!folder.exists()) {
            // A single mkdir is enough, since the internal files folder is the only parent.
            boolean created = folder.mkdir();
        }
        File file = new File(folder, filename + ".log");
        FileOutputStream fos = null;
        OutputStreamWriter osr = null;
        BufferedWriter bw = null;

        try {
            fos = new FileOutputStream(file, true);
            osr = new OutputStreamWriter(fos, "UTF-8");
            bw = new BufferedWriter(osr);
            bw.write(logDateFormat.format(new Date()) + message);
            bw.newLine();
        }
        catch (FileNotFoundException ex) {
            Log.e(LOG_TAG, ex.getMessage());
        }
        catch (UnsupportedEncodingException eu) {
            Log.e(LOG_TAG, eu.getMessage());
        }
        catch (IOException eo) {
            Log.e(LOG_TAG, eo.getMessage());
        }
        finally {
            if(bw != null) {
                try {
                    bw.flush();
                    bw.close();
                }
                catch (IOException e) {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }
            if(osr != null) {
                try {
                    osr.close();
                }
                catch (IOException e) {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }
            if(fos != null) {
                try {
                    fos.close();
                }
                catch (IOException e) {
                    Log.e(LOG_TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Deletes entries in the hard-coded shared_prefs and databases folders whose names start with
     * either prefix. The result is ANDed, so one failed delete or any exception makes it false.
     */
    public static boolean deleteWorkFiles(Context context) {
        boolean result = true;

        try {
            String startToDeleteFile = "androidx.work";
            String[] startToDeleteFolder = new String[]{ "/com.belrafen.notemanager/shared_prefs/", "/com.belrafen.notemanager/databases/"};
            for(String folder: startToDeleteFolder) {
                File dir = new File(Environment.getDataDirectory(), folder);
                if(!dir.exists()) {
                    // Environment.getDataDirectory() is /data, so the first try is /data + folder.
                    // When that is missing, /data is put in front again, giving /data/data +
                    // folder.
                    dir = new File("/data" + dir.getPath());
                }
                if (dir.exists()) {
                    String[] children = dir.list();
                    for (String dirFile: children) {
                        if (dirFile.startsWith(startToDeleteFile) || dirFile.startsWith("evernote_jobs")) {
                            result &= new File(dir, dirFile).delete();
                        }
                    }
                }

            }
        }
        catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Copies src into target byte for byte, overwriting target. Returns false if opening, reading
     * or writing throws.
     */
    public static boolean copyFile(File src, File target) {
        FileInputStream inStream = null;        //read file
        FileOutputStream outStream=  null;              //write file

        boolean success = true;
        try{
            inStream = new FileInputStream(src);

            outStream = new FileOutputStream(target);

            byte[] buffer = new byte[1024];
            int length;
            //copy the file content in bytes
            while ((length = inStream.read(buffer, 0, 1024)) != -1){
                outStream.write(buffer, 0, length);

                outStream.flush();
            }
        }
        catch(FileNotFoundException e)
        {
            e.printStackTrace();
            success = false;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            success = false;
        }
        finally
        {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }
}
