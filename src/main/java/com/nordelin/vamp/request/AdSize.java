package com.nordelin.vamp.request;

import java.io.Serializable;
import java.net.URL;

/**
 * Holds the size, URL and enabled state of an ad.
 */
public class AdSize implements Serializable {

	/**
	 * Until a setter runs, the ad is disabled, width and height are -1 and url is null, all
	 * meaning unset.
	 */
	private boolean enabled = false;
	private int width = -1;
	/**
	 * URL is Serializable, so the whole object can be serialized with its url.
	 */
	private URL url = null;
	private int height = -1;
	
	/**
     * Default constructor.
     */
	public AdSize() {
		
	}

	/**
	 * Sets the width of the ad.
	 * 
	 * @param width the width of the ad
	 */
	public void setWidth(final int width) {
		this.width = width;
	}

	/**
	 * Sets the URL of the ad.
	 * 
	 * @param url the URL
	 */
	public void setUrl(final URL url) {
		this.url = url;
	}

	/**
	 * Sets whether the ad is enabled.
	 * 
	 * @param enabled disable the ad if false.
	 */
	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Checks if the ad is enabled.
	 * @return enabled.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Sets the height of the ad.
	 * @param height the height of the ad.
	 */
	public void setHeight(final int height) {
		this.height = height;
	}
}
