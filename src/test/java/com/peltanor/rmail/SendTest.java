/*
 * Tests MailMsg.mail() against a GreenMail SMTP server on a free port, started before and stopped
 * after each test, by reading back what the server received. The tests cover header fields, a body
 * with dot lines, copies for CC and BCC, a file attachment, AUTH LOGIN and AUTH PLAIN, progress
 * steps and the return codes of failed sessions. The static textMessage builds the one-part
 * message that ReceiveTest also uses. The last test replaces the server with an unused port, a
 * silent socket and a scripted socket.
 */
package com.peltanor.rmail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SendTest {
	private GreenMail greenMail;

	@BeforeEach
	void startServer() {
		greenMail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3));
		greenMail.start();
	}

	@AfterEach
	void stopServer() {
		greenMail.stop();
	}

	// a text message from ann to bob, for the SMTP server at that port
	static MailMsg textMessage(int smtpPort, String body) {
		MailMsg m = new MailMsg();
		m.from = "ann@example.org";
		m.subject = "Test";
		m.smtpServer = "127.0.0.1";
		m.smtpPort = smtpPort;
		m.addRecipient("bob@example.org");
		MailMsgPart text = new MailMsgPart();
		// With the part's default encoding, the body's bytes are stored as text without coding.
		text.setBinaryData(body.getBytes());
		m.addPart(text);
		return m;
	}

	private MailMsg message(String body) {
		return textMessage(greenMail.getSmtp().getPort(), body);
	}

	@Test
	void sendsHeadersAndBodyWithDotLines() throws Exception {
		MailMsg m = message("first\r\n.dotted\r\n..two dots\r\nlast");
		m.nameFrom = "Ann Example";
		m.replyTo = "reply@example.org";
		// Each otherFields entry is sent as an extra header line, read back below as X-Mailer.
		m.otherFields = new String[] { "X-Mailer: rmail test" };

		TimeZone zone = TimeZone.getDefault();
		// Kolkata's offset is five and a half hours, so a Date header built from a zone other than
		// the default, or with the half hour dropped, fails the checks below; the finally block
		// restores the default zone for the other tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		String hourBefore, hourAfter;
		try {
			// The hour is taken both before and after sending, so a send that crosses an hour
			// boundary still matches one of them; the space and the colon around it pin the two
			// digits as the hour of a 24-hour time.
			hourBefore = String.format(" %02d:", LocalTime.now().getHour());
			assertEquals(0, m.mail());
			hourAfter = String.format(" %02d:", LocalTime.now().getHour());
		} finally {
			TimeZone.setDefault(zone);
		}

		MimeMessage got = greenMail.getReceivedMessages()[0];
		String date = got.getHeader("Date", null);
		assertTrue(date.contains(hourBefore) || date.contains(hourAfter), date + " has the 24-hour hour");
		// getSentDate applies the header's zone offset, so this holds only when that offset
		// matches the local time written; 120000 ms allows two minutes.
		assertTrue(Math.abs(got.getSentDate().getTime() - System.currentTimeMillis()) < 120000, date + " is now");
		assertEquals("\"Ann Example\" <ann@example.org>", got.getHeader("From", null));
		assertEquals("bob@example.org", got.getHeader("To", null));
		assertEquals("Test", got.getSubject());
		assertEquals("reply@example.org", got.getHeader("Reply-To", null));
		assertEquals(m.msgId, got.getHeader("Message-ID", null));
		assertEquals("1.0", got.getHeader("MIME-Version", null));
		assertEquals("rmail test", got.getHeader("X-Mailer", null));
		// Dot lines arrive exactly as written; trim removes the line end the body gains in
		// transit.
		assertEquals("first\r\n.dotted\r\n..two dots\r\nlast", got.getContent().toString().trim());
	}

	@Test
	void ccAndBccAddressesEachGetACopy() throws Exception {
		MailMsg m = message("hi");
		m.addCC("carl@example.org");
		m.addBCC("dora@example.org");

		assertEquals(0, m.mail());

		// Each of the three addresses receives exactly one copy.
		for (String address : new String[] { "bob@example.org", "carl@example.org", "dora@example.org" })
			assertEquals(1, greenMail.findReceivedMessages(u -> u.getEmail().equals(address), x -> true).count(), address);
		// The BCC address reaches its mailbox but appears in no header of the delivered message.
		assertFalse(GreenMailUtil.getHeaders(greenMail.getReceivedMessages()[0]).contains("dora"));
	}

	@Test
	void attachesFileBytesAndRefusesMissingFile(@TempDir Path dir) throws Exception {
		byte bytes[] = new byte[256];
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
		File file = dir.resolve("all.bin").toFile();
		Files.write(file.toPath(), bytes);
		MailMsg m = message("see attached");

		// addFile returns false for a file that does not exist, and the message keeps only its
		// text part, as the count of 2 parts below shows.
		assertFalse(m.addFile(dir.resolve("missing.bin").toFile()));
		assertTrue(m.addFile(file));
		assertEquals(0, m.mail());

		MimeMessage got = greenMail.getReceivedMessages()[0];
		assertTrue(got.getContentType().toLowerCase().startsWith("multipart/mixed"));
		MimeMultipart parts = (MimeMultipart) got.getContent();
		assertEquals(2, parts.getCount());
		BodyPart attachment = parts.getBodyPart(1);
		assertEquals("all.bin", attachment.getFileName());
		assertArrayEquals(bytes, attachment.getInputStream().readAllBytes());
	}

	private int sendWithAuth(int method, String user, String password) {
		// The account's password is always secret, so any other password passed in tests the
		// refusal.
		greenMail.setUser(user + "@example.org", user, "secret");
		MailMsg m = message("auth");
		m.autMethod = method;
		m.authUser = user;
		m.authPwd = password;
		return m.mail();
	}

	@Test
	void authLoginDeliversAndWrongPasswordGetsRefusal() {
		// The AUTH constants are instance fields, read here from a throwaway MailMsg; a refused
		// login makes mail() return the server's 535 reply code rather than -1.
		assertEquals(0, sendWithAuth(new MailMsg().AUTH_LOGIN, "ann", "secret"));
		assertEquals(1, greenMail.getReceivedMessages().length);
		assertEquals(535, sendWithAuth(new MailMsg().AUTH_LOGIN, "ann", "wrong"));
	}

	@Test
	void authPlainDeliversAndWrongPasswordGetsRefusal() {
		assertEquals(0, sendWithAuth(new MailMsg().AUTH_PLAIN, "ann", "secret"));
		assertEquals(1, greenMail.getReceivedMessages().length);
		assertEquals(535, sendWithAuth(new MailMsg().AUTH_PLAIN, "ann", "wrong"));
		// a key of more than 57 bytes is more than one line of base64
		assertEquals(0, sendWithAuth(new MailMsg().AUTH_PLAIN, "ann-with-a-login-name-long-enough-for-two-lines-of-base64", "secret"));
	}

	@Test
	void listenerSeesStepsAndFailedServersGiveMinusOne() throws Exception {
		List<String> steps = new ArrayList<>();
		MailMsg m = message("progress");
		// The listener is a method reference that appends each step text to the list.
		m.liste = steps::add;

		assertEquals(0, m.mail());
		// containsAll checks only that these steps occur, not their order or that no others do.
		assertTrue(steps.containsAll(List.of("HELO...", "RCPT...", "DATA...", "QUIT...", "BYE")), steps.toString());
		assertEquals("OK", m.smtpStatus);

		int freePort;
		// The socket is closed before use, so nothing listens on the port and the connection
		// attempt is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			freePort = s.getLocalPort();
		}
		MailMsg unreachable = message("nobody listens");
		unreachable.smtpPort = freePort;
		assertEquals(-1, unreachable.mail());
		// A refused connection gives -1 and a status text that starts with unable to connect.
		assertTrue(unreachable.smtpStatus.startsWith("unable to connect"), unreachable.smtpStatus);

		// a server that never answers: the wait of 50 s ends with -1
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			MailMsg unanswered = message("nobody answers");
			unanswered.smtpPort = silent.getLocalPort();
			// The backlog of 1 lets the connection succeed even though nothing accepts or answers
			// it, so mail() gives -1 only once its wait runs out.
			assertEquals(-1, unanswered.mail());
		}

		// a server that resets the connection while the message is sent
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread script = new Thread(() -> {
				try (Socket s = server.accept()) {
					s.getOutputStream().write("220 ready\r\n".getBytes());
					// After the greeting, the script answers four command lines with success
					// replies, the last a 354, and then reads one byte of the message text.
					for (String reply : new String[] { "250 ok", "250 ok", "250 ok", "354 go" }) {
						while (s.getInputStream().read() != '\n') ;
						s.getOutputStream().write((reply + "\r\n").getBytes());
					}
					s.getInputStream().read();
					// A zero linger timeout makes the close at the end of the try block reset the
					// connection instead of closing it normally.
					s.setSoLinger(true, 0);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			script.start();
			// 100000 lines of 13 bytes, about 1.3 MB, keep the client writing long after the reset
			// arrives, so one of its writes fails.
			MailMsg reset = message("a long text\r\n".repeat(100000));
			reset.smtpPort = server.getLocalPort();
			// A send broken off by a reset also ends with -1.
			assertEquals(-1, reset.mail());
			script.join();
		}
	}
}
