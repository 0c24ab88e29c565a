/*
 * Maps paths onto app-private directories given by the Context and opens streams on them; the
 * Context comes from the default Lookup at construction. getFile splits a path into a directory
 * part, resolved through Context.getDir, and a file name inside that directory. Free space is
 * measured on the app's files directory with a cached StatFs under the instance lock.
 */
package com.brivitix.android.io;

import android.content.Context;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

import org.openide.util.Lookup;

public class AndroidInternalFileSystem implements IFileSystem {

    @Nonnull
    private final Context context;

    @CheckForNull
    private StatFs statFs;

    public AndroidInternalFileSystem() {
        context = Lookup.getDefault().lookup(Context.class);
    }

    @Nonnull
    public OutputStream openFileOutput(@Nonnull String path) throws IOException {
        return new FileOutputStream(getFile(path));
    }

    @Nonnull
    public InputStream openFileInput(@Nonnull String path) throws IOException {
        return new FileInputStream(getFile(path));
    }

    @Nonnull
    public File getFile(@Nonnull String name) throws IOException {
        // Example: "cache/list.dat" gives getDir("cache") and the file "list.dat" inside the
        // directory it returns.
        final File f = new File(name);
        final File dir = context.getDir(f.getParent(), Context.MODE_PRIVATE);
        return new File(dir, f.getName());
    }

    @Nonnegative
    public synchronized long getFreeSpace() {
        // Free space is measured on the partition that holds the app's files.
        String path = context.getFilesDir().getAbsolutePath();
        if (statFs == null) {
            statFs = new StatFs(path);
        } else {
            statFs.restat(path);
        }
        // Long cast before the multiply keeps large partitions from overflowing int.
        return (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
    }

    public boolean isWritable() {
        // Reports writable with no check of space or state.
        return true;
    }

    @Override
    public boolean deleteFile(String path) throws IOException {
        return getFile(path).delete();
    }
}
