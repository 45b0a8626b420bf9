/*
 * Robolectric tests of the payment test screen, driven through the App helper: start opens the
 * payment selection, a pick returns to the main screen with the buy button shown and the chosen
 * type in its label, and without an active network start leaves the main screen in front.
 */
package com.cylanix.appps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.pelvovex.sagoexpress.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The payment test screen. */
@RunWith(RobolectricTestRunner.class)
public class ApppsMainActivityTest {

	@Test
	public void startOpensTheSelectionAndAPickShowsBuyWithItsType() throws Exception {
		// The buy button stays invisible until a payment type has been picked.
		App app = new App(null).launch("ApppsMainActivity");
		assertEquals(View.INVISIBLE, app.view("agiappps_main_button_buy").getVisibility());

		app.steps("agiappps_main_button_start");
		assertEquals("AgiApppsSelectPayment", app.front().getClass().getSimpleName());

		app.steps("agiappps_selectpayment_buttonsmart");
		assertSame(ApppsMainActivity.class, app.front().getClass());
		assertEquals(View.VISIBLE, app.view("agiappps_main_button_buy").getVisibility());
		assertEquals("purhcase type: SMART", ((TextView) app.view("agiappps_main_buylabel")).getText().toString());
	}

	@Test
	public void withoutANetworkStartOpensNothing() throws Exception {
		App app = new App(null).launch("ApppsMainActivity");
		ConnectivityManager cm = (ConnectivityManager) app.application.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the connectivity check fail, so start must not open the
		// selection.
		shadowOf(cm).setActiveNetworkInfo(null);

		app.steps("agiappps_main_button_start");
		assertSame(ApppsMainActivity.class, app.front().getClass());
	}
}
