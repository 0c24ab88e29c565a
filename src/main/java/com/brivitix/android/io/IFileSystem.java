/*
 * Contract for a storage area addressed by relative path strings: open streams, resolve a File,
 * delete, and report free space and writability.
 */
package com.brivitix.android.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

public interface IFileSystem {

    @Nonnull
    OutputStream openFileOutput(@Nonnull String path) throws IOException;

    @Nonnull
    InputStream openFileInput(@Nonnull String path) throws IOException;

    @Nonnull
    File getFile(@Nonnull String path) throws IOException;

    /**
     * Free space in bytes.
     */
    @Nonnegative
    long getFreeSpace();

    boolean isWritable();

    boolean deleteFile(@Nonnull String path) throws IOException;
}
