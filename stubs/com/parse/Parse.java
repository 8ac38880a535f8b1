// Stand-in for the Parse Android SDK's Parse entry point (com.parse, not served by any registry):
// keeps the application id, the server URL and the local datastore switch that the app's start-up
// code hands over. The system property "parse.server" or the environment variable
// PARSE_SERVER_URL, when set, replaces the server URL that the code names (so that runs can point
// at a parse-server on this machine).
package com.parse;

import android.content.Context;

public class Parse {
	private static Context context;
	private static boolean localDatastoreEnabled;
	private static String applicationId;
	private static String server;

	public static void enableLocalDatastore(Context context) {
		Parse.context = context.getApplicationContext();
		localDatastoreEnabled = true;
	}

	public static void initialize(Configuration configuration) {
		context = configuration.context;
		applicationId = configuration.applicationId;
		localDatastoreEnabled |= configuration.localDataStoreEnabled;
		String url = System.getProperty("parse.server");
		if (url == null || url.isEmpty())
			url = System.getenv("PARSE_SERVER_URL");
		if (url == null || url.isEmpty())
			url = configuration.server;
		if (url == null)
			throw new IllegalArgumentException("No Parse server URL");
		server = url.endsWith("/") ? url : url + "/";
	}

	static boolean isLocalDatastoreEnabled() {
		return localDatastoreEnabled;
	}

	/** The application context, or null before enableLocalDatastore or initialize. */
	static Context getContext() {
		return context;
	}

	static String getApplicationId() {
		return applicationId;
	}

	static String getServer() {
		if (server == null)
			throw new IllegalStateException("Parse is not initialized");
		return server;
	}

	public static final class Configuration {
		final Context context;
		final String applicationId;
		final String server;
		final boolean localDataStoreEnabled;

		private Configuration(Builder builder) {
			context = builder.context;
			applicationId = builder.applicationId;
			server = builder.server;
			localDataStoreEnabled = builder.localDataStoreEnabled;
		}

		public static final class Builder {
			private final Context context;
			private String applicationId;
			private String server;
			private boolean localDataStoreEnabled;

			public Builder(Context context) {
				this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
			}

			public Builder applicationId(String applicationId) {
				this.applicationId = applicationId;
				return this;
			}

			public Builder server(String server) {
				this.server = server;
				return this;
			}

			public Builder enableLocalDataStore() {
				localDataStoreEnabled = true;
				return this;
			}

			public Configuration build() {
				return new Configuration(this);
			}
		}
	}
}
