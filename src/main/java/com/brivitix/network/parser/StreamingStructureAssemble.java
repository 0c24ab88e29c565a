/*
 * Decodes server replies about streaming into value objects: play addresses, each turned into a
 * media URL, and stream list entries. Every reply starts with an int item count, sometimes
 * preceded by a total count, followed by that many records read field by field through
 * ParserUtils. Records with a blank title are still read in full, which keeps the stream aligned,
 * but they are left out of the result.
 */
package com.brivitix.network.parser;

import com.brivitix.android.settings.ISettingAccessHelper;
import com.brivitix.constants.Values;
import com.brivitix.network.encrypt.SecureQueryString;
import com.brivitix.network.vo.PlayAddress;
import com.brivitix.network.vo.PlayAddressesWithCount;
import com.brivitix.network.vo.StreamListItem;
import com.brivitix.network.vo.StreamListItemsWithCount;
import com.brivitix.utils.UtilTools;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.openide.util.Lookup;

public class StreamingStructureAssemble {
	/**
	 * Resolved once when the class loads; bitrate lookups fail with NullPointerException if no
	 * ISettingAccessHelper is registered.
	 */
	private static final ISettingAccessHelper settingHelper = Lookup.getDefault().lookup(ISettingAccessHelper.class);

	
	public static PlayAddressesWithCount assemblePlayAddressesWithCount(ByteArrayInputStream br, int customerId) throws Exception{		
		try {
			PlayAddressesWithCount t = new PlayAddressesWithCount();
			int bitrate = settingHelper.getSettings().getStreamBitrate();
			t.setCount(ParserUtils.readInt(br));
			int musicCount = ParserUtils.readInt(br);
			// A zero or negative item count leaves the addresses unset rather than empty.
			if (musicCount > 0){
				List<PlayAddress> ad=new ArrayList<PlayAddress>(musicCount);
				for (int i=0; i<musicCount; i++){
					PlayAddress address = assembleOneAddress(br, customerId, bitrate);
					if (UtilTools.isNotBlank(address.getTitle())) {
						ad.add(address);
					}					
				}
				t.setAddresses(ad);
			}
			return t;
		} catch (Exception e) {
			throw e;
		}
	}
	
	public static List<PlayAddress> assemblePlayAddresses(ByteArrayInputStream br, int customerId) throws Exception{
		try {
			int musicCount = ParserUtils.readInt(br);			
			int bitrate = settingHelper.getSettings().getStreamBitrate();
			// Unlike the count-prefixed variant, zero returns null, and a negative count makes the
			// ArrayList constructor throw IllegalArgumentException.
			if (musicCount != 0){
				List<PlayAddress> playAddresses=new ArrayList<PlayAddress>(musicCount);
				for (int i=0; i<musicCount; i++){					
					PlayAddress address = assembleOneAddress(br, customerId, bitrate);
					if (UtilTools.isNotBlank(address.getTitle())) {
						playAddresses.add(address);
					}
				}
				return playAddresses;
			}
			return null;
		} catch (Exception e) {
			throw e;
		}
	}
	
	private static PlayAddress assembleOneAddress(ByteArrayInputStream br, int customerId, int bitrate) throws Exception {

		PlayAddress oneSong = new PlayAddress();
		// Record layout: host string, port int, session string, machine name string, machine type
		// int, file id string, then title string.
		String ipAddress = ParserUtils.readString(br);
		int port = ParserUtils.readInt(br);
		String session = ParserUtils.readString(br);
		String machineName = ParserUtils.readString(br);
		int machineType = ParserUtils.readInt(br); 
		String fileId = ParserUtils.readString(br);

		// No key is set, so the token uses CryptoUtl's built-in key. add rejects null, so a
		// zero-length session, machine name or file id, which readString returns as null, throws
		// here.
		SecureQueryString qs = new SecureQueryString();
		qs.add("streamtype","2");
		qs.add("sessionid", session);
		qs.add("fileid", fileId);
		qs.add("customerid", customerId+"");
		qs.add("machinename", machineName);
		qs.add("machinetype", machineType+"");
		qs.add("appId", Values.AppID+"");
		oneSong.setAddress("http://" + ipAddress + ":" + port + "/GetMedia?x="
				+ qs.toString() + "&bitrate=" + bitrate + "&v="
				+ Values.Version);
		
		// The title is the record's last field and must be read even when the address is later
		// discarded.
		oneSong.setTitle(ParserUtils.readString(br));
		oneSong.setFileId(fileId);
		oneSong.setAccountId(customerId);

		return oneSong;
	}
	
	public static StreamListItemsWithCount assembleStreamListItemsWithCount(ByteArrayInputStream br) throws Exception{
		try {
			StreamListItemsWithCount t = new StreamListItemsWithCount();
			t.setCount(ParserUtils.readInt(br));
			int listCount = ParserUtils.readInt(br);
			if (listCount > 0){
				List<StreamListItem> ad=new ArrayList<StreamListItem>(listCount);
				for (int i=0; i<listCount; i++){					
					StreamListItem item = assembleOneList(br);
					if (UtilTools.isNotBlank(item.getTitle())) {
						ad.add(item);
					}					
				}
				t.setItems(ad);
			}
			return t;
		} catch (Exception e) {
			throw e;
		}
	}
	
	public static List<StreamListItem> assembleStreamListItems(ByteArrayInputStream br) throws Exception{
		try {
			int listCount = ParserUtils.readInt(br);
			if (listCount != 0){
				List<StreamListItem> st=new ArrayList<StreamListItem>(listCount);
				for (int i=0; i<listCount; i++) {					
					StreamListItem item = assembleOneList(br);
					if (UtilTools.isNotBlank(item.getTitle())) {
						st.add(item);
					}					
				}
				return st;
			}
			return null;
		} catch (Exception e) {
			throw e;
		}
	}
	
	private static StreamListItem assembleOneList(ByteArrayInputStream br) throws Exception {
		StreamListItem oneList = new StreamListItem();
		// List record layout: type int, then title string.
		oneList.setType(ParserUtils.readInt(br));
		oneList.setTitle(ParserUtils.readString(br));
		
		return oneList;
	}
	
}
