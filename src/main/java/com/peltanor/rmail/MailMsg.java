/*
 * Assembles a text mail message from sender, recipient, subject and body-part settings and
 * delivers it to one SMTP server over a plain socket. Callers fill the public fields, add
 * recipients and parts, then call mail(). That method fills in a message ID, date and boundary if
 * they are empty, builds the header and body into mailContent, rawHDR and rawMsg, and hands off to
 * the inner SMTP class. SMTP opens the socket, wraps its streams in SMTPIn and SMTPOut, and runs
 * the dialogue in send(), where each command waits for a reply code before the next is written.
 * Progress and errors go through setStatusText into smtpStatus and an optional listener.
 */
package com.peltanor.rmail;

import com.peltanor.rmime.MimeEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;

public class MailMsg {	
	public String 	from="";
	public String 	nameFrom="";
	public String 	subject="";
	public String 	smtpServer="";




	/**
	 * Fixed-size address arrays; ccs and bccs count the filled slots, so a 101st addCC or addBCC
	 * call throws ArrayIndexOutOfBoundsException.
	 */
	private String 	cc[]=new String[100];
	private String	bcc[]=new String[100];

	/**
	 * Cleared at the start of every initFields call and refilled, as a numeric offset such as
	 * +0100, only when the date is generated there.
	 */
	public String timeZoneStr ="";

	public String replyTo="";
    public String msgId="";
    public String charSet="us-ascii";

	/**
	 * Top-level media type, used only when the message has more than one part; addPart fills in
	 * Multipart and Mixed if these are left empty.
	 */
	public String ContentType ="";
	public String ContentSubType="";

	/**
	 * Extra header lines, each appended verbatim after Reply-To with no line-break stripping, so
	 * each entry has to be a complete "Name: value" line.
	 */
	public String otherFields[];

	public String smtpStatus;

	/**
	 * Sent as the HELO and EHLO argument and used as the domain part of a generated Message-ID.
	 */
	public String smtpMyAddress = "127.0.0.1";
	public int  smtpPort = 25;
	

	/**
	 * Set by mail() to the header text up to the multipart Content-Type or up to the single part's
	 * own header; left unchanged when there are no parts.
	 */
	public String rawHDR; // mail header
	public String rawMsg; // mail content

	public ProgressSMTPListener liste;

	public 	String 	FileName;
	public 	String 	smtpDate = "";
	public 	String 	authUser="";
	public 	String 	authPwd="";

	/**
	 * Values for autMethod: AUTH_NONE skips EHLO and AUTH, while AUTH_LOGIN and AUTH_PLAIN each
	 * run one AUTH exchange after EHLO.
	 */
	public final 	int     AUTH_LOGIN=1;
	public final 	int 	AUTH_PLAIN=0;
	public final 	int 	AUTH_NONE=2;
	public  int		autMethod=AUTH_NONE;

	/**
	 * Empty until the first initFields call; later mail() calls on the same object reuse that
	 * boundary.
	 */
	private	String	boundary = "";
	private	String	mimeVersion = "MIME-Version: 1.0";


	/**
	 * Ordinary recipients, filled by addRecipient up to 100 and sent both in the To header and as
	 * RCPT TO commands.
	 */
	String mailto[]=new String[100];
	int recipients=0;
	int ccs=0;
	int bccs=0;
	/**
	 * Body parts in the order they are sent, at most 50.
	 */
	MailMsgPart parts[] = new MailMsgPart[50];
	public int partCounter = 0;



	public static void MailMsg() {
	}
	
	/**
	 * Whole message text built by mail() and streamed by send() after DATA; rawMsg holds the same
	 * string.
	 */
	String mailContent;
	
	public boolean debug=false;

	/**
	 * Every progress, reply and error message passes through here, so smtpStatus always holds the
	 * latest one.
	 */
	private void setStatusText(String msg) {
		smtpStatus=msg;
		if (liste!=null)
			liste.progressText(msg);
	}

	/**
	 * Removes CR and LF so a caller's value cannot end the header line or SMTP command it is
	 * placed in and begin another one; null passes through.
	 */
	private static String stripLineBreaks(String s) {
		if (s==null) return null;
		return s.replace("\r","").replace("\n","");
	}

