/*
 * Robolectric tests of the payment selection screen and of the payment type AgiApppsManager holds.
 * They cover back cancelling with a cancelled type event, a pick after selectPaymentThenPurchase
 * buying that item, a type the data disallows being grayed and ignoring taps, setPaymentType
 * matching names with Google as fallback, and a cancelled touch clearing the button highlight.
 */
package com.cylanix.appps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.cylanix.appps.AgiApppsData;
import com.cylanix.appps.AgiApppsManager;
import com.cylanix.appps.ApppsMainActivity;
import com.cylanix.payment.data.agiPaymentType;
import com.cylanix.payment.google.iab.IabHelper;
import com.pelvovex.sagoexpress.App;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The payment selection, and a purchase that starts once a type is picked. */
@RunWith(RobolectricTestRunner.class)
public class AgiApppsSelectPaymentTest {

	@Test
	public void backCancelsTheSelectionAndStartsNoPurchase() throws Exception {
		App app = new App(null).launch("ApppsMainActivity");
		app.hear("AGI_PURCHASETYPE_SELECTED", "AGI_PURCHASE_FAILED");
		AgiApppsManager.getInstance().selectPaymentThenPurchase("gem", 20, "Gems");
		app.settle();
		app.steps("agiappps_backbutton");

		assertEquals(List.of("AGI_PURCHASETYPE_SELECTED cancelled"), app.heard);
		assertSame(ApppsMainActivity.class, app.front().getClass());
		assertEquals("purhcase type: cancelled", app.texts(app.front().getWindow().getDecorView()).split("\"")[3]);
	}

	@Test
	public void aPickAfterSelectPaymentThenPurchaseStartsThatItemsPurchase() throws Exception {
		App app = new App(null).launch("ApppsMainActivity");
		app.hear("AGI_PURCHASE_COMPLETED", "AGI_PURCHASE_FAILED");
		// IabHelper.setPaid(true) makes the Google purchase succeed, so the pick ends in one
		// completed result and one stored transaction.
		IabHelper.setPaid(true);
		AgiApppsManager.getInstance().selectPaymentThenPurchase("gem", 20, "Gems");
		app.settle();
		app.steps("agiappps_selectpayment_buttongoogle");

		assertEquals(List.of("AGI_PURCHASE_COMPLETED com.pelvovex.sagoexpress|googleplay|0|success|GPA.0000-0000-0000-00001"), app.heard);
		assertEquals(1, app.server.transactions().size());
	}

	@Test
	public void aTypeSetFalseIsGrayedAndItsTapDoesNothing() throws Exception {
		App app = new App(null).launch("ApppsMainActivity");
		AgiApppsManager manager = AgiApppsManager.getInstance();
		// An anonymous AgiApppsData set into the manager's apppData field disallows Globe while
		// the other types keep their defaults.
		ReflectionHelpers.setField(manager, "apppData", new AgiApppsData(app.application) {
			public boolean isGlobeAllowed() {
				return false;
			}
		});
		app.steps("agiappps_main_button_start");
		ImageButton globe = (ImageButton) app.view("agiappps_selectpayment_buttonglobe");
		// A disallowed type gets a color filter on its image; an allowed one has none.
		assertNotNull(globe.getDrawable().getColorFilter());
		assertNull(((ImageButton) app.view("agiappps_selectpayment_buttonsmart")).getDrawable().getColorFilter());

		app.steps("agiappps_selectpayment_buttonglobe");
		assertEquals("AgiApppsSelectPayment", app.front().getClass().getSimpleName());
		// After the grayed tap the selection is still in front and the type reads GLOBE; a Smart
		// tap then sets SMART.
		assertEquals(agiPaymentType.GLOBE, manager.getPaymentType());
		app.steps("agiappps_selectpayment_buttonsmart");
		assertEquals(agiPaymentType.SMART, manager.getPaymentType());
	}

	@Test
	public void setPaymentTypeMapsGlobeSmartAndAnythingElseToGoogle() throws Exception {
		new App(null).launch("ApppsMainActivity");
		AgiApppsManager manager = AgiApppsManager.getInstance();
		// Mixed case such as Smart and GLOBE maps to its type, and an unknown name such as paypal
		// falls back to GOOGLE.
		manager.setPaymentType("Smart");
		assertEquals(agiPaymentType.SMART, manager.getPaymentType());
		manager.setPaymentType("GLOBE");
		assertEquals(agiPaymentType.GLOBE, manager.getPaymentType());
		manager.setPaymentType("paypal");
		assertEquals(agiPaymentType.GOOGLE, manager.getPaymentType());
	}

	@Test
	public void aCancelledTouchClearsTheHighlight() throws Exception {
		App app = new App(null).launch("ApppsMainActivity").steps("agiappps_main_button_start");
		ImageButton google = (ImageButton) app.view("agiappps_selectpayment_buttongoogle");
		Drawable background = google.getBackground();

		google.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
		// The highlight is read as the color of the PorterDuff filter on the background's current
		// state.
		int highlighted = ((PorterDuffColorFilter) background.getCurrent().getColorFilter()).getColor();
		google.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL));
		int cleared = ((PorterDuffColorFilter) background.getCurrent().getColorFilter()).getColor();

		// The top 8 bits are alpha: a touch down gives a visible tint, and a cancel leaves alpha
		// 0, a transparent filter.
		assertTrue(highlighted >>> 24 > 0);
		assertEquals(0, cleared >>> 24);
		// A cancelled touch must not act as a click that finishes the screen.
		assertFalse(app.front().isFinishing());
	}

	/**
	 * Builds a single-point event at (10, 10) with the given action, timestamped now.
	 */
	private static MotionEvent touch(int action) {
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0);
	}
}
