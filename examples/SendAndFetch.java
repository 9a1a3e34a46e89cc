/*
 * Sends one message to the given address through an SMTP server, using AUTH LOGIN, with a text
 * part and the named file attached. It then logs on to the same host over POP3 with the same user
 * and password. One progress listener prints the steps of both the sending MailMsg and the
 * PopServer. After listing every message's size, it retrieves at most the first four, prints their
 * header fields and all their parts down to nested ones, then deletes those same messages and
 * disconnects.
 */
import com.peltanor.rmail.MailMsg;
import com.peltanor.rmail.MailMsgPart;
import com.peltanor.rmail.PopServer;
import com.peltanor.rmail.ProgressSMTPListener;
import com.peltanor.rmime.MimeEncoder;

import java.io.File;

/**
 * A caller's program: sends a message with a file attached over SMTP (AUTH LOGIN), then fetches,
 * shows and deletes the mailbox's messages over POP3.
 * Run: java -cp target/classes examples/SendAndFetch.java host smtpPort pop3Port user password address file
 */
public class SendAndFetch {

	public static void main(String args[]) {
		// Exit code 2 marks wrong usage, while the later failures (an unreadable file or a failed
		// POP3 logon) exit with 1.
		if (args.length != 7) {
			System.out.println("usage: SendAndFetch host smtpPort pop3Port user password address file");
			System.exit(2);
		}
		String host = args[0], user = args[3], password = args[4], address = args[5];
		File file = new File(args[6]);
		ProgressSMTPListener progress = step -> System.out.println("  step: " + step);

		MailMsg msg = new MailMsg();
		msg.liste = progress;
		msg.smtpServer = host;
		msg.smtpPort = Integer.parseInt(args[1]);
		msg.autMethod = msg.AUTH_LOGIN;
		msg.authUser = user;
		msg.authPwd = password;
		msg.from = address;
		msg.nameFrom = "SendAndFetch";
		msg.subject = "Sent with " + file.getName() + " attached";
		msg.addRecipient(address);
		MailMsgPart text = new MailMsgPart();
		text.setBinaryData(("The file " + file.getName() + " is attached.\r\n").getBytes());
		msg.addPart(text);
		// The text part is added first, so the attached file becomes the second part of the
		// message.
		if (!msg.addFile(file)) {
			System.out.println("cannot read " + file);
			System.exit(1);
		}
		System.out.println("Sending to " + address + " through " + host + ":" + msg.smtpPort);
		// Java evaluates the concatenation left to right, so msg.mail() runs before msg.smtpStatus
		// is read and the status printed is the one this send left.
		System.out.println("mail() returned " + msg.mail() + " (" + msg.smtpStatus + ")");

		PopServer pop = new PopServer();
		pop.liste = progress;
		pop.popPort = Integer.parseInt(args[2]);
		System.out.println("Logging on to " + host + ":" + pop.popPort + " as " + user);
		if (!pop.connect(host, user, password)) {
			System.out.println("POP3 logon failed");
			System.exit(1);
		}
		System.out.println(pop.msgs + " message(s)");
		for (int n = 1; n <= pop.msgs; n++)
			System.out.println("message " + n + ": " + pop.getSizeMsg(n) + " bytes");
		// With ten messages in the mailbox, only messages 1 to 4 are retrieved and later deleted,
		// while the size list above still covers all ten.
		int fetched = Math.min(pop.msgs, 4);
		for (int n = 1; n <= fetched; n++) {
			MailMsg got = pop.retrieveMsg(n);
			if (got == null) {
				System.out.println("message " + n + " could not be retrieved");
				continue;
			}
			System.out.println("message " + n + ": From: " + got.from + " | Subject: " + got.subject + " | Date: " + got.smtpDate);
			for (int i = 1; i <= got.partCounter; i++)
				printPart("  part " + i, got.getPart(i));
		}
		// POP3 keeps message numbers fixed within a session, so deleting message 1 does not
		// renumber 2 to 4; the deletions take effect when disconnect ends the session.
		for (int n = 1; n <= fetched; n++)
			System.out.println("delete message " + n + ": " + pop.deleteMsg(n));
		System.out.println("disconnect: " + pop.disconnect());
	}

	static void printPart(String name, MailMsgPart part) {
		String data = part.getData();
		int length = data.length();
		// For base64 and quoted-printable parts the length shown is that of the decoded data,
		// otherwise that of the stored text; for a multipart part, that text is its parts joined
		// with their boundary lines.
		if (part.Encoding == MimeEncoder.BASE64) length = MimeEncoder.decodeB64(data).length;
		if (part.Encoding == MimeEncoder.QUOTED) length = MimeEncoder.decodeQuoted(data).length();
		System.out.println(name + ": " + part.ContentType + "/" + part.ContentSubType + ", encoding " + part.Encoding
				+ ", file name \"" + part.FileName + "\", " + length + " bytes decoded");
		// Nested parts get dotted names, so the second part inside part 1 prints as part 1.2.
		for (int i = 1; i <= part.partCounter; i++)
			printPart(name + "." + i, part.getPart(i));
	}
}
