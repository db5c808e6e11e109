/*
 * A ContentProvider registered under MediaStore.AUTHORITY keeps album items in memory, with
 * 1-based ids. It stores each item's bytes in a temporary folder as a file named by that id.
 * install() registers the provider and adds the png and mp4 MIME types. addPhoto() inserts an item
 * and copies a file into its slot. getType(), openFile() and query() then answer for that item by
 * the id at the end of the Uri. update() and delete() change nothing.
 */
package com.quaratra.teacherassistant;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's album on this host: a media provider (authority "media") whose items are files.
 * A picked photo is an item added with {@link #addPhoto}; the app's MediaStore inserts land here too.
 */
public class MediaStandIn extends ContentProvider {
    /**
     * Each instance gets its own temporary folder, so ids from different tests never share files.
     */
    private final File folder;
    /**
     * The item at index i has id i + 1. Nothing is ever removed, so ids are never reused.
     */
    private final List<ContentValues> items = new ArrayList<>();

    public MediaStandIn() throws IOException {
        folder = Files.createTempDirectory("album").toFile();
    }

    /** Installs the album and the MIME types a device knows. */
    public static MediaStandIn install() {
        // Robolectric's MimeTypeMap starts without these entries. Adding them lets the app look up
        // a MIME type by file extension.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        // Registers a new instance under the media authority, so ContentResolver calls for
        // MediaStore Uris reach this class.
        return Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
    }

    /**
     * Inserts the item first to get its id, then copies the file to the path for that id. Example:
     * the first photo gets id 1, so its bytes land in the file named "1" inside the folder.
     */
    public Uri addPhoto(File png) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, png.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        Uri uri = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Files.copy(png.toPath(), file(uri).toPath());
        return uri;
    }

    public List<ContentValues> items() {
        return items;
    }

    public File file(Uri uri) {
        // The file name is the Uri's trailing id. The file only exists once something has been
        // copied or written there.
        return new File(folder, String.valueOf(ContentUris.parseId(uri)));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stores a copy, so later changes to the caller's ContentValues do not alter the item.
        items.add(new ContentValues(values));
        // The new id is the list size after adding, so the first insert returns …/1 and the second
        // …/2.
        return ContentUris.withAppendedId(uri, items.size());
    }

    @Override
    public String getType(Uri uri) {
        // A Uri without a numeric last segment is treated as the whole collection and gets a
        // directory type.
        if (!uri.getLastPathSegment().matches("\\d+")) {
            return "vnd.android.cursor.dir/media";
        }
        // Other Uris look up the stored MIME type at id − 1. An id that was never inserted throws
        // IndexOutOfBoundsException.
        return items.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        // Any mode containing "w" opens the file read-write and truncated; every other mode opens
        // it read-only.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode.contains("w") ? "rwt" : "r"));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Answers only the display name of the item the Uri's id names. The projection, selection
        // and sort order are ignored.
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DISPLAY_NAME});
        cursor.addRow(new Object[] {items.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DISPLAY_NAME)});
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // No item is ever changed, and 0 rows are reported.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // No item is ever removed, and 0 rows are reported, so the 1-based ids stay valid.
        return 0;
    }
}
