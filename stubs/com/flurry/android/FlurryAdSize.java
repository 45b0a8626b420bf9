// Stand-in for Flurry's ad sizes (an ad service, not rebuilt here).
package com.flurry.android;

public enum FlurryAdSize {
	BANNER_TOP, BANNER_BOTTOM, FULLSCREEN
}
