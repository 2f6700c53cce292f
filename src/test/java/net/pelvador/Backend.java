package net.pelvador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import net.pelvador.act.Intro;
import net.pelvador.act.Main;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsSettings.SettingKey;
import net.pelvador.obj.TomsActivity;
import net.pelvador.obj.TomsFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.server.StubServer;

/**
 * The replacement backend (stubs/server) in the test JVM, and the app's own joins followed step by
 * step: reset() before each test, end() after it.
 */
public final class Backend {

	private static final long TIMEOUT = 15000;
	/** Holds how to stop the server across Robolectric's class loaders, which each load this class anew. */
	private static final String RUNNING = "stub.server.stop";

	private static StubServer server;

	/** The server, started on first use. */
	public static synchronized StubServer server() throws Exception {
		if (server == null) {
			Object running = System.getProperties().get(RUNNING);
			if (running instanceof Runnable)
				((Runnable) running).run();
			server = new StubServer();
			server.start();
			System.getProperties().put(RUNNING, (Runnable) server::stop);
		}
		return server;
	}

	/**
	 * Seed data back in the server, and the app given every permission it asks for. The lock flag that TomsActivity
	 * reads when its class loads is read again, as in a new process (the tests share one).
	 */
	public static StubServer reset() throws Exception {
		server().reset();
		TomsActivity.passcodeLock = TomsManager.passcodeLock;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		return server;
	}

	/**
	 * Waits, the test's environment still up, until the AsyncTasks the app queued have finished (idle on two checks in a
	 * row, the main looper run between them), then ends the app's session, so nothing of it reaches the next test.
	 */
	public static void end() throws InterruptedException {
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int[] idleChecks = {0};
		waitFor("the app's AsyncTasks", () -> (idleChecks[0] = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() ? idleChecks[0] + 1 : 0) > 1);
		TomsManager.finish();
	}

	/** Runs the main looper until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("waited in vain for " + what);
			Thread.sleep(10);
		}
	}

	/** The next intent the app starts, once it starts one. */
	public static Intent nextStarted() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		waitFor("a started activity", () -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	/** The activity the app starts next, made from its intent and set up. */
	public static <T extends Activity> ActivityController<T> next(Class<T> type) throws InterruptedException {
		Intent intent = nextStarted();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** Hands the next intent the app starts to that running activity of its class: paused, onNewIntent, resumed. */
	public static <T extends Activity> T deliver(ActivityController<T> running) throws InterruptedException {
		Intent intent = nextStarted();
		assertEquals(running.get().getClass().getName(), intent.getComponent().getClassName());
		return running.pause().newIntent(intent).resume().get();
	}

	/** The app as its launcher starts it. */
	public static ActivityController<Intro> launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		launch.setClassName(app, app.getPackageManager().resolveActivity(launch, 0).activityInfo.name);
		return Robolectric.buildActivity(Intro.class, launch).setup();
	}

	/** A member signed in with the stored account, as the app does when it starts with one. */
	public static void signIn(String email, String password) throws InterruptedException {
		TomsManager.getSettings().set(SettingKey.Email, email);
		TomsManager.getSettings().set(SettingKey.Password, password);
		TomsManager.start();
		TomsManager.connect();
		waitFor("sign-in of " + email, () -> TomsManager.signedIn() && TomsManager.me.nickname != null);
	}

	/** The app started with that member's stored account: Intro signs in and opens Main, which shows its first menu screen. */
	public static ActivityController<Main> main(String email, String password) throws InterruptedException {
		TomsManager.getSettings().set(SettingKey.Email, email);
		TomsManager.getSettings().set(SettingKey.Password, password);
		ActivityController<Intro> intro = launch();
		waitFor("sign-in of " + email, TomsManager::signedIn);
		deliver(intro);
		ActivityController<Main> main = next(Main.class);
		waitFor("Main's first screen", () -> Main.getCurrentBackStack() != null && Main.getCurrentBackStack().getActivity() == main.get());
		return main;
	}

	/** Picks the entry of Main's navigation menu named as in R.menu.menu (titleCondensed), and returns the screen it opens. */
	public static TomsFragment open(Main main, String name) throws InterruptedException {
		entry(main, name).performClick();
		waitFor("the screen of " + name, () -> Main.getCurrentBackStack() != null && Main.getCurrentBackStack().getClass().getSimpleName().equals(name));
		return Main.getCurrentBackStack();
	}

	/** The button of an entry of Main's navigation menu, its list scrolled until it shows. */
	public static View entry(Main main, String name) {
		ListView menu = (ListView) main.findViewById(R.id.menu);
		View entry = menu.findViewWithTag(name);
		for (int i = 0; entry == null && i < menu.getCount(); i++) {
			menu.setSelection(i);
			shadowOf(Looper.getMainLooper()).idle();
			entry = menu.findViewWithTag(name);
		}
		return entry;
	}
}
