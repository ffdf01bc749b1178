/*
 * Keeps a static map from controller name to factory; create looks the name up and calls that
 * factory's create, and returns null for a name that was never registered.
 */
package com.velmenex.sdk;

import android.util.Log;

import java.util.HashMap;

public abstract class ControllerFactory {

	private static final String TAG = "ControllerFactory";

	static HashMap<String, ControllerFactory> mFactories = new HashMap<String, ControllerFactory>();
	
	public static void registerFactory(String controller, ControllerFactory factory) {
		Log.i(TAG, "Registering controller factory: " + controller);
		// Registering a name again replaces the earlier factory.
		mFactories.put(controller, factory);
	}
	
	public static Controller create(String controller, ShellActivity context) {
		if (!mFactories.containsKey(controller)) {
			return null;
		}
		ControllerFactory factory = mFactories.get(controller);
		return factory.create(context);
	}
	
	abstract Controller create(ShellActivity context);


}
