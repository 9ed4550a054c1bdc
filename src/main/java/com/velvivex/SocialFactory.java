package com.velvivex;

import com.velvivex.facebook.FacebookManager;
import com.velvivex.twitter.TwitterManager;

import java.util.Hashtable;

public class SocialFactory {
	/**
	 * Private constructor, no need to initialize factory.
	 */
	private SocialFactory() {
		
	}
	
	/**
	 * Created once when the class loads, so getInstance never returns null and needs no locking.
	 */
	private static SocialFactory instance = new SocialFactory();
	
	/**
	 * Singleton instance of factory is returned by this method.
	 * 
	 * @return SocialFactory
	 */
	public static SocialFactory getInstance() {
		return instance;
	}
	/**
	 * Social network key in twitter network
	 */
	public static final int SOCIAL_TWITTER 		= 0;
	/**
	 * Social network key in Facebook network
	 */
	public static final int SOCIAL_FACEBOOK 		= 1;
	
	/**
	 * This is general method to receive social network manager (twitter, facebook,.... ) 
	 * required social network defined by one of the above constants. Also concrete params
	 * for generating authentication method are required. Hashtable should consists key -> value
	 * pairs.
	 * 
	 * @param social one of the SOCIAL_* constants
	 * @param params parameters passed to the manager
	 * @return the manager, or null for an unknown network
	 */
	public SocialManager getSocial (int social, Hashtable<String, String> params) {
		SocialManager socialManager = null;
		// Values other than SOCIAL_TWITTER and SOCIAL_FACEBOOK match no case, so null is returned
		// and callers must check for it.
		switch (social) {
		case SOCIAL_TWITTER:
			// Every call builds a new manager; none is cached here.
			socialManager = new TwitterManager(params);
			break;
		case SOCIAL_FACEBOOK:
			socialManager = new FacebookManager(params);
			break;
		}
		return socialManager;			
	}
}
