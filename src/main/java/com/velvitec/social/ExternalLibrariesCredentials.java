package com.velvitec.social;

/**
 * Compile-time constants: Java copies their values into each class that uses them, so changing one
 * means rebuilding those classes.
 */
public class ExternalLibrariesCredentials {
	// twitter autostatus messages
	public static final String TWITTER_POSTFIX_TEXT = "";

	// facebook autostatus messages
	public static final String FACEBOOK_POSTFIX_TEXT = "";

	// twitter account information
	public static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

}
