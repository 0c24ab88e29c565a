/*
 * Static checks for user-entered text: email shape, numbers, IDs, passwords, names, plus helpers
 * to strip characters, split on separators and make file names. Most checks share one set of
 * rejected characters through hasSpecialChar, which scans the string and tests each character
 * against that set.
 */
package com.brivitix.utils;

import java.util.ArrayList;
import java.util.List;

public class InputChecker {
	private static boolean isNumber(char Source){
		if (Source>='0'&&Source<='9')
			return true;
		else
		    return false;
	}
	private static boolean isABCabc(char Source){
		if ((Source>='a'&&Source<='z')||(Source>='A'&&Source<='Z'))
			return true;
		else
			return false;
	}
	/**
	 * Characters rejected by hasSpecialChar and therefore by checkEmail, isValidID and
	 * checkPassword.
	 */
	private static char[] SpecialCharactors={'<','>','{','}','[',']',';','&'};
	private static boolean isAppeared(char Source,char[]ToCheck){
		if (ToCheck!=null)
		{
			boolean ret=false;
			for(char element:ToCheck)
			{
				if(Source==element){
					ret=true;
					break;
				}
			}
			return ret;
		}
		else
		{
			return false;
		}
	}
	/**
	 * Null for either argument gives false rather than an exception.
	 */
	private static boolean ifContains(String Source,char[]ToCheck){
		if (ToCheck!=null&&Source!=null)
		{
			boolean ret =false;
			char[]mySource=Source.toCharArray();
			for(char element:mySource)
			{
				if(isAppeared(element,ToCheck)){
					ret=true;
					break;
				}
			}
			return ret;
		}else{
			return false;
		}
	}
public static boolean checkEmail(String emailaddress) {
		if (emailaddress != null && emailaddress.trim().length()!=0) {
			if (!hasSpecialChar(emailaddress)) {
				// Exactly one '@', not at the start, followed later by a '.'
				int at_position=-1;
				int lastdot_position=-1;
				char[]myemail=emailaddress.toCharArray();
				for (int i=0;i<myemail.length;i++){
					if (myemail[i]=='@'){
						if (at_position>=0)
							return false;
						else
							at_position=i;
					}
					else{
						if (myemail[i]=='.')
							lastdot_position=i;
					}
				}
				if (at_position>0&&lastdot_position>at_position){
					return true;
				}else{
					return false;
				}
			} else
				return false;
		} else
			return false;
	}
	
	/**
	 * After trimming, only digits and at most one dot are allowed, so "12.5" passes, "1.2.3" fails
	 * with a dot count of 2, and "-3" fails at the '-'.
	 */
	public static boolean isPositiveNumber(String strNum){
		if (strNum!=null){			
			String strNumber = strNum.trim();
			
			int dotcount=0;
			char[]myNumber=strNumber.toCharArray();
			for(int i=0;i<myNumber.length;i++){
				if (myNumber[i]=='.'){
					dotcount++;
				}else{
					if (!isNumber(myNumber[i])){
						return false;
					}
				}
			}
			if (dotcount<=1){
				return true;
			}
			else 
				return false;
		}else{
			return false;
		}
	}
	
	/**
	 * The first character is read without a length check, so the argument must be non-null and
	 * non-empty; one leading sign is skipped before the digit scan.
	 */
	public static boolean isInteger(String strNumber) {
        int  i = 0, len = strNumber.length();
 
        if (strNumber.charAt(0)=='-' || strNumber.charAt(0)=='+') {
            i = 1;
        }
 
        for (;i < len; i++) {
            if (!isNumber(strNumber.charAt(i))){
            	return false;
            }
        }
        return true;
    }
	public static boolean hasSpecialChar(String strToCheck){
		return ifContains(strToCheck,SpecialCharactors);
	}
	/**
	 * An ID must be non-empty, free of the rejected characters and contain no space.
	 */
	public static boolean isValidID(String ID){
		return ID!=null && ID.length()>0&&!InputChecker.hasSpecialChar(ID)&&ID.indexOf(' ')<0;
	}
	/**
	 * Every character found in charSet is dropped and order is kept; both arguments must be
	 * non-null.
	 */
	public static String  removeChars(String strToRemove,char[]charSet){
		char[]temp=strToRemove.toCharArray();
		StringBuffer s=new StringBuffer();
		for(char element:temp){
			boolean add=true;
			for(char element2:charSet){
				if (element==element2){
					add=false;
					break;
				}
			}
			if (add)
				s.append(element);
		}
		return s.toString();
	}
	
