package com.peltanor.rmail;

import com.peltanor.rmime.MimeEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * POP3 client over a plain socket. The buffer field holds server replies as well as the text
 * parseMsg reads, so a command's reply replaces whatever was being parsed; parsing runs only after
 * retrieval is done.
 */
public class PopServer {


    // Time to wait for the server's response in milliseconds
    final int    WAIT_TIMEOUT = 50000;

    // port to talk to the POP host
    public int   popPort = 110;

    // listener for progress updates
    public ProgressSMTPListener liste = null;

    // Communication streams
    POPIn          fromServer; // input stream (POPIn)
    POPOut         toServer;   // output stream (POPOut)

    // Socket
    Socket sock;

    // The message is written to this file and parsed from it when parseOnLine is set
    public String msgFile           = "msg.txt";
    public boolean parseOnLine       = true;
    public boolean debug             = false;

    /**
     * Sends USER, PASS and STAT in that order. Each command needs a "+OK" reply before the next is
     * sent, and the first failure returns false.
     */
    public boolean connect ( final String serverAdd, final String userName, final String userPwd ) {
    

    if ( debug ) 
        System.out.println( "Connecting ..." );
    setStatusText( "Connecting ..." );

    // Create the socket. Gives us 2 wrapped streams
    
    try  {
        sock = new Socket( serverAdd,popPort );
    }
    catch ( Exception  e ) {
        setStatusText( "unable to connect " + e.getMessage());
        if ( debug )
            System.out.println( "Error: " + e.getMessage());
    }

    // Create communication streams from this socket
    if ( debug )
        System.out.println( "Input stream ..." );
    try   {
        fromServer = new POPIn (  sock );
    }
    catch ( Exception  e ) {
        setStatusText( "unable to connect (IS) " + e.getMessage());
        if ( debug )
            System.out.println( "Error: " + e.getMessage());
        return  false;
    }

    if ( debug )
        System.out.println( "Output stream ..." );
    try   {
        toServer =  new POPOut( sock );
        }
    catch ( Exception  e ) {
        setStatusText( "unable to connect (OS) " + e.getMessage());
        if ( debug )
            System.out.println( "Error: " + e.getMessage());
        return  false;
    }

    setStatusText( "connected" );

    // make sure connection was established
        
        // Retrieve response from remote server
        try {
            if  ( waitForResponse( fromServer ) == false ) {
                setStatusText(response);
                if ( debug )
                    System.out.println( "Error: " + response);
                return false;
            }
    
            if ( debug )
                System.out.println( response );
        
            // stream to  LogOn
            setStatusText( "LOGON..." );

            if ( debug )
                System.out.println( "Logon." );
            toServer.WriteToStream( "USER "+ userName + cr + lf );

            // read response
            if  ( waitForResponse( fromServer ) == false ) {
                if ( debug )
                    System.out.println( "Error: " + response);
                setStatusText(response);
                return false;
            };
            
            if ( debug )
                System.out.println( response );
        
            // Send the password
            if ( debug )
                System.out.println( "Password" );
            toServer.WriteToStream( "PASS "+ userPwd + cr + lf );
            
            // read response
            if  ( waitForResponse( fromServer ) == false ) {
                if ( debug )
                    System.out.println( "Error: " + response);
                setStatusText(response);
                return false;
            };
            
            if ( debug )
                System.out.println( response );

        
            // send STAT to retrieve number of messages
            if ( debug )
                System.out.println( "Requesting number of messages" );
            toServer.WriteToStream( "STAT "  + cr + lf );
            
            // read response
            if  ( waitForResponse( fromServer ) == false ) {
                if ( debug )
                    System.out.println( "Error: " + response);
                setStatusText(response);
                return false;
            };
            if ( debug )
                System.out.println( response );
            
        
    } catch ( Exception e ) {
        setStatusText(e.getMessage());
        if ( debug )
            System.out.println(e.getMessage());
        return false;
    }    

    // A STAT reply such as "+OK 3 1200" loses its first 4 chars and is cut at the first space,
    // leaving "3". msgs stays 0 when that text is not numeric, yet connect still returns true.
    String num = response.substring ( 4,response.length () );
    num = num.trim ();

    int p = num.indexOf ( " " );
    if ( p > -1 ) num = num.substring ( 0 , p );


    msgs = 0;
    try {
        msgs =  Integer.parseInt ( num );
    }catch ( Exception e )
    {
        if ( debug )
            System.out.println ( e.getMessage() );
    }
    return true;
}

    
    //
    // Retrieves message from a file
    // 
    public MailMsg parseFromFile ( final String fileName ) {
    // try to read file
    try {
        // open file
        File         file  = new File( fileName );
        FileInputStream  in = new FileInputStream( file );
        
        // The array has 5 bytes of slack and is filled by one read. An empty file makes read
        // return -1, the String constructor then throws, and null is returned.
        byte[] b = new byte[ (int )file.length()+5 ];
        
        // read file contents in one shot
        int l = in.read( b );
        
       
        // create buffer
        buffer  = new String( b,0,l );
        b=null;
        
        // close file
        in.close();
        
        
        // parse data from file
        if ( debug )
            System.out.println( "Parsing message" );
        // parseMsg works on the buffer field just loaded, not on the file.
        return parseMsg (false,null);
        
    } catch ( Exception e ) {
                    setStatusText( e.getMessage() );
    if ( debug )
        System.out.println( "Error: " + e.getMessage() );
        return null;
    }
        
    }

