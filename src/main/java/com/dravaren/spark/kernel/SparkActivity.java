/*
 * Hosts the native engine: it loads the native library once, builds a Kernel and a GooglePlay
 * helper in onCreate, and forwards each lifecycle, permission, activity-result and saved-state
 * callback to them. Start and resume reach the helpers after the superclass call, while pause,
 * stop and destroy reach them before it.
 */
package com.dravaren.spark.kernel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravaren.featurepack.google.GooglePlay;

public class SparkActivity extends Activity {
	private Kernel m_Kernel = null;
	private GooglePlay m_GooglePlay = null;

	static {
		// Runs when the class is first loaded, ahead of onCreate, so the library is present before
		// the Kernel is built.
		System.loadLibrary("spark");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_Kernel = new Kernel(this);
		// savedInstanceState is null on a first launch and is passed on as is.
		m_GooglePlay = new GooglePlay(this, savedInstanceState);
		m_Kernel.getSplashScreen().showSplashScreen();
	}

	public GooglePlay getGooglePlay() {
		return m_GooglePlay;
	}

	@Override
	protected void onStart() {
		super.onStart();
		m_Kernel.start();
		m_GooglePlay.start();
	}

	@Override
	protected void onStop() {
		m_Kernel.stop();
		m_GooglePlay.stop();
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_Kernel.resume();
		m_GooglePlay.resume();
	}

	@Override
	protected void onPause() {
		m_Kernel.pause();
		m_GooglePlay.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		m_Kernel.destroy();
		m_GooglePlay.destroy();
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Permission results go only to the Kernel, and activity results only to GooglePlay.
		m_Kernel.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		m_GooglePlay.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		m_GooglePlay.onSaveInstanceState(outState);
	}
}
