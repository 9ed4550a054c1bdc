package com.velvivex.twitter;

import org.scribe.model.Verb;

/**
 * Class for easy operate with twitter api urls and method (like GET or POST).
 */
class TwitterMethod {
	/**
	 * A URL containing %s is a template that must be filled by String.format before sending.
	 */
	private String url;
	private Verb methodType;
	
	public TwitterMethod (String url, Verb methodType){
		this.url = url;
		this.methodType=methodType;
	}

	public String getUrl() {
		return url;
	}

	public Verb getMethodType() {
		return methodType;
	}

	/**
	 * Instances are shared constants in TwitterApiUrls, so a setter changes them for every caller.
	 */
	public void setMethodType(Verb methodType) {
		this.methodType = methodType;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public static TwitterMethod create(String url, Verb method){
		return new TwitterMethod(url, method);
	}
}