	/**
	 * Calls length on the argument, so it must be non-null; six characters is the minimum.
	 */
	public static boolean checkPassword(String strToCheck){
		return !hasSpecialChar(strToCheck)&&strToCheck.length()>=6;
	}
	
	/**
	 * After trimming, only ASCII letters and inner spaces are accepted, so "Ann Lee" passes and
	 * "Ann-Lee" fails.
	 */
	public static boolean checkName(String toCheck){
		if (toCheck==null) 
			return false;
		else{
			String strToCheck=toCheck.trim();
			if (strToCheck.length()==0){
				return false;
			}
			char[]tocheck=strToCheck.toCharArray();
			for(int i=0;i<tocheck.length;i++){
				if (!isABCabc(tocheck[i])&&tocheck[i]!=' ')
					return false;
			}
			return true;
		}
	}
	/**
	 * Like checkName but spaces are refused too, so a single word of ASCII letters is required.
	 */
	public static boolean checkFirstOrLast(String toCheck){
		if (toCheck==null)
			return false;
		else{
			String strToCheck=toCheck.trim();
			if (strToCheck==null || strToCheck.length()==0)
				return false;
			char[]tocheck=strToCheck.toCharArray();
			for(int i=0;i<tocheck.length;i++){
				if (!isABCabc(tocheck[i]))
					return false;
			}
			return true;
		}
	}
	
	/**
	 * Runs of separators produce no empty parts: "a,,b," split on ',' gives ["a","b"], and a
	 * string of only separators gives an empty array. Null for either argument returns null.
	 */
	public static String[] stringSplit(String Source,char[]symB){
		String[] ret=null;
		List<String> splitV=new ArrayList<String>();
		if (symB!=null&&Source!=null){
			char[]mySource=Source.toCharArray();
			boolean StartNewPart=false;
			int newPartPos=-1;
			for(int i=0;i<mySource.length;i++){
				if(isAppeared(mySource[i],symB)){
					if(newPartPos>=0&&StartNewPart){
						splitV.add(new String(mySource,newPartPos,i-newPartPos));
						newPartPos=-1;
						StartNewPart=false;
					}
				}
				else{
					if (newPartPos<0){
						newPartPos=i;
						StartNewPart=true;
					}
				}
			}
			// Closes a part that runs to the end of the string without a trailing separator.
			if(newPartPos>=0&&StartNewPart){
				splitV.add(new String(mySource,newPartPos,mySource.length-newPartPos));
			}
			ret=new String[splitV.size()];
			for (int i=0;i<splitV.size();i++){
				ret[i]=splitV.get(i);
			}
		}	
		return ret;
	}
	
	/**
	 * Every character in pattern is removed, then the result is cut to 56 characters, so "a/b.txt"
	 * becomes "abtxt".
	 */
	public static String standardizeFileName(String fileName){
		char[] pattern={'?','<','>','{','}','[',']',';','&','/',',',':','(',')','.'};
		char[]name=fileName.toCharArray();
		StringBuffer ret=new StringBuffer();
		for(char element:name){
			int j;
			for(j=0;j<pattern.length;j++){
				if (element==pattern[j])
					break;
			}
			if (j>=pattern.length)
				ret.append(element);
		}
		if (ret.length()>56){
			ret.delete(56,ret.length());
		}
		return ret.toString();
	}
}
