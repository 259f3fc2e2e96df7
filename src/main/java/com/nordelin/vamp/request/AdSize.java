package com.nordelin.vamp.request;

import java.io.Serializable;
import java.net.URL;

/**
 * Holds the settings that the ad response's headers give: sound on or off, skip offset, error URL
 * and refresh time.
 */
public class AdSize implements Serializable {

	/**
	 * Until a setter runs, sound is off, skip offset and refresh time are -1 and the error URL is
	 * null, all meaning unset.
	 */
	private boolean soundEnabled = false;
	private int skipOffset = -1;
	/**
	 * URL is Serializable, so the whole object can be serialized with its url.
	 */
	private URL errorUrl = null;
	private int refreshTime = -1;
	
	/**
     * Default constructor.
     */
	public AdSize() {
		
	}

	/**
	 * Sets the skip offset of the ad.
	 * 
	 * @param skipOffset the skip offset of the ad
	 */
	public void setSkipOffset(final int skipOffset) {
		this.skipOffset = skipOffset;
	}

	/**
	 * Sets the error URL of the ad.
	 * 
	 * @param url the URL
	 */
	public void setErrorUrl(final URL errorUrl) {
		this.errorUrl = errorUrl;
	}

	/**
	 * Sets whether the ad's sound is on.
	 * 
	 * @param soundEnabled sound off if false.
	 */
	public void setSoundEnabled(final boolean soundEnabled) {
		this.soundEnabled = soundEnabled;
	}

	/**
	 * Checks if the ad's sound is on.
	 * @return soundEnabled.
	 */
	public boolean isSoundEnabled() {
		return soundEnabled;
	}

	/**
	 * Sets the refresh time of the ad.
	 * @param refreshTime the refresh time of the ad.
	 */
	public void setRefreshTime(final int refreshTime) {
		this.refreshTime = refreshTime;
	}
}
