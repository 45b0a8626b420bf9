/*
 * Robolectric tests of the Google Play purchase: a paid buy is consumed, reported and stored as
 * telco 3, an unpaid buy fails with a toast and stores nothing, and consuming a product that is
 * not owned only logs while an owned one is consumed.
 */
package com.cylanix.payment.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cylanix.appps.AgiApppsManager;
import com.cylanix.payment.google.iab.IabHelper;
import com.pelvovex.sagoexpress.App;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Google Play purchase and consume. */
@RunWith(RobolectricTestRunner.class)
public class GooglePurchaseTest {

	/**
	 * Product id as qualified with the package name, for item bundle1.
	 */
	private static final String BUNDLE = "com.pelvovex.sagoexpress.bundle1";

	private App google() throws Exception {
		App app = new App(null).launch("ApppsMainActivity").steps("agiappps_main_button_start", "agiappps_selectpayment_buttongoogle");
		app.hear("AGI_PURCHASE_COMPLETED", "AGI_PURCHASE_FAILED");
		return app;
	}

	@Test
	public void aPaidPurchaseIsConsumedCompletedAndStored() throws Exception {
		App app = google();
		// IabHelper.setPaid(true) makes the purchase succeed; without it the purchase ends as User
		// canceled.
		IabHelper.setPaid(true);
		app.steps("agiappps_main_button_buy");

		assertEquals(List.of("AGI_PURCHASE_COMPLETED com.pelvovex.sagoexpress|googleplay|0|success|GPA.0000-0000-0000-00001"), app.heard);
		// The paid product is consumed right after the purchase, so it no longer shows as owned.
		assertFalse(AgiPaymentGoogleManager.getInstance().isPurchased(BUNDLE));
		Map<String, String> transaction = app.server.transactions().get(0);
		assertEquals("3", transaction.get("telco"));
		assertEquals("1", transaction.get("status"));
		assertTrue(transaction.get("transnotes").contains("\"telcoIdentifier\":\"Google\""));
	}

	@Test
	public void anUnpaidPurchaseFailsAndStoresNothing() throws Exception {
		App app = google();
		app.steps("agiappps_main_button_buy");

		assertEquals(List.of("AGI_PURCHASE_FAILED com.pelvovex.sagoexpress.bundle1|googleplay|0.0|googleplay|xx"), app.heard);
		assertEquals("Google Purchasing Failed. \n\n Error:User canceled", ShadowToast.getTextOfLatestToast());
		assertTrue(app.server.transactions().isEmpty());
	}

	@Test
	public void anOwnedProductIsPricedAndConsumedWhileAnotherOnlyLogs() throws Exception {
		App app = google();
		IabHelper.setPaid(true);
		// After this purchase bundle1 stays owned, so the later consume has something to remove.
		AgiApppsManager.getInstance().purchaseItem("bundle1", 0, "bundle1", false);
		app.settle();
		AgiPaymentGoogleManager google = AgiPaymentGoogleManager.getInstance();
		assertTrue(google.isPurchased(BUNDLE));
		assertFalse(google.isPurchased("com.pelvovex.sagoexpress.gem"));
		// The gem price comes back formatted with the peso sign even though gem is not owned.
		assertEquals("\u20B145.00", google.getProductPrice("com.pelvovex.sagoexpress.gem"));

		AgiApppsManager.getInstance().consumeItem("gem");
		app.settle();
		// Consuming gem, which is not owned, only logs and leaves bundle1 owned.
		assertTrue(App.logged("com.pelvovex.sagoexpress.gem is not available! It might be consumed already?"));
		assertTrue(google.isPurchased(BUNDLE));

		AgiApppsManager.getInstance().consumeItem("bundle1");
		app.settle();
		assertFalse(google.isPurchased(BUNDLE));
	}
}
