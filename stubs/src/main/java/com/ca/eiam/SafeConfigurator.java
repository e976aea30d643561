// Stand-in for the identity/sign-in SDK: loads the client configuration, here the stand-in's
// directory file (users, groups, policies) named by the path given to init.
package com.ca.eiam;

public class SafeConfigurator {

	private static final SafeConfigurator instance = new SafeConfigurator();

	private boolean initialized = false;

	public static SafeConfigurator getInstance() {
		return instance;
	}

	public synchronized boolean isInitialized() {
		return initialized;
	}

	public synchronized void init(String configFile) throws SafeException {
		SafeDirectory.load(configFile);
		initialized = true;
	}
}
