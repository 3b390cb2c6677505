package norrario.firmware_update;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Test helper: serves the files of a folder as a document picker's content Uris (name and size),
 * and takes MediaStore inserts as files under their relative path.
 */
public class FilesProvider extends ContentProvider {
    File root;
    /** Added to each reported size, as for a file that shrank after it was listed. */
    long staleBytes;

    File file(Uri uri) {
        return new File(root, uri.getPath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{file(uri).getName(), file(uri).length() + staleBytes});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return uri.buildUpon().path(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
                .appendPath(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).build();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        file(uri).getParentFile().mkdirs();
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
