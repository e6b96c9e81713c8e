/*
 * Starts the Cordova activity and loads its launch page; super.onCreate must run first, because
 * that is where launchUrl gets its value.
 */
package com.evritra.raptorclient;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }
}
