/*
 * Answers media-store queries from a directory tree: onCreate collects the files once in sorted
 * order, and each file's list position serves as its _ID; query keeps files matching the URI's
 * video segment and trailing id, then fills each requested column.
 */
package media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the device's media store, which Robolectric does not have: a content provider for
 * the "media" authority that answers the audio and video collections from the files under
 * stubs/media/device, with each file's title, path and duration (read from its WAV or MP4 header).
 * The launcher and the tests register it.
 */
public class StandInMediaStore extends ContentProvider {
    private static final File ROOT = new File("stubs/media/device");
    private final List<File> files = new ArrayList<>();

    @Override
    public boolean onCreate() {
        collect(ROOT);
        return true;
    }

    private void collect(File dir) {
        File[] children = dir.listFiles();
        if (children == null) return;
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) collect(child);
            else files.add(child.getAbsoluteFile());
        }
    }

    /**
     * The selection, selectionArgs and sortOrder arguments are ignored here, whereas the platform
     * media store filters and sorts by them.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        boolean video = uri.getPathSegments().contains("video");
        String[] columns = projection != null ? projection : new String[]{MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.DURATION,
                MediaStore.MediaColumns.MIME_TYPE};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (int id = 0; id < files.size(); id++) {
            File file = files.get(id);
            if (isVideo(file) != video || (uri.getLastPathSegment().matches("\\d+") && id != Long.parseLong(uri.getLastPathSegment())))
                continue;
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : columns) row.add(value(column, id, file));
        }
        return cursor;
    }

    private static Object value(String column, int id, File file) {
        String name = file.getName();
        switch (column) {
            case MediaStore.MediaColumns._ID:
                return id;
            case MediaStore.MediaColumns.DATA:
                return file.getPath();
            case MediaStore.MediaColumns.TITLE:
                return name.substring(0, name.lastIndexOf('.'));
            case MediaStore.MediaColumns.DURATION:
                return durationMs(file);
            case MediaStore.MediaColumns.MIME_TYPE:
                return isVideo(file) ? "video/mp4" : "audio/x-wav";
            default:
                return null;
        }
    }

    private static boolean isVideo(File file) {
        return file.getName().endsWith(".mp4");
    }

    /**
     * A WAV file's data length over its byte rate, or an MP4 file's movie header duration.
     */
    static long durationMs(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] bytes = new byte[(int) Math.min(in.length(), 4096)];
            in.readFully(bytes);
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            if (!isVideo(file)) {
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                return buffer.getInt(40) * 1000L / buffer.getInt(28);
            }
            for (int i = 4; i + 24 < bytes.length; i++) {
                if (bytes[i] == 'm' && bytes[i + 1] == 'v' && bytes[i + 2] == 'h' && bytes[i + 3] == 'd')
                    return (buffer.getInt(i + 20) & 0xFFFFFFFFL) * 1000L / buffer.getInt(i + 16);
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return uri.getPathSegments().contains("video") ? "video/mp4" : "audio/x-wav";
    }

    /**
     * Insert, delete and update all throw in this stub; the platform media store accepts them.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The stand-in media store is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The stand-in media store is read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The stand-in media store is read-only");
    }
}