    //
    // Retrieves one message. Returns MailMsg object
    //
    public MailMsg retrieveMsg ( int num ) {


    // Messages above number 4 are not retrieved
    if ( num > 4 ) return null;
        

    try {
        if ( debug )
            System.out.println( "Requesting message" );
            // The first line of the RETR reply goes to response. Anything after it in the same
            // read stays in buffer as the start of the message, and readData writes that first.
            toServer.WriteToStream( "RETR "+num + cr + lf );

            // read response
            if  ( waitForResponse( fromServer ) == false ) {
                setStatusText(response);
                if ( debug )
                    System.out.println( "Negative response: " + response);
                        return null;
            }
            else {
                if ( debug )
                    System.out.println( "Positive response: " + response);
            }
            
            // without parsing, each message is kept in its own file
            if ( parseOnLine == false ) msgFile = "Msg" + num + ".txt";
            // writeMsgFile appends, so the old file is removed first. With parseOnLine off, each
            // message goes to its own file, e.g. Msg2.txt, and nothing is returned.
            deleteMsgFile ();

            if  ( readData( fromServer ) == true )
            {
                if ( parseOnLine )
                    return  parseFromFile ( msgFile);
                else
                    return null;

            }
            else
                return null;            
             
            
    } catch ( Exception e ) {
        setStatusText(e.getMessage());
        if ( debug )
            System.out.println( "Error: " + e.getMessage() );
        return null;
    }

    }


    private void deleteMsgFile ()
    {
        try {
            // An empty msgFile turns off both deleting and writing.
            if ( msgFile.length () > 0 ) {
                File f = new File ( msgFile );
                f.delete();
            }
        } catch ( Exception e ) {}
    }

    private void writeMsgFile ( byte buf[] , int bytes )
    {
        // Bytes become chars with the platform default charset. The file is opened in append mode
        // and closed on every call, so each block lands after the previous one.
        String s = new String ( buf,0,bytes);
        try {
            if ( msgFile.length () > 0 ) {
                FileWriter fw =  new FileWriter ( msgFile , true );
                fw.write ( s );
                fw.close();
            }
            s=null;
        } catch ( Exception e ) {
            System.out.println ( e.getMessage() );}
    }

