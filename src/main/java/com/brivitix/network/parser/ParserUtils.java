/*
 * Reads and writes the binary wire format: 4-byte little-endian ints, single-byte booleans, and
 * byte arrays and UTF-8 strings prefixed by their int length. Each read advances the shared
 * ByteArrayInputStream, so fields must be read in exactly the order they were written; a zero or
 * negative length reads back as null.
 */
package com.brivitix.network.parser;

import com.brivitix.network.webutils.DidiomWebServiceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;

public class ParserUtils {
	    
	/**
	 * Little-endian: b[0] is the lowest byte, so {0x02,0x01,0,0} gives 258, and a top byte of 0x80
	 * or more yields a negative int. b needs at least four elements.
	 */
	public static int byteArrayToInt(byte [] b) {
	    int value = 0;
	    for (int i = 0; i < 4; i++) {
	        int shift = i * 8;
	        value += (b[i]&0x000000FF) << shift;
	    }
	    return value;
	}
	
	public static byte[] intToByteArray(int value) {
	    int tValue=value;
	    byte[] ret=new byte[4];
	    for (int i=0; i<ret.length; i++){
	      ret[i] = (byte) (tValue & 0xff);
	      tValue >>= 8;
	    }
	    return ret;
	}        
	
	
	public static int readInt(ByteArrayInputStream allis) {
		byte[] sb = new byte[4];
		// Bytes missing at the end of the stream stay zero, so reading past the end gives 0.
		allis.read(sb,0,4);
		return byteArrayToInt(sb);
	}
	
	public static void writeInt(ByteArrayOutputStream allos,int value) throws Exception{
	    allos.write(intToByteArray(value));
	}
	
	public static int readBoolasInt(ByteArrayInputStream allis) {
		return allis.read();
	}

	public static boolean readBool(ByteArrayInputStream allis) {
		int ret=allis.read();
		// Only the byte value 1 is true; 0, any other value and end of stream (-1) are all false.
		return (ret==1)? true : false;
	}
	
	public static byte[] readBytes(ByteArrayInputStream allis) throws Exception {
		int slen=readInt(allis);		
		byte[] sb;
		// A zero length reads back as null, so an empty array written by writeBytes comes back as
		// null.
		if (slen<=0) sb=null;
		else {
			if(slen > 1000000) throw new DidiomWebServiceException("Array length too large: " + slen);
			sb = new byte[slen];
			allis.read(sb, 0, slen);
		}
		return sb;
	}

	public static void writeBytes(ByteArrayOutputStream allos, byte[] value) throws Exception {
	    try{
	    	if (value==null){
				writeInt(allos, 0);
			}else{
				writeInt(allos,value.length);
				allos.write(value, 0, value.length);
			}
	    } catch (Exception e){
	    	throw e;
	    }
	}

	public static String readString(ByteArrayInputStream allis) throws Exception {
		ByteArrayInputStream stris =null;
		InputStreamReader urstris = null;
		try {	
			int slen=readInt(allis);
			if (slen<=0) return null;
			else {
				// Strings longer than 10000 bytes are refused, while readBytes allows up to
				// 1000000.
				if(slen > 10000) throw new DidiomWebServiceException("Array length too large: " + slen);
				byte[] sb = new byte[slen];
				allis.read(sb,0,slen);  
				stris = new ByteArrayInputStream(sb);
				urstris = new InputStreamReader(stris,"UTF-8");
				StringBuffer buffer = new StringBuffer();                    
				int ch;        
			    while ((ch = urstris.read()) > -1) {
			    	buffer.append((char)ch);
			    } 
				return buffer.toString();
			}
		} catch (Exception e){
			throw e;
		} finally {
			try {
				if (stris!=null)stris.close();
				if (urstris!=null) urstris.close();
			} catch (Exception e) {
				throw e;
			}
		}
	}
	
	public static void writeString(ByteArrayOutputStream allos, String value) throws Exception {
	    // Null and empty strings both write a zero length, so both read back as null.
	    if (value==null){
	        writeInt(allos,0);
	    }else{
	    	byte[] data = value.getBytes("UTF-8");
	        writeInt(allos,data.length);		        
	        if (data.length>0)
	            allos.write(data);
	    }       
	}

	public static String[] readStringArray(ByteArrayInputStream allis) throws Exception {
		// No size cap applies here; a negative count throws NegativeArraySizeException.
		String[] ret=new String[readInt(allis)];
		for (int i=0; i<ret.length; i++){
			ret[i]=readString(allis);
		}
		return ret;
	}
	
	public static void writeStringArray(ByteArrayOutputStream allos, String[] value) throws Exception {
		// value must be non-null; its elements may be null.
		writeInt(allos,value.length);
		for (String e:value){
			writeString(allos,e);
		}
	}

	public static int[] readIntArray(ByteArrayInputStream allis) {
		int[] ret=new int[readInt(allis)];
		for (int i=0; i<ret.length; i++){
			ret[i] = readInt(allis);
		}
		return ret;
	}
		
	public static void writeIntArray(ByteArrayOutputStream allos, int[] value) throws Exception {
		writeInt(allos,value.length);
		for (int e:value){
			writeInt(allos,e);
		}
	}
}
