/*
 * Picks directories for app files. It uses the app-specific external directory when external
 * storage is mounted writable, falls back to internal files storage, and uses the cache directory
 * as a last resort. getStorageState feeds getFilesDirectory, which getSubDirectory builds on; both
 * mark directories with a .nomedia file so media scanners skip their contents. createPhotoFile
 * separately names a timestamped JPEG under the public Pictures directory.
 */
package com.brirato.vyslib;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.io.IOException;

public final class StorageDirs {
    /**
     * Maps the external storage state to a code: MEDIA_MOUNTED gives 1, MEDIA_MOUNTED_READ_ONLY
     * gives 0, any other state gives -1, and a NullPointerException while reading the state gives
     * -2.
     */
    private static int getStorageState() {
        // -2 error
        // -1 unavailable
        // 0 read-only
        // 1 available and writable
        int returnCode = 0;
        String extState;
        try {
            extState  = Environment.getExternalStorageState();
        } catch (NullPointerException e) {
            return -2;
        }
        boolean mExternalStorageAvailable;
        boolean mExternalStorageWriteable;
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extState)) {
            // We can only read the media
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            // Any other state: we can neither read nor write
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        // The three checks run in order and later ones overwrite earlier ones, so an unavailable
        // volume ends at -1 even though the first check set 0.
        if (!mExternalStorageAvailable || !mExternalStorageWriteable)
            returnCode = 0;
        if (mExternalStorageAvailable && mExternalStorageWriteable)
            returnCode = 1;
        if (!mExternalStorageAvailable)
            returnCode = -1;
        return returnCode;
    }

    /**
     * Returns the external app files directory only when the state is exactly 1 and the directory
     * exists or can be created. A read-only or missing external volume falls through to internal
     * storage.
     */
    private static File getFilesDirectory(Activity activity) {
        File directory = null;
        if (getStorageState() == 1) {
            directory = activity.getExternalFilesDir(null);
            if (directory != null && !directory.exists() && !directory.mkdirs()) {
                directory = null;
            }
            if (directory != null) {
                try {
                    // createNewFile leaves an existing file alone, and a failure to create it does
                    // not stop the directory being returned.
                    File noMediaFile = new File(directory, ".nomedia");
                    noMediaFile.createNewFile();
                } catch (IOException e) {
                }
                return directory;
            }
        }
        if (directory == null) {
            try {
                directory = activity.getFilesDir();
                if (directory == null) {
                    directory = activity.getFilesDir();
                }
            } catch(Exception e) {
                directory = activity.getFilesDir();
            }
            if (directory != null)
                directory.mkdirs();
        }
        // If no internal files directory was obtained, or it still does not exist, the cache
        // directory is returned instead.
        if (directory == null || !directory.exists()) {
            directory = activity.getCacheDir();
        }
        return directory;
    }

    /**
     * Creates subPath under the chosen base directory. If it cannot be created, or the path is a
     * plain file, the base directory itself is returned in its place, still marked with .nomedia.
     */
    public static File getSubDirectory(String subPath, Activity activity) {
        File savePath = getFilesDirectory(activity);
        if (savePath == null)
            return null;
        File subDirectory = new File(savePath, subPath);
        if (!subDirectory.exists())
            subDirectory.mkdirs();
        if (!subDirectory.exists() || !subDirectory.isDirectory())
            subDirectory = savePath;
        File nomediaFile = new File(subDirectory, ".nomedia");
        if (!nomediaFile.exists()) {
            try {
                nomediaFile.createNewFile();
            } catch (IOException e) {
            }
        }
        return subDirectory;
    }

    /**
     * Builds a path of the form Pictures/prefix/millis.jpg but does not create the file. It
     * returns null when no base directory can be found or made.
     */
    public static File createPhotoFile(Activity activity, String filenamePrefix) {
        File returnedFile = null;
        File baseDirectory = null;
        try {
            baseDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), filenamePrefix);
        } catch (Exception e) {
        }
        // This is null only if the public Pictures lookup threw; in that case the app's external
        // files directory is used as the base instead.
        if (baseDirectory == null) {
            try {
                File legacy = activity.getExternalFilesDir(null);
                if (legacy != null)
                    baseDirectory = new File(legacy, filenamePrefix);
            } catch (Exception e) {
                baseDirectory = null;
            }
        }
        if (baseDirectory != null) {
            try {
                if (!baseDirectory.exists())
                    baseDirectory.mkdirs();
                if (!baseDirectory.exists())
                    baseDirectory = null;
            } catch (Exception e) {
                baseDirectory = null;
            }
            // Names based on milliseconds differ between calls made at least a millisecond apart.
            if (baseDirectory != null)
                returnedFile = new File(baseDirectory, String.valueOf(System.currentTimeMillis()) + ".jpg");
        }
        return returnedFile;
    }
}
