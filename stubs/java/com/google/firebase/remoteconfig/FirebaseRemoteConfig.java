// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (Firebase Remote Config):
// getInstance(), setConfigSettings, setDefaults(Map) and getString/getLong/getBoolean. Nothing is
// fetched from a server, so the values are only those given through setDefaults, held in memory
// as strings as Firebase holds them; a key without a value reads as Firebase's own "", 0, false.
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig sInstance = new FirebaseRemoteConfig();

    // Replaced whole by setDefaults and read from the services' worker threads.
    private volatile Map<String, String> mValues = new HashMap<>();
    private FirebaseRemoteConfigSettings mConfigSettings;

    public static FirebaseRemoteConfig getInstance() {
        return sInstance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        mConfigSettings = settings;
    }

    public void setDefaults(Map<String, Object> defaults) {
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            values.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        mValues = values;
    }

    public String getString(String key) {
        String value = mValues.get(key);
        return value == null ? "" : value;
    }

    public long getLong(String key) {
        String value = mValues.get(key);
        return value == null ? 0L : Long.parseLong(value);
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(mValues.get(key));
    }
}
