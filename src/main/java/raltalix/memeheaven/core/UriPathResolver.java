/*
 * Resolves a Uri to a file path based on its kind. A content URI that is not a document is queried
 * for its data column, except that the photos-provider authority returns its last path segment. A
 * file URI gives its own path. A document URI from the media, downloads or external-storage
 * provider maps to a MediaStore query, a downloads query or a path under primary storage. The
 * result is "" whenever no case applies.
 */
package raltalix.memeheaven.core;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public final class UriPathResolver {

    /**
     * The selection may be null, which queries the whole URI. The result is "" when there is no
     * cursor or no row. An error while reading closes the cursor and rethrows.
     */
    private static String _query(final ContentResolver resolver, final Uri uri, final String selection) {
        final Cursor cursor = resolver.query(uri, null, selection, null, null);
        String s = "";
        if (cursor != null && cursor.moveToFirst()) {
            try {
                s = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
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
        return s;
    }

    public static String getPath(final Context context, final Uri uri) {
        // Below API 19 there are no document URIs, so the URI is queried directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // api >= 19
            return _getPath(context, uri);
        }
        return _query(context.getContentResolver(), uri, null);
    }

    private static String _getPath(final Context context, final Uri uri) {
        String filePath = "";
        if (context == null || uri == null) {
            return filePath;
        }
        final String uriAuthority = uri.getAuthority();
        // The order matters: a non-document content URI is handled first, then a file URI, then a
        // document URI.
        if (isContentUri(uri) && !isDocumentUri(context, uri)) {
            if (isGooglePhotosUri(uriAuthority)) {
                filePath = uri.getLastPathSegment();
            } else {
                filePath = _query(context.getContentResolver(), uri, null);
            }
        } else if (isFileUri(uri)) {
            filePath = uri.getPath();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && isDocumentUri(context, uri)) {
            final String docId = DocumentsContract.getDocumentId(uri);
            String idKey = null;
            String keyVal = null;
            Uri toQuery = null;
            if (isMediaDocument(uriAuthority)) {
                // A media id such as "image:42" splits into type "image" and row id "42". toQuery
                // starts at the images table, so an unrecognized type falls back to it.
                String[] split = docId.split(":");
                if (split.length == 2) {
                    final String type = split[0];
                    final String objId = split[1];
                    toQuery = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    switch (type) {
                        case "image":
                            toQuery = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                            break;
                        case "video":
                            toQuery = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                            break;
                        case "audio":
                            toQuery = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                            break;
                    }
                    // The row id is joined into the selection as "_id = 42" instead of being
                    // passed as an argument.
                    idKey = "_id";
                    keyVal = objId;
                }
            } else if (isDownloadsDocument(uriAuthority)) {
                // The document id must be numeric; otherwise parseLong throws
                // NumberFormatException to the caller.
                toQuery = ContentUris
                        .withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
            } else if (isExternalStorageDocument(uriAuthority)) {
                final String[] split = docId.split(":");
                if (split.length == 2) {
                    if ("primary".equalsIgnoreCase(split[0])) {
                        // For example, "primary:DCIM/a.jpg" becomes the external storage directory
                        // plus "/DCIM/a.jpg". Ids on other volumes leave the path "".
                        filePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                }
            }
            // Downloads set no id key, so their URI is queried without a selection. The
            // external-storage branch never sets toQuery and keeps its built path.
            if (toQuery != null) {
                filePath = _query(context.getContentResolver(), toQuery, idKey != null ? idKey + " = " + keyVal : null);
            }
        }
        return filePath;
    }

    private static boolean isContentUri(final Uri uri) {
        return uri != null && "content".equalsIgnoreCase(uri.getScheme());
    }

    private static boolean isFileUri(final Uri uri) {
        return uri != null && "file".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * Returns false below API 19 instead of calling DocumentsContract.
     */
    private static boolean isDocumentUri(final Context context, final Uri uri) {
        return context != null && uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && DocumentsContract.isDocumentUri(context, uri);
    }

    /**
     * Each authority check is an exact match, so a null authority gives false.
     */
    private static boolean isGooglePhotosUri(final String uriAuthority) {
        return "com.google.android.apps.photos.content".equals(uriAuthority);
    }

    private static boolean isMediaDocument(final String uriAuthority) {
        return "com.android.providers.media.documents".equals(uriAuthority);
    }

    private static boolean isDownloadsDocument(final String uriAuthority) {
        return "com.android.providers.downloads.documents".equals(uriAuthority);
    }

    private static boolean isExternalStorageDocument(final String uriAuthority) {
        return "com.android.externalstorage.documents".equals(uriAuthority);
    }
}
