// Stand-in for androidx.documentfile.provider.DocumentFile (library not served here): the members this app calls.
package androidx.documentfile.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * A document of a Storage Access Framework provider, read and changed through
 * {@link DocumentsContract}. A tree document (from {@link #fromTreeUri}) can list, find, create and
 * rename its children; a single document (from {@link #fromSingleUri}) only describes or deletes
 * itself.
 */
public abstract class DocumentFile {
    private final DocumentFile parent;
    final Context context;
    Uri uri;

    DocumentFile(DocumentFile parent, Context context, Uri uri) {
        this.parent = parent;
        this.context = context;
        this.uri = uri;
    }

    public static DocumentFile fromSingleUri(Context context, Uri singleUri) {
        return new Single(context, singleUri);
    }

    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        String documentId = DocumentsContract.getTreeDocumentId(treeUri);
        if (DocumentsContract.isDocumentUri(context, treeUri)) {
            documentId = DocumentsContract.getDocumentId(treeUri);
        }
        if (documentId == null) {
            throw new IllegalArgumentException("Could not get document ID from Uri: " + treeUri);
        }
        Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
        if (documentUri == null) {
            throw new NullPointerException("Failed to build documentUri from a tree: " + treeUri);
        }
        return new Tree(null, context, documentUri);
    }

    public Uri getUri() {
        return uri;
    }

    public DocumentFile getParentFile() {
        return parent;
    }

    public String getName() {
        return queryString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
    }

    public String getType() {
        String type = rawType();
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(type) ? null : type;
    }

    public boolean isDirectory() {
        return DocumentsContract.Document.MIME_TYPE_DIR.equals(rawType());
    }

    public boolean isFile() {
        String type = rawType();
        return !DocumentsContract.Document.MIME_TYPE_DIR.equals(type) && !TextUtils.isEmpty(type);
    }

    public long lastModified() {
        return queryLong(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
    }

    public long length() {
        return queryLong(DocumentsContract.Document.COLUMN_SIZE);
    }

    public boolean canRead() {
        if (context.checkCallingOrSelfUriPermission(uri,
                android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // A document without a type cannot be opened for reading.
        return !TextUtils.isEmpty(rawType());
    }

    public boolean canWrite() {
        if (context.checkCallingOrSelfUriPermission(uri,
                android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        String type = rawType();
        int flags = (int) queryLong(DocumentsContract.Document.COLUMN_FLAGS);
        if (TextUtils.isEmpty(type)) return false;
        if ((flags & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0) return true;
        if (DocumentsContract.Document.MIME_TYPE_DIR.equals(type)
                && (flags & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0) {
            return true;
        }
        return !TextUtils.isEmpty(type) && (flags & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) != 0;
    }

    public boolean delete() {
        try {
            return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean exists() {
        ContentResolver resolver = context.getContentResolver();
        try (Cursor c = query(resolver, uri, DocumentsContract.Document.COLUMN_DOCUMENT_ID)) {
            return c != null && c.getCount() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public abstract DocumentFile createFile(String mimeType, String displayName);

    public abstract DocumentFile createDirectory(String displayName);

    public abstract DocumentFile[] listFiles();

    public abstract boolean renameTo(String displayName);

    /** The first child whose display name equals {@code displayName}, or null. */
    public DocumentFile findFile(String displayName) {
        for (DocumentFile doc : listFiles()) {
            if (displayName.equals(doc.getName())) return doc;
        }
        return null;
    }

    static Cursor query(ContentResolver resolver, Uri uri, String column) {
        return resolver.query(uri, new String[] {column}, (Bundle) null, null);
    }

    private String rawType() {
        return queryString(DocumentsContract.Document.COLUMN_MIME_TYPE);
    }

    private String queryString(String column) {
        try (Cursor c = query(context.getContentResolver(), uri, column)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getString(0);
            return null;
        } catch (Exception e) {
            // A failed query gives null silently here; the library also logs a warning with the
            // exception.
            return null;
        }
    }

    private long queryLong(String column) {
        try (Cursor c = query(context.getContentResolver(), uri, column)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getLong(0);
            return 0;
        } catch (Exception e) {
            // As with strings, a failed query gives 0 without the warning the library logs.
            return 0;
        }
    }

    /** A document inside a granted tree. */
    private static final class Tree extends DocumentFile {
        Tree(DocumentFile parent, Context context, Uri uri) {
            super(parent, context, uri);
        }

        private Uri create(String mimeType, String displayName) {
            try {
                return DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, displayName);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public DocumentFile createFile(String mimeType, String displayName) {
            Uri result = create(mimeType, displayName);
            return result != null ? new Tree(this, context, result) : null;
        }

        @Override
        public DocumentFile createDirectory(String displayName) {
            Uri result = create(DocumentsContract.Document.MIME_TYPE_DIR, displayName);
            return result != null ? new Tree(this, context, result) : null;
        }

        @Override
        public DocumentFile[] listFiles() {
            ContentResolver resolver = context.getContentResolver();
            Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(uri,
                    DocumentsContract.getDocumentId(uri));
            ArrayList<Uri> results = new ArrayList<>();
            try (Cursor c = query(resolver, children, DocumentsContract.Document.COLUMN_DOCUMENT_ID)) {
                while (c != null && c.moveToNext()) {
                    results.add(DocumentsContract.buildDocumentUriUsingTree(uri, c.getString(0)));
                }
            } catch (Exception e) {
                android.util.Log.w("DocumentFile", "Failed query: " + e);
            }
            DocumentFile[] files = new DocumentFile[results.size()];
            for (int i = 0; i < files.length; i++) files[i] = new Tree(this, context, results.get(i));
            return files;
        }

        @Override
        public boolean renameTo(String displayName) {
            try {
                Uri result = DocumentsContract.renameDocument(context.getContentResolver(), uri, displayName);
                if (result != null) {
                    uri = result;
                    return true;
                }
                return false;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /** One document opened on its own, without access to its siblings. */
    private static final class Single extends DocumentFile {
        Single(Context context, Uri uri) {
            super(null, context, uri);
        }

        @Override
        public DocumentFile createFile(String mimeType, String displayName) {
            throw new UnsupportedOperationException();
        }

        @Override
        public DocumentFile createDirectory(String displayName) {
            throw new UnsupportedOperationException();
        }

        @Override
        public DocumentFile[] listFiles() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean renameTo(String displayName) {
            throw new UnsupportedOperationException();
        }
    }
}
