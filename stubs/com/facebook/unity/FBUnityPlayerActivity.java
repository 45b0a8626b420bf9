// Stand-in for the Facebook SDK's Unity player activity (the Unity engine is not rebuilt here): a
// plain Activity.
package com.facebook.unity;

import android.app.Activity;

public class FBUnityPlayerActivity extends Activity {
}
