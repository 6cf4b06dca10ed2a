package com.evdarix.lib.mlkc.utilities;

import android.content.Context;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class StorageUtils {
    @Nullable
    public static File findNonRemovableStorage(@NonNull Context context, int spaceNeeded) {
        final File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(context, null);

        // Slots may be null when a volume is unavailable. The first mounted, non-removable volume
        // with enough space wins, in the order the platform returns them.
        for (File file : externalFilesDirs) {
            if (file == null || isExternalStorageRemovable(file) || !isExternalStorageMounted(file)) {
                continue;
            }

            if (hasEnoughSpace(spaceNeeded, file.getFreeSpace())) {
                return file;
            }
        }

        return null;
    }

    @Nullable
    public static File findRemovableStorage(@NonNull Context context, int spaceNeeded) {
        final File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(context, null);

        for (File file : externalFilesDirs) {
            if (file == null || !isExternalStorageRemovable(file) || !isExternalStorageMounted(file)) {
                continue;
            }

            if (hasEnoughSpace(spaceNeeded, file.getFreeSpace())) {
                return file;
            }
        }

        return null;
    }

    @Nullable
    public static File findStoragePreferringNonRemovable(@NonNull Context context, int spaceNeeded) {
        // We prefer a non removable storage (external storage has priority)
        File file = findNonRemovableStorage(context, spaceNeeded);
        if (file != null) {
            return file;
        }

        // If not found, we fall back on internal storage
        File filesDir = context.getFilesDir();
        // The external-storage state call does not apply to the internal files directory,
        // so only its free space is checked.
        if (filesDir != null && hasEnoughSpace(spaceNeeded, filesDir.getFreeSpace())) {
            return filesDir;
        }

        // If not yet possible, we fallback to a removable storage
        file = findRemovableStorage(context, spaceNeeded);
        if (file != null) {
            return file;
        }

        return null;
    }

    @Nullable
    public static File findStoragePreferringRemovable(@NonNull Context context, int spaceNeeded) {
        // We prefer a removable storage (external storage has priority)
        File file = findRemovableStorage(context, spaceNeeded);
        if (file != null) {
            return file;
        }

        // If not yet possible, we fallback to a non removable storage
        file = findNonRemovableStorage(context, spaceNeeded);
        if (file != null) {
            return file;
        }

        // If not found, we fall back on internal storage
        File filesDir = context.getFilesDir();
        if (filesDir != null && hasEnoughSpace(spaceNeeded, filesDir.getFreeSpace())) {
            return filesDir;
        }

        return null;
    }

    /**
     * Sends a HEAD request and returns Content-Length in bytes. Falls back to 80 MB on an I/O
     * error or an unknown length (-1). Bodies of 2 GB or more do not fit in an int.
     */
    public static int getFileSize(@NonNull String urlString) {
        // Default size (80 MB) used when the real size cannot be read
        int size = 80 * 1024 * 1024;

        URL url;
        HttpURLConnection urlConnection;
        try {
            url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("HEAD");

            urlConnection.setConnectTimeout(10000);
            urlConnection.setUseCaches(false);
            urlConnection.connect();

            size = urlConnection.getContentLength();
            urlConnection.disconnect();
        }
        catch (IOException e) {
            return size;
        }

        if (size == -1) {
            return 80 * 1024 * 1024;
        }
        return size;
    }

    @Nullable
    public static File getMostPertinentStorage(@NonNull Context context, int spaceNeeded, boolean preferRemovable) {
        return preferRemovable ? findStoragePreferringRemovable(context, spaceNeeded) : findStoragePreferringNonRemovable(context, spaceNeeded);
    }

    public static boolean isExternalStorageMounted(@NonNull File externalDir) {
        String state = Environment.getExternalStorageState(externalDir);
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    public static boolean isExternalStorageRemovable(@NonNull File externalDir) {
        return Environment.isExternalStorageRemovable(externalDir);
    }

    public static boolean hasEnoughSpace(long taille, long spaceAvailable) {
        // Requires room for 2.1 times the size. For example, 100 MB needs more than 210 MB free,
        // and a space exactly equal to that bound is rejected.
        return taille * 2 + taille * 0.1 < spaceAvailable;
    }
}
