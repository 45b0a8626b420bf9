/*
 * Robolectric tests of the Globe purchase run from the test screen. globe() selects Globe and
 * listens for completed, failed and cancelled results; a buy then signs in through a web page,
 * asks for the backend password and charges. The tests cover stored paid and unpaid charges,
 * holding or cancelling the sign-in page, cleared credentials after a refused token, a refused
 * second purchase, and distinct reference numbers.
 */
package com.cylanix.payment.globe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.cylanix.appps.ApppsMainActivity;
import com.cylanix.payment.notifications.AgiPaymentNotification;
import com.cylanix.payment.notifications.AgiPaymentNotificationCenter;
import com.pelvovex.sagoexpress.App;

import java.util.List;
import java.util.Map;

import standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Globe purchase, from the test screen. */
@RunWith(RobolectricTestRunner.class)
public class GlobePurchaseTest {

	/**
	 * A buy from a fresh subscriber: the new password secret1 is set and entered after the
	 * sign-in.
	 */
	private static final String[] BUY_AS_NEW_SUBSCRIBER = { "agiappps_main_button_buy", "agiappps_password_textbox=secret1",
			"agiappps_password_button_enter" };

	private App globe() throws Exception {
		App app = new App(null).launch("ApppsMainActivity").steps("agiappps_main_button_start", "agiappps_selectpayment_buttonglobe");
		app.hear("AGI_PURCHASE_COMPLETED", "AGI_PURCHASE_FAILED", "AGI_PURCHASE_CANCELLED");
		return app;
	}

	@Test
	public void aPaidPurchaseCompletesAndIsStored() throws Exception {
		App app = globe();
		// Without setPaid(true) the server's charge fails for lack of balance.
		app.server.setPaid(true);
		app.steps(BUY_AS_NEW_SUBSCRIBER);

		assertEquals(1, app.heard.size());
		// The completed result is pipe-separated: item name, number, amount 1.00, an eleven-digit
		// reference starting 7788, and a 36-character id of hex digits and dashes.
		assertTrue(app.heard.get(0), app.heard.get(0).matches("AGI_PURCHASE_COMPLETED acme test item\\|9171234567\\|1.00\\|7788\\d{7}\\|[-0-9a-f]{36}"));
		Map<String, String> transaction = app.server.transactions().get(0);
		// A paid transaction is stored with status 1, charge 1.0 and telco 1; an unpaid one with
		// status 0 and charge 0.0.
		assertEquals("1", transaction.get("status"));
		assertEquals("1.0", transaction.get("charge"));
		assertEquals("1", transaction.get("telco"));
		assertTrue(app.front() instanceof ApppsMainActivity);
		assertTrue(App.logged("PAYMENT COMPLETED"));
	}

	@Test
	public void anUnpaidPurchaseFailsAndIsStoredAsFailed() throws Exception {
		App app = globe();
		app.steps(BUY_AS_NEW_SUBSCRIBER);

		assertEquals(1, app.heard.size());
		assertTrue(app.heard.get(0).startsWith("AGI_PURCHASE_FAILED Globe Purchasing Failed."));
		assertTrue(App.logged("PAYMENT FAILED"));
		Map<String, String> transaction = app.server.transactions().get(0);
		assertEquals("0", transaction.get("status"));
		assertEquals("0.0", transaction.get("charge"));
		assertEquals("1", transaction.get("telco"));
		assertTrue(transaction.get("transnotes").contains("not enough balance"));
	}

	@Test
	public void aLinkInsideTheSignInPageKeepsItOpenUntilTheRedirectWithTheCode() throws Exception {
		App app = globe();
		// With followPages off, the sign-in page stays loaded until the test lets it go on.
		app.followPages = false;
		app.steps("agiappps_main_button_buy");
		WebView web = (WebView) app.view("globe_authentication_webview");
		// shouldOverrideUrlLoading returning false lets a link inside the sign-in page load in the
		// web view without ending the sign-in.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, StandInServer.BASE + "/globe/signin?page=pin"));
		app.settle();
		assertEquals("AgiPaymentGlobeAuthActivity", app.front().getClass().getSimpleName());
		assertTrue(app.heard.isEmpty());

		app.followPages = true;
		// Once pages are followed again, the sign-in reaches its redirect with the code and the
		// password screen opens.
		app.settle();
		assertEquals("AgiApppsPasswordActivity", app.front().getClass().getSimpleName());
	}

