package com.vallenex.android.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

    /**
     * @param file the file to check
     * @return the MD5 of the file's content as lower-case hex
     */
    public static String getMD5Checksum(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        // Reading in 4096-byte chunks keeps memory flat for large files. The finally closes the
        // stream even when a read fails.
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        StringBuilder hex = new StringBuilder();
        // MD5 is 16 bytes, so the result is always 32 hex characters.
        for (byte b : digest.digest()) {
            hex.append(String.format(Locale.US, "%02x", b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Extracts the files of a zip archive into one directory; entries are written by their plain
     * file name, folders in the archive are not kept.
     *
     * @param zip the archive
     * @param targetDir the directory the files are written to
     */
    public static void unzip(File zip, File targetDir) throws IOException {
        // The outer finally closes the archive even when creating an output file throws.
        ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
        try {
            byte[] buffer = new byte[4096];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Directory entries carry no data, and no folders are created for them.
                if (entry.isDirectory()) {
                    continue;
                }
                // Only the last name segment is kept, so "dir/a.txt" and "../a.txt" both land as
                // targetDir/a.txt. A later entry with the same name overwrites the earlier one.
                // targetDir must already exist.
                OutputStream out = new FileOutputStream(new File(targetDir, new File(entry.getName()).getName()));
                try {
                    int count;
                    // read returns -1 at the end of the current entry, not of the archive. The
                    // buffer is reused across entries.
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }
}