    /**
     * Returns the text between the first pair of double quotes after "filename=" (9 chars, matched
     * in any case). 'attachment; filename="a.pdf"' gives "a.pdf"; an unquoted name gives "".
     */
    private String  getFilename ( String line )  {
    try {
        int p = line.toLowerCase().indexOf ( "filename=" );

        if ( p == -1   ) return "" ;

        line = line.substring ( p + 9 , line.length() );

        if ( line.length() == 0   ) return "" ;

        String result = "";
        boolean inName = false;

        for ( int i = 0 ; i < line.length() ; i++ ) {

            char c = line.charAt ( i );
            if ( inName == true && c=='"'  ) break;
            if ( inName == true ) result += c;
            if ( inName == false && c=='"'  ) inName = true;
        }

        return result;

    }
    catch ( Exception e ) {
        System.out.println ( e.getMessage() );
        return "";
    }
}
    /**
     * Walks left from the first '/' up to a space, quote or colon: " text/plain; charset=x" gives
     * "text". Returns "" when there is no '/'.
     */
    private  String getContent ( String line )  {

    int p = line.indexOf ( "/" );
    String result = "";
    if ( p == -1   ) return "" ;

    for ( int i = p - 1 ; i >=0 ; i-- ) {
        char c = line.charAt ( i );
        if (  c ==' ' || c=='"' || c == ':' ) return result;
        result = c + result;

    }
    return result;
}
    /**
     * Walks right from the first '/' up to a space, quote, tab, ';' or CR: " text/plain;
     * charset=x" gives "plain".
     */
    private  String getSubContent ( String line )  {

    int p = line.indexOf ( "/" );
    String result = "";
    if ( p == -1   ) return "" ;

    for ( int i = p + 1 ; i < line.length() ; i++ ) {
        char c = line.charAt ( i );
        if (  c ==' ' || c=='"'  || c=='\t' || c==';' || c==cr )  return result;
    result = result + c;
    
    }
    return result;
    }
    
    // Gets boundary value from a string
    private  String getBoundary ( String line )  {

    String lline = line.toLowerCase();
    
    int p = lline.indexOf ( "boundary" );
    
    String result = "";
    
    boolean quoted = false;
    
    
    if ( p == -1   ) return "" ;
    
    // 8 is the length of "boundary". The value after '=' is taken: 'boundary="ab c"' gives "ab c",
    // and 'boundary=abc;x' gives "abc".
    line = line.substring ( p + 8 , line.length() );
    
    p = line.indexOf ( "=" );

    if ( p == -1   ) return "" ;

    line = line.substring ( p + 1 , line.length() );
    
    line = line.trim();

    if ( line.length() == 0 ) return "";

    
    if ( line.charAt ( 0 ) ==  '"'  ) {
        line = line.substring ( 1 , line.length() );
        quoted = true;
    }
    
    for ( int i = 0; i < line.length(); i++ )
    {
        char c = line.charAt ( i );
        if ( c == '"' && quoted ) return result;
        
        // an unquoted boundary ends at whitespace or ';'
        if ( ! quoted && ( c == '\t' || c==' ' || c==cr || c==';' ) ) return result;
        
        result = result + c;
    }               

    return result;
}