	/**
	 * Doubles a dot at the start of the text and after every LF, so no data line starts with a
	 * single dot that the server would take as the end of the message; ".x\n.y" becomes
	 * "..x\n..y".
	 */
	private static String dotStuff(String s) {
		if (s.startsWith(".")) s = "." + s;
		return s.replace("\n.", "\n..");
	}

	
	/**
	 * The index is 1-based: getPart(1) returns the first part added.
	 */
	public MailMsgPart getPart(int i) {
		if (i<=partCounter)
			return parts[i-1];
		else return null;
	}

	/**
	 * Fills the message ID, date and boundary when they are empty; an exception inside the
	 * formatting is swallowed and leaves the later fields in the try as they are.
	 */
	private void initFields() {
		java.text.SimpleDateFormat formatter;
		Date currentTime;
        String miliSeconds = "";
		timeZoneStr = "";
		try {
			// initalize vars
			if (msgId.compareTo("")==0) {
				// Gives RMail followed by year, month, day, minute, second and milliseconds joined
				// by underscores, then @ and smtpMyAddress.
				formatter = new java.text.SimpleDateFormat ("yy_MM_dd_mm_ss_SSS");
				currentTime = Calendar.getInstance().getTime();
				msgId="RMail"+formatter.format(currentTime)+"@"+smtpMyAddress;
			}
			if (smtpDate.compareTo("")==0) {
				// Seconds and milliseconds of this moment, used further down as the boundary's
				// suffix.
				formatter = new java.text.SimpleDateFormat ("ss_SSS");
				currentTime = Calendar.getInstance().getTime();
				miliSeconds = formatter.format(currentTime);
				// The double space after the day is the gap where the English month abbreviation
				// chosen below is inserted.
				formatter = new java.text.SimpleDateFormat ("dd  yy HH:mm ");
				currentTime = Calendar.getInstance().getTime();
				smtpDate = formatter.format(currentTime);
				int month = Calendar.getInstance().get (Calendar.MONTH);
				String monthstr = "Jan";
				if (month == Calendar.JANUARY)   monthstr = "Jan";
				if (month == Calendar.FEBRUARY)  monthstr = "Feb";
				if (month == Calendar.MARCH)     monthstr = "Mar";
				if (month == Calendar.APRIL)     monthstr = "Apr";
				if (month == Calendar.MAY)       monthstr = "May";
				if (month == Calendar.JUNE)      monthstr = "Jun";
				if (month == Calendar.JULY)      monthstr = "Jul";
				if (month == Calendar.AUGUST)    monthstr = "Aug";
				if (month == Calendar.SEPTEMBER) monthstr = "Sep";
				if (month == Calendar.OCTOBER)   monthstr = "Oct";
				if (month == Calendar.NOVEMBER)  monthstr = "Nov";
				if (month == Calendar.DECEMBER)  monthstr = "Dec";
				
				
				// Always true here, since timeZoneStr was cleared at the top.
				if (timeZoneStr.length()==0) timeZoneStr=new java.text.SimpleDateFormat ("Z").format(currentTime);
			
				// insert the month name after the day
				smtpDate = smtpDate.substring(0, 3) + monthstr + smtpDate.substring(3, smtpDate.length());
				// The result has the form "dd Mon yy HH:mm +hhmm": substring(0,3) keeps the day
				// and one space, the month follows, and the rest starts with the second space.
				smtpDate = smtpDate + timeZoneStr;
			}
		} catch (Exception err){
		}
			// If smtpDate was already set, miliSeconds stays empty and the boundary is just the
			// fixed prefix.
			if (boundary.compareTo("")==0) {
				boundary="--=RMail_"+miliSeconds;
			}
	}

    /**
     * Reads the whole file into memory as one base64 part of type Application/Octet-Stream named
     * after the file; returns false and adds nothing if opening or reading throws.
     */
    public boolean addFile(File file) {
        MailMsgPart attachment = new MailMsgPart();
        attachment.ContentType ="Application";
        attachment.ContentSubType = "Octet-Stream";
        attachment.Encoding = MimeEncoder.BASE64;
        attachment.FileName = file.getName();

		try	{
			long fillen = file.length();
			byte filedata[] = new byte[(int)fillen];
			FileInputStream filein = new FileInputStream(file);

			try { filein.read(filedata); } finally { filein.close(); }
			attachment.setBinaryData(filedata);
		}
		catch(Exception ex)	{
            return false;
        }
        addPart(attachment);
        return true;
    }

    /**
     * Appends a part; once there are two parts, an empty ContentType and ContentSubType become
     * Multipart and Mixed, which mail() then writes into the top-level Content-Type.
     */
    public void addPart(MailMsgPart attachP) {
		parts[partCounter] = attachP;
		partCounter++;
		if(partCounter>1 && ContentType.compareTo("")==0)
			ContentType ="Multipart";
		if(partCounter>1 && ContentSubType.compareTo("")==0)
			ContentSubType ="Mixed";
	}

