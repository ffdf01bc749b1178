package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Bundle;

/**
 * The app's launcher: shows the SplashView while the game loads.
 */
public class AppActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new SplashView(this));
	}
}
