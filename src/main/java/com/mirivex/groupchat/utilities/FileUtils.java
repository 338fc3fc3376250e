package com.mirivex.groupchat.utilities;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/** Files of the group chat that other apps (the camera) are given. */
public class FileUtils {

    /** A content URI of the file, through the app's FileProvider (manifest: authority "<package>.files"). */
    public static Uri getFileUri(Context context, File file) {
        // The authority must match the manifest provider exactly, and the file must lie under a
        // path the provider declares, or FileProvider throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".files", file);
    }
}
