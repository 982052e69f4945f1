/*
 * Builds one OkHttpClient with default settings when the class loads, so every caller shares its
 * connection pool and threads.
 */
package rs.lib.mp.http;

import okhttp3.OkHttpClient;

/**
 * The one OkHttpClient that all requests share.
 */
public final class HttpClientProvider {
	public static final HttpClientProvider INSTANCE = new HttpClientProvider();
	private final OkHttpClient client = new OkHttpClient();

	private HttpClientProvider() {
	}

	public final OkHttpClient getClient() {
		return this.client;
	}
}