    //
    // Parses the message held in buffer
    //
    public MailMsg parseMsg( boolean WeAreInPart, MailMsgPart parentPart  )  {
        
    // Create basic objects
    MailMsg      msg  = new MailMsg();
    // Line state machine: inHdr for message headers, inPartHdr for a part's headers, inPart for a
    // part's body. Bodies are never read line by line; they are cut out of buffer from bufferPos
    // to the next delimiter. For that reason no new line is fetched while inPart is set, and
    // bufferPos must stay in step with buffer.
    MailMsgPart part = null ;
        
    // control variables
    boolean inHdr         = true;         // we are in the headers 
    boolean inPartHdr     = false;        // we are in the headers of a part
    boolean inPart        = false;        // we are in the body of a part
    boolean multipart     = true;
    String  boundary      = "";
    boolean endofmsg      = false;
    String body        = "";
    String line;
    
    // start at the beginning of the buffer
    bufferPos = 0;

    // data from parent (multipart message case)
    if ( WeAreInPart )
    {    

        // no message headers, parts are delimited by the parent's boundary
        inHdr         = false;
        // A nested call parses the body of a multipart part. It has no message headers, and its
        // parts are attached to parentPart; the caller does not use the MailMsg it returns.
        boundary      = parentPart.boundary;

    } 
    else
    {
        msg.rawMsg = buffer;
        msg.rawHDR = "";
    }
        
    // transfer encoding of the message
    int msgEncoding = MimeEncoder.NO_ENCODE;
    
    
    if ( debug )
        System.out.println( "Parsing header" );
    
    // Get first line from buffer
    line = getBufferLine ( true );
    
    while ( line != null && endofmsg == false )
    {    

        boolean  lineprocessed = false;
        
        // lowercase line to check for different headers
        String lline = line.toLowerCase();
        if ( inPartHdr ) {
            lineprocessed = true;
            
            // Transfer encoding of the part
            if ( lline.indexOf ( "content-transfer-encoding" ) == 0 && lline.indexOf ( "quoted-printable" ) > 0 ) 
                part.Encoding = MimeEncoder.QUOTED;
            
            if ( lline.indexOf ( "content-transfer-encoding" ) == 0 && lline.indexOf ( "base64" ) > 0 ) 
                part.Encoding = MimeEncoder.BASE64;

            // Content type of the part
            if ( lline.indexOf ( "content-type:" ) == 0 )  {
                // 13 is the length of "content-type:", so only the header value reaches the
                // helpers.
                String content    = getContent   ( line.substring(13, line.length()) );
                String subcontent = getSubContent( line.substring(13, line.length()) );

                part.boundary = getBoundary     ( line.substring(13, line.length()) );
                part.ContentType  = content;
                part.ContentSubType = subcontent;
            }

            // File name of an attachment
            if ( lline.indexOf ( "content-disposition:" )  == 0  &&  
                 lline.indexOf ( "filename=" ) >= 0     )  {

                part.FileName = getFilename ( line );
            }

            // Reset buffer taken from body;
            body = "";
            
            // End of header for this part?
            if ( line.compareTo ( cr + "" + lf ) == 0 || line.compareTo ( "" ) == 0 ) {
                // A blank line (CR LF alone, or "") ends the part headers. From here the body is
                // cut out of buffer.
                inPartHdr = false;
                inPart    = true;
            } 
        }        
        
        // A boundary line starts a new part
        if ( inPart == false && line.indexOf ( "--" + boundary ) == 0 &&  boundary.length() > 0       )  {
            // Only outside a body can a line open a part. The part starts with the message's
            // transfer encoding until its own header sets one.
            lineprocessed = true;
            inPartHdr = true;
            
            // New part
            part = new MailMsgPart () ;
            part.Encoding = msgEncoding;
            
            if ( debug )
                System.out.println( "First boundary detected" );
            
        }
        

        // Single part message: the body is the rest of the buffer
        if ( inPart == true && lineprocessed == false && boundary.length() == 0 )
             {
            // With no boundary, everything after the header's blank line is the single body, and
            // the loop ends.
            body    = buffer.substring ( bufferPos   , buffer.length ())    ;    
            bufferPos = buffer.length();
            inPart  = false;
            lineprocessed = true;
            endofmsg = true;
          }

        if ( inPart == true && lineprocessed == false && boundary.length() > 0 ) {
            
            // find the next boundary (or the closing one)
            int boundPos  = buffer.indexOf( "--" + boundary + cr + lf , bufferPos );
            int boundPos2 = buffer.indexOf( "--" + boundary + "--"    , bufferPos );
            // "--boundary" followed by CR LF is preferred. The closing "--boundary--" is used only
            // when no further part delimiter exists, so boundPos equals boundPos2 exactly at the
            // last delimiter. Without either, the last part ends at the end of the buffer.
            if ( boundPos == -1 ) boundPos = boundPos2;
            if ( boundPos == -1 ) boundPos = boundPos2 = buffer.length();

            if ( boundPos > 0 && boundary.length() > 0 && lineprocessed == false )  {

                // set body of the last part
                body   = buffer.substring ( bufferPos   , boundPos   ) ;    
                
                // The CR LF before a delimiter belongs to the delimiter, so it is dropped from the
                // body.
                if (  body.substring ( body.length() - 2 , body.length() ).compareTo ( cr + "" + lf ) == 0 )
                    body = body.substring ( 0   , body.length() - 2   );

                String tmpBuffer =  buffer;

                // add part to:message or parent part
                if ( parentPart == null )
                    msg.addPart( part );
                else 
                    parentPart.addPart ( part );

                // is this part multipart?
                if  (  part.ContentType.toLowerCase ().compareTo ( "multipart" ) == 0  )    {
                    if ( debug )
                        System.out.println( "Parsing multipart " );

                    // buffer and bufferPos are saved while the recursion treats this part's body
                    // as its own buffer. Both are restored so the outer scan resumes after the
                    // part.
                    int tmpPos = bufferPos;
                    // parse multipart part
                    
                    buffer = body;
                    bufferPos = 0;
                    parseMsg ( true , part );
                                
                    buffer = tmpBuffer;
                    bufferPos = tmpPos;
                
                } else {

                    // Set binary
                    part.setCodedData( body );

                }
                                    
                // Is this the last boundary?
                if ( boundPos == boundPos2 )  {
                    if ( debug )
                        System.out.println( "Last boundary detected" );
                    endofmsg = true;
                    lineprocessed = true;
                    // Skips "--" + boundary + "--", which is 4 chars plus the boundary: boundary
                    // "abc" found at 100 gives 107.
                    bufferPos = boundPos + boundary.length() + 4;


                } else  {
                    if ( debug )
                        System.out.println( "New part detected" );
                    // Skips "--" + boundary + CR LF in the same way. The lines that follow are the
                    // next part's headers.
                    bufferPos = boundPos + boundary.length() + 4;
                    inPartHdr = true;
                    body   = "";
                    inPart = false;
                    part = new MailMsgPart () ;
                    lineprocessed = true;
                    
                }
            }

        }
        
        if ( inHdr && lineprocessed == false )  {
            
            // Message header lines. The fixed offsets are the header name lengths, e.g. 5 for
            // "from:". Every header line, with folded lines already joined, is appended to rawHDR.
            lineprocessed = true;
            // check if it's one of the (typical) interesting   headers -add more if you like

            // from:
            if ( lline.indexOf ( "from:"       ) == 0 ) msg.from     = line.substring(5 ,line.length()).trim();

            // subject
            if ( lline.indexOf ( "subject:"    ) == 0 ) msg.subject    = line.substring(8, line.length()).trim();

            // date
            if ( lline.indexOf ( "date:"       ) == 0 ) msg.smtpDate = line.substring(5, line.length()).trim();

            // msg-id
            if ( lline.indexOf ( "message-id:" ) == 0 ) msg.msgId = line.substring(11, line.length()).trim();

            // reply-to
            if ( lline.indexOf ( "reply-to:" ) == 0 ) msg.replyTo = line.substring(9, line.length()).trim();


            // Transfer encoding of the message
            if ( lline.indexOf ( "content-transfer-encoding" ) == 0 && lline.indexOf ( "quoted-printable" ) > 0 ) 
                msgEncoding = MimeEncoder.QUOTED;
            
            if ( lline.indexOf ( "content-transfer-encoding" ) == 0 && lline.indexOf ( "base64" ) > 0 ) 
                msgEncoding = MimeEncoder.BASE64;

            // Content type of the message
            if ( lline.indexOf ( "content-type:" ) == 0 )  {
                String content    = getContent   ( line.substring(13, line.length()) );
                String subcontent = getSubContent( line.substring(13, line.length()) );
                boundary        = getBoundary    ( line.substring(13, line.length()) );
                msg.ContentType    = content;
                msg.ContentSubType = subcontent;
            }

            // File name of an attachment
            if ( lline.indexOf ( "content-disposition:" ) == 0  &&  
                 lline.indexOf ( "filename="  ) >= 0     )  {
                msg.FileName = getFilename ( line );
            }
             
            msg.rawHDR += line;

            //end of header?
            if ( line.compareTo ( cr + "" + lf ) == 0 || line.compareTo ( ""  ) == 0 ) {
                inHdr = false;
                // Without a boundary the message is a single part, which takes the message's
                // encoding and file name.
                if (  boundary.length() == 0 ) {
                    inPart = true;
                
                    // New part
                    part = new MailMsgPart () ;
                    part.Encoding = msgEncoding;
                    part.FileName = msg.FileName;
                }

            } 
        }        

        // Get next line from buffer 
        if ( inPart == false ) 
        line = getBufferLine ( inHdr || inPartHdr );

    }    
    
    // The single-part body is added after the loop; an empty body adds no part.
    if ( part != null && body.length() != 0 && boundary.length() == 0 )  {
        
        msg.addPart ( part );
        part.setCodedData ( body );
    }

    // return msg constructed
    return  msg;
}
    
