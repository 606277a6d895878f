package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the device's media provider (authority "media"), which the Robolectric host lacks:
 * it keeps the rows inserted into MediaStore tables in memory, answers their type and opens their
 * files, so that RingtoneManager can take a track added by SetRingtoneService. Registered only by
 * the tests and the README's runner; never part of the app's manifest.
 */
public class MediaStoreStandIn extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    private synchronized ContentValues row(Uri uri) {
        long id = ContentUris.parseId(uri);
        for (ContentValues row : rows) {
            if (row.getAsLong("_id") == id) {
                return row;
            }
        }
        return null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        long id = rows.size() + 1;
        row.put("_id", id);
        rows.add(row);
        return ContentUris.withAppendedId(uri, id);
    }

    /** Deletes the rows whose _data is the one selection argument. */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        // Unlike the real media provider, matching rows are kept with only their _data cleared,
        // and the uri and selection text are ignored.
        int count = 0;
        for (ContentValues row : rows) {
            if (selectionArgs != null && selectionArgs[0].equals(row.getAsString("_data"))) {
                row.put("_data", (String) null);
                count++;
            }
        }
        return count;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the row whose id ends the uri is returned; selection and sort order are ignored,
        // where the real provider filters and sorts a whole table.
        ContentValues row = row(uri);
        MatrixCursor cursor = new MatrixCursor(projection);
        if (row != null) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues row = row(uri);
        return row == null ? null : row.getAsString("mime_type");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = row(uri);
        if (row == null) {
            return 0;
        }
        row.putAll(values);
        return 1;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = row(uri);
        if (row == null || row.getAsString("_data") == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(new File(row.getAsString("_data")), ParcelFileDescriptor.parseMode(mode));
    }
}
