// Stand-in for Flurry's ad types (an ad service, not rebuilt here).
package com.flurry.android;

public enum FlurryAdType {
	WEB_BANNER, WEB_TAKEOVER, VIDEO_TAKEOVER
}
