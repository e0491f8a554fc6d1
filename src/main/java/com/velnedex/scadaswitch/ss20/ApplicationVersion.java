package com.velnedex.scadaswitch.ss20;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The GUI's own version as major.minor.patch, shown in the startup log line and the About dialog.
 */
public class ApplicationVersion {
	private static final Logger logger = LogManager.getLogger(ApplicationVersion.class);

	private final int major;
	private final int minor;
	private final int patch;

	public ApplicationVersion(int major, int minor, int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	/**
	 * For example 1.1.2.
	 */
	public String getFullVersion() {
		return major + "." + minor + "." + patch;
	}
}
