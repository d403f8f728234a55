/*
 * Copies bytes in 1024-byte chunks, either from an asset bundled with the app or from one File to
 * another. The outcome is reported as a return code rather than an exception, built by subtracting
 * a value for each failing step from 0. Both streams are closed on each path the methods handle,
 * and each close failure subtracts its own amount, so several failures show up in one sum.
 */
package com.brirato.vyslib;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

// assetPath is relative to the assets directory (ie data/filename)
// returns 0 if successful, -1 if the copy failed, a further -2 if flushing or closing the output failed, a further -4 if closing the input failed
public final class FileCopier {
    /**
     * Failure codes add up: a failed copy whose output then fails to close returns -1 - 2 = -3,
     * and failures of the copy and both closes give -7.
     */
    public static int copyAssetToFile(String assetPath, String outputPath, Context context) {
        int returnCode = 0;
        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        OutputStream out = null;
        File outFile = new File(outputPath);
        try {
            in = assetManager.open(assetPath);
            out = new FileOutputStream(outFile);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        } catch(Exception e) {
            returnCode = -1;
        } finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch(Exception e) {
                    returnCode -= 2;
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch(Exception e) {
                    returnCode -= 4;
                }
            }
        }
        return returnCode;
    }

    //        * returns 0 if successful, -1 if in or the copy failed, -2 if out failed (-4 for in.close, -8 for out.close)
    public static int copyFile(File inputFile, File outputFile) {
        int returnCode = 0;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(inputFile);
            out = new FileOutputStream(outputFile);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } catch(Exception e) {
            // Both open means the read or write itself failed, e.g. on a full disk
            if (in == null || out != null)
                returnCode = -1;
            if (out == null)
                returnCode -= 2;
            if (in != null) {
                try {
                    in.close();
                } catch(Exception ez) {
                    returnCode -= 4;
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch(Exception ez) {
                    returnCode -= 8;
                }
            }
            return returnCode;
        } catch(Throwable t) {
            if (in != null) {
                try {
                    in.close();
                } catch(Exception e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch(Exception e) {
                }
            }
            throw t;
        }
        // After a successful copy only close failures count: a failed input close gives -4, a
        // failed output close gives -8, and both give -12.
        if (in != null) {
            try {
                in.close();
            } catch(Exception e) {
                returnCode -= 4;
            }
        }
        if (out != null) {
            try {
                out.close();
            } catch(Exception e) {
                returnCode -= 8;
            }
        }
        return returnCode;
    }
}