	/**
	 * Recipients are sent in the order added; addresses are neither checked nor deduplicated.
	 */
	public void addRecipient(String dest) {
		mailto[recipients]=dest;
		recipients++;
    }

	public void addCC(String dest) {
        cc[ccs]=dest;
        ccs++;
    }

    public void addBCC(String dest) {
        bcc[bccs]=dest;
        bccs++;
    }


	/**
	 * Builds the message and sends it synchronously. It returns 0 on success, the SMTP reply code
	 * that stopped the dialogue, or -1 when there is no connection, no reply, an unreadable reply
	 * or an I/O error.
	 */
	public int mail() {
		char cr = '\r';
		char lf = '\n';
		initFields();
		
		// With a display name the header reads From: "Name" <addr>; otherwise it carries the bare
		// address.
		if (nameFrom.length()>0) 
			mailContent = "From: \""+stripLineBreaks(nameFrom)+"\" <"+stripLineBreaks(from)+">";
		else
			mailContent = "From: "+stripLineBreaks(from); 

		mailContent += ""+cr+lf+"To: "; 
		for(int j=0;j<recipients;j++) {
			// Each further address goes on a continuation line starting with whitespace, so "a"
			// and "b" give "To: a,\r\n     b".
			if (j>0) mailContent += ","+cr+lf+"     ";
		    mailContent += stripLineBreaks(mailto[j]);
		}
		mailContent += ""+cr+lf+"Subject: "+stripLineBreaks(subject); 
		mailContent += ""+cr+lf+"Date: "+stripLineBreaks(smtpDate);
        mailContent += ""+cr+lf+"Message-ID: "+stripLineBreaks(msgId);

		if (ccs>0) { 
			mailContent += ""+cr+lf+"cc: ";
			for(int j=0;j<ccs;j++) {
				if (j>0) mailContent += ","+cr+lf+"     ";
				mailContent += stripLineBreaks(cc[j]);
			}
		}                                                   
		if (bccs>0) { 
			// the addresses stay out of the header that every recipient sees
			mailContent += ""+cr+lf+"bcc: ";
		}
		if(replyTo.compareTo("")!=0)				
			mailContent += ""+cr+lf+"Reply-To: "+stripLineBreaks(replyTo);
 
		if (otherFields!=null)
			for (int j=0;j<otherFields.length;j++) {
				mailContent += ""+cr+lf+otherFields[j];
		}
		
		mailContent += ""+cr+lf+mimeVersion;
        // Only a multi-part message gets a top-level Content-Type with the boundary; a single part
        // supplies its own Content-Type through its header below.
        if (partCounter>1) { // create a mixed header ...
           mailContent += ""+cr+lf+"Content-Type: "+ContentType+"/"+ContentSubType+";";
           mailContent += ""+cr+lf+"     boundary=\""+boundary+"\"";
           rawHDR=mailContent;
           mailContent += ""+cr+lf;
        }
        String tmp;
        int i;
        for(i=0;i<partCounter;i++) {
			// With several parts, each part is preceded by a delimiter line made of "--" and the
			// boundary.
			if(partCounter>1) {
	        	mailContent += ""+cr+lf+"--"+boundary;
			}
		    tmp=parts[i].getHeader();
			if (tmp.compareTo("")!=0)
				mailContent += ""+cr+lf+tmp;

			if(partCounter==1) {
				// a single part: its header belongs to the message header
				rawHDR=mailContent;
			}

            // This CRLF and the one before the data leave the blank line that separates a part's
            // header from its body.
            mailContent += ""+cr+lf;
		    tmp=parts[i].getData();
			mailContent += ""+cr+lf+tmp;
				mailContent += ""+cr+lf;

		}
        // The closing delimiter adds "--" after the boundary.
        if(partCounter>1) {
        	mailContent += ""+cr+lf+"--"+boundary+"--";
		}
		rawMsg=mailContent;
		SMTP s= new SMTP();
		return s.SendMail();
	}

