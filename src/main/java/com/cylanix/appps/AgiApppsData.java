/*
 * Loads purchase settings from a JSON file bundled with the app, reading the fields of its
 * "appps_settings" object into instance fields when the object is built. Each field starts with a
 * default, so the getters return the default for any setting that could not be read, and the three
 * provider flags default to true.
 */
package com.cylanix.appps;

import android.content.Context;
import android.util.Log;

import com.cylanix.util.AgiJsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AgiApppsData {
    private final String TAG = "agi_AgiApppsData";
    private static final String ANINO_SETTINGS_FILE = "agi_purchase_data.json";
    private static final String APPPS_TAG = "appps_settings";
    private static final String GAME_NAME_TAG = "game_name";
    private static final String PUBLIC_KEY_TAG = "public_key";
    private static final String PRIVATE_KEY_TAG = "private_key";
    private static final String SUBSCRIBER_TAG = "subscriber_url";
    private static final String TRANSACTION_TAG = "transaction_url";

    private static final String USE_GOOGLE_TAG = "use_google";
    private static final String USE_GLOBE_TAG = "use_globe";
    private static final String USE_SMART_TAG = "use_smart";

    //Private variables for reading
    private String gameName = "game";
    private String publicKey = "1234";
    private String privateKey = "1234";
    private String subscriberURL = "http://se.backend.example/appps_backend/public/subscribers";
    private String transactionURL = "http://se.backend.example/appps_backend/public/transactions";
    public boolean purchaseAfterSelection = false;
    private boolean useGoogle = true;
    private boolean useGlobe = true;
    private boolean useSmart = true;

    /**
     * Keys are read one at a time in the order below. A missing key or wrong type throws
     * JSONException, which is logged and swallowed. Fields read before the failure keep the file's
     * values, and the rest keep their defaults. For example, if the public key is missing, the
     * game name comes from the file but every later setting stays at its default.
     */
    public AgiApppsData(Context context){
        JSONObject rootObj = AgiJsonUtils.parseJSONSettings(context,ANINO_SETTINGS_FILE);
        try {
            JSONObject apppsJObj = rootObj.getJSONObject(APPPS_TAG);
            gameName = apppsJObj.getString(GAME_NAME_TAG);
            publicKey = apppsJObj.getString(PUBLIC_KEY_TAG);
            privateKey = apppsJObj.getString(PRIVATE_KEY_TAG);
            subscriberURL = apppsJObj.getString(SUBSCRIBER_TAG);
            transactionURL = apppsJObj.getString(TRANSACTION_TAG);
            // Boolean.parseBoolean returns true only for "true", in any letter case. A present
            // value such as "yes" or "1" turns the flag off, even though it defaults to true.
            useGoogle = Boolean.parseBoolean(apppsJObj.getString(USE_GOOGLE_TAG));
            useGlobe = Boolean.parseBoolean(apppsJObj.getString(USE_GLOBE_TAG));
            useSmart = Boolean.parseBoolean(apppsJObj.getString(USE_SMART_TAG));

        } catch (JSONException e) {
            Log.e(TAG,"Error in JSON reading! Looking for "+APPPS_TAG);
            e.printStackTrace();
        }
    }

    public String getGameName() {
        return gameName;
    }
    public String getPublicKey() {
        return publicKey;
    }
    public String getPrivateKey() {
        return privateKey;
    }
    public String getSubscriberURL() {
        return subscriberURL;
    }
    public String getTransactionURL() {
        return transactionURL;
    }
    public boolean isGoogleAllowed(){
        return useGoogle;
    }
    public boolean isGlobeAllowed(){
        return useGlobe;
    }
    public boolean isSmartAllowed(){
        return useSmart;
    }
}
