package com.belnovia.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Properties;

/**
 * Loads wikid configuration properties from /etc/WiKID/WiKID.properties. 
 */
public class WiKIDProperties {

	/**
	 * This is filled once when the class loads, and all callers share it, so changes made through
	 * getWikidProperties are seen everywhere.
	 */
	private static final Properties wikidProperties = new Properties();

	static {

		File propertiesFile = new File("/etc/WiKID/WiKID.properties");

		// A missing or unreadable file is not fatal. The message goes to stderr, and lookups then
		// return null or the given default.
		try {
			if (propertiesFile.exists())
				wikidProperties.load(new BufferedReader(new FileReader(propertiesFile)));
			else	{
				System.err.println("Configuration file " + propertiesFile.getAbsolutePath() + " could not be " + "loaded.  Using defaults.");
			}
		} catch(Exception e) {
			System.err.println("Exception reading " + propertiesFile.getAbsolutePath() + ". " + e.getLocalizedMessage() + " Using defaults.");
		}
	}


	/**
	 * Gets the loaded wikid properties.
	 * @return Properties A properties object that contains the settings from /etc/WiKID/WiKID.properties, empty if the file could not be read.
	 */
	public static Properties getWikidProperties() {
		return wikidProperties;
	}

	/**
	 * Get the value associated with the given property KEY
	 * @param propertyKey The name of the property to get
	 * @return String The value of the property set in WiKID.properties, or null if it is not set
	 */
	public static String getProperty(String propertyKey) {
		return wikidProperties.getProperty(propertyKey);
	}

	/**
	 * 
	 * @param propertyKey The name of the property to get
	 * @param defaultValue value to return if propertyKey is not set 
	 * @return String The value of the property set in WiKID.properties, or default value
	 */
	public static String getProperty(String propertyKey, String defaultValue) {
		return wikidProperties.getProperty(propertyKey, defaultValue);
	}
}