    //
    // 
    // Returns the size of a single message, else -1
    //
    public long getSizeMsg ( int num ) {
    try {
        if ( debug )
            System.out.println( "Getting message size." );
        
        // A LIST reply such as "+OK 2 320": after "+OK" and trimming, the digits past the first
        // space give 320. With no space the result is -1. With no digits, Long throws and -1 is
        // returned.
        toServer.WriteToStream ( "LIST " + num + cr + lf );
        
        // read response
        if  ( waitForResponse( fromServer ) == false )  return -1;
        
        setStatusText(response);
        if ( debug )
            System.out.println( response );
            
        // process response
        if ( response.indexOf ("+OK") == 0 )
        response = response.substring ( 3 , response.length() );
        
        response = response.trim ();
        
        int p = response.indexOf (" ");
        
        if ( p > -1 )  {
            response =  response.substring (p+1, response.length() );
            String sizeStr = "";
            
            for ( int i = 0 ; i < response.length() ; i++ ) {
                if ( response.charAt ( i ) < '0' || response.charAt ( i ) > '9' ) break;
                sizeStr = sizeStr + response.charAt ( i );
            }
            return Long.parseLong ( sizeStr );
            }
        
        return -1;
    }
    catch ( Exception e ) {
        setStatusText(e.getMessage());
        if ( debug )
            System.out.println( "Error: " + e.getMessage() );
        return -1;
    } 
} 

