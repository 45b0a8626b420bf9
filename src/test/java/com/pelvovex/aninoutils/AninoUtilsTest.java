/*
 * Calls two utility methods the way Unity would and checks the log. The device string is the five
 * Build fields joined by '|' and sent to the named object and method, and the text given to NSLog
 * is logged under the AninoUnity tag.
 */
package com.pelvovex.aninoutils;

import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.pelvovex.sagoexpress.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Device info and logging for Unity. */
@RunWith(RobolectricTestRunner.class)
public class AninoUtilsTest {

	@Test
	public void theDeviceNameGoesToTheUnityObjectAndMethodNamed() throws Exception {
		new App(null).launch("MainActivity").steps("call:getAninoUtils.getDeviceName(Player,OnDevice)", "call:getAninoUtils.NSLog(hello from Unity)");
		// The order of the fields must match the sent message exactly, since logged() matches a
		// substring.
		String device = Build.DEVICE + "|" + Build.BRAND + "|" + Build.MODEL + "|" + Build.MANUFACTURER + "|" + Build.PRODUCT;
		assertTrue(App.logged("Unity: UnitySendMessage Player.OnDevice(" + device + ")"));
		assertTrue(App.logged("AninoUnity: hello from Unity"));
	}
}
