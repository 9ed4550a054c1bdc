/*
 * Helpers for the social engine: a null-or-empty string check, and a recursive dump of a Bundle
 * tree to the Android log, in which each line's tag starts with one "+" per level of depth.
 */
package com.velvivex;

import android.os.Bundle;
import android.util.Log;

import java.util.Set;

/**
 * Additional methods for social engine
 */
public class SocialUtility {
	public static final String BRACKETS = "[]";
	
	/**
	 * Check for if is empty or null pointer
	 * @param value - string variable
	 */
	public static Boolean isEmpty(String value) {
		return value == null || value.equals("");
	}

	public static void printStructureInLogs (Bundle struct, int margin) {
		Set <String> keys = struct.keySet();
		
		for (String key: keys) {
			Object o = struct.get(key);
			
			// Nested Bundles at the top level are logged at error level and deeper ones at debug
			// level, each with "[]" as the message, before recursing one level deeper.
			if (o instanceof Bundle ) {
				if (margin == 1)
					Log.e(lvl(margin) + key, SocialUtility.BRACKETS); 
				else
					Log.d(lvl(margin) + key, SocialUtility.BRACKETS);
				
				printStructureInLogs(struct.getBundle(key), margin +1);
			} else {
				// Leaves get an extra space after the prefix. A value that is not a String logs as
				// "null".
				Log.d(lvl(margin)+ " " + key, String.valueOf(struct.getString(key)));				
			}
		}			
	}	
	
	/**
	 * Builds the depth marker, so lvl(3) returns "+++".
	 */
	private static String lvl (int limit) {
		StringBuffer res = new StringBuffer();
		
		for (int i=0; i < limit; i++)
			res.append("+");
		
		return res.toString();
	}
}
