/*
 * Builds an explicit Intent for an activity class from the stored context, optionally adds extras,
 * and starts it. Subclasses use these protected methods to open the screens.
 */
package com.caldalio.scoutcam.mediator;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Holds the context that starts the app's screens.
 */
public class ContextMediator {

	private Context context;

	public ContextMediator(Context context) {
		this.context = context;
	}

	protected void startActivity(Class<?> activityClass) {
		// Same as passing null extras, so the started screen gets none.
		startActivity(activityClass, null);
	}

	/**
	 * The bundle, when given, becomes the started screen's extras.
	 */
	protected void startActivity(Class<?> activityClass, Bundle extras) {
		Intent intent = new Intent(context, activityClass);
		if (extras != null) {
			intent.putExtras(extras);
		}
		context.startActivity(intent);
	}
}
