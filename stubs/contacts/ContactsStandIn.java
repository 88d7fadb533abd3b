/*
 * Stand-in for the device's contacts provider (authority "com.android.contacts"), a host part that
 * Robolectric lacks. It keeps contacts, phones and emails in an in-memory SQLite database under
 * ContactsContract's column names and runs the selection and sort order it is given as they are.
 * Register it with Robolectric.setupContentProvider(ContactsStandIn.class, "com.android.contacts"),
 * then insert a contact's "display_name" at Contacts.CONTENT_URI and its "contact_id" and "data1"
 * at Phone.CONTENT_URI or Email.CONTENT_URI.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ContactsStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw (_id INTEGER PRIMARY KEY, display_name TEXT, photo_id INTEGER)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT)");
        // Here has_phone_number counts the contact's phones, so two phones give 2, unlike the
        // Android provider, whose column is only 0 or 1.
        db.execSQL("CREATE VIEW contacts AS SELECT _id, display_name, photo_id, (SELECT COUNT(*) FROM data"
                + " WHERE contact_id = raw._id AND mimetype = 'phones') AS has_phone_number FROM raw");
        for (String kind : new String[]{"phones", "emails"}) {
            db.execSQL("CREATE VIEW " + kind + " AS SELECT data._id AS _id, contact_id, display_name, photo_id, data1"
                    + " FROM data JOIN raw ON raw._id = contact_id WHERE mimetype = '" + kind + "'");
        }
        return true;
    }

    /**
     * The last path segment names the view: "contacts", "phones" or "emails".
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String kind = uri.getLastPathSegment();
        if (kind.equals("contacts")) {
            return ContentUris.withAppendedId(uri, db.insert("raw", null, values));
        }
        ContentValues data = new ContentValues(values);
        data.put("mimetype", kind);
        return ContentUris.withAppendedId(uri, db.insert("data", null, data));
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI in this stub, while the Android contacts provider answers a MIME type
        // for its content URIs.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Removes nothing and gives 0, as update below also does, unlike the Android provider,
        // which changes the matching rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
