/*
 * Sets user identity data such as ID, email, phone and key/value aliases. Each value goes straight
 * to the tracker when JalvaTo.getTracker() returns one; otherwise it is stored in Config under a
 * fixed key. Aliases stored in Config are first filtered, capped at 10 entries, and checked entry
 * by entry with isUserAliasEntryValid.
 */
package io.jalvato;

import android.text.TextUtils;

import io.jalvato.internal.ObjectUtils;
import io.jalvato.internal.log.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

public class State {

    public State() {
    }

    /**
     * Null or empty IDs are ignored rather than clearing a stored value. The email and phone
     * setters below follow the same pattern.
     */
    public void setUserID(String ID) {
        if (ID == null || ID.equals("")) {
            return;
        }

        if (JalvaTo.getTracker() != null) {
            JalvaTo.getTracker().setUserId(ID);
        } else {
            Config.getInstance().put("externalUserID", ID);
        }
    }

    public void setUserEmail(String email) {
        if (email == null || email.equals("")) {
            return;
        }

        if (JalvaTo.getTracker() != null) {
            JalvaTo.getTracker().setUserEmail(email);
        } else {
            Config.getInstance().put("externalUserEmail", email);
        }
    }

    public void setUserPhone(String phone) {
        if (phone == null || phone.equals("")) {
            return;
        }

        if (JalvaTo.getTracker() != null) {
            JalvaTo.getTracker().setUserPhone(phone);
        } else {
            Config.getInstance().put("externalUserPhone", phone);
        }
    }

    /**
     * The alias is filtered only on the Config path; with a tracker, the map is passed through
     * unchanged.
     */
    public void setUserAlias(LinkedHashMap<String, String> alias) {
        if(ObjectUtils.isEmpty(alias)) {
            return;
        }
        if (JalvaTo.getTracker() != null) {
            JalvaTo.getTracker().setUserAlias(alias);
        } else {
            LinkedHashMap<String, String> correctedAlias = correctUserAlias(alias);
            Config.getInstance().putObject("alias", correctedAlias);
        }
    }

    public void addUserAlias(String key, String value) {
        if (JalvaTo.getTracker() != null) {
            JalvaTo.getTracker().addUserAlias(key, value);
        } else {
            // Reads the stored map, changes it and writes it back, so entries from earlier
            // setUserAlias or addUserAlias calls are kept.
            LinkedHashMap<String, String> alias = (LinkedHashMap<String, String>) Config.getInstance().getObject("alias", null);

            if (alias == null) {
                alias = new LinkedHashMap<>();
            }

            // Once 10 entries are stored, every addition is dropped, including one whose key
            // already exists and would only replace a value.
            if (isUserAliasEntryValid(key, value) && alias.size() < 10) {
                alias.put(key, value);
                Config.getInstance().putObject("alias", alias);
            }
        }
    }

    /**
     * Keeps valid entries in insertion order in a new map and stops once 10 are kept. Example: 12
     * valid entries keep the first 10; invalid entries are skipped and do not count.
     */
    static LinkedHashMap<String, String> correctUserAlias(LinkedHashMap<String, String> alias) {
        LinkedHashMap<String, String> correctedAlias = new LinkedHashMap<>();

        for (Map.Entry<String, String> entry : alias.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            // The check runs before the entry is examined, so the warning is logged whenever any
            // entry remains after 10 are kept, even if that entry is invalid.
            if (!(correctedAlias.size() < 10)) {
                Logger.w("user-alias\u2019 maximum size is 10. exceed data will be removed");
                break;
            }

            if (isUserAliasEntryValid(key, value)) {
                correctedAlias.put(key, value);
            }
        }

        return correctedAlias;
    }

    static boolean isUserAliasEntryValid(String key, String value) {

        // The literal text "null" is rejected as well, because stringified nulls can arrive in
        // that form.
        if(key == null || key.equals("null") || TextUtils.isEmpty(key)) {
            Logger.w("key was not given!");
            return false;
        }

        if(value == null || value.equals("null") || TextUtils.isEmpty(value)) {
            Logger.w("value was not given!");
            return false;
        }

        // Keys and values may be at most 127 characters long.
        if (key.length() >= 128 || value.length() >= 128) {
            Logger.w("key, value string must shorter than 128 characters this entry will be removed.");
            return false;
        }

        // Empty keys were already rejected, so this requires one or more ASCII letters, digits or
        // underscores: "user_id" passes and "user-id" fails.
        if (!key.matches("[0-9a-zA-Z_]*")) {
            Logger.w("key string must be consist with alphabet, digits, \u2018_\u2019");
            return false;
        }

        return true;
    }

}
