/*
 * Initializes the Parse SDK once when the app process starts, using the application ID, client key
 * and server URL from string resources.
 */
package kr.co.obririo.obririo;

import android.app.Application;

import com.parse.Parse;

public class ObririoApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_application_id))
				.clientKey(getString(R.string.parse_client_key))
				.server(getString(R.string.parse_server))
				.build());
	}
}