	@Test
	public void aFinishedSignInPageHearsNoMoreSms() throws Exception {
		App app = globe();
		app.steps(BUY_AS_NEW_SUBSCRIBER);
		// A Globe SMS notice posted after the sign-in page has closed must not be logged as
		// received.
		AgiPaymentNotificationCenter.defaultCenter().postNotification(AgiPaymentNotification.notificationWithName("GLOBE_SMS_RECEIVED", "PIN 1234"), 0);
		assertFalse(App.logged("SMS RECEIVED"));
	}

	@Test
	public void backOnTheSignInPageCancelsAndANewPurchaseCanStart() throws Exception {
		App app = globe();
		app.followPages = false;
		app.steps("agiappps_main_button_buy");
		assertEquals("AgiPaymentGlobeAuthActivity", app.front().getClass().getSimpleName());

		app.steps("back");
		assertEquals(List.of("AGI_PURCHASE_CANCELLED GLOBE Authorization cancelled."), app.heard);
		assertTrue(app.front() instanceof ApppsMainActivity);
		assertTrue(app.server.transactions().isEmpty());

		app.followPages = true;
		app.steps(BUY_AS_NEW_SUBSCRIBER);
		assertTrue(app.heard.get(1).startsWith("AGI_PURCHASE_FAILED"));
	}

	@Test
	public void anInvalidAccessTokenClearsTheCredentialsSoTheNextPurchaseSignsInAgain() throws Exception {
		App app = globe();
		app.steps(BUY_AS_NEW_SUBSCRIBER);
		AgiGlobeData data = AgiPaymentGlobeManager.getInstance().getGlobeData();
		assertTrue(data.isPurchasingReady());

		// After server.reset the stored token is refused as invalid, and the Globe data falls back
		// to its default token and number, so purchasing is no longer ready.
		app.server.reset();
		app.followPages = false;
		app.steps("agiappps_main_button_buy", "agiappps_password_textbox=secret1", "agiappps_password_button_enter");
		assertTrue(app.heard.get(1), app.heard.get(1).contains("Invalid access_token"));
		assertFalse(data.isPurchasingReady());
		assertEquals("default_token", data.getAccessToken());
		assertEquals(AgiGlobeData.DEFAULT_MOBILE, data.getMobileNumber());

		app.steps("agiappps_main_button_buy");
		// With the credentials cleared, the next buy opens the sign-in page again.
		assertEquals("AgiPaymentGlobeAuthActivity", app.front().getClass().getSimpleName());
	}

	@Test
	public void aSecondPurchaseWhileOneRunsIsRefused() throws Exception {
		App app = globe();
		app.steps("agiappps_main_button_buy");
		assertEquals("AgiApppsPasswordActivity", app.front().getClass().getSimpleName());

		// A second purchaseItem while the first waits at the password screen shows a toast, and
		// the item cost stays 1.0 from the first.
		AgiPaymentGlobeManager.getInstance().purchaseItem("gem", 20);
		app.settle();
		assertEquals("Cannot start a new purchase while processing acme test item", ShadowToast.getTextOfLatestToast());
		assertEquals("AgiApppsPasswordActivity", app.front().getClass().getSimpleName());
		assertEquals("1.0", AgiPaymentGlobeManager.getInstance().getGlobeData().getItemCost());
	}

	@Test
	public void referenceNumbersStartWithTheShortCodeAndDifferFromChargeToCharge() throws Exception {
		App app = globe();
		app.server.setPaid(true);
		app.steps(BUY_AS_NEW_SUBSCRIBER);
		app.steps("agiappps_main_button_buy", "agiappps_password_textbox=secret1", "agiappps_password_button_enter");

		// The fourth pipe field of each result is its reference number.
		String first = app.heard.get(0).split("\\|")[3];
		String second = app.heard.get(1).split("\\|")[3];
		assertTrue(first, first.matches("7788\\d{7}"));
		assertTrue(second, second.matches("7788\\d{7}"));
		// Two charges in quick succession must still get different reference numbers.
		assertNotEquals(first, second);
	}
}
