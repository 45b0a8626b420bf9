/*
 * Robolectric tests of the backend requests. After a Smart purchase has stored a subscriber, the
 * subscriber data request returns that record to AGI_SUBSCRIBER_RECEIVED listeners without its
 * password. With a wrong private key the subscriber check is refused as unauthorized and logged,
 * and the Globe flow stops before any subscriber is stored.
 */
package com.cylanix.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cylanix.appps.AgiApppsData;
import com.cylanix.appps.AgiApppsManager;
import com.pelvovex.sagoexpress.App;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The ACME backend requests. */
@RunWith(RobolectricTestRunner.class)
public class AgiBackendRequestTest {

	@Test
	public void theSubscriberDataRequestBringsBackTheStoredRecord() throws Exception {
		App app = new App(null).launch("ApppsMainActivity").steps("agiappps_main_button_start", "agiappps_selectpayment_buttonsmart");
		// Buying and entering a new password registers the Smart subscriber whose record the
		// request later fetches.
		app.steps("agiappps_main_button_buy", "yes", "agiappps_password_textbox=secret1", "agiappps_password_button_enter");
		app.hear("AGI_SUBSCRIBER_RECEIVED");

		new AgiSubscriberDataRequest().sendRequest(AgiApppsManager.getApppsData(), "639181234567");
		app.settle();

		assertEquals(1, app.heard.size());
		String record = app.heard.get(0);
		assertTrue(record, record.contains("\"telco\":\"2\"") && record.contains("\"telcoidentifier\":\"Smart\""));
		// Smart appears as telco 2, and the record carries the number with no password field.
		assertTrue(record.contains("\"subscribernumber\":\"639181234567\"") && !record.contains("password"));
	}

	@Test
	public void aRequestSignedWithAWrongKeyIsRefusedAndTheFlowStops() throws Exception {
		App app = new App(null).launch("ApppsMainActivity");
		// Replacing the manager's data with one that returns a different private key makes the
		// server refuse the signed request.
		ReflectionHelpers.setField(AgiApppsManager.getInstance(), "apppData", new AgiApppsData(app.application) {
			public String getPrivateKey() {
				return "not-the-private-key";
			}
		});
		app.steps("agiappps_main_button_start", "agiappps_selectpayment_buttonglobe");
		app.hear("AGI_SUBSCRIBER_CHECK");
		app.steps("agiappps_main_button_buy");

		assertEquals(List.of("AGI_SUBSCRIBER_CHECK unauthorized"), app.heard);
		assertTrue(App.logged("Error in subscriber checking"));
		assertEquals("AgiPaymentGlobeMainActivity", app.front().getClass().getSimpleName());
		assertNull(app.server.subscriber("sagoexpress", "9171234567"));
	}
}
