/*
 * Keeps the user's id, email, phone and alias map: the constructor seeds them from Config, and the
 * setters replace them afterwards.
 */
package io.jalvato;

import java.util.LinkedHashMap;

public class Tracker {
    String userId;
    String userEmail;
    String userPhone;
    LinkedHashMap<String, String> alias;

    // Takes over what State kept in Config before the SDK started.
    Tracker() {
        Config config = Config.getInstance();
        userId = (String) config.getObject("externalUserID", null);
        userEmail = (String) config.getObject("externalUserEmail", null);
        userPhone = (String) config.getObject("externalUserPhone", null);
        // Copying the map means later changes to the Config entry don't reach this Tracker; a
        // missing entry gives an empty map, and a stored value that is not a LinkedHashMap throws
        // ClassCastException here.
        alias = new LinkedHashMap<>((LinkedHashMap<String, String>) config.getObject("alias", new LinkedHashMap<>()));
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public void setUserPhone(String userPhone) {
        this.userPhone = userPhone;
    }

    public void setUserAlias(LinkedHashMap<String, String> alias) {
        this.alias = State.correctUserAlias(alias);
    }

    public void addUserAlias(String key, String value) {
        // At most 10 entries: with 10 already stored, even addUserAlias("key_0", "new") for an
        // existing key is refused, because size() is still 10.
        if (State.isUserAliasEntryValid(key, value) && alias.size() < 10) {
            alias.put(key, value);
        }
    }
}
