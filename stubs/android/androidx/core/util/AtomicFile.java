// Stand-in for androidx.core.util.AtomicFile (library not served here): the members this app calls.
package androidx.core.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** Whole-file atomic writes over the framework's backup-and-rename scheme. */
public class AtomicFile {
    private final android.util.AtomicFile file;

    public AtomicFile(File baseName) {
        file = new android.util.AtomicFile(baseName);
    }

    public FileOutputStream startWrite() throws IOException {
        return file.startWrite();
    }

    public void finishWrite(FileOutputStream str) {
        file.finishWrite(str);
    }

    public void failWrite(FileOutputStream str) {
        file.failWrite(str);
    }

    public FileInputStream openRead() throws FileNotFoundException {
        return file.openRead();
    }
}
