/*
 * Turns a Uri from a picker or the camera into a readable local file path. getPath returns file
 * Uris as they are, maps document Uris from the external storage, downloads and media providers
 * either straight to a path or to a _data lookup through getDataColumn, and looks up other content
 * Uris the same way. When that yields no readable file, copyToCache streams the content into the
 * app's cache directory and returns the copy's path.
 */
package drasara.uda.planroom.Utilities;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Finds the local file behind a picked or captured image or video, so it can be uploaded as a
 * File.
 */
public class FilePathUtility {

    /**
     * @param isImage true for an image, false for a video
     * @return the file's path, or null when the Uri can't be resolved or read
     */
    public static String getPath(Context context, Uri uri, boolean isImage) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Any scheme other than file or content gives null, with no copy attempt.
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }

        String path = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // The limit of 2 keeps everything after the first colon together, so
            // "primary:DCIM/a:b.jpg" splits into "primary" and "DCIM/a:b.jpg".
            String[] split = docId.split(":", 2);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // Only the primary volume is mapped; other volumes leave path null and fall
                // through to the cache copy.
                if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                    path = Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                // A raw: id carries the path itself after its four-character prefix.
                if (docId.startsWith("raw:")) {
                    path = docId.substring(4);
                } else if (docId.matches("\\d+")) {
                    path = getDataColumn(context, ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId)), null, null);
                }
            } else if ("com.android.providers.media.documents".equals(authority) && split.length > 1) {
                // The id's own type picks the table, and any other type follows the caller's flag,
                // so "image:42" queries the images table for _id 42 even when isImage is false.
                boolean image = "image".equals(split[0]) || (!"video".equals(split[0]) && isImage);
                Uri contentUri = image ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                path = getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[] { split[1] });
            }
        } else {
            path = getDataColumn(context, uri, null, null);
        }
        if (path != null && new File(path).canRead()) {
            return path;
        }
        // No readable file behind the Uri: copy its content to the cache.
        return copyToCache(context, uri, isImage);
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, selection, selectionArgs, null);
            // Only the first row is read, and a result without the _data column gives null.
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return index < 0 ? null : cursor.getString(index);
            }
        } catch (Exception e) {
            // The provider has no file column.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri, boolean isImage) {
        String name = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            // Keep the made-up name below.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (name == null) {
            // No display name: the copy is named from the current time, with an extension chosen
            // by isImage.
            name = System.currentTimeMillis() + (isImage ? ".jpg" : ".mp4");
        }

        // getName keeps only the last segment of the display name, so "a/b.jpg" is written as
        // b.jpg directly in the cache directory.
        File file = new File(context.getCacheDir(), new File(name).getName());
        try {
            // A failure to open or copy the stream returns null.
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
                out.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
