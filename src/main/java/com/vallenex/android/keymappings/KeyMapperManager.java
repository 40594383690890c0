/*
 * Reads a key code table from keymap.txt in the public Downloads directory once, during
 * construction, and translates the key codes of incoming events through it. instantiate() builds
 * the manager and passes it to ItvFusionApp.onSingletonInstantiated. A missing or unreadable file
 * makes the constructor throw InstantiationException, so nothing is passed on.
 */
package com.vallenex.android.keymappings;

import android.os.Environment;
import android.util.SparseIntArray;
import android.view.KeyEvent;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.utils.ItvLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class KeyMapperManager implements Singleton {
    private static final String TAG = KeyMapperManager.class.getSimpleName();
    /**
     * Filled by the constructor, keyed by device key code with the app key code as value.
     */
    SparseIntArray mappings;

    protected KeyMapperManager() throws InstantiationException {
        super();
        mappings = new SparseIntArray();

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "keymap.txt")));
            // each line maps a device key code to an app key code as "device|app"; an empty line ends the list
            String line = reader.readLine();
            // Lines after the first empty line are never read.
            while (line != null && !line.equals("")) {
                // Lines without a pipe are skipped without a log entry.
                if (line.contains("|")) {
                    // Splits at the first pipe, so "19|23" maps 19 to 23, while "19|23|5" leaves
                    // "23|5", which fails to parse and is logged.
                    int pipeIndex = line.indexOf("|");
                    String left = line.substring(0, pipeIndex);
                    String right = line.substring(pipeIndex + 1);
                    try {
                        // A later line with the same device code replaces the earlier value.
                        this.mappings.append(Integer.valueOf(left), Integer.valueOf(right));
                    } catch (NumberFormatException nfe) {
                        ItvLog.d(TAG, "could not import " + line
                                + " reason " + nfe.toString());
                    }
                }
                line = reader.readLine();
            }
        } catch (FileNotFoundException fnfe) {
            throw new InstantiationException("could not instantiate KeyMapperManager "
                    + fnfe.toString());
        } catch (IOException ioe) {
            throw new InstantiationException("could not instantiate KeyMapperManager "
                    + ioe.toString());
        } finally {
            // A failing close is only logged, so a table already read is kept.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                    ItvLog.w(TAG, ioe.toString());
                }
            }
        }
    }

    public static void instantiate() throws InstantiationException {
        ItvFusionApp.onSingletonInstantiated(new KeyMapperManager());
    }

    @Override
    public Class<? extends Singleton> hashClass() {
        return getClass();
    }

    public int remap(KeyEvent event) {
        // Unmapped codes fall back to the event's own code: with 19 mapped to 23, code 19 gives 23
        // and code 20 gives 20.
        return this.mappings.get(event.getKeyCode(), event.getKeyCode());
    }

    @Override
    public void cleanup() {

    }
}
