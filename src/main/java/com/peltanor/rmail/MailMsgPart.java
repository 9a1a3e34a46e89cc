package com.peltanor.rmail;

import com.peltanor.rmime.MimeEncoder;

import java.nio.charset.StandardCharsets;

/**
 * One part of a message: its header fields and its data, kept coded the way Encoding says
 * (MimeEncoder's constants). A multipart part holds parts of its own.
 */
public class MailMsgPart {
	/**
	 * Default type Text/Plain, as written in the header.
	 */
	public String	ContentType="Text";
	public String	ContentSubType="Plain";
	public int		Encoding=MimeEncoder.NO_ENCODE;
	public String	FileName="";
	public String	boundary="";

	/**
	 * Holds at most 50 parts; a 51st addPart throws ArrayIndexOutOfBoundsException.
	 */
	MailMsgPart parts[] = new MailMsgPart[50];
	public int partCounter = 0;

	private String	data="";

	/**
	 * The data is coded when it is set, so Encoding must be chosen before this call; a later
	 * change of Encoding does not recode it.
	 */
	public void setBinaryData(byte data[]) {
		if (Encoding==MimeEncoder.BASE64)
			this.data=MimeEncoder.encodeB64(data);
		else if (Encoding==MimeEncoder.QUOTED)
			this.data=MimeEncoder.encodeQuoted(new String(data, StandardCharsets.ISO_8859_1));
		else
			this.data=new String(data);
	}

	public void setCodedData(String data) {
		this.data=data;
	}

	public void addPart(MailMsgPart part) {
		// The boundary is made once, on the first part added, from seconds, milliseconds and the
		// hash code; later parts keep it.
		if (boundary.compareTo("")==0)
			boundary="--=RMail_"+new java.text.SimpleDateFormat("ss_SSS").format(new java.util.Date())+"_"+Integer.toHexString(hashCode());
		parts[partCounter] = part;
		partCounter++;
	}

	/**
	 * Parts are numbered from 1; a number above partCounter gives null.
	 */
	public MailMsgPart getPart(int i) {
		if (i<=partCounter)
			return parts[i-1];
		else return null;
	}

	// header lines joined by CR LF, with no CR LF at the end
	public String getHeader() {
		String hdr = "Content-Type: "+ContentType+"/"+ContentSubType;
		// The boundary parameter is written only when there are parts to separate.
		if (partCounter>0)
			hdr += "; boundary=\""+boundary+"\"";
		if (Encoding==MimeEncoder.BASE64)
			hdr += "\r\nContent-Transfer-Encoding: base64";
		if (Encoding==MimeEncoder.QUOTED)
			hdr += "\r\nContent-Transfer-Encoding: quoted-printable";
		if (FileName!=null && FileName.length()>0)
			hdr += "\r\nContent-Disposition: attachment; filename=\""+FileName+"\"";
		return hdr;
	}

	// the coded data; a multipart part gives its parts, as MailMsg.mail() writes its own
	public String getData() {
		if (partCounter==0)
			return data;
		String content = "";
		for (int i=0;i<partCounter;i++)
			content += "--"+boundary+"\r\n"+parts[i].getHeader()+"\r\n\r\n"+parts[i].getData()+"\r\n";
		// The closing delimiter has no CR LF after it.
		return content+"--"+boundary+"--";
	}
}
