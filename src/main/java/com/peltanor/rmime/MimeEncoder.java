/*
 * Converts between raw bytes or text and the two MIME transfer encodings, Base64 and
 * quoted-printable, with no instance state; every method is static and independent of the others.
 * Base64 works in 3-byte / 4-character groups, with encodeB64 and decodeB64 splitting the data and
 * delegating each group to a private helper that shares the B64CharSet alphabet. Quoted-printable
 * works character by character on Strings, inserting or removing "=" CRLF soft line breaks.
 */
package com.peltanor.rmime;

public class MimeEncoder{

    public static final int NO_ENCODE=0;
    public static final int BASE64=1;
    public static final int QUOTED=2;

    // B64 chars set
    private static String B64CharSet="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";


    //Base64
    public static byte[] decodeB64(String DataIn){
        // Output can never exceed the input length, since every 4 characters yield at most 3
        // bytes, so this buffer is trimmed to counter at the end.
        byte tmpResult[]=new byte[DataIn.length()];
        int counter=0,count=0;
        byte GroupStr[]=new byte[4];
        int i=0;
        // leer caracteres
        while(i+3< DataIn.length()){
            // Pre-filling with '=' makes an unfilled slot read as padding, though a short group is
            // discarded by the j<4 check anyway.
            GroupStr[0]='=';
            GroupStr[1]='=';
            GroupStr[2]='=';
            GroupStr[3]='=';


            // collect 4 characters, skipping spaces and line breaks
            int j=0;
            for(;j< 4 && i< DataIn.length();i++){
                GroupStr[j]=(byte)DataIn.charAt(i);
                // Spaces, CR and LF are consumed without filling a slot, so wrapped lines decode
                // as one stream; tabs and other characters are kept.
                if(GroupStr[j]!=' ' && GroupStr[j]!='\r' && GroupStr[j]!='\n'){
                    j++;    
                }
            } 
            if(j<4){
                break;
            }
            byte group[]=decodeGroup(GroupStr);

            for(j=0;j<group.length;j++){
                tmpResult[j+counter]=group[j];
            }
            counter+=group.length;
        }
        byte result[]=new byte[counter];
        for(int i1=0;i1<counter;i1++){
            result[i1]=tmpResult[i1];
        }
    	return result;
    }
    
    // group must be 4 characters long
    private static byte[] decodeGroup(byte g[]){
    	byte result1[]=new byte[1];
    	byte result2[]=new byte[2];
    	byte result3[]=new byte[3];
    	char c1,c2,c3,c4;
    	c1=(char)g[0];
    	c2=(char)g[1];
    	c3=(char)g[2];
    	c4=(char)g[3];
    	byte bi1=0,bi2=0,bi3=0,bi4=0;
        int p=0;
        // convert from MimeData to Binary
    	if((p=B64CharSet.indexOf(""+c1))>0){
            bi1=(byte) p;
        }
    	if((p=B64CharSet.indexOf(""+c2))>0){
            bi2=(byte) p;
        }
    	if((p=B64CharSet.indexOf(""+c3))>0){
            bi3=(byte) p;
        }
    	if((p=B64CharSet.indexOf(""+c4))>0){
            bi4=(byte) p;
        }
        // format the binary data
    	byte b1=(byte)(((bi1<<2)&0xFF)|(((bi2>>>4)&0x03)));
    	byte b2=(byte)(((bi2<<4)&0xFF)|((bi3>>>2)&0x0F));
    	byte b3=(byte)(((bi3<<6)&0xFF)|(bi4&0x3F));
        
        // resolve result
    	result1[0]=b1;
    	result2[0]=b1;
    	result3[0]=b1;
    	result2[1]=b2;
    	result3[1]=b2;
    	result3[2]=b3;
    	// return the correct array
    	if(c3=='='){
            return result1;
        }else{
            if(c4=='='){
                return result2;
            }else{
                return result3;
            }
        }
    }
    
    /*****************************************************/
    // Encode Binary data to B64
    public static String encodeB64(byte DataIn[]){
    	char cr=13;
    	char lf=10;
    	
    	byte g1[]=new byte[1];
    	byte g2[]=new byte[2];
    	byte g3[]=new byte[3];
    	
    	String DataOut="";
        int len=0;
        // estimate transfer length
        double bufferSize=(double)DataIn.length*4/3+4;
        bufferSize=bufferSize+((bufferSize/70)*2);
        // create the data to add
        byte DataOutb[]=new byte[(int)bufferSize];
        int DataOutCount=0;
    	// loop through the data
        for(int i=0;i<DataIn.length;i=i+3){
            // last group may only be 1 or two bytes
            int groupL=3;
            // The final group holds 1 or 2 bytes when the input length is not a multiple of 3.
            if(i+groupL> DataIn.length){
                groupL=DataIn.length-i;
            }
            // encode the group and add it at the end
            g1[0]=DataIn[i];
            g2[0]=DataIn[i];
            g3[0]=DataIn[i];
            String encodedGroup="";
            if(groupL==1){
                encodedGroup=encodeGroup(g1);
            }
            if(groupL==2){
                g2[1]=DataIn[i+1];
                encodedGroup=encodeGroup(g2);
            }
            if(groupL>2){
                g3[2]=DataIn[i+2];
                g3[1]=DataIn[i+1];
                encodedGroup=encodeGroup(g3);
            }

            // add to total data
            len+=4;
            DataOutb[DataOutCount]=(byte)encodedGroup.charAt(0);
            DataOutb[DataOutCount+1]=(byte)encodedGroup.charAt(1);
            DataOutb[DataOutCount+2]=(byte)encodedGroup.charAt(2);
            DataOutb[DataOutCount+3]=(byte)encodedGroup.charAt(3);
            DataOutCount+=4;
            
            // len passes 72 only after the 19th group (76 characters), so each output line is 76
            // characters followed by CRLF.
            if(len>72){
                DataOutb[DataOutCount]=(byte)cr;
                DataOutb[DataOutCount+1]=(byte)lf;
                DataOutCount+=2;
                len=0;
            }
        }
        DataOut=new String(DataOutb,0,DataOutCount);
    	return(DataOut);
    }
    
