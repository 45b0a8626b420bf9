/*
 * Drives the purchase path behind agiappps_selectpayment_buttonsmart through App: the buy prompt,
 * the web sign-in, the password screen and the charge the server records. Each test starts from
 * smart(), which leaves the main screen ready and listens for the three outcome notifications.
 * Tests then compare the heard messages, the server's transactions and the screen left in front.
 * Some set followPages to false so the WebView stays on its first URL and the test can read it or
 * hand its client a redirect itself. Token lifetimes are steered by writing the token_received
 * preference before a second purchase.
 */
package com.cylanix.payment.smart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import com.cylanix.appps.AgiApppsManager;
import com.cylanix.appps.ApppsMainActivity;
import com.cylanix.payment.notifications.AgiPaymentNotification;
import com.cylanix.payment.notifications.AgiPaymentNotificationCenter;
import com.pelvovex.sagoexpress.App;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The SMART purchase, from the test screen. */
@RunWith(RobolectricTestRunner.class)
public class SmartPurchaseTest {

	/**
	 * Two steps: type secret1 into the password box (the id=text form), then tap enter.
	 */
	private static final String[] PASSWORD = { "agiappps_password_textbox=secret1", "agiappps_password_button_enter" };

	private App smart() throws Exception {
		// The launch and both taps each settle before the next one, so the main payment screen is
		// in front when this returns.
		App app = new App(null).launch("ApppsMainActivity").steps("agiappps_main_button_start", "agiappps_selectpayment_buttonsmart");
		// Listening starts after the taps, so only outcomes of the purchases a test makes land in
		// app.heard.
		app.hear("AGI_PURCHASE_COMPLETED", "AGI_PURCHASE_FAILED", "AGI_PURCHASE_CANCELLED");
		return app;
	}

	@Test
	public void aPaidPurchaseCompletesAndIsStoredWithItsReferenceCodes() throws Exception {
		App app = smart();
		// Without this the server denies the charge, as the next test shows.
		app.server.setPaid(true);
		app.steps("agiappps_main_button_buy", "yes").steps(PASSWORD);

		assertEquals(1, app.heard.size());
		String message = app.heard.get(0);
		// The object is '|'-separated fields, and the last one must be 36 hex digits and dashes.
		assertTrue(message, message.matches("AGI_PURCHASE_COMPLETED acme test item639181234567\\|1\\|1000000001\\|[-0-9a-f]{36}"));
		Map<String, String> transaction = app.server.transactions().get(0);
		assertEquals("1", transaction.get("status"));
		assertEquals("1.0", transaction.get("charge"));
		assertEquals("2", transaction.get("telco"));
		String notes = transaction.get("transnotes");
		assertTrue(notes, notes.contains("\"referencecode\":\"1000000001\""));
		// split("\\|")[3] is the fourth field, the 36-character code, which must also be stored as
		// serverreferencecode in the transaction notes.
		assertTrue(notes.contains("\"serverreferencecode\":\"" + message.split("\\|")[3] + "\""));
		assertTrue(notes.contains("\"message\":\"success\""));
		assertTrue(app.front() instanceof ApppsMainActivity);
	}

	@Test
	public void aDeniedPurchaseFailsWithTheResponseDescription() throws Exception {
		App app = smart();
		app.steps("agiappps_main_button_buy", "yes").steps(PASSWORD);

		assertEquals(List.of("AGI_PURCHASE_FAILED Not enough airtime load to pay 1 PHP"), app.heard);
		Map<String, String> transaction = app.server.transactions().get(0);
		assertEquals("0", transaction.get("status"));
		assertEquals("2", transaction.get("telco"));
		assertTrue(app.front() instanceof ApppsMainActivity);
	}

	@Test
	public void aChargeWithATokenTheServerNoLongerKnowsFailsWithItsError() throws Exception {
		App app = smart();
		app.steps("agiappps_main_button_buy", "yes").steps(PASSWORD);
		// The second purchase below still holds the first token, which the server has lost after
		// this reset.
		app.server.reset();
		// No "yes" here: the second purchase shows no prompt, as
		// withOneTimeClickAndALiveTokenASecondPurchaseSkipsPromptAndSignIn bears out.
		app.steps("agiappps_main_button_buy").steps(PASSWORD);

		// Index 0 is the first purchase's denial, and index 1 is the second purchase's outcome.
		assertEquals("AGI_PURCHASE_FAILED Invalid access token", app.heard.get(1));
		assertEquals("0", app.server.transactions().get(0).get("status"));
	}

	@Test
	public void finishedScreensHearNoMoreNotifications() throws Exception {
		App app = smart();
		app.steps("agiappps_main_button_buy", "yes").steps(PASSWORD).steps("agiappps_main_button_buy").steps(PASSWORD);
		// Both purchase screens are gone by now, so this SMS notification must reach none of them.
		AgiPaymentNotificationCenter.defaultCenter().postNotification(AgiPaymentNotification.notificationWithName("SMART_SMS_RECEIVED", "PIN 1234"), 0);

		// One purchaseFailed() line per purchase: two means neither screen reacted a second time.
		assertEquals(2, ShadowLog.getLogsForTag("agi_AgiPaymentSmartMainActivity").stream().filter(log -> log.msg.equals("purchaseFailed()")).count());
		assertFalse(App.logged("SMS RECEIVED"));
	}

