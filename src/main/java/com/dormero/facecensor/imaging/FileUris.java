/*
 * Builds a shareable Uri for a file: a FileProvider content Uri from Android 7.0 (API 24) on, and
 * a plain file Uri before that.
 */
package com.dormero.facecensor.imaging;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileUris {

    public static Uri getFileUri(Context ctx, File file) {
        return isNougatOrLater() ? getProviderUri(ctx, file) : getLegacyUri(file);
    }

    private static Uri getLegacyUri(File file) {
        return Uri.fromFile(file);
    }

    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    private static Uri getProviderUri(Context ctx, File file) {
        // The authority must match a FileProvider declared in the manifest, or getUriForFile
        // throws.
        return FileProvider.getUriForFile(ctx, "com.dormero.facecensor.provider", file);
    }
}
