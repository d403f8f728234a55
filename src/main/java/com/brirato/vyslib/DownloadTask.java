/*
 * Copies the content behind a Uri to a file path on an AsyncTask background thread. The result
 * code then goes to a DownloadCallback on the main thread, together with the same Uri. The stream
 * is opened through the activity's ContentResolver, reached by a WeakReference so a pending task
 * does not keep the activity from being collected.
 */
package com.brirato.vyslib;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

// A simple task which copies the content of a uri to a file and validates the copy as an image.
public final class DownloadTask extends AsyncTask {
    // returns 0 when successful; otherwise -1 cancelled, -2 input stream could not be opened, -3 output file could not be opened,
    // -4 i/o error, -5 no input stream, -7 nothing copied, -8 activity gone, or the code from the image validation

    private Uri downloadUri;
    private String downloadPath;
    private int statusCode;
    private DownloadCallback listener;
    /**
     * Once the activity has been collected, download returns -8 without opening anything.
     */
    private WeakReference<Activity> activityRef;

    public interface DownloadCallback {
        void onDownloadResult(int result, Uri downloadUri);
    }

    public DownloadTask(DownloadCallback listener, Uri downloadUri, String downloadPath, Activity activity) {
        this.listener = listener;
        this.activityRef =  new WeakReference<>(activity);
        this.downloadUri = downloadUri;
        this.downloadPath = downloadPath;
        statusCode = 0;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Each early return closes whatever streams were opened before it. An exception anywhere in
     * the outer try skips to the code after it, where both streams are closed quietly and -4 is
     * returned.
     */
    private Integer download() {
        InputStream in = null;
        OutputStream out = null;

        try {
            Activity activity = activityRef.get();
            if (activity == null) {
                return -8;
            }
            try {
                in = activity.getContentResolver().openInputStream(downloadUri);
            } catch (Exception e) {
                return -2;
            }
            if (in == null) {
                return -5;
            }
            File downloadFile = new File(downloadPath);
            try {
                out = new FileOutputStream(downloadFile);
            } catch (Exception e) {
                in.close();
                return -3;
            }
            byte[] buffer = new byte[1024];
            int recordLength;
            int fileLength = 0;
            while ((recordLength = in.read(buffer)) != -1) {
                // Cancellation is checked once per 1024-byte chunk, so a cancel takes effect at
                // the next read and leaves the partially written file in place.
                if (isCancelled()) {
                    out.close();
                    in.close();
                    return -1;
                } else {
                    fileLength += recordLength;
                    out.write(buffer, 0, recordLength);
                }
            }
            out.close();
            in.close();
            // A copy of 0 or 1 byte returns -7 without validation. Larger files go to
            // ImageDecoder.validateImage, whose result of 1000 becomes success 0; any other value
            // is passed through unchanged.
            if (fileLength > 1) {
                int result = ImageDecoder.validateImage(downloadPath);
                return result == 1000 ? 0 : result;
            }
            return -7;
        } catch (Exception e) {
        }
        if (out != null) {
            try {
                out.close();
            } catch(IOException e) {
            }
        }
        if (in != null) {
            try {
                in.close();
            } catch(IOException e) {
            }
        }
        return -4;
    }

    @Override
    protected Object doInBackground(Object[] arg0) {
        return download();
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        // The result is the Integer returned by download, so the cast holds, and the callback runs
        // on the main thread.
        listener.onDownloadResult((Integer) result, downloadUri);
    }
}
