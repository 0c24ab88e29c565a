/*
 * Gives access to two storage areas, internal and external, as IFileSystem instances.
 */
package com.brivitix.android.io;

import javax.annotation.Nonnull;

public interface IMasterFileSystem {
        
        @Nonnull
        IFileSystem getInternalFileSystem();
        
        @Nonnull
        IFileSystem getExternalFileSystem();    
}
