/*
 * Maps relative paths to files in a per-package folder on Android external storage and opens
 * streams on them, refusing every path unless the storage state is mounted. The Context is read
 * from the default Lookup when the object is built, and getFile needs it for the package name.
 * openFileOutput, openFileInput and deleteFile all go through getFile, which checks the state and
 * creates missing parent folders. Free space is read from the external storage root through a
 * cached StatFs, under the instance lock.
 */
package com.brivitix.android.io;

import android.content.Context;
import android.os.Environment;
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

public class AndroidExternalFileSystem implements IFileSystem {

    @Nonnull
    private final Context context;

    @CheckForNull
    private StatFs statFs;

    public AndroidExternalFileSystem() {
        this.context = Lookup.getDefault().lookup(Context.class);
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
    public File getFile(@Nonnull String path) throws IOException {
        // Only MEDIA_MOUNTED counts, so a read-only mount also throws here, even for
        // openFileInput.
        if (!isWritable()) {
            throw new IOException("External storage is not ready: " + getExternalStorageState());
        }
        // files live in a per-package folder on the external storage
        File file = new File(getExternalStorageDirectory(), context.getPackageName() + "/" + path);
        // Creating parents lets callers open nested paths such as "logs/a.txt" without making
        // "logs" first; the mkdirs result is not checked, so a failure shows only when the stream
        // is opened.
        file.getParentFile().mkdirs();
        return file;
    }

    @Nonnegative
    public synchronized long getFreeSpace() {
        // StatFs is built once and re-read on every later call, so the space follows writes and
        // deletes. The lock keeps two callers from building it at the same time.
        String path = getExternalStorageDirectory().getAbsolutePath();
        if (statFs == null) {
            statFs = new StatFs(path);
        } else {
            statFs.restat(path);
        }
        // The cast to long comes before the multiply: 1,000,000 blocks of 4096 bytes is
        // 4,096,000,000, which would overflow int.
        return (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
    }

    public boolean isWritable() {
        @Nonnull String state = getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Protected so a subclass can supply its own state and root directory.
     */
    @Nonnull
    protected String getExternalStorageState() {
        return Environment.getExternalStorageState();
    }

    @Nonnull
    protected File getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    @Override
    public boolean deleteFile(String path) throws IOException {
        // Because this goes through getFile, it throws when storage is not mounted and may create
        // the parent folder first.
        return getFile(path).delete();
    }

}