	/**
	 * Reader for server replies; it only takes bytes already available, so the polling loop in
	 * waitForResponse decides how long to wait.
	 */
	class SMTPIn
	{
		private InputStream in=null;
		SMTPIn(Socket sock) throws IOException
		{
			in=sock.getInputStream();
		}
		/**
		 * Returns at most 255 chars per call, each byte cast to a char, and an empty string when
		 * nothing has arrived, without waiting for data.
		 */
		String ReadFromStream() throws IOException
		{
			String buffer="";
			while (in.available()>0 && buffer.length()<255)
			{
				buffer+= (char)in.read();
			}
			return buffer;
		}
		void Close() throws IOException
		{
			in.close();
			in=null;
		}
	}
	/**
	 * Writes command strings as bytes in the platform default charset; an empty string is not
	 * written.
	 */
	class SMTPOut
	{
		private OutputStream out=null;
		SMTPOut(Socket sock) throws IOException
		{
			out=sock.getOutputStream();
		}
		void WriteToStream(String buffer) throws IOException
		{
			if(buffer.length()>0)
				out.write(buffer.getBytes());
		}
		void Close() throws IOException
		{
			out.close();
			out=null;
		}
	}


	public class SMTP
	{
		/**
		 * Command texts indexed by the SMTP_ constants below, so entries and their index constants
		 * must stay in the same order.
		 */
		final String Commands[]={
			"HELO",
			"MAIL FROM:",
			"RCPT TO:",
			"DATA",
			"QUIT",
			"NOOP",
			"TURN",
			"RSET",
			"VRFY",
			"EXPN",
			"SEND FROM:",
			"SOML FROM:",
			"SAML FROM:",
			"\r\n.\r\n",
			"\r\n",
			" ",
			"AUTH",
			"EHLO",
		};
		final int SMTP_HELO=0;
		final int SMTP_MAIL_FROM=1;
		final int SMTP_RCPT_TO=2;
		final int SMTP_DATA=3;
		final int SMTP_QUIT=4;
		final int SMTP_NOOP=5;
		final int SMTP_TURN=6;
		final int SMTP_RSET=7;
		final int SMTP_VRFY=8;
		final int SMTP_EXPN=9;
		final int SMTP_SEND_FROM=10;
		final int SMTP_SOML_FROM=11;
		final int SMTP_SAML_FROM=12;
		final int SMTP_CRLF_CRLF=13;
		final int SMTP_CRLF=14;
		final int SMTP_SPC=15;
		final int SMTP_AUTH=16;
		final int SMTP_EHLO=17;


		/**
		 * Despite the ERR prefix, these names also cover success and intermediate replies, such as
		 * 220 ready and 354 start mail input.
		 */
		final int SMTP_ERR_UNREC_COMMAND=500;
		final int SMTP_ERR_PARAM_ERROR=501;
		final int SMTP_ERR_IMPLEMENT_COMMAND=502;
		final int SMTP_ERR_SEQUENCE_COMMAND=503;
		final int SMTP_ERR_PARAM_COMMAND=504;

		final int SMTP_ERR_SYSTEM_REPLY=211;
		final int SMTP_ERR_HELP=214;
		final int SMTP_ERR_READY=220;
		final int SMTP_ERR_CLOSING=221;
		final int SMTP_ERR_UNAVAILABLE=421;
		final int SMTP_ERR_COMPLETED=250;
		final int SMTP_ERR_FORWARD=251;
		
		final int SMTP_ERR_MAIL_ACTION_NOT_TAKEN=450;
		final int SMTP_ERR_ACTION_NOT_TAKEN=550;
		final int SMTP_ERR_ACTION_ABORTED=451;
		final int SMTP_ERR_USER_NOT_LOCAL=551;
		final int SMTP_ERR_SYSTEM_STORAGE=452;
		final int SMTP_ERR_MAIL_STORAGE=552;
		final int SMTP_ERR_NAME_NOT_ALLOWED=553;
		final int SMTP_ERR_MAIL_START=354;
		final int SMTP_ERR_TRANS_FAILED=554;

		/**
		 * 334 asks for the next AUTH step and 235 confirms a login.
		 */
		final int SMTP_CHALENGE=334;
        final int SMTP_LOGGED=235;

		/**
		 * In milliseconds, compared with System.currentTimeMillis: a reply has to be complete
		 * within 50 seconds.
		 */
		final int WAIT_TIMEOUT=50000;

