/*
 * Builds one internal and one external IFileSystem at construction and returns those same
 * instances on every call, so each keeps its own cached StatFs.
 */
package com.brivitix.android.io;

import javax.annotation.Nonnull;

public class AndroidMasterFileSystem implements  IMasterFileSystem {

    private final IFileSystem internalFileSystem;
    private final IFileSystem externalFileSystem;

    public AndroidMasterFileSystem() {
        this.internalFileSystem = new AndroidInternalFileSystem();
        this.externalFileSystem = new AndroidExternalFileSystem();
    }

    @Nonnull
    public IFileSystem getInternalFileSystem() {
        return internalFileSystem;
    }

    @Nonnull
    public IFileSystem getExternalFileSystem() {
        return externalFileSystem;
    }
}
