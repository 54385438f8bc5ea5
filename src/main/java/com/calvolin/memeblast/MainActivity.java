/*
 * Starts the Cordova host activity: once the base activity is set up, it loads the configured
 * launch page into its web view.
 */
package com.calvolin.memeblast;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set by <content src="..."/> in config.xml; loading it starts Cordova and its plugins
        loadUrl(launchUrl);
    }
}
