/*
 * Plays five event calls and the banner calls as Unity would, then checks each through the log
 * lines or the visible texts. Parameter strings of key:value pairs separated by '|' show up as
 * maps in the log.
 */
package com.pelvovex.flurry;

import static org.junit.Assert.assertTrue;

import com.pelvovex.sagoexpress.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Flurry events and the banner ad, as Unity calls them. */
@RunWith(RobolectricTestRunner.class)
public class FlurryHandlerTest {

	@Test
	public void eventsReachFlurryAndTheBannerComesAndGoes() throws Exception {
		App app = new App(null).launch("MainActivity").steps("call:getFlurryHandler.logEventWithParams(level_up,level:3|mode:hard)",
				"call:getFlurryHandler.logEvent(started)", "call:getFlurryHandler.logEventTimed(race)",
				"call:getFlurryHandler.logEventTimedWithParams(lap,lap:2)", "call:getFlurryHandler.logEndTimeEvent(race)");
		assertTrue(App.logged("Flurry: event level_up {mode=hard, level=3}"));
		assertTrue(App.logged("Flurry: event started"));
		assertTrue(App.logged("Flurry: event race timed"));
		assertTrue(App.logged("Flurry: event lap {lap=2} timed"));
		assertTrue(App.logged("Flurry: timed event ended race"));

		// After fetchAds the banner's text is visible in the front window, and removeAds makes it
		// invisible again.
		app.steps("call:getFlurryHandler.fetchAds");
		assertTrue(App.texts(app.front().getWindow().getDecorView()).contains("\"Ad: SagoExpressBanner\""));
		app.steps("call:getFlurryHandler.removeAds");
		// Checked without the quotes that texts() adds, so the banner text must be absent in any
		// visible view.
		assertTrue(!App.texts(app.front().getWindow().getDecorView()).contains("Ad: SagoExpressBanner"));
	}
}
