/*
 * Decodes user and account replies from the binary stream into ints, strings, string arrays, a
 * plan map and AccountInfo objects, reading fields through ParserUtils in wire order. Callers must
 * pick the method that matches the reply, since each one consumes a fixed sequence of fields and a
 * mismatch shifts every later read.
 */
package com.brivitix.network.parser;

import com.brivitix.network.vo.AccountInfo;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

public class UserManagingStructureAssemble {
    
	public static int assembleInt(ByteArrayInputStream br) throws Exception {
		try {			
			return ParserUtils.readInt(br);			
		}catch (Exception e) {
			throw e;
		}
	}
	
	public static boolean assembleBool(ByteArrayInputStream br) throws Exception {
		try {
			return ParserUtils.readBool(br);
		}catch (Exception e) {
			throw e;
		}
	}
	
	public static String assembleString(ByteArrayInputStream br) throws Exception{
		try {
			return ParserUtils.readString(br);
		}catch (Exception e){ 
			throw e;
		}
	}
	
	public static String[] assembleStringArray(ByteArrayInputStream br) throws Exception {
		try {
			int count=ParserUtils.readInt(br);
			// A zero count returns null; a negative count throws NegativeArraySizeException.
			if (count!=0){
				String[] t = new String[count];
				for (int i=0; i<count; i++){
					t[i]=ParserUtils.readString(br);
				}
				return t;
			}
			return null;
		} catch (Exception e){ 
			throw e;
		}
	}
	
	public static Map<String, String> assembleSubscriptionPlans(ByteArrayInputStream br) throws Exception {
		try{
			Map<String, String> ret=new HashMap<String, String>();
			int count=ParserUtils.readInt(br);
			// A zero count returns null rather than an empty map; a negative count fails at the
			// String array allocation.
			if (count!=0){
				String[] ss=new String[count];
				for (int i=0; i<count; i++){
					String name=ParserUtils.readString(br);
					String value=ParserUtils.readString(br);
					// Duplicate names keep the last value read.
					ret.put(name, value);
				}

				return ret;
			}
		} catch (Exception e){ 
			throw e;
		}
		return null;
	}
	
	public static AccountInfo assembleAccountInfo(ByteArrayInputStream br) throws Exception {
		try {
			AccountInfo t = new AccountInfo();
			t.setLogInStatus(ParserUtils.readInt(br));
			t.setAccountID(ParserUtils.readInt(br));
			return t;
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * Same leading fields as assembleAccountInfo plus two subscription ints, four ints or 16 bytes
	 * in all.
	 */
	public static AccountInfo assembleSMAccountInfo(ByteArrayInputStream br) throws Exception  {
		try{
			AccountInfo t = new AccountInfo();
			t.setLogInStatus(ParserUtils.readInt(br));
			t.setAccountID(ParserUtils.readInt(br));
			t.setSubscriptionAccountType(ParserUtils.readInt(br));
			t.setSubscriptionStatus(ParserUtils.readInt(br));			
			return t;
		}catch(Exception e){
			throw e;
		}
	}
	
	public static String assembleUserNames(ByteArrayInputStream br) throws Exception {
		try {
			String firstName = ParserUtils.readString(br);
			String lastName = ParserUtils.readString(br);
			// String.valueOf and append both render null as the text null, so a first name sent
			// without a last name gives that name followed by " null".
			return (new StringBuilder(String.valueOf(firstName))).append(" ").append(lastName).toString();
		}catch (Exception e) {
			throw e;
		}
	}
	
	public static AccountInfo extractAccountInfo(ByteArrayInputStream br) throws Exception {
		try {			
			AccountInfo accountInfo = new AccountInfo();
			// Names and email come back null when sent with zero length.
			accountInfo.setFirstName(ParserUtils.readString(br));
			accountInfo.setLastName(ParserUtils.readString(br));
			accountInfo.setEmail(ParserUtils.readString(br));			
			return accountInfo;				
		}catch (Exception e){
			throw e;
		}
	}

}