	@Test
	public void noAtThePromptPutsTheCostIntoTheScope() throws Exception {
		App app = smart();
		// The WebView keeps the URL it was given, so its query can be checked.
		app.followPages = false;
		app.steps("agiappps_main_button_buy", "no");

		WebView web = (WebView) app.view("smart_webview_view");
		// Answering "no" puts the 1.00 PHP cost into the scope parameter and leaves one-time click
		// off.
		assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("scope=O_VL_chargeAmountAirtime VL_1.00PHP&"));
		assertFalse(AgiPaymentSmartManager.getInstance().getSmartData().getOneTimeClick());
	}

	@Test
	public void backOnTheSignInPageOnlyCancels() throws Exception {
		App app = smart();
		app.followPages = false;
		// With pages not followed, back is pressed on the sign-in page itself.
		app.steps("agiappps_main_button_buy", "yes", "back");

		assertEquals(List.of("AGI_PURCHASE_CANCELLED POST_AUTH cancelled."), app.heard);
		assertTrue(app.front() instanceof ApppsMainActivity);
		// Cancelling before sign-in must charge nothing.
		assertTrue(app.server.transactions().isEmpty());
	}

	@Test
	public void aTokenErrorFailsThePurchaseWithItsText() throws Exception {
		App app = smart();
		app.followPages = false;
		app.steps("agiappps_main_button_buy", "yes");
		WebView web = (WebView) app.view("smart_webview_view");
		// Hands the client a redirect carrying an authorization code the server does not know, as
		// a real sign-in redirect would. settle then runs the token request this triggers.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, AgiSmartData.REDIRECT_URI_ANINO + "?code=unknown&state=123");
		app.settle();

		assertEquals(List.of("AGI_PURCHASE_FAILED SMART Token Request Failed \n\n Error: invalid_grant\n\n description: Unknown authorization_code"), app.heard);
		assertTrue(app.server.transactions().isEmpty());
	}

	@Test
	public void aTokenAnswerWithoutARefreshTokenTurnsOneTimeClickOff() throws Exception {
		App app = smart();
		app.followPages = false;
		app.steps("agiappps_main_button_buy", "yes");
		AgiSmartData data = AgiPaymentSmartManager.getInstance().getSmartData();
		assertTrue(data.getOneTimeClick());

		// The answer has an access token but no refresh token, which is what turns one-time click
		// off here.
		new AgiSmartTokenRequestHandler().postProcess("{\"access_token\":\"t1\",\"token_type\":\"Bearer\",\"expires_in\":\"3600\",\"username\":\"639181234567\"}");
		assertFalse(data.getOneTimeClick());
		assertEquals("t1", data.getToken());
	}

	@Test
	public void withOneTimeClickAndALiveTokenASecondPurchaseSkipsPromptAndSignIn() throws Exception {
		App app = smart();
		app.steps("agiappps_main_button_buy", "yes").steps(PASSWORD);
		// The WebView is left unfollowed, so reaching the password screen proves sign-in was
		// skipped, not followed.
		app.followPages = false;

		app.steps("agiappps_main_button_buy");
		// A null dialog means the buy prompt was not shown.
		assertNull(app.dialog());
		assertEquals("AgiApppsPasswordActivity", app.front().getClass().getSimpleName());
		app.steps(PASSWORD);
		assertEquals(2, app.server.transactions().size());
	}

	@Test
	public void anExpiredTokenIsRefreshedWhileTheRefreshTokenLives() throws Exception {
		App app = buyAgainHoursAfterSignIn(2);
		assertTrue(App.logged("Refreshing access token."));
		assertEquals("AgiApppsPasswordActivity", app.front().getClass().getSimpleName());
		app.steps(PASSWORD);
		assertEquals(2, app.server.transactions().size());
	}

	@Test
	public void anExpiredRefreshTokenShowsTheSignInPage() throws Exception {
		App app = buyAgainHoursAfterSignIn(25);
		assertFalse(App.logged("Refreshing access token."));
		assertEquals("AgiPaymentSmartWebActivity", app.front().getClass().getSimpleName());
	}

	/** A second purchase, as if the app had been closed since the first one's sign-in hours ago. */
	private App buyAgainHoursAfterSignIn(int hours) throws Exception {
		App app = smart();
		app.steps("agiappps_main_button_buy", "yes").steps(PASSWORD);
		app.followPages = false;
		// Seconds since the epoch, backdated by the given hours: for 2 hours, 7200 seconds before
		// now. The 3600L keeps the product in long arithmetic.
		String received = String.valueOf(System.currentTimeMillis() / 1000 - hours * 3600L);
		// commit() writes the preference before the next purchase reads it.
		app.application.getSharedPreferences("anino_smart_prefs", Context.MODE_PRIVATE).edit().putString("token_received", received).commit();
		// Stands for the app having been closed, so the second purchase sets up again from the
		// saved preferences.
		AgiApppsManager.activityStopped();
		// The two tests below show that 2 hours leads to a token refresh and 25 hours to the
		// sign-in page.
		return app.steps("agiappps_main_button_start", "agiappps_selectpayment_buttonsmart", "agiappps_main_button_buy");
	}
}