    //
    // Deletes a message. Returns false if the server rejects the request
    //
    public boolean deleteMsg ( int num ) {
        try {
            // DELE only marks the message; a POP3 server removes marked messages when QUIT is
            // processed.
            toServer.WriteToStream ( "DELE "+num +cr + lf );
    
            // read response
            if ( debug )
                System.out.println( "Deleting message." );

            if  ( waitForResponse( fromServer ) == false ) {
                    if ( debug )
                        System.out.println( "Error: " + response);
                setStatusText(response);
                return false;
            }
        
            if ( debug )
                System.out.println( response );

            return true;
        } catch ( Exception e ) {
            setStatusText(e.getMessage());
            return false;
        }
    }

    // Disconnect
    public boolean disconnect ( ) { 
        try {
            // If QUIT does not get "+OK", false is returned before any stream or socket is closed.
            toServer.WriteToStream ( "QUIT" + cr + lf );
    
            // read response
            if ( debug )
                System.out.println( "Disconnecting" );
            
            if  ( waitForResponse( fromServer ) == false ) {
                if ( debug )
                    System.out.println( "Error: " + response);
                setStatusText(response);
                return false;
            }
        
            if ( debug )
                System.out.println( response );
        
        } catch ( Exception e ) {
            setStatusText(e.getMessage());
            if ( debug )
                System.out.println( e.getMessage() );
            return false;
        }

        setStatusText( "disconnecting ..." );
       
        // close outputstream
        try  {
            // Closes output, then input, then the socket. Only a failure closing the socket makes
            // the result false.
            toServer.Close();
        } catch ( IOException e ) {
            setStatusText( "error closing OUTPUT" );
        }
    
        // close inputstream
        try  {
            fromServer.Close();
        } catch ( IOException e ) {
            setStatusText( "error closing INPUT" );
        }
    
        // close socket
        try  {
            sock.close();
            setStatusText( "" );
            return true;
        } catch ( IOException e ) {
            setStatusText( "error closing SOCKET" );
            return false;
        }
    }

    /**
     * Does nothing when no listener is set.
     */
    private  void setStatusText( String s ) {
    if ( liste != null )
    liste.progressText( s );
    }

        //
    // inner class - POP input stream 
    //    
    class POPIn {
    private  InputStream in = null;
    
    POPIn ( Socket s ) throws  IOException {
        in = s.getInputStream();
    }
    
    // returns available bytes in the stream in the form of a string
    String ReadFromStream ( ) throws IOException {
    // Non-blocking: returns only bytes already available, at most 255, each byte as one char. An
    // empty string means nothing has arrived yet, and a long or slow reply can come back in
    // pieces.
    String s ="";
        
    while( in.available() > 0  && s.length() < 255 ) s+= (char)in.read();
    return s;
    }
        
    // reads available bytes into data starting at offset
    // returns number of bytes read
    int ReadFromStreamBytes ( byte[] data , int offset ) throws IOException {
    int r=0;
    int t=0;

    // Reads only what is already available into data from offset. readData passes offset 0 except
    // on its first call, where buf already starts with what followed the RETR status line.
    int l = in.available();
        
    while( l  > 0 && offset < data.length - 10  ) {
    
        // Don't read more data than array can hold
        if ( l >= data.length - offset ) l = data.length - offset - 1;
        t = in.read ( data , offset , l );

        offset += t;
        r += t;
        l = in.available();
    }
    return r;
    }
        
