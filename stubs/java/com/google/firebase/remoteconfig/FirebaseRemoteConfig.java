// Stand-in for Firebase Remote Config, which is not served: it answers with the defaults the app sets.
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;
    private final Map<String, Object> defaults = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void setDefaults(Map<String, Object> defaults) {
        this.defaults.putAll(defaults);
    }

    public long getLong(String key) {
        Object value = defaults.get(key);
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(defaults.get(key));
    }
}
