/*
 * Serves files from the app's files and cache directories through read-only content URIs of the
 * form root/relative path. uriForFile turns a file's canonical path into such a URI. fileFor turns
 * a URI back into a file, and both use the canonical root from rootDir. openFile, query and
 * getType act on that result, and insert, update and delete always throw.
 */
package com.ralrivik.social.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Read-only content:// access to files under the app's files and cache folders, so other apps can
 * open a file the app hands them (with FLAG_GRANT_READ_URI_PERMISSION). Declared in the manifest
 * with this authority, not exported, granting uri permissions.
 */
public class MediaFileProvider extends ContentProvider {

    public static final String AUTHORITY = "com.ralrivik.social.files";

    private static final String[] DEFAULT_COLUMNS = { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };

    /** content://com.ralrivik.social.files/<files|cache>/<relative path> for a file in the app's folders. */
    public static Uri uriForFile(Context ctx, File file) {
        String path;
        // Canonical paths resolve symlinks and ".." segments, so the prefix test compares real
        // locations.
        try { path = file.getCanonicalPath(); } catch (IOException e) { throw new IllegalArgumentException(e); }
        String[] roots = { "files", "cache" };
        for (String root : roots) {
            String base = rootDir(ctx, root);
            // Adding "/" stops a sibling folder whose name starts with the root's, such as files2,
            // from matching; the root folder itself gets no URI.
            if (path.startsWith(base + "/")) {
                Uri.Builder b = new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(root);
                for (String seg : path.substring(base.length() + 1).split("/")) b.appendPath(seg);
                return b.build();
            }
        }
        throw new IllegalArgumentException("Not in the app's files or cache folder: " + file);
    }

    private static String rootDir(Context ctx, String root) {
        File dir = "files".equals(root) ? ctx.getFilesDir() : ctx.getCacheDir();
        // Falls back to the absolute path when the canonical one can't be read.
        try { return dir.getCanonicalPath(); } catch (IOException e) { return dir.getAbsolutePath(); }
    }

    /** The file a uri names; anything that resolves outside its root is refused. */
    private File fileFor(Uri uri) throws FileNotFoundException {
        List<String> segs = uri.getPathSegments();
        // Needs a known root segment and at least one more, so a bare root URI is unknown.
        if (segs.size() < 2 || !("files".equals(segs.get(0)) || "cache".equals(segs.get(0))))
            throw new FileNotFoundException("Unknown uri: " + uri);
        String base = rootDir(getContext(), segs.get(0));
        File f = new File(base, String.join("/", segs.subList(1, segs.size())));
        try {
            // A path with ".." or a link out of the root resolves canonically outside it and is
            // refused; files/../x resolves beside the files folder.
            if (!f.getCanonicalPath().startsWith(base + "/")) throw new FileNotFoundException("Outside root: " + uri);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return f;
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than "r", including "w" and "rw", throws.
        if (!"r".equals(mode)) throw new SecurityException("Read-only: " + uri);
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File f;
        // A URI that doesn't resolve gives a null cursor instead of an exception.
        try { f = fileFor(uri); } catch (FileNotFoundException e) { return null; }
        String[] cols = projection != null ? projection : DEFAULT_COLUMNS;
        MatrixCursor c = new MatrixCursor(cols, 1);
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            // Columns other than display name and size stay null in the single row.
            if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = f.length();
        }
        c.addRow(row);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        // A.PNG is looked up as png; a name with no dot or an unknown extension falls back to
        // octet-stream.
        int dot = name != null ? name.lastIndexOf('.') : -1;
        if (dot >= 0) {
            String mime = MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (mime != null) return mime;
        }
        return "application/octet-stream";
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException("Read-only"); }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only");
    }
}
