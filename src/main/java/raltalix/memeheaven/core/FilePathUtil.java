/*
 * Turns a content or document Uri into a filesystem path by reading the "_data" column. Plain
 * content URIs and non-document URIs are queried directly. Document URIs are looked up by their id
 * in the external images table. Every path returns "" when nothing is found.
 */
package raltalix.memeheaven.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.loader.content.CursorLoader;

public final class FilePathUtil {

    private static final String[] projection = new String[]{"_data"};

    /**
     * loadInBackground runs the query on the calling thread. The result is "" when there is no
     * cursor, no column or no row. On an error the cursor is closed and the exception rethrown.
     */
    private static String getDataColumn(final Context context, final Uri uri) {
        final CursorLoader loader = new CursorLoader(context, uri, projection, null, null, null);
        final Cursor cursor = loader.loadInBackground();
        String filePath = "";
        if (cursor != null) {
            try {
                final int columnIndex = cursor.getColumnIndex("_data");
                if (columnIndex >= 0 && cursor.moveToFirst()) {
                    filePath = cursor.getString(columnIndex);
                }
            } catch (final Throwable e) {
                try {
                    cursor.close();
                } catch (final Throwable ignored) {

                }
                throw e;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return filePath;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String getDocumentPath(final Context context, final Uri uri) {
        // content URIs without an encoded document id after the last path segment are read directly
        if (uri.toString().startsWith("content://") || uri.getScheme().equals("content")) {
            final String subPath = uri.toString().substring(10);
            if (subPath.lastIndexOf("%3A") <= subPath.lastIndexOf('/')) {
                return getDataColumn(context, uri);
            }
        }
        // as are URIs that aren't documents, such as file ones: they have no document id
        if (!DocumentsContract.isDocumentUri(context, uri)) {
            return getDataColumn(context, uri);
        }
        String filePath = "";
        final String wholeID = DocumentsContract.getDocumentId(uri);
        // Split at colon, use second item in the array
        final String id = wholeID.split(":")[1];
        final String selection = "_id=?";
        final String[] selectionArgs = new String[]{id};
        // Only the images table is searched, whatever kind of document the id names.
        final Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                final int columnIndex = cursor.getColumnIndex(projection[0]);
                if (cursor.moveToFirst()) {
                    filePath = cursor.getString(columnIndex);
                }
            } catch (final Throwable e) {
                try {
                    cursor.close();
                } catch (final Throwable ignored) {

                }
                throw e;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return filePath;
    }

    public static String getPath(final Context context, final Uri uri) {
        // Document URIs exist from API 19, so older devices always use the direct column query.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return getDocumentPath(context, uri);
        }
        return getDataColumn(context, uri);
    }
}