    void Close ( ) throws IOException {
        in.close();
        in = null;
    }
    }

    //
    // inner class - POP output stream 
    //   
    class POPOut {
        private OutputStream out = null;
        
        POPOut ( Socket s ) throws  IOException {
            out = s.getOutputStream();
        }
        /**
         * One write per char. OutputStream.write(int) sends only the low 8 bits, so only
         * single-byte text goes out unchanged.
         */
        void WriteToStream ( String s ) throws IOException {
            if ( s.length() > 0 ) 
            for ( int i = 0; i< s.length() ;i++ )
                out.write ( s.charAt ( i )  );
        }
        
        void Close ( ) throws IOException {
            out.close();
            out = null;
        }
    }
        
    // data read from the server
    String buffer = "";
    String response  ="";

    
    // current position in buffer
    int bufferPos = 0;
    
    // our favorite chars!
    char cr = 13;
    char lf = 10;
    
    // Number of messages in POP
    public int msgs = 0;
        
    //
    // get next line from the message buffer
    // in headers, folded continuation lines are joined to the line
    // 
    private  String getBufferLine ( boolean inHDR ) {

    // have we processed all from msg?
    if ( bufferPos >= buffer.length() ) return null;

    String result;
    // Lines are returned with their CR LF.
    int p       = buffer.indexOf ( "" + cr + lf , bufferPos );

    if ( p == -1 ) {
        result      = buffer.substring ( bufferPos );
        bufferPos   = buffer.length();
        return result;
    }
    
    result      = buffer.substring ( bufferPos , p + 2 );
    bufferPos   = p + 2;
    
    // join folded header lines
    while ( inHDR ) {
        // next line is not a continuation of this header
        if ( buffer.length() > p+2 && buffer.charAt ( p + 2 ) != '\t' && buffer.charAt ( p + 2 ) != ' ' ) return result;

        // In headers, a line starting with a space or tab continues the previous one. The earlier
        // line's CR LF is dropped and the next line appended, so "Subject: a\r\n b\r\n" becomes
        // "Subject: a b\r\n".
        p       = buffer.indexOf ( "" + cr + lf , bufferPos );
        
        result = result.substring( 0 , result.length() - 2 );

        if ( p == -1 ) {
            result = result + buffer.substring ( bufferPos ) ;
            bufferPos = buffer.length();
            return result;
        }
    
        result  = result + buffer.substring ( bufferPos , p + 2 );
        bufferPos  = p + 2;
    }    


    return result;
    }    


    // Reads the server's reply; response gets its first line. True on "+OK"
    private boolean  waitForResponse ( POPIn in ) throws IOException {


    // Polls without sleeping until the first line of the reply has arrived or WAIT_TIMEOUT
    // (50000 ms, i.e. 50 s) passes, true only when the reply starts with "+OK". On timeout the
    // result is false and response is "".
    boolean result = false;

    // marks timeout
    long startTime = System.currentTimeMillis();
    
    // main loop - wait at most WAIT_TIMEOUT millisecs
        
    buffer = "";
    while ( ( System.currentTimeMillis() - startTime ) < WAIT_TIMEOUT  )  {
        
        response = "";
        buffer += in.ReadFromStream();

        // check buffer and read data
        if ( buffer.indexOf ( "\r\n" ) > -1 ) {


        // check server response
        if ( buffer.indexOf("+OK") == 0 )
            result = true;
        if ( buffer.indexOf("-ERR") == 0 ) {
            result = false;
        }
         
        // obtain response
        int p = buffer.indexOf("\r\n");
         
        response = buffer;
        if ( p > -1 ) { 
        response = buffer.substring (0,p);
        // What follows the first line stays in buffer; for RETR it is the start of the message.
        buffer   = buffer.substring (p+2, buffer.length() );
        }
        
        return result;
        }
        
    }     

    return result;
    } 


