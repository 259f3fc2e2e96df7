/*
 * Selects the ad endpoint in AdRequestBuilder.buildUrl; toString gives the lower-case name.
 */
package com.nordelin.vamp.request;

public enum Environment {
	PRODUCTION("production"),
	TEST("test"),
	DEVELOPMENT("development");
	
	private final String value;
	
	private Environment(String value) {
		this.value = value;
	}
	
	@Override
	public String toString() {
		return value;
	}
}
