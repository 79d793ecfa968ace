/*
 * Formats dates as text, builds a key string from a date, a device id and two manifest settings,
 * and hashes strings to lowercase hex MD5.
 */
package net.renmenex.OneSpeak.Tool;

import android.content.Context;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class FormatUtils {

	public static final String formatTimestamp(Date date){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		return sdf.format(date);
	}
	
	/**
	 * Result has the form date + device id + time + account id + key, e.g. "2000/01/01" + device id
	 * + "12:00:00" plus the two metadata values appended directly.
	 */
	public static final String buildTimestampKey(Context context, Date date, String deviceId){
		// Both formats use the default locale and time zone. A null account id or key is appended
		// as the text null.
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd");
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
		StringBuilder sb = new StringBuilder();
		sb.append(sdfDate.format(date));
		sb.append(deviceId);
		sb.append(sdfTime.format(date));
		sb.append(MetaDataConfig.getAccountId(context));
		sb.append(MetaDataConfig.getKey(context));
		return sb.toString();
	}
	
	public static final String md5Hex(String str){
		byte[] bytes = str.getBytes();
		
		byte[] hash;
		try{
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			hash = md5.digest(bytes);
		}catch(Exception e){
			return "";
		}
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < hash.length; i++) {
        	// %02x prints each byte as two unsigned lowercase hex digits, so byte -1 becomes ff
        	// and the 16-byte digest gives 32 characters.
        	hex.append(String.format("%02x", hash[i]));
        }
        return hex.toString();
	}
}
