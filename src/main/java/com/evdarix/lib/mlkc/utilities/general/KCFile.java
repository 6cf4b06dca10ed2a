/*
 * Deletes a file, or a folder tree depth first with children before their folder. The boolean
 * result and a warning log tell whether anything was left behind.
 */
package com.evdarix.lib.mlkc.utilities.general;

import androidx.annotation.NonNull;

import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.utilities.logger.Log;

import java.io.File;

/**
 * File helpers. Deletion is synchronous: callers rename a file into the deleted path right after.
 */
public final class KCFile {

    private static final String TAG = KCFile.class.getSimpleName();

    private KCFile() {
    }

    /**
     * Deletes a file, or a folder with everything under it; returns false if something is left.
     */
    public static boolean deleteRecursive(@NonNull KCContext context, @NonNull File file) {
        boolean deleted = true;
        // listFiles gives null for a plain file or when the folder cannot be read. In either case
        // only the path itself is tried.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                // &= keeps going after a failure, so every child is still tried, and one failure
                // makes the whole result false.
                deleted &= deleteRecursive(context, child);
            }
        }
        // A path that does not exist counts as deleted, so the method returns true for it.
        if (file.exists()) {
            if (!file.delete()) {
                Log.w(TAG, "Unable to delete " + file.getAbsolutePath());
                deleted = false;
            }
        }
        return deleted;
    }

    public static boolean deleteRecursive(@NonNull KCContext context, @NonNull String path) {
        return deleteRecursive(context, new File(path));
    }
}
