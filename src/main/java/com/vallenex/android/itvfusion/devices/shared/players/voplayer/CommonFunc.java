package com.vallenex.android.itvfusion.devices.shared.players.voplayer;

import android.content.Context;

import com.vallenex.android.utils.ItvLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers for the VisualOn player: the user path is the app's data directory, which holds
 * the capability file and the native library folder.
 */
public class CommonFunc {

    private static final String TAG = CommonFunc.class.getSimpleName();

    public static String getUserPath(Context context) {
        // A per-app directory with no trailing separator, which is why copyfile inserts "/".
        return context.getApplicationInfo().dataDir;
    }

    /**
     * Copies an asset to the user path under the given name. A failure is logged, not thrown.
     */
    public static void copyfile(Context context, String assetName, String destName) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(assetName);
            // An existing destination is overwritten. A destName with subfolders needs those
            // folders to exist already.
            out = new FileOutputStream(getUserPath(context) + "/" + destName);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // After a failure part way through, a partly written destination file stays behind.
            ItvLog.w(TAG, "could not copy " + assetName + ": " + e.toString());
        } finally {
            // Both streams are closed even when opening failed, because close skips nulls.
            close(in);
            close(out);
        }
    }

    private static void close(java.io.Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    }
}
