/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts, part of Android itself, which
 * Robolectric does not have). It keeps raw contacts and their data rows (name, phone numbers) in SQLite and
 * answers the ContactsContract calls the app makes: insert and delete of raw_contacts, insert and query of data
 * (with contact_id and display_name joined in; one contact per raw contact, no aggregation). Tests and the start
 * register it for the authority; the app's manifest does not declare it, since a phone has its own.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactsProvider extends ContentProvider {

    private static final int RAW_CONTACTS = 1;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "contacts.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                        + " account_type TEXT, display_name TEXT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                        + " mimetype TEXT NOT NULL, data1 TEXT, data2 TEXT, data3 TEXT)");
                db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contact_id AS contact_id,"
                        + " raw_contacts.display_name AS display_name"
                        + " FROM data JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query("view_data", projection, selection, selectionArgs, null, null,
                sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        if (MATCHER.match(uri) == RAW_CONTACTS) {
            return ContentUris.withAppendedId(uri, db.insertOrThrow("raw_contacts", "account_name", values));
        }
        long id = db.insertOrThrow("data", null, values);
        // The structured name gives the contact its display name (given and family name when it has none).
        if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype"))) {
            db.execSQL("UPDATE raw_contacts SET display_name = (SELECT COALESCE(data1, TRIM(COALESCE(data2, '') || ' '"
                    + " || COALESCE(data3, ''))) FROM data WHERE _id = ?) WHERE _id = ?",
                    new Object[] {id, values.getAsLong("raw_contact_id")});
        }
        return ContentUris.withAppendedId(uri, id);
    }

    /** Deletes the raw contacts the selection picks, with their data rows. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != RAW_CONTACTS) {
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = selection == null ? "" : " WHERE " + selection;
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts" + where + ")",
                    selectionArgs == null ? new Object[0] : selectionArgs);
            int count = db.delete("raw_contacts", selection, selectionArgs);
            db.setTransactionSuccessful();
            return count;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new IllegalArgumentException("Unsupported URI: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
