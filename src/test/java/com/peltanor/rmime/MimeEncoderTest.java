/*
 * Checks MimeEncoder's base64 and quoted-printable coding on small known values and on round trips
 * of longer input.
 */
package com.peltanor.rmime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MimeEncoderTest {

	@Test
	void base64PadsBreaksLinesAndDecodesBack() {
		// Three bytes give four characters with no padding, while two bytes and one byte are
		// padded with one and two equal signs.
		assertEquals("TWFu", MimeEncoder.encodeB64("Man".getBytes()));
		assertEquals("TWE=", MimeEncoder.encodeB64("Ma".getBytes()));
		assertEquals("TQ==", MimeEncoder.encodeB64("M".getBytes()));

		byte all[] = new byte[256];
		for (int i = 0; i < all.length; i++) all[i] = (byte) i;
		String coded = MimeEncoder.encodeB64(all);
		String lines[] = coded.split("\r\n");
		assertEquals(76, lines[0].length());
		// The 256 bytes code to 86 groups of four, 344 characters, which break into four lines of
		// 76 and one of 40.
		assertEquals(5, lines.length);
		assertArrayEquals(all, MimeEncoder.decodeB64(coded));
		assertArrayEquals("M".getBytes(), MimeEncoder.decodeB64("TQ=="));
	}

	@Test
	void quotedPrintableCodesEqualsSignAndSoftBreaksLongLines() {
		assertEquals("a=3db", MimeEncoder.encodeQuoted("a=b"));
		assertEquals("a=b", MimeEncoder.decodeQuoted("a=3Db"));
		assertEquals("soft break", MimeEncoder.decodeQuoted("soft =\r\nbreak"));

		// The 100 x's force a soft line break, the = and the é must both be coded, and decoding
		// restores the original text.
		String text = "x".repeat(100) + "=\u00e9";
		String coded = MimeEncoder.encodeQuoted(text);
		assertEquals("x".repeat(73) + "=\r\n", coded.substring(0, 76));
		assertEquals(text, MimeEncoder.decodeQuoted(coded));
	}
}
