// Stands in for the device's media database (MediaStore, authority "media"): its audio rows are
// the audio files of one folder, titled by file name; a song's uri opens its file.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class MediaFolderProvider extends ContentProvider {
    public final File folder;

    public MediaFolderProvider(File folder) {
        this.folder = folder;
    }

    /** The songs in name order; a song's _ID is its place in this list plus one. */
    public List<File> songs() {
        File[] files = folder.listFiles(file -> file.isFile() && file.getName().toLowerCase(Locale.ROOT).matches(".*\\.(wav|mp3|flac|m4a|aac|ogg)"));
        // An unreadable folder is a database that cannot be queried.
        if (files == null) {
            throw new IllegalStateException("media folder unreadable: " + folder);
        }
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA};
        MatrixCursor cursor = new MatrixCursor(columns);
        List<File> songs = songs();
        for (int i = 0; i < songs.size(); i++) {
            File file = songs.get(i);
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : columns) {
                row.add(value(column, i + 1, file));
            }
        }
        return cursor;
    }

    private static Object value(String column, long id, File file) {
        switch (column) {
            case MediaStore.Audio.Media._ID:
                return id;
            case MediaStore.Audio.Media.TITLE:
                return file.getName().replaceFirst("\\.[^.]*$", "");
            case MediaStore.Audio.Media.ARTIST:
            case MediaStore.Audio.Media.ALBUM:
                // What the device stores when a file names no artist or album.
                return MediaStore.UNKNOWN_STRING;
            // Files that WavDecoder cannot read get 0 here, where the device would store their
            // real length.
            case MediaStore.Audio.Media.DURATION:
                try {
                    WavDecoder wav = WavDecoder.read(file);
                    return wav != null ? wav.durationMs() : 0L;
                } catch (IOException e) {
                    return 0L;
                }
            case MediaStore.Audio.Media.DATA:
                return file.getPath();
            default:
                // As the device's provider does for a column it does not have.
                throw new IllegalArgumentException("Invalid column " + column);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        long id = ContentUris.parseId(uri);
        List<File> songs = songs();
        if (id < 1 || id > songs.size()) {
            throw new FileNotFoundException("no song " + uri);
        }
        return ParcelFileDescriptor.open(songs.get((int) id - 1), ParcelFileDescriptor.MODE_READ_ONLY);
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
