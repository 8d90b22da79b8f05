package com.belrafen.notemanager.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies for the backup files. A negative result is success; otherwise 0 means the source is
 * missing, 1 the copy failed, 2 the copy's length differs and 3 its content differs.
 */
public class FileCopier {

    public static int copyFileChecked(File source, File target) {
        if (!source.exists()) return 0;
        if (!NoteStorage.copyFile(source, target)) return 1;
        return target.length() == source.length() ? -1 : 2;
    }

    /** Copies, then reads both files back and compares them byte by byte. */
    public static int compareFiles(File source, File target) {
        int result = copyFileChecked(source, target);
        if (result < 0) {
            try (InputStream a = new BufferedInputStream(new FileInputStream(source));
                 InputStream b = new BufferedInputStream(new FileInputStream(target))) {
                int c;
                do {
                    c = a.read();
                    if (c != b.read()) return 3;
                } while (c != -1);
            } catch (IOException e) {
                e.printStackTrace();
                return 1;
            }
        }
        return result;
    }
}
