/*
 * Checks that the launcher intent resolves to Intro on the TomsManager application. It also checks
 * that Intro, once its splash is gone, shows its sign-up and sign-in views. Backend.end runs after
 * each test.
 */
package net.pelvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;

import net.pelvador.act.Intro;
import net.pelvador.app.TomsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void tearDown() throws InterruptedException {
		Backend.end();
	}

	@Test
	public void launcherOpensIntroWithSignUpAndSignIn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof TomsManager);

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(launch, 0);
		// The launcher category in the manifest must point at Intro.
		assertEquals(Intro.class.getName(), info.activityInfo.name);

		Activity intro = Robolectric.buildActivity(Intro.class, launch).setup().get();
		View splash = intro.findViewById(R.id.intro);
		// Checks up to 100 times, 100 ms apart, about 10 seconds in all. The main looper runs
		// between checks so the splash's posted work can hide it.
		for (int i = 0; i < 100 && splash.getVisibility() != View.GONE; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails here if the splash is still showing when the loop gives up.
		assertEquals(View.GONE, splash.getVisibility());
		assertTrue(intro.findViewById(R.id.signup).isShown());
		assertTrue(intro.findViewById(R.id.signin).isShown());
	}
}
