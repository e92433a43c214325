// Stand-in for the Google services framework's settings provider (content://com.google.android.gsf.gservices),
// which a device with Google services holds: it answers "android_id" with this device's id, in decimal.
package com.google.android.gsf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class GservicesProvider extends ContentProvider {
    public static final String AUTHORITY = "com.google.android.gsf.gservices";
    private final long androidId;

    public GservicesProvider(long androidId) {
        this.androidId = androidId;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"key", "value"});
        // Every key but android_id answers null here, while a device's Google services hold other
        // settings too.
        for (String key : selectionArgs) {
            cursor.addRow(new Object[] {key, "android_id".equals(key) ? String.valueOf(androidId) : null});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
