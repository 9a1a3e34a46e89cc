/*
 * Tests PopServer against a GreenMail SMTP and POP3 server on free ports. Messages are sent with
 * MailMsg through the SMTP side, then counted, sized, retrieved, parsed and deleted through the
 * POP3 side. Before each test a new server gets the mailbox user bob with password pw, and a
 * PopServer is pointed at its POP3 port with a msgFile path in the temporary directory; the server
 * is stopped after each test. One test replaces GreenMail with a scripted socket to check how
 * replies split across reads are joined.
 */
package com.peltanor.rmail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.peltanor.rmime.MimeEncoder;
import jakarta.mail.Folder;
import jakarta.mail.Session;
import jakarta.mail.Store;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReceiveTest {
	private GreenMail greenMail;
	private PopServer pop;
	@TempDir
	Path dir;

	@BeforeEach
	void startServer() {
		greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3));
		greenMail.start();
		greenMail.setUser("bob@example.org", "bob", "pw");
		pop = new PopServer();
		pop.popPort = greenMail.getPop3().getPort();
		pop.msgFile = dir.resolve("msg.txt").toString();
	}

	@AfterEach
	void stopServer() {
		greenMail.stop();
	}

	/**
	 * Builds the message but does not send it, so a caller can attach a file first; the From
	 * header then carries the display name Ann.
	 */
	private MailMsg send(String subject, String body) {
		MailMsg m = SendTest.textMessage(greenMail.getSmtp().getPort(), body);
		m.nameFrom = "Ann";
		m.subject = subject;
		m.replyTo = "reply@example.org";
		return m;
	}

	private void sendPlain(String subject, String body) {
		assertEquals(0, send(subject, body).mail());
	}

	@Test
	void connectCountsMessagesAndWrongPasswordFails() {
		sendPlain("one", "1");
		sendPlain("two", "2");

		// The message count msgs is already set when connect returns, with no other call needed.
		assertTrue(pop.connect("127.0.0.1", "bob", "pw"));
		assertEquals(2, pop.msgs);
		pop.disconnect();

		PopServer wrong = new PopServer();
		wrong.popPort = pop.popPort;
		// A wrong password makes connect return false rather than throw.
		assertFalse(wrong.connect("127.0.0.1", "bob", "nope"));
	}

	@Test
	void sizeOfMessageIsTheServersListSize() throws Exception {
		sendPlain("sized", "some text to size");
		// The expected size comes from Jakarta Mail's POP3 store on its own connection, which is
		// closed before PopServer logs on.
		Store store = Session.getInstance(new Properties()).getStore("pop3");
		store.connect("127.0.0.1", pop.popPort, "bob", "pw");
		Folder inbox = store.getFolder("INBOX");
		inbox.open(Folder.READ_ONLY);
		int listSize = inbox.getMessage(1).getSize();
		store.close();

		assertTrue(pop.connect("127.0.0.1", "bob", "pw"));
		assertEquals(listSize, pop.getSizeMsg(1));
	}

	@Test
	void retrievesAndParsesSentMessages() throws Exception {
		byte bytes[] = new byte[300];
		// The 300 values run from 0 to 255 and then wrap to 0 to 43 through the byte cast, so
		// every byte value is sent.
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
		Path file = dir.resolve("data.bin");
		Files.write(file, bytes);
		// The body's second line starts with a dot, so it must survive dot stuffing on sending and
		// its undoing on retrieval.
		MailMsg sent = send("with file", "Hello\r\n.dotted line");
		sent.addFile(file.toFile());
		assertEquals(0, sent.mail());
		sendPlain("plain", "just one part\r\nends here");

		assertTrue(pop.connect("127.0.0.1", "bob", "pw"));
		MailMsg got = pop.retrieveMsg(1);
		assertEquals("\"Ann\" <ann@example.org>", got.from);
		assertEquals("with file", got.subject);
		assertEquals(sent.smtpDate, got.smtpDate);
		assertEquals(sent.msgId, got.msgId);
		assertEquals("reply@example.org", got.replyTo);
		// Type names keep the capitals they were sent with, Multipart/Mixed here and Text/Plain
		// below.
		assertEquals("Multipart/Mixed", got.ContentType + "/" + got.ContentSubType);
		assertTrue(got.rawHDR.contains("Subject: with file\r\n"));
		assertEquals(2, got.partCounter);
		MailMsgPart text = got.getPart(1);
		assertEquals("Text/Plain", text.ContentType + "/" + text.ContentSubType);
		// The text part comes back with a CR LF added after its last line.
		assertEquals("Hello\r\n.dotted line\r\n", text.getData());
		MailMsgPart attachment = got.getPart(2);
		assertEquals(MimeEncoder.BASE64, attachment.Encoding);
		assertEquals("data.bin", attachment.FileName);
		assertArrayEquals(bytes, MimeEncoder.decodeB64(attachment.getData()));

		MailMsg plain = pop.retrieveMsg(2);
		assertEquals("plain", plain.subject);
		assertEquals(1, plain.partCounter);
		assertEquals("just one part\r\nends here\r\n", plain.getPart(1).getData());
		// rawMsg ends with the message's last line, so the terminating dot line is not kept in it.
		assertTrue(plain.rawMsg.endsWith("ends here\r\n"));
	}

	@Test
	void retrieveWithoutParsingWritesMsgFile() throws Exception {
		sendPlain("to file", "kept in a file");
		assertTrue(pop.connect("127.0.0.1", "bob", "pw"));
		// With parseOnLine off, retrieveMsg returns null and the raw message goes to a file, which
		// the test expects as Msg1.txt in the working directory and removes afterwards.
		pop.parseOnLine = false;

		assertNull(pop.retrieveMsg(1));

		Path msgFile = Path.of("Msg1.txt");
		String content = Files.readString(msgFile);
		Files.delete(msgFile);
		assertTrue(content.contains("Subject: to file\r\n"));
		assertTrue(content.endsWith("kept in a file\r\n"), content);
	}

	@Test
	void deletedMessageIsGoneAfterDisconnect() {
		sendPlain("one", "1");
		sendPlain("two", "2");
		assertTrue(pop.connect("127.0.0.1", "bob", "pw"));

		// A deletion takes effect only when disconnect ends the session, so the count after
		// logging on again drops from 2 to 1.
		assertTrue(pop.deleteMsg(1));
		assertTrue(pop.disconnect());

		assertTrue(pop.connect("127.0.0.1", "bob", "pw"));
		assertEquals(1, pop.msgs);
	}

	@Test
	void repliesInPiecesOrInOneReadAreReadWhole() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			Thread script = new Thread(() -> {
				try (Socket s = server.accept()) {
					InputStream in = s.getInputStream();
					OutputStream out = s.getOutputStream();
					// Each row is one reply and each string one write, with 300 ms between writes.
					// The first row is the greeting; every later row is sent only after the client
					// has written one command line. The fourth row reports 2 messages. The fifth
					// splits a line ending in a dot across writes and holds a dot-stuffed line.
					// The last row is a whole reply in a single write.
					String pieces[][] = {
						{ "+O", "K ready\r\n" },
						{ "+OK\r\n" },
						{ "+OK\r\n" },
						{ "+OK 2 100\r\n" },
						{ "+OK message\r\nSubject: pieces\r\n\r\nfirst line\r\n", "..dotted\r\nends with a dot", ".\r\nlast\r\n", ".\r\n" },
						{ "+OK\r\nSubject: tiny\r\n\r\n..hi\r\n.\r\n" } };
					for (String piece[] : pieces) {
						// Reads up to the newline that ends one command, which keeps each reply in
						// step with the command it answers.
						if (piece != pieces[0]) while (in.read() != '\n') ;
						for (String p : piece) {
							out.write(p.getBytes());
							out.flush();
							Thread.sleep(300);
						}
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			script.start();
			pop.popPort = server.getLocalPort();
			assertTrue(pop.connect("127.0.0.1", "bob", "pw"));

			long start = System.currentTimeMillis();
			MailMsg got = pop.retrieveMsg(1);
			// The 10-second bound fails a reader that waits for a socket timeout instead of
			// noticing the terminating dot line.
			assertTrue(System.currentTimeMillis() - start < 10000);
			assertEquals("pieces", got.subject);
			// ..dotted loses one of its dots, while the dot that begins the third write stays as
			// data because no CR LF comes right before it.
			assertEquals("first line\r\n.dotted\r\nends with a dot.\r\nlast\r\n", got.getPart(1).getData());
			// a whole reply that comes in the read of its status line
			MailMsg tiny = pop.retrieveMsg(2);
			assertTrue(System.currentTimeMillis() - start < 10000);
			assertEquals(".hi\r\n", tiny.getPart(1).getData());
			script.join();
		}
	}
}
