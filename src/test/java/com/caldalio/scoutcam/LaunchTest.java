/*
 * Finds the launcher activity through the package manager's launch intent rather than by class
 * name, and builds it with that intent. It then checks that the content view's background is the
 * splash drawable. Finally it moves the main looper's clock two seconds and expects the recorder
 * to be the next started activity and the splash to be finishing.
 */
package com.caldalio.scoutcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.caldalio.scoutcam.activity.VideoRecorderActivity;

import host.HostTestRunner;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start, as the launcher runs it: the manifest's launcher activity shows the splash,
 * and after 2 s the recorder is started and the splash finishes. README's start command runs this.
 */
@RunWith(HostTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherShowsSplashThenStartsRecorder() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// asSubclass throws if the manifest's launcher class is not an Activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);

		ActivityController<? extends Activity> splash = Robolectric.buildActivity(launcher, launch).setup();
		View content = ((ViewGroup) splash.get().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(R.drawable.splash_bg, shadowOf(content.getBackground()).getCreatedFromResId());
		System.out.println("start: " + launcher.getSimpleName() + " shows the splash");

		// Nothing may be started before the delay has run.
		assertEquals(null, shadowOf(splash.get()).peekNextStartedActivity());
		// Only the looper's clock moves and no real time passes, so the recorder starts only if
		// its start was posted as a delayed main-thread message.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(VideoRecorderActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.get().isFinishing());
		System.out.println("start: after 2 s " + next.getComponent().getShortClassName()
				+ " is started and the splash has finished");
	}
}