		/**
		 * Maps a reply code to fixed text for status messages; unknown codes, including -1, give
		 * an empty string.
		 */
		public String getErrorDesc(int err) {
			if (err==SMTP_ERR_UNREC_COMMAND) return "Syntax error, command unrecognized";
			if (err==SMTP_ERR_PARAM_ERROR) return "Syntax error in parameters or arguments";
			if (err==SMTP_ERR_IMPLEMENT_COMMAND) return "Command not implemented";
			if (err==SMTP_ERR_SEQUENCE_COMMAND) return "Bad sequence of commands";
			if (err==SMTP_ERR_PARAM_COMMAND) return "Command parameter not implemented";

			if (err==SMTP_ERR_SYSTEM_REPLY) return "System status, or system help reply";
			if (err==SMTP_ERR_HELP) return "Help message";
			if (err==SMTP_ERR_READY) return "<domain> Service ready";
			if (err==SMTP_ERR_CLOSING) return "<domain> Service closing transmission channel";
			if (err==SMTP_ERR_UNAVAILABLE) return "<domain> Service not available, closing transmission channel";
			if (err==SMTP_ERR_COMPLETED) return "Requested mail action okay, completed";
			if (err==SMTP_ERR_FORWARD) return "User not local; will forward to <forward-path>";
			
			if (err==SMTP_ERR_MAIL_ACTION_NOT_TAKEN) return "Requested mail action not taken: mailbox unavailable";
			if (err==SMTP_ERR_ACTION_NOT_TAKEN) return "Requested action not taken: mailbox unavailable";
			if (err==SMTP_ERR_ACTION_ABORTED) return "Requested action aborted: error in processing";
			if (err==SMTP_ERR_USER_NOT_LOCAL) return "User not local; please try <forward-path>";
			if (err==SMTP_ERR_SYSTEM_STORAGE) return "Requested action not taken: insufficient system storage";
			if (err==SMTP_ERR_MAIL_STORAGE) return "Requested mail action aborted: exceeded storage allocation";
			if (err==SMTP_ERR_NAME_NOT_ALLOWED) return "Requested action not taken: mailbox name not allowed";
			if (err==SMTP_ERR_MAIL_START) return "Start mail input; end with <CRLF>.<CRLF>";
			if (err==SMTP_ERR_TRANS_FAILED) return "Transaction failed";
			return "";

		}

		/**
		 * Holds the last reply read; shared by all waitForResponse calls and reset at the start of
		 * each.
		 */
		String buffer="";
		/**
		 * Polls the stream until a complete reply arrives or WAIT_TIMEOUT passes, returning the
		 * three-digit code read from the reply's first line, or -1.
		 */
		private  int waitForResponse (SMTPIn sin) throws IOException
		{
			int code=-1;
			if(MailMsg.this.debug) {
                System.out.println("");
                System.out.print("Response: ");
            }
			long startTime =System.currentTimeMillis();
			buffer = "";
			// Calls ReadFromStream repeatedly, with no pause between calls, until the deadline
			// passes.
			while ((System.currentTimeMillis() - startTime< WAIT_TIMEOUT ))
			{
			   	buffer+=sin.ReadFromStream();
				// a reply ends with its last line: the one whose fourth char is a space
				int last=buffer.lastIndexOf("\n", buffer.length()-2)+1;
				// lastIndexOf starts two chars before the end to skip the final LF, so last is the
				// start of the last line; for "250-SIZE\r\n250 OK\r\n" it lands on "250 OK", whose
				// index 3 is a space.
				if (buffer.endsWith("\r\n") && buffer.length()>last+3 && buffer.charAt(last+3)==' ') {
                    if(MailMsg.this.debug) System.out.println(buffer);
					try {
						code = Integer.parseInt(buffer.substring(0,3));
						MailMsg.this.setStatusText("SRV: " + code+" "+getErrorDesc(code));
						return code;
					} catch (NumberFormatException nfe) {
						MailMsg.this.setStatusText("Unknown response");
						return -1;
					}
				}
			}
			// Reached when WAIT_TIMEOUT passes with no complete reply; any partial text stays in
			// buffer.
			MailMsg.this.setStatusText("No response");
			return -1; //NOT RECEIVED
		}

