/*
 * Gives a stable per-install id: it reads the id from private SharedPreferences and, on first use,
 * creates a random UUID and stores it, so later instances return the same value.
 */
package io.jalvato.deviceinfo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UuidProvider {
    private static final String PREFERENCES_NAME = "io.jalvato";
    private static final String UUID_KEY = "device_uuid";

    public String uuid;

    public UuidProvider(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        uuid = preferences.getString(UUID_KEY, null);

        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so a second UuidProvider in the same process reads the same id.
            preferences.edit().putString(UUID_KEY, uuid).apply();
        }
    }
}
