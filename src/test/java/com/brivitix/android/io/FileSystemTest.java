/*
 * Robolectric tests of both file systems and the lazy Lookup. Each file system must write a file,
 * read it back and delete it. The external one must refuse writes once storage is unmounted. Free
 * space must follow the partition's current stats. The file systems are built directly and take
 * their Context from the default Lookup.
 */
package com.brivitix.android.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.openide.util.Lookup;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The two file systems, built as the app builds them, with the Context from the Lookup. */
@RunWith(RobolectricTestRunner.class)
public class FileSystemTest {

	@Test
	public void internalFileSystemWritesReadsAndDeletes() throws Exception {
		// A nested path, with no directory made beforehand by the test.
		assertWritesReadsAndDeletes(new AndroidInternalFileSystem(), "cache/a.bin");
	}

	@Test
	public void externalFileSystemWritesReadsAndDeletesOnlyWhenMounted() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		IFileSystem external = new AndroidExternalFileSystem();
		assertWritesReadsAndDeletes(external, "a.bin");

		// Same instance after unmounting, so the mount state is checked at call time, not fixed at
		// construction.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertFalse(external.isWritable());
		try {
			external.openFileOutput("covers/b.bin");
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void freeSpaceIsReadAgainFromThePartitionOfTheFiles() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertFreeSpaceFollows(new AndroidInternalFileSystem(), RuntimeEnvironment.getApplication().getDataDir());
		assertFreeSpaceFollows(new AndroidExternalFileSystem(), Environment.getExternalStorageDirectory());
	}

	@Test
	public void lazyLookupBuildsOneSharedInstance() {
		Lookup lookup = Lookup.getDefault();
		// The application registered itself as Context, so the Lookup returns that same object.
		assertSame(RuntimeEnvironment.getApplication(), lookup.lookup(Context.class));
		// Registered by class, built on first lookup, then reused.
		assertSame(lookup.lookup(IMasterFileSystem.class), lookup.lookup(IMasterFileSystem.class));
		// An unregistered type gives null, not an exception.
		assertNull(lookup.lookup(Runnable.class));
	}

	private static void assertFreeSpaceFollows(IFileSystem fs, File partition) {
		// Free and available are both set to 10 blocks, so 10 × BLOCK_SIZE is expected.
		// Re-registering with 5 then proves the value is not cached.
		ShadowStatFs.registerStats(partition, 100, 10, 10);
		assertEquals(10L * ShadowStatFs.BLOCK_SIZE, fs.getFreeSpace());
		ShadowStatFs.registerStats(partition, 100, 5, 5);
		assertEquals(5L * ShadowStatFs.BLOCK_SIZE, fs.getFreeSpace());
	}

	private static void assertWritesReadsAndDeletes(IFileSystem fs, String path) throws Exception {
		OutputStream out = fs.openFileOutput(path);
		out.write("saved".getBytes("UTF-8"));
		out.close();
		assertEquals("saved", new BufferedReader(new InputStreamReader(fs.openFileInput(path), "UTF-8")).readLine());
		assertTrue(fs.deleteFile(path));
		// Checks the file is gone on disk, not only that deleteFile returned true.
		assertFalse(fs.getFile(path).exists());
	}
}
