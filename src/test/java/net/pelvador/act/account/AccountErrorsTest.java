/*
 * Checks what the account screens refuse. Some refusals are caught locally before any request, and
 * others come back from the stub server. Most are shown as a toast, after which the test confirms
 * the screen stayed open and nothing was stored, sent or signed in. A pending member is instead
 * routed through SignUpPending to SignUp2. The screen helpers signInScreen and type come from
 * AccountTest.
 */
package net.pelvador.act.account;

import static net.pelvador.Backend.deliver;
import static net.pelvador.Backend.launch;
import static net.pelvador.Backend.next;
import static net.pelvador.Backend.waitFor;
import static net.pelvador.act.account.AccountTest.signInScreen;
import static net.pelvador.act.account.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import net.pelvador.Backend;
import net.pelvador.R;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsSettings.SettingKey;
import net.pelvador.app.TomsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

/** What the account screens and the backend refuse, and how the app shows it. */
@RunWith(RobolectricTestRunner.class)
public class AccountErrorsTest {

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
	public void signUpRefusesAnEmptyEmailAndOneAlreadyInUse() throws Exception {
		launch().get().findViewById(R.id.signup).performClick();
		SignUp1 signUp1 = next(SignUp1.class).get();
		type(signUp1, R.id.nickname, "Mina again");
		type(signUp1, R.id.password, "mina-pass-2");
		type(signUp1, R.id.password2, "mina-pass-2");
		// All three consent boxes are ticked, so only the email can cause the refusal.
		for (int box : new int[] { R.id.signup_terms_of_use, R.id.signup_privacy_policy, R.id.signup_location_privacy })
			((CheckBox) signUp1.findViewById(box)).setChecked(true);

		// With the email field empty the check is local, so the toast is already there without
		// waiting.
		signUp1.findViewById(R.id.signup).performClick();
		assertEquals(signUp1.getString(R.string.err_signup_email_null), ShadowToast.getTextOfLatestToast());

		type(signUp1, R.id.email, "mina@example.com");
		// Only the server finds the duplicate, so this toast is awaited. The existing member's
		// nickname shows that the record was not overwritten.
		signUp1.findViewById(R.id.signup).performClick();
		String duplicated = signUp1.getString(R.string.err_signup_email_duplicated);
		waitFor("the refusal", () -> duplicated.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(signUp1.isFinishing());
		assertEquals("Mina", server.store.member("mina@example.com").data.getString("NN"));
	}

	@Test
	public void signInShowsAWrongPasswordAndSendsAPendingMemberToWait() throws Exception {
		launch().get().findViewById(R.id.signin).performClick();
		ActivityController<SignIn> signIn = next(SignIn.class);
		type(signIn.get(), R.id.id, "mina@example.com");
		type(signIn.get(), R.id.password, "not-her-password");
		signIn.get().findViewById(R.id.signin).performClick();
		// The reply reaches the screen through Backend.deliver before its toast is read.
		deliver(signIn);
		assertEquals(signIn.get().getString(R.string.err_signin_password), ShadowToast.getTextOfLatestToast());
		assertFalse(TomsManager.signedIn());
		// A failed sign-in must not leave the typed password in the stored settings.
		assertTrue(TomsUtil.isNullOrEmpty(TomsManager.getSettings().get(SettingKey.Password)));

		// This account leads to SignUpPending rather than Main.
		type(signIn.get(), R.id.id, "jun@example.com");
		type(signIn.get(), R.id.password, "jun-pass-1");
		signIn.get().findViewById(R.id.signin).performClick();
		deliver(signIn);
		// The pending screen's root layout is taken from the content view, and its last child
		// continues to SignUp2, which shows the member's nickname already filled in.
		ViewGroup pending = (ViewGroup) ((ViewGroup) next(SignUpPending.class).get().findViewById(android.R.id.content)).getChildAt(0);
		pending.getChildAt(pending.getChildCount() - 1).performClick();
		SignUp2 signUp2 = next(SignUp2.class).get();
		assertEquals("Jun", ((EditText) signUp2.findViewById(R.id.nickname)).getText().toString());
		assertFalse(TomsManager.signedIn());
	}

	@Test
	public void passwordOfAnUnknownEmailIsRefused() throws Exception {
		signInScreen().findViewById(R.id.forgot_password).performClick();
		SignInPassword password = next(SignInPassword.class).get();
		type(password, R.id.email, "nobody@example.com");
		password.findViewById(R.id.send_password).performClick();

		String unknown = password.getString(R.string.err_signin_email_unknown);
		waitFor("the refusal", () -> unknown.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(password.isFinishing());
		// An unknown address must leave the store's mail list empty.
		assertTrue(server.store.mails.isEmpty());
	}

	@Test
	public void questionShorterThanTheFormAllowsIsNotSent() throws Exception {
		signInScreen().findViewById(R.id.signin_qna).performClick();
		SignInQnA qna = next(SignInQnA.class).get();
		type(qna, R.id.qna_email, "guest@example.com");
		// The four-letter message is refused by the form itself, so the server's question list
		// stays empty.
		type(qna, R.id.qna_message, "Help");
		type(qna, R.id.qna_replyto, "guest@example.com");
		qna.findViewById(R.id.qna_submit).performClick();

		assertEquals(qna.getString(R.string.err_settings_qna_message), ShadowToast.getTextOfLatestToast());
		assertFalse(qna.isFinishing());
		assertTrue(server.store.questions.isEmpty());
	}
}