		/**
		 * Runs the dialogue in a fixed order: greeting, HELO, then EHLO and one AUTH exchange when
		 * autMethod is not AUTH_NONE, then MAIL FROM, RCPT TO for each To, cc and bcc address,
		 * DATA, the message and QUIT. It returns 0 after the 221 reply to QUIT and otherwise the
		 * first unexpected code.
		 */
		private int send(SMTPIn sin,SMTPOut sout) throws IOException
		{
			char cr = '\r';
			char lf = '\n';
			int returnCode=0;

			// The server speaks first, so nothing is written before its 220 greeting.
			returnCode=waitForResponse(sin);
			if (returnCode!=SMTP_ERR_READY) {
				MailMsg.this.setStatusText("Connection failed");
				return returnCode;
			}
			MailMsg.this.setStatusText("Connected to server");


			MailMsg.this.setStatusText("HELO...");


			sout.WriteToStream(Commands[SMTP_HELO]);
			sout.WriteToStream(Commands[SMTP_SPC]);
			sout.WriteToStream(MailMsg.this.smtpMyAddress);
			sout.WriteToStream(Commands[SMTP_CRLF]);
            if(MailMsg.this.debug) System.out.println("Connecting");
			returnCode = waitForResponse(sin);
			if (returnCode != SMTP_ERR_COMPLETED) {
				MailMsg.this.setStatusText(getErrorDesc(returnCode));
				return returnCode;
			}
			MailMsg.this.setStatusText("OK");

			// EHLO
			if (MailMsg.this.autMethod!=AUTH_NONE) {
				// EHLO is sent after HELO and must also get 250 before AUTH is tried.
				sout.WriteToStream("EHLO " + MailMsg.this.smtpMyAddress + Commands[SMTP_CRLF]);
				returnCode = waitForResponse(sin);
				if (returnCode != SMTP_ERR_COMPLETED) {
					MailMsg.this.setStatusText(getErrorDesc(returnCode));
					return returnCode;
				}
			}
            // AUTH LOGIN: the server answers 334 to ask for the base64 user name, 334 again for
            // the base64 password, and 235 once logged in.
            if (MailMsg.this.autMethod==AUTH_LOGIN) {
   				sout.WriteToStream(Commands[SMTP_AUTH]+" LOGIN"+Commands[SMTP_CRLF]);
                returnCode = waitForResponse(sin);
             	if (returnCode != SMTP_CHALENGE) {
    				MailMsg.this.setStatusText(getErrorDesc(returnCode));
    				return returnCode;
    			}
    			MailMsg.this.setStatusText("OK");
				// stripLineBreaks keeps the encoded value on a single command line even if the
				// encoder output contains line breaks.
				sout.WriteToStream(stripLineBreaks(MimeEncoder.encodeB64(MailMsg.this.authUser.getBytes()))+Commands[SMTP_CRLF]);

                returnCode= waitForResponse(sin);
             	if (returnCode != SMTP_CHALENGE) {
    				MailMsg.this.setStatusText(getErrorDesc(returnCode));
    				return returnCode;
    			}

				sout.WriteToStream(stripLineBreaks(MimeEncoder.encodeB64(MailMsg.this.authPwd.getBytes()))+Commands[SMTP_CRLF]);

                returnCode= waitForResponse(sin);
             	if (returnCode != SMTP_LOGGED) {
    				MailMsg.this.setStatusText(getErrorDesc(returnCode));
    				return returnCode;
    			}
    			MailMsg.this.setStatusText("OK");

		}
            // AUTH PLAIN: after the 334 the client sends base64 of NUL, user name, NUL, password,
            // and expects 235.
            if  (MailMsg.this.autMethod==AUTH_PLAIN) {
   				sout.WriteToStream(Commands[SMTP_AUTH]+" PLAIN"+Commands[SMTP_CRLF]);
                returnCode = waitForResponse(sin);
             	if (returnCode != SMTP_CHALENGE) {
    				MailMsg.this.setStatusText(getErrorDesc(returnCode));
    				return returnCode;
    			}
    			MailMsg.this.setStatusText("OK");                                            								
                							
				// The empty authorization identity before the first NUL lets the server use the
				// user name as the identity.
				String key= "\0" + MailMsg.this.authUser + "\0" + MailMsg.this.authPwd;
				
				sout.WriteToStream(stripLineBreaks(MimeEncoder.encodeB64(key.getBytes())) + Commands[SMTP_CRLF]);

                returnCode= waitForResponse(sin);
             	if (returnCode != SMTP_LOGGED) {
    				MailMsg.this.setStatusText(getErrorDesc(returnCode));
    				return returnCode;
    			}
    			MailMsg.this.setStatusText("OK");

		}
			/*
			MAIL FROM: mfrom [SP parameters] <CRLF>

MFROM =  "FROM:" ("<>" / Path) [SP Mail-parameters]*/

			sout.WriteToStream(Commands[SMTP_MAIL_FROM]+"<"+stripLineBreaks(MailMsg.this.from)+">"+Commands[SMTP_CRLF]);
            if(MailMsg.this.debug) System.out.println("Email from "+MailMsg.this.from);
			returnCode = waitForResponse(sin);
			if (returnCode != SMTP_ERR_COMPLETED) {
				MailMsg.this.setStatusText(getErrorDesc(returnCode));
				return returnCode;
			}
			MailMsg.this.setStatusText("OK");
			// Each To address must get 250 or 251; any other code ends the dialogue and is
			// returned.
			for(int h=0;h<recipients;h++)
			{
				MailMsg.this.setStatusText("RCPT...");
                if(MailMsg.this.debug) System.out.println("Recipient "+MailMsg.this.mailto[h]);

 				sout.WriteToStream(Commands[SMTP_RCPT_TO]+"<"+stripLineBreaks(MailMsg.this.mailto[h])+">"+Commands[SMTP_CRLF]);

				returnCode = waitForResponse(sin);
				if (returnCode != SMTP_ERR_COMPLETED && returnCode != SMTP_ERR_FORWARD) {
					MailMsg.this.setStatusText(getErrorDesc(returnCode));
					return returnCode;
				}
				MailMsg.this.setStatusText("OK");
			}
			// For cc addresses, -1 or 0 ends the dialogue, but any other rejection only updates
			// the status and the loop goes on to the next address.
			if (ccs>0) {
				for(int h=0;h<ccs;h++)
				{
					MailMsg.this.setStatusText("CC...");
	 				sout.WriteToStream(Commands[SMTP_RCPT_TO]+"<"+stripLineBreaks(MailMsg.this.cc[h])+">"+Commands[SMTP_CRLF]);
					returnCode = waitForResponse(sin);
					if (returnCode==-1)
						return returnCode;
					if (returnCode==0)
						return returnCode;
					if (returnCode != SMTP_ERR_COMPLETED && returnCode != SMTP_ERR_FORWARD)
						MailMsg.this.setStatusText(getErrorDesc(returnCode));
					MailMsg.this.setStatusText("OK");
				}
			}
			// bcc addresses are given only to RCPT TO, which is how they receive the message while
			// the header's bcc line stays empty.
			if (bccs>0) {
 				for(int h=0;h<bccs;h++)
				{
	 				sout.WriteToStream(Commands[SMTP_RCPT_TO]+"<"+stripLineBreaks(MailMsg.this.bcc[h])+">"+Commands[SMTP_CRLF]);
					returnCode = waitForResponse(sin);
					if (returnCode==-1)
						return returnCode;
					if (returnCode==0)
						return returnCode;
					if (returnCode != SMTP_ERR_COMPLETED && returnCode != SMTP_ERR_FORWARD)
						MailMsg.this.setStatusText(getErrorDesc(returnCode));
					MailMsg.this.setStatusText("OK");
				}
			}
			MailMsg.this.setStatusText("DATA...");

            if (MailMsg.this.debug) System.out.println("Data ");

			String line;

			// DATA must get 354 before any message text is written.
			sout.WriteToStream(Commands[SMTP_DATA]);
			sout.WriteToStream(Commands[SMTP_CRLF]);

			returnCode = waitForResponse(sin);
			if (returnCode != SMTP_ERR_MAIL_START){
				MailMsg.this.setStatusText(getErrorDesc(returnCode));
				return returnCode;
			}
			MailMsg.this.setStatusText("OK");

			MailMsg.this.setStatusText("DATA...");

            if (MailMsg.this.debug) System.out.println("Mail ");

			// send the content in chunks of whole lines, each chunk ending near 800 characters
			int p, lp,currentp=0,skip=0;
		// Each pass writes one chunk: from currentp up to the first line end at least 800 chars
		// past currentp, or the rest of the message if there is none.
		while(MailMsg.this.mailContent.length()>currentp) {

			// Takes whichever comes first, CRLF or a bare LF, as the line end; skip is its length,
			// 2 or 1, so currentp can later move past it.
			p=MailMsg.this.mailContent.indexOf(""+cr+lf,currentp);
			lp=MailMsg.this.mailContent.indexOf(""+lf,currentp);
			   skip=2;
			if (lp<p && p>-1) {
				 p = lp;
			     skip=1;
			}
			// Extends the chunk over further line ends while it is shorter than 800 chars; the
			// line ends inside a chunk are written as they are.
			while (p!=-1 && (p - currentp)<800) {
				p=MailMsg.this.mailContent.indexOf(""+cr+lf,p+skip);
				lp=MailMsg.this.mailContent.indexOf(""+lf,p+skip);
			   	skip=2;
				if (lp<p && p>-1) {
					 p = lp;
			     	 skip=1;
				}
			}
			// No further line end means the remainder is one chunk: for "A\r\nB" the first end is
			// at 1, the next search finds none, and "A\r\nB" is written whole.
			if (p==-1) {
				line = MailMsg.this.mailContent.substring(currentp,MailMsg.this.mailContent.length());
				currentp=MailMsg.this.mailContent.length();
			}
			else {
				// The chunk's own line end is dropped here and replaced by the CRLF written after
				// it.
				line = MailMsg.this.mailContent.substring(currentp,p);
				currentp=p+skip;
			}
				// Dot-stuffing each chunk covers every line, because each line start inside a
				// chunk follows an LF and the chunk's first char starts a line.
				sout.WriteToStream(dotStuff(line));
				sout.WriteToStream(Commands[SMTP_CRLF]);
		}

			// Follows the CRLF of the last chunk, so the stream ends with CRLF, dot, CRLF, the
			// end-of-data marker.
			sout.WriteToStream("."+Commands[SMTP_CRLF]);
            if (MailMsg.this.debug) System.out.println("END ");

			returnCode = waitForResponse(sin);
			if (returnCode != SMTP_ERR_COMPLETED) {
				MailMsg.this.setStatusText(getErrorDesc(returnCode));
				return returnCode;
			}
			MailMsg.this.setStatusText("OK");

/*
	   The mailbox host must accept the message or return a message saying
	   it is holding it or it has failed after the server-SMTP indicates
	   the end of the data.  If it has accepted it, a response 250 must be
	   returned, if it is holding it a response 251 may be returned. */

            if (MailMsg.this.debug) System.out.println("QUIT ");
			MailMsg.this.setStatusText("QUIT...");

			// QUIT must get 221 for send to report success.
			sout.WriteToStream(Commands[SMTP_QUIT]);
			sout.WriteToStream(Commands[SMTP_CRLF]);

			returnCode=waitForResponse(sin);
			if (returnCode!= SMTP_ERR_CLOSING) {
				MailMsg.this.setStatusText(getErrorDesc(returnCode));
				return returnCode;
			}
			MailMsg.this.setStatusText("BYE");
			return 0;
		}

