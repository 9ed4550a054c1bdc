package com.velvivex;

import android.os.Bundle;

/**
 * Interface for implementation session store strategies
 */
public interface SocialSessionStoreStrategy {
	/**
	 * store values from session to some source
	 */
	public boolean save (Bundle values);
	/**
	 * return value from session by keys
	 * 
	 * @return object values
	 */
	public Bundle load(String [] keys);
	
	/**
	 * Removes the values stored under the given keys and returns a boolean result.
	 */
	public boolean clear(String [] keys);
}