    /**
     * Finds the pattern bytes in data from start up to end, with the whole match before end.
     * Returns the index of its first byte, or -1.
     */
    private int indexOfBytes ( byte data[] , long end , String pattern , int start )
    {
        byte[] patternBytes = pattern.getBytes ();
        
        for ( int h= start ; h < end ;h++ )
        {
            if ( patternBytes[ 0 ]  == data[ h ]  )
            {
                for ( int j=1 ; j<patternBytes.length ; j++ )
                {
                    if ( j + h >= end || patternBytes[ j ] != data[ h + j ] ) break;
                    if ( j == patternBytes.length - 1 ) return h;
                }
            }
        }
        return -1;
    }
    
    
    // Read data into file
    private  boolean  readData ( POPIn in ) throws IOException {


        // Writes the multi-line RETR reply to msgFile. The leading dot the server adds to lines
        // starting with '.' is removed, and reading stops at the CR LF '.' CR LF end marker. Here
        // WAIT_TIMEOUT is an idle limit, because the timer restarts on every block.
        // buffer  read for every block
        byte buf[] = new byte[ 64000 ];
        
        int read             = 0;
        
        String lastTwoChars  = "";
        
        int offset = 0;
    
           // The last two chars written are kept so that a line start split between two reads is
           // still recognised. What waitForResponse left after the status line, which ended with
           // CR LF, is the start of the first block.
           lastTwoChars = "" + cr + lf;
           int pending = buffer.length();
           for ( int h = 0; h < pending; h++ ) buf[ h ] = (byte) buffer.charAt ( h );

        // marks timeout
    long startTime = System.currentTimeMillis();
    
    // main loop - wait at most WAIT_TIMEOUT millisecs without data
        
        while ( ( System.currentTimeMillis() - startTime ) < WAIT_TIMEOUT  )  {
        

    // Read available data into a buffer
                read = in.ReadFromStreamBytes ( buf, pending ) + pending;
                pending = 0;
                               
                // If data has been read
                if ( read > 0 ) {

                    // reset counter
                    startTime = System.currentTimeMillis();
                    
                    // Replace all occurrences of '\r\n..' with '\r\n.'
                    int p = -1;
                    int currentp = 0;
                    // 46 is '.': the block starts with a dot directly after a CR LF ending the
                    // previous read.
                    if ( buf[ 0 ] == 46 && read > 0 && lastTwoChars.compareTo ( "" + cr + lf ) == 0   )
                    {
                        p         = 0;
                        offset    = 2;
                    }
                    
                    // Find next occurrence of '\r\n..'
                    if ( p == -1 ) {
                        p = indexOfBytes ( buf , read , "" + cr + lf + "." , currentp );
                        offset = 0;
                    }
                    
                    // main loop to find all occurrences of '\r\n..'
                    while ( p > -1 ) {
                            
                        // move left 1 byte
                        if ( p + 3 - offset < read )  {

                                // only shift if next char is not cr
                                if ( buf[ p + 3 - offset ] != cr ) {
                                    // Shifts the rest of the block left over the first dot of CR
                                    // LF '.' X. When X is CR the line is the end marker and stays
                                    // as it is.
                                    for ( int h = p+ 3 - offset; h < read; h++ ) buf[ h - 1 ] = buf[ h ];
                                      read--;
                                }

                        } else 
                            read--;        // trim array
            
                        // continue in array
                        currentp = p + 2 - offset;
                        offset   = 0;
                        
                        // Find more occurrences of '\r\n..'
                        p = indexOfBytes ( buf , read  ,   "" + cr + lf + "."  , currentp );
                                    
                    }
                    
                    // check for end of MSG ('\r\n.\r\n)
                    int endp = indexOfBytes ( buf , read  , "" + cr + lf + "." + cr + lf , 0 );
                    // End marker found: the block is written up to the CR LF that ends the last
                    // line, and reading stops.
                    if ( endp > -1 )  {                    

                        writeMsgFile ( buf , endp + 2 );
                    
                        // END OF MESSAGE
                        return true;
                    }
                    
                    if ( buf[ 0 ]  == 46 && buf[ 1 ]==cr && buf[ 2 ]==lf  && lastTwoChars.compareTo ( "" + cr + lf ) == 0 )
                    {   
                        // '.\r\n' = END OF MESSAGE
                        return true;
                    } else {
                        // write data to msg file
                        writeMsgFile ( buf , read );
                    }

                    // Extract last 2 chars from buffer
                    lastTwoChars = "";
                    // Saved so the next block can tell whether it begins a new line.
                    if ( read >= 2 )  lastTwoChars = "" + (char) buf[ read - 2 ] + (char) buf[ read - 1 ];
    
                }
            }
            
        // return negative result
    
        return false;
    } 
}
