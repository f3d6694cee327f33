package com.obbevio.mobileapp.feature.common.realmdb;

/**
 * A server path whose JSON fills a Realm database; keeps the ETag of its last download.
 */
public class SyncEndpoint {

	private final String name;

	private final String path;

	private final boolean requiresCookie;

	private String etag;

	public SyncEndpoint(String name, String path, boolean requiresCookie) {
		this.name = name;
		this.path = path;
		this.requiresCookie = requiresCookie;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public String getEtag() {
		return etag;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}

	/**
	 * Whether the download sends the WebView's cookies.
	 */
	public boolean requiresCookie() {
		return requiresCookie;
	}
}
