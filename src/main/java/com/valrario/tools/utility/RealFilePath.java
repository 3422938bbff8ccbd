/*
 * Turns a Uri into a filesystem path string, asking the content resolver for MediaStore's data
 * column when the scheme is content.
 */
package com.valrario.tools.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Finds the file behind a picked video's Uri.
 */
public class RealFilePath {

    /**
     * The path of a file:// Uri, or the MediaStore _data column of a content:// Uri; otherwise
     * the Uri's own path.
     */
    public static String getPath(Context context, Uri uri) {
        // The result for every non-content Uri, and the fallback when the query gives no cursor,
        // no row or a null value.
        String path = uri.getPath();
        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    path = cursor.getString(0);
                }
                // The cursor is closed whenever the query returned one, even when it had no row.
                cursor.close();
            }
        }
        return path;
    }
}
