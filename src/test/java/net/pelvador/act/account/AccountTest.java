/*
 * Runs the account flows end to end from Intro against the stub server: sign-up with a profile
 * photo, and sign-in followed by automatic sign-in from the stored account on the next launch. It
 * also covers a new-password mail and a support question. Screens are reached by clicking and then
 * picking up the next started activity with Backend.next. Server effects are read back from the
 * store. signInScreen and type are package-level helpers that the error tests reuse.
 */
package net.pelvador.act.account;

import static net.pelvador.Backend.deliver;
import static net.pelvador.Backend.launch;
import static net.pelvador.Backend.next;
import static net.pelvador.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import net.pelvador.Backend;
import net.pelvador.R;
import net.pelvador.act.Intro;
import net.pelvador.act.Main;
import net.pelvador.app.TomsManager;
import net.pelvador.io.ImageManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import stub.server.Member;
import stub.server.StubServer;

/** The account jobs from the app's start, against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = Backend.reset();
	}

	@After
	public void tearDown() throws InterruptedException {
		Backend.end();
	}

	@Test
	public void signUpWithAPhotoEndsSignedInOnMain() throws Exception {
		ActivityController<Intro> intro = launch();
		intro.get().findViewById(R.id.signup).performClick();

		SignUp1 signUp1 = next(SignUp1.class).get();
		type(signUp1, R.id.email, "noah@example.com");
		type(signUp1, R.id.nickname, "Noah");
		type(signUp1, R.id.password, "noah-pass-1");
		type(signUp1, R.id.password2, "noah-pass-1");
		// All consent boxes are ticked so sign-up can proceed.
		for (int box : new int[] { R.id.signup_terms_of_use, R.id.signup_privacy_policy, R.id.signup_location_privacy })
			((CheckBox) signUp1.findViewById(box)).setChecked(true);
		signUp1.findViewById(R.id.signup).performClick();

		ActivityController<SignUp2> signUp2 = next(SignUp2.class);
		SignUp2 screen = signUp2.get();
		screen.findViewById(R.id.photo).performClick();
		// Choosing the gallery item from the photo's context menu starts a picker whose output
		// extra names the file the app will read.
		screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.menu_gallery));
		Intent picker = Backend.nextStarted();
		Uri picked = picker.getParcelableExtra("output");
		// A 320 by 240 PNG is written at that path before the result comes back, so the app finds
		// a real image when it reads the file.
		ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", new File(picked.getPath()));
		shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent());
		type(screen, R.id.aboutme, "Hello there.");
		screen.findViewById(R.id.signup).performClick();

		// Replies go first to SignUp2, then to Intro, and only then does Main start.
		deliver(signUp2);
		deliver(intro);
		next(Main.class);
		assertTrue(TomsManager.signedIn());
		assertEquals("Noah", TomsManager.me.nickname);
		assertEquals("Hello there.", TomsManager.me.description);
		Member member = server.store.member("noah@example.com");
		assertEquals(Member.ACTIVE, member.state());
		// The photo name the app holds equals the server's PF field, which shows the upload was
		// registered.
		assertEquals(member.data.getString("PF"), TomsManager.me.photo);
		// The thumbnail path serves an image 200 pixels wide although the source was 320, so it is
		// a scaled copy.
		try (InputStream thumb = new URL(ImageManager.getProfilePath("noah@example.com", TomsManager.me.photo, true)).openStream()) {
			assertEquals(200, ImageIO.read(thumb).getWidth());
		}
	}

	@Test
	public void signInReachesMainAndTheStoredAccountSignsInOnTheNextStart() throws Exception {
		ActivityController<Intro> intro = launch();
		intro.get().findViewById(R.id.signin).performClick();

		ActivityController<SignIn> signIn = next(SignIn.class);
		type(signIn.get(), R.id.id, "mina@example.com");
		type(signIn.get(), R.id.password, "mina-pass-1");
		signIn.get().findViewById(R.id.signin).performClick();
		deliver(signIn);
		// Main is destroyed at once, so the nickname and the twelve billing items must already
		// have been loaded during sign-in.
		next(Main.class).destroy();
		assertEquals("Mina", TomsManager.me.nickname);
		assertEquals(12, TomsManager.billingItems.size());

		// A second launch with nothing typed must sign in from the stored account and reach Main.
		intro.destroy();
		intro = launch();
		waitFor("the stored account signed in", TomsManager::signedIn);
		deliver(intro);
		next(Main.class);
		assertEquals("mina@example.com", TomsManager.me.email);
	}

	@Test
	public void passwordRequestMailsANewPassword() throws Exception {
		SignIn signIn = signInScreen();
		signIn.findViewById(R.id.forgot_password).performClick();

		SignInPassword password = next(SignInPassword.class).get();
		type(password, R.id.email, "mina@example.com");
		password.findViewById(R.id.send_password).performClick();

		// The screen finishes once the mail is sent. The mail goes to the typed address, and its
		// text ends with the member's new password on the server.
		waitFor("the mail sent", password::isFinishing);
		assertEquals(password.getString(R.string.settings_password_email_sent), ShadowToast.getTextOfLatestToast());
		JSONObject mail = server.store.mails.get(0);
		assertEquals("mina@example.com", mail.getString("to"));
		assertTrue(mail.getString("text").endsWith(server.store.member("mina@example.com").password()));
	}

	@Test
	public void supportQuestionReachesTheServer() throws Exception {
		SignIn signIn = signInScreen();
		signIn.findViewById(R.id.signin_qna).performClick();

		SignInQnA qna = next(SignInQnA.class).get();
		type(qna, R.id.qna_email, "guest@example.com");
		type(qna, R.id.qna_message, "How do I change my nickname?");
		type(qna, R.id.qna_replyto, "guest@example.com");
		qna.findViewById(R.id.qna_submit).performClick();

		waitFor("the question sent", qna::isFinishing);
		assertEquals(qna.getString(R.string.msg_settings_qna), ShadowToast.getTextOfLatestToast());
		// The message arrives under the MS field of the stored question.
		assertEquals("How do I change my nickname?", server.store.questions.get(0).getString("MS"));
	}

	/** Intro, then its sign-in button. */
	static SignIn signInScreen() throws Exception {
		launch().get().findViewById(R.id.signin).performClick();
		return next(SignIn.class).get();
	}

	/**
	 * Sets the text directly, without key events. The cast throws if the id is not an EditText.
	 */
	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}
}
