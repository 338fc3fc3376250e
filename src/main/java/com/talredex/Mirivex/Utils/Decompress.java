/*
 * Extracts each entry of the zip at the given path into ApplicationController.ImageCacheDir,
 * keeping the entries' relative paths and overwriting files already there; unzip returns true once
 * the archive is read to its end, or logs the error and returns false.
 */
package com.talredex.Mirivex.Utils;

import android.util.Log;

import com.talredex.Mirivex.ApplicationController.ApplicationController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Unzips a downloaded zip file into the image cache folder. */
public class Decompress {

    private final String zipFile;

    public Decompress(String zipFile) {
        this.zipFile = zipFile;
    }

    public boolean unzip() {
        File target = new File(ApplicationController.ImageCacheDir);
        try (InputStream in = new FileInputStream(zipFile); ZipInputStream zip = new ZipInputStream(in)) {
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            // getNextEntry moves the stream to the next entry, so the read loop below ends at -1
            // when this entry ends, not when the archive does.
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(target, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // A zip can list a file without listing its folder first, so the parent folders
                // are made here before the file is opened.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int n;
                    while ((n = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            // Files extracted before the failure are left in place.
            Log.e("Decompress", "unzip " + zipFile, e);
            return false;
        }
    }
}
