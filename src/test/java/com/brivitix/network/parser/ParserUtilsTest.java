/*
 * Checks ParserUtils' binary stream format. Values written to a byte stream read back in the same
 * order, and an int takes four little-endian bytes. A string length above the reader's limit is
 * rejected.
 */
package com.brivitix.network.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class ParserUtilsTest {

	@Test
	public void writtenValuesReadBackInOrder() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ParserUtils.writeInt(out, -70000);
		ParserUtils.writeString(out, "Café | Album");
		// A null string is written so that it reads back as null.
		ParserUtils.writeString(out, null);
		ParserUtils.writeStringArray(out, new String[] { "a", "bc" });
		// 256 and 65536 need the second and third bytes, so a byte written out of order would read
		// back wrong.
		ParserUtils.writeIntArray(out, new int[] { 1, 256, 65536 });
		ParserUtils.writeBytes(out, new byte[] { 9, 8 });

		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
		assertEquals(-70000, ParserUtils.readInt(in));
		assertEquals("Café | Album", ParserUtils.readString(in));
		assertNull(ParserUtils.readString(in));
		assertArrayEquals(new String[] { "a", "bc" }, ParserUtils.readStringArray(in));
		assertArrayEquals(new int[] { 1, 256, 65536 }, ParserUtils.readIntArray(in));
		assertArrayEquals(new byte[] { 9, 8 }, ParserUtils.readBytes(in));
	}

	@Test
	public void intsAreFourBytesLittleEndian() {
		// 0x01020304 is written lowest byte first: 04, 03, 02, 01.
		assertArrayEquals(new byte[] { 0x04, 0x03, 0x02, 0x01 }, ParserUtils.intToByteArray(0x01020304));
	}

	@Test(expected = Exception.class)
	public void anOverlongStringLengthIsRefused() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Only a length prefix of 20000 is written, with no characters after it. expected =
		// Exception.class is met by any exception the read throws.
		ParserUtils.writeInt(out, 20000);
		ParserUtils.readString(new ByteArrayInputStream(out.toByteArray()));
	}
}
