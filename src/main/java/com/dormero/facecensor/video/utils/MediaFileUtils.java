/*
 * Static helpers that turn picked media uris into file paths, copy uri content into the cache,
 * read EXIF rotation and close descriptors. getPath picks a lookup by SDK level. On KitKat and
 * newer, getDocumentPath decodes document ids from the external storage, downloads and media
 * providers. The content queries share getDataColumn or queryDataPath, which read the "_data"
 * column. Failures surface as null, as an empty string, or as a swallowed exception.
 */
package com.dormero.facecensor.video.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaFileUtils {
    /**
     * Maps the EXIF orientation tag to degrees; a null or empty path, a read error, the normal
     * orientation and the mirrored orientations all give 0.
     */
    public static int getExifRotation(String path) {
        int rotation = 0;
        if (path != null && path.length() > 0) {
            try {
                switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                    default:
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return rotation;
    }

    public static Uri copyUriToTempFile(Context context, Uri uri) {
        String cacheDir = context.getCacheDir().toString();
        File outputDir = new File(cacheDir);
        // The name is fixed, so each call overwrites the previous copy.
        File outputFile = new File(outputDir, "temp.jpg");
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(outputFile);
            byte[] buf = new byte[921600];
            while (true) {
                int len = inputStream.read(buf);
                if (len == -1) {
                    break;
                }
                out.write(buf, 0, len);
            }
            inputStream.close();
            out.close();
        } catch (Exception e) {
        }
        // Any failure while copying is swallowed and the file uri is still returned, so the file
        // may be missing, partial or left from an earlier call.
        return Uri.fromFile(outputFile);
    }

    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String[] projection = {"_data"};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            // Only the first matching row is read.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
            }
            if (cursor == null || cursor.isClosed()) {
                return null;
            }
            cursor.close();
            return null;
        } finally {
            // Closes a cursor left open when a row was returned or an exception escaped.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    public static void closeQuietly(ParcelFileDescriptor parcelFileDescriptor) {
        if (parcelFileDescriptor != null && parcelFileDescriptor.getFileDescriptor() != null) {
            if (!parcelFileDescriptor.getFileDescriptor().valid()) {
                return;
            }
            try {
                parcelFileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    // Resolves a content uri to a file path; returns null if the lookup fails.
    public static String getPath(final Context context, final Uri uri) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                return queryDataPath(context, uri);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                return getLegacyPath(context, uri);
            } else {
                return getDocumentPath(context, uri);
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns the text after the last slash: "/storage/a/clip.mp4" gives "clip.mp4", while a path
     * without a slash, a null path or an empty path gives "".
     */
    public static String getFileName(String path) {
        if (path == null || path.length() == 0) {
            return "";
        }
        int index = path.lastIndexOf("/");
        if (index == -1) {
            return "";
        }
        return path.substring(index + 1);
    }


    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * Same query as queryDataPath; getPath uses it from Honeycomb up to before KitKat.
     */
    public static String getLegacyPath(Context context, Uri uri) {
        return queryDataPath(context, uri);
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static String queryDataPath(Context context, Uri uri) {
        // Stays empty when the resolver returns no cursor.
        String result = "";
        String[] projection = {"_data"};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndexOrThrow("_data");
            cursor.moveToFirst();
            result = cursor.getString(columnIndex);
            cursor.close();
        }
        return result;
    }

    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    public static String getDocumentPath(Context context, Uri uri) {
        // Document uris are decoded per provider; other content uris are queried directly, file
        // uris give their own path, and anything else gives "".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                // A document id such as "primary:DCIM/clip.mp4" becomes the external storage
                // directory plus "/DCIM/clip.mp4"; ids on other volumes fall through to the final
                // "".
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(uri)) {
                String id = DocumentsContract.getDocumentId(uri);
                // The document id must be numeric; otherwise Long.parseLong throws, which getPath
                // turns into null.
                return getDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id)), null, null);
            } else if (isMediaDocument(uri)) {
                // An id such as "video:42" selects the video table and queries the row with _id
                // 42; a type other than image, video or audio leaves contentUri null.
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                String type = split[0];
                Uri contentUri = null;
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            if (isGooglePhotosUri(uri)) {
                // For this authority the last path segment is returned in place of a looked-up
                // path.
                return uri.getLastPathSegment();
            }
            return getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return "";
    }
}
