package com.velvivex.twitter;

/**
 * Class for easy operate with twitter post data.
 */
public class TwitterPost {
	public static final String STATUS = "status";
	public static final String MEDIA = "media";
	/**
	 * Form field names sent to the update endpoints.
	 */
	public static final String LATITUDE = "lat";
	public static final String LONGITUDE = "long";
}
