/*
 * Checks that PopServer.parseFromFile reads a message saved in a file into a MailMsg: its header
 * fields, its raw text, and a tree of MailMsgPart objects whose data stay coded as each part's
 * transfer encoding says. Each test writes its message with CR LF line ends into a JUnit temporary
 * directory and parses it with a fresh PopServer.
 */
package com.peltanor.rmail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.peltanor.rmime.MimeEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParseFromFileTest {

	@Test
	void parsesNestedMultipartMessage(@TempDir Path dir) throws Exception {
		// The outer multipart/mixed holds a multipart/alternative (quoted-printable text plus
		// HTML) and a base64 attachment. The Subject is folded onto a line that starts with a tab,
		// and an empty line follows the inner closing delimiter before the next outer one.
		String msgText = String.join("\r\n",
			"From: Ann <ann@example.org>",
			"Subject: Hello",
			"\tfolded world",
			"Date: 12 Dec 26 15:36 GMT",
			"Message-ID: <1@example.org>",
			"Reply-To: back@example.org",
			"MIME-Version: 1.0",
			"Content-Type: multipart/mixed; boundary=\"outer\"",
			"",
			"--outer",
			"Content-Type: multipart/alternative; boundary=\"inner\"",
			"",
			"--inner",
			"Content-Type: text/plain; charset=us-ascii",
			"Content-Transfer-Encoding: quoted-printable",
			"",
			"a=3Db soft=",
			"break",
			"--inner",
			"Content-Type: text/html",
			"",
			"<p>hi</p>",
			"--inner--",
			"",
			"--outer",
			"Content-Type: application/octet-stream",
			"Content-Transfer-Encoding: base64",
			"Content-Disposition: attachment; filename=\"data.bin\"",
			"",
			"AAEC/w==",
			"--outer--",
			"");
		Path file = dir.resolve("saved.txt");
		Files.writeString(file, msgText);

		MailMsg msg = new PopServer().parseFromFile(file.toString());

		assertEquals("Ann <ann@example.org>", msg.from);
		// Unfolding drops the CR LF but keeps the tab that began the continuation line.
		assertEquals("Hello\tfolded world", msg.subject);
		assertEquals("12 Dec 26 15:36 GMT", msg.smtpDate);
		assertEquals("<1@example.org>", msg.msgId);
		assertEquals("back@example.org", msg.replyTo);
		assertEquals("multipart/mixed", msg.ContentType + "/" + msg.ContentSubType);
		// rawMsg holds the file's whole text unchanged, line ends included.
		assertEquals(msgText, msg.rawMsg);
		assertEquals(2, msg.partCounter);

		MailMsgPart alternative = msg.getPart(1);
		assertEquals("multipart/alternative", alternative.ContentType + "/" + alternative.ContentSubType);
		assertEquals("inner", alternative.boundary);
		assertEquals(2, alternative.partCounter);
		MailMsgPart text = alternative.getPart(1);
		assertEquals("text/plain", text.ContentType + "/" + text.ContentSubType);
		assertEquals(MimeEncoder.QUOTED, text.Encoding);
		// The part keeps the quoted-printable text as read; decoding turns =3D into = and joins
		// the soft line break that ended with =.
		assertEquals("a=b softbreak", MimeEncoder.decodeQuoted(text.getData()));
		MailMsgPart html = alternative.getPart(2);
		assertEquals("text/html", html.ContentType + "/" + html.ContentSubType);
		assertEquals("<p>hi</p>", html.getData());

		MailMsgPart attachment = msg.getPart(2);
		assertEquals(MimeEncoder.BASE64, attachment.Encoding);
		assertEquals("data.bin", attachment.FileName);
		// getData returns the base64 text as read, so the bytes are only compared after decoding.
		assertArrayEquals(new byte[] { 0, 1, 2, (byte) 255 }, MimeEncoder.decodeB64(attachment.getData()));
	}

	@Test
	void capitalBoundaryNameAndMissingClosingDelimiter(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("cut.txt");
		// The boundary parameter is spelled BOUNDARY, neither part has header lines, and the text
		// ends without the closing --b-- delimiter.
		Files.writeString(file, String.join("\r\n",
			"Subject: cut",
			"Content-Type: multipart/mixed; BOUNDARY=\"b\"",
			"",
			"--b",
			"",
			"one",
			"--b",
			"",
			"two, and no closing delimiter",
			""));

		// The preemptive 10-second limit turns a parse that keeps looking for a closing delimiter
		// into a failure instead of a hung run.
		MailMsg msg = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new PopServer().parseFromFile(file.toString()));

		assertEquals(2, msg.partCounter);
		// Neither part keeps the CR LF that ends its last line, whether a delimiter or the end of
		// the file follows it.
		assertEquals("one", msg.getPart(1).getData());
		assertEquals("two, and no closing delimiter", msg.getPart(2).getData());
	}
}