		SMTP()
		{
			MailMsg.this.setStatusText("Disconnected");
		}

		/**
		 * Opens the socket, runs send and closes the connection; returns send's result, or -1 on a
		 * connect, stream or I/O failure or when the socket cannot be closed after a successful
		 * dialogue.
		 */
		public int SendMail()
		{
			Socket sock;
			SMTPIn in;
			SMTPOut out;

			MailMsg.this.setStatusText("Connecting "+smtpServer+ " at port "+smtpPort);

			try {
                sock=new Socket(smtpServer,smtpPort);
			}
			catch (Exception e) {
   				MailMsg.this.setStatusText("unable to connect "+e.getMessage());
                	return -1;
			}

			try{
                in = new SMTPIn(sock);
			}
			catch (Exception e) {
   				MailMsg.this.setStatusText("unable to connect (IS)"+e.getMessage());
                return -1;
			}
			try {
				out = new SMTPOut(sock);
			}
			catch (Exception e) {
   				MailMsg.this.setStatusText("unable to connect (OS)"+e.getMessage());
                return -1;
			}
			MailMsg.this.setStatusText("connected");

			// Stays -1 when send throws an IOException, so that case also takes the early-close
			// path below.
			int r = -1;
			try {
				r = send(in,out);
			}
			catch (IOException ee) {
				MailMsg.this.setStatusText("error");
			}
			// On failure only the socket is closed; on success the output and input streams are
			// closed first, and a failure there is only reported through the status.
			if (r!=0) {
				try { sock.close(); } catch (IOException e) {}
				return r;
			}
			MailMsg.this.setStatusText("disconnecting ...");
			try
			{
				out.Close();
			}
			catch (Exception e) {
   				MailMsg.this.setStatusText("error closing OUTPUT"+e.getMessage());
			}
			try
			{
				in.Close();
			}
			catch (Exception e) {
   				MailMsg.this.setStatusText("error closing INPUT"+e.getMessage());
			}
			try
			{
				sock.close();
				MailMsg.this.setStatusText("OK");
                return 0;
			}
			catch (Exception e) {
   				MailMsg.this.setStatusText("error closing SOCKET"+e.getMessage());
                return -1;
			}
		}
	}
}
