/*
 * Starts the Cordova web app by loading the configured launch URL once the base activity has been
 * created.
 */
package com.lorroren.iMurshid;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

                loadUrl (launchUrl) ;
	}
}