    // up to 3 bytes encoded to 4 characters
    private static String encodeGroup(byte g[]){
        boolean haveb2=true;
        boolean haveb3=true;
    	byte b1=g[0];
    	byte b2=0;
    	byte b3=0;
    	
    	if(g.length>1){
            b2=g[1];
        }else{
            b2=0;
            haveb2=false;
        }

    	if(g.length>2){
            b3=g[2];
        }else{
            b3=0;
            haveb3=false;
        }
        
    	// convert to MimeData
    	byte bo1=(byte)(((b1>>>2)&0x3F));
    	// The low 2 bits of b1 join the high 4 of b2; the &0x0F after >>> removes the sign
    	// extension of a negative byte, so for 'M','a' this gives 16|6 = 22, 'W'.
    	byte bo2=(byte)((((b1<<4)&0x3F)|((b2>>>4)&0x0F)));
    	byte bo3=(byte)((((b2<<2)&0x3F)|((b3>>>6)&0x03)));
    	byte bo4=(byte)(b3&0x3F);
    	// write the data
    	char c1=B64CharSet.charAt(bo1);
    	char c2=B64CharSet.charAt(bo2);
    	char c3=B64CharSet.charAt(bo3);
    	char c4=B64CharSet.charAt(bo4);
    	
    	// With only one input byte, both last characters become '='; with two, only the fourth
    	// does.
    	if(!haveb2){
    		c3='=';
    		c4='=';
    	}    	
    	if(!haveb3){
            c4='=';
        }

    	return(""+c1+c2+c3+c4);
    } 
    
    
    

    //Quoted printable    
            // Quoted printable decoder (cannonical repesentation)
    public static String decodeQuoted(String DataIn){
        String DataOut="";
        char cr=13;
        char lf=10;
        for(int i=0;i< DataIn.length();i++){
            char c=DataIn.charAt(i);
            boolean cok=false;
            // An '=' in the last two positions has no room for a code and is copied through
            // literally.
            if(c=='=' && i+2<DataIn.length()){
                // "=" followed by CRLF is a soft line break and is dropped completely.
                if(DataIn.charAt(i+1)==cr && DataIn.charAt(i+2)==lf){
                    i+=2;cok=true;
                }else{
                    char co=' ';
                    try{
                        // Two hex digits give one character, e.g. "=3D" gives '='; unparsable
                        // digits leave co as a space, and both digits are still skipped.
                        co=(char)Integer.parseInt(""+DataIn.charAt(i+1)+DataIn.charAt(i+2),16);
                    }catch(Exception e){}
                    DataOut+=co;
                    i+=2;
                    cok=true;
                }
            }
            if(!cok){
                DataOut+=c;
            }
        }
        return(DataOut);
    }

    public static String encodeQuoted(String DataIn){
        String DataOut="";
        // cr-lf
        char cr=13;
        char lf=10;
        // vars
        boolean cok=false;
        int len=0;
        // loop through the input data
        for(int i=0;i< DataIn.length();i++){
            char c=DataIn.charAt(i);
            cok=false;
            // check for > 72
            if(len>72){
                DataOut=DataOut+"="+cr+lf;
                len=0;
            }
            //printables chars
            if((c>=33 && c<=60)||(c>=62 && c<=126)){
                DataOut+=c;
                len++;
                cok=true;
            }
            // space and tab
            if((c=='\t' || c==' ') && len<72){
                len++;
                DataOut+=c;
                cok=true;
            }

            // encode character
            if(!cok){
                // toHexString yields lowercase digits; characters above 0xFF keep only their low
                // two hex digits, and values below 0x10 are zero-padded, so '\n' becomes "=0a".
                String hex=Integer.toHexString(c);
                if(hex.length()>2){
                    hex=hex.substring(hex.length()-2,hex.length());
                }
                if(hex.length()==1){
                    hex="0"+hex;
                }
                DataOut=DataOut+"="+hex;
                len+=3;
            }
        }
        return DataOut;

    }    
    
    

}
