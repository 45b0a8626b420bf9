/*
 * Checks that an observer which removes itself from the default notification center inside its own
 * callback does not stop the next observer from getting the same notification. Both observers
 * register for one name and record themselves in the shared calls list, and the test expects them
 * in the order they registered.
 */
package com.cylanix.payment.notifications;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The notification center that joins the payment flows. */
@RunWith(RobolectricTestRunner.class)
public class AgiPaymentNotificationCenterTest {

	/**
	 * Shared by every Observer instance, so the list shows the order in which callbacks ran.
	 */
	private final List<String> calls = new ArrayList<String>();

	public class Observer {
		private final String name;

		Observer(String name) {
			this.name = name;
		}

		/**
		 * The test registers this method by the string "heard", so its name and public access must
		 * stay as they are for the center to reach it.
		 */
		public void heard(AgiPaymentNotification notification) {
			calls.add(name);
			AgiPaymentNotificationCenter.defaultCenter().removeObserver(this);
		}
	}

	@Test
	public void anObserverThatLeavesInItsCallbackDoesNotMakeTheNextOneMissIt() {
		// Destroying first drops observers a previous test left on the default center, so only the
		// two registered below can hear.
		AgiPaymentNotificationCenter.destroy();
		AgiPaymentNotificationCenter.initialize();
		AgiPaymentNotificationCenter.defaultCenter().addObserver(new Observer("first"), "heard", "AGI_PURCHASE_COMPLETED", null);
		AgiPaymentNotificationCenter.defaultCenter().addObserver(new Observer("second"), "heard", "AGI_PURCHASE_COMPLETED", null);

		AgiPaymentNotificationCenter.defaultCenter().postNotification(AgiPaymentNotification.notificationWithName("AGI_PURCHASE_COMPLETED", null), 0);
		// If the removal inside the first callback made the center skip an entry, the list would
		// be ["first"] alone.
		assertEquals(List.of("first", "second"), calls);
	}
}
