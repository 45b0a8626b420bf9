/*
 * Robolectric tests of the backend password screen in a Globe purchase. buy() starts the purchase
 * and listens for failed and cancelled results, and reset() takes a known subscriber through a
 * wrong password and a confirmed reset, leaving a new password typed. The tests check the length
 * rule, the HMAC-SHA1 password the server stores, the purchase repeated after a reset, and that
 * back cancels.
 */
package com.cylanix.appps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cylanix.appps.ApppsMainActivity;
import com.cylanix.backend.AgiBackendUtils;
import com.pelvovex.sagoexpress.App;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ACME password screen, in a Globe test purchase. */
@RunWith(RobolectricTestRunner.class)
public class AgiApppsPasswordActivityTest {

	/**
	 * Subscriber number the Globe flow signs in as; both the screen's label and the server's
	 * subscriber record use it.
	 */
	private static final String MOBILE = "9171234567";

	private App buy() throws Exception {
		App app = new App(null).launch("ApppsMainActivity").steps("agiappps_main_button_start", "agiappps_selectpayment_buttonglobe");
		// Listening starts before the buy, so the first result heard is the purchase outcome after
		// the password step.
		app.hear("AGI_PURCHASE_FAILED", "AGI_PURCHASE_CANCELLED");
		return app.steps("agiappps_main_button_buy");
	}

	private static String label(App app) {
		return ((TextView) app.view("agiappps_password_label")).getText().toString();
	}

	private static String storedPassword(App app) {
		return app.server.subscriber("sagoexpress", MOBILE).get("password");
	}

	@Test
	public void aNewSubscriberSetsAPasswordOfMoreThanFourCharacters() throws Exception {
		App app = buy();
		assertEquals("Set an ACME password for " + MOBILE, label(app));

		// Four characters is still refused because the length must exceed 4: abcd fails and abcde
		// is the shortest accepted.
		for (String tooShort : new String[] { "abc", "abcd" }) {
			app.steps("agiappps_password_textbox=" + tooShort, "agiappps_password_button_enter");
			assertEquals("Please enter a password that has more than 4 characters.", label(app));
			assertEquals("AgiApppsPasswordActivity", app.front().getClass().getSimpleName());
		}
		// No subscriber record exists until a password is accepted.
		assertNull(app.server.subscriber("sagoexpress", MOBILE));

		app.steps("agiappps_password_textbox=abcde", "agiappps_password_button_enter");
		assertEquals(AgiBackendUtils.createHmacSha1Code(MOBILE, "abcde"), storedPassword(app));
		assertEquals(1, app.heard.size());
		// The server is not set to paid, so the Globe charge fails after the password is saved,
		// giving exactly one failed result.
		assertTrue(app.heard.get(0).startsWith("AGI_PURCHASE_FAILED Globe Purchasing Failed."));
	}

	/** A known subscriber enters a wrong password, resets it, and is taken back to a new password. */
	private App reset() throws Exception {
		// The first buy registers secret1 for a new subscriber and fails unpaid; the second buy
		// reaches the password screen as a known subscriber.
		App app = buy().steps("agiappps_password_textbox=secret1", "agiappps_password_button_enter", "agiappps_main_button_buy");
		assertEquals("Enter your ACME password for " + MOBILE, label(app));
		assertEquals(View.INVISIBLE, app.view("agiappps_password_resetlayout").getVisibility());

		app.steps("agiappps_password_textbox=wrong1", "agiappps_password_button_enter");
		assertEquals("Wrong password. Enter your ACME password for " + MOBILE, label(app));
		assertEquals(View.VISIBLE, app.view("agiappps_password_resetlayout").getVisibility());

		// "yes" confirms the reset prompt, and the same password screen then asks for a new
		// password.
		app.steps("agiappps_password_button_reset", "yes");
		assertEquals("AgiApppsPasswordActivity", app.front().getClass().getSimpleName());
		return app.steps("agiappps_password_textbox=newpass1");
	}

	@Test
	public void aResetUpdatesThePasswordAndBuysTheSameItemAgain() throws Exception {
		App app = reset().steps("agiappps_password_button_enter");

		assertEquals(AgiBackendUtils.createHmacSha1Code(MOBILE, "newpass1"), storedPassword(app));
		assertTrue(app.front() instanceof ApppsMainActivity);
		// Two transactions: the failed first purchase and the one repeated after the reset, both
		// for the item priced 1.
		assertEquals(2, app.server.transactions().size());
		assertEquals("1", app.server.transactions().get(0).get("itemprice"));
		assertEquals("1", app.server.transactions().get(1).get("itemprice"));
	}

	@Test
	public void theKeyboardsDoneInAResetUpdatesThePassword() throws Exception {
		App app = reset();
		((EditText) app.view("agiappps_password_textbox")).onEditorAction(EditorInfo.IME_ACTION_DONE);
		app.settle();

		assertEquals(AgiBackendUtils.createHmacSha1Code(MOBILE, "newpass1"), storedPassword(app));
		assertTrue(app.front() instanceof ApppsMainActivity);
	}

	@Test
	public void aTouchWithNothingFocusedIsHarmless() throws Exception {
		App app = buy();
		View focused = app.front().getCurrentFocus();
		// With nothing focused, a touch on the scroll layout must leave the screen open rather
		// than fail.
		if (focused != null) focused.clearFocus();
		assertNull(app.front().getCurrentFocus());

		long now = SystemClock.uptimeMillis();
		app.view("agiappps_password_scrolllayout").dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals("AgiApppsPasswordActivity", app.front().getClass().getSimpleName());
	}

	@Test
	public void backCancelsThePurchase() throws Exception {
		App app = buy().steps("back");

		assertEquals(List.of("AGI_PURCHASE_CANCELLED Failed to enter ACME password."), app.heard);
		assertTrue(app.front() instanceof ApppsMainActivity);
		assertTrue(app.server.transactions().isEmpty());
	}
}
