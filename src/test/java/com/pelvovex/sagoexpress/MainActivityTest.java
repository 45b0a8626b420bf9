/*
 * Launches the game's host activity and checks what it forwards: Flurry session logs around a
 * payment screen, and the Unity messages a purchase sends back. The last test runs each payment
 * button twice, with activityStopped between the two rounds, and counts the failure reports to
 * show that each purchase is reported exactly once. count is logged() with a tally, needed where
 * the number of matching lines matters.
 */
package com.pelvovex.sagoexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cylanix.appps.AgiApppsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The game's host activity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static int count(String text) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if ((item.tag + ": " + item.msg).contains(text)) count++;
		}
		return count;
	}

	@Test
	public void itRunsTheFlurrySessionAndForwardsPaymentsToUnity() throws Exception {
		App app = new App(null).launch("MainActivity");
		assertTrue(App.logged("Flurry: session started, key SAGOEXPRESSFLURRYKEY"));
		assertTrue(App.logged("FlurryAdsUnity: Banner Layout Created!"));

		// Opening the payment screens from the game ends the Flurry session, and coming back
		// starts a second one.
		app.steps("call:getApppsInstance.selectPaymentThenPurchase(gem,20,Gems)");
		assertTrue(App.logged("Flurry: session ended"));
		app.steps("agiappps_selectpayment_buttonglobe", "agiappps_password_textbox=secret1", "agiappps_password_button_enter");

		assertTrue(App.logged("Unity: UnitySendMessage ApppsController.PaymentSelected(GLOBE)"));
		assertTrue(App.logged("Unity: UnitySendMessage ApppsController.PurchaseFailed(Globe Purchasing Failed."));
		// The 20 from the call reaches the server as the item price.
		assertEquals("20", app.server.transactions().get(0).get("itemprice"));
		assertTrue(app.front() instanceof MainActivity);
		// One session start at launch and one on return, with the single end between them.
		assertEquals(2, count("Flurry: session started"));
		assertEquals(1, count("Flurry: session ended"));
	}

	@Test
	public void activityStoppedCleansUpWhenGoogleWasNeverSetUp() throws Exception {
		new App(null).launch("MainActivity");
		// The test passes as long as this call throws nothing.
		AgiApppsManager.activityStopped();
	}

	@Test
	public void afterActivityStoppedTheNextPurchaseIsReportedOnce() throws Exception {
		App app = new App(null).launch("MainActivity");
		for (String telco : new String[] { "globe", "smart" }) {
			app.steps("call:getApppsInstance.selectPaymentThenPurchase(gem,20,Gems)", "agiappps_selectpayment_button" + telco);
			// Only the first purchase through the smart button shows the buy prompt; the second
			// round goes straight on, as in SmartPurchaseTest.
			if (telco.equals("smart")) app.steps("yes");
			app.steps("agiappps_password_textbox=secret1", "agiappps_password_button_enter");
			AgiApppsManager.activityStopped();
			app.steps("call:getApppsInstance.selectPaymentThenPurchase(gem,20,Gems)", "agiappps_selectpayment_button" + telco);
			app.steps("agiappps_password_textbox=secret1", "agiappps_password_button_enter");
		}
		// Two rounds for each of the two buttons make four purchases, and each failure is reported
		// once, not once per earlier setup.
		assertEquals(4, count("UnitySendMessage ApppsController.PurchaseFailed"));
		assertEquals(4, app.server.transactions().size());
	}
}
