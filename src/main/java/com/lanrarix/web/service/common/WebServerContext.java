/*
 * Holds the settings of a locally run server in one instance created by setLocalServerContext;
 * when no instance exists, the code treats itself as running in the cloud. Most static getters
 * read that instance and throw IllegalStateException in cloud mode, while the storage and email
 * flags return true there. The instance also owns one server-wide session built from system
 * properties. getUser hands that session out when the supplied access key matches or when no key
 * is configured.
 */
package com.lanrarix.web.service.common;

import com.lanrarix.platform.account.ApiSession;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.web.service.init.HostnameResolver;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Various directives to control the operation of the service
 */
public class WebServerContext {
	private static final String WHITELIST_PROPERTY_KEY = "lanrarix.external.resources.whitelist"; //$NON-NLS-1$
	/**
	 * Volatile so that a context set under the class lock is seen by the unsynchronized getters on
	 * other threads.
	 */
	private static volatile WebServerContext instance = null;// singleton

	private final String[] templateSourcePaths;
	private final String templateStoreLocation;
	private final String templateMarkupPrefix;
	private final String templateMarkupSuffix;
	private final boolean templateDevMode;
	private final boolean emailEnabled;
	private final boolean templateAllowPaddedFields;
	private final ApiSession user;

	private WebServerContext(String templateSourcePath, String templateStoreLocation, String templateMarkupPrefix,
			String templateMarkupSuffix, boolean templateDevMode, boolean emailEnabled, boolean templateAllowPaddedFields, String serverKey) {
		super();
		// expected arguments
		this.templateSourcePaths = pathToArray(templateSourcePath);
		this.templateStoreLocation = templateStoreLocation;
		this.templateMarkupPrefix = templateMarkupPrefix;
		this.templateMarkupSuffix = templateMarkupSuffix;
		this.templateDevMode = templateDevMode;
		this.emailEnabled = emailEnabled;
		this.templateAllowPaddedFields = templateAllowPaddedFields;
		this.user = getViableUser(serverKey);
	}

	private static ApiSession getViableUser(String accessKey) {
		String whitelist = System.getProperty(WHITELIST_PROPERTY_KEY);
		// The whitelist and the plain-text field markers come from system properties read once at
		// construction; a property that is not set passes null.
		return new ApiSession("local", "server", -1L, "no@email.addr", -1L, "", accessKey, true,
				new Date(0L), null, false, null, true, false,
				System.getProperty("lanrarix.analyzer.field.plainText.prefix"),
				System.getProperty("lanrarix.analyzer.field.plainText.suffix"),
				"", false, null, false,
				true, null, null, whitelist,
				3, 20, null);
	}

	private void updateUserAccessKey(String accessKey) {
		user.setAccessKey(accessKey);
	}

	/**
	 * Changes the key that getUser compares against; a context must already exist.
	 */
	public static void updateAccessKey(String accessKey) {
		instance.updateUserAccessKey(accessKey);
	}

	/**
	 * Splits on semicolons, drops empty pieces, trims the rest and turns backslashes into forward
	 * slashes. Example: "C:\t\a;;b " gives ["C:/t/a", "b"].
	 */
	private static String[] pathToArray(String paths) {
		String[] pathArray = null;
		if (!StringUtilities.isEmpty(paths)) {
			String[] tmp = paths.split(";"); //$NON-NLS-1$
			List<String> l = new ArrayList<String>();
			for (String p : tmp) {
				if (!StringUtilities.isEmpty(p))
					l.add(p.trim().replace('\\', '/'));
			}
			if (!l.isEmpty()) {
				pathArray = new String[l.size()];
				l.toArray(pathArray);
			}
		}
		return pathArray;
	}

	/**
	 * Replaces any earlier context, so a second call swaps the settings and the server session
	 * together and discards a key set through updateAccessKey.
	 */
	public synchronized static void setLocalServerContext(String templateSourcePaths, String templateStoreLocation,
			String templateMarkupPrefix, String templateMarkupSuffix, boolean templateDevMode, boolean emailEnabled,
			boolean templateAllowPaddedFields, String serverKey) {
		WebServerContext.instance = new WebServerContext(templateSourcePaths, templateStoreLocation, templateMarkupPrefix,
				templateMarkupSuffix, templateDevMode, emailEnabled, templateAllowPaddedFields, serverKey);
	}

	public static String[] getTemplateSourcePaths() {
		if (instance == null)
			throw new IllegalStateException("This method is only available in local server mode");
		return instance.templateSourcePaths;
	}

	public static String getTemplateMarkupPrefix() {
		if (instance == null)
			throw new IllegalStateException("This method is only available in local server mode");
		return instance.templateMarkupPrefix;
	}

	public static String getTemplateMarkupSuffix() {
		if (instance == null)
			throw new IllegalStateException("This method is only available in local server mode");
		return instance.templateMarkupSuffix;
	}

	public static boolean isTemplateDevMode() {
		if (instance == null)
			throw new IllegalStateException("This method is only available in local server mode");
		return instance.templateDevMode;
	}

	public static boolean getTemplateAllowPaddedFields() {
		if (instance == null)
			throw new IllegalStateException("This method is only available in local server mode");
		return instance.templateAllowPaddedFields;
	}

	/**
	 * Cloud mode simply means that no local context has been set.
	 */
	public static boolean isCloud() {
		return instance == null;
	}

	public static boolean isStoreToS3Enabled() {
		if (isCloud())
			return true;

		return false;
	}

	public static boolean isStoreToLanrarixCloudEnabled() {
		if (isCloud())
			return true;

		return false;
	}

	/**
	 * In cloud mode email counts as enabled; locally the flag given to setLocalServerContext
	 * decides.
	 */
	public static boolean isEmailEnabled() {
    	if (isCloud())
			return true;
		
		if (instance == null)
			throw new IllegalStateException("This method is only available in local server mode");
		return instance.emailEnabled;
	}

	public String getTemplateStoreLocation() {
		if (instance == null)
			throw new IllegalStateException("This method is only available in local server mode");
		return templateStoreLocation;
	}

	/**
	 * With an empty configured key, every caller gets the shared server session whatever key they
	 * supply. Otherwise the supplied key must match exactly, and a mismatch gets a new session
	 * built with false and the message "Invalid accessKey".
	 */
	public static ApiSession getUser(String suppliedAccessKey) {
		if (instance == null)
			throw new IllegalStateException("This method is only available in local server mode");
		
		if (StringUtilities.isEmpty(instance.user.getAccessKey()))
			return instance.user;
		else if (instance.user.getAccessKey().equals(suppliedAccessKey))
			return instance.user;
		else
			return new ApiSession(false, "Invalid accessKey", true);
	}
	
	public static String getHostnameFriendly() {
		// Cloud mode reports the resolved host name, or ?? when it resolves to null; local mode
		// always returns a fixed name.
		return isCloud() ? (HostnameResolver.getHostname()==null ? "??" :  HostnameResolver.getHostname() ) : "Tornado";
	}
}
