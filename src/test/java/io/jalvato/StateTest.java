/*
 * Checks how State values reach the Tracker: values set before init are copied in when init builds
 * the Tracker, and later changes reach the live Tracker. The alias rules are checked too, refusing
 * invalid entries and keeping at most ten.
 */
package io.jalvato;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.Collections;
import java.util.LinkedHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test object for each method, so each test gets its own State.
     */
    private final State state = new State();

    @Before
    public void resetStaticState() {
        // The static tracker and Config survive between test methods, so both are reset to keep
        // one test's writes from reaching the next.
        JalvaTo.tracker = null;
        Config.getInstance().values.clear();
    }

    @Test
    public void trackerTakesOverWhatWasSetBeforeInit() {
        state.setUserID("user-1");
        state.setUserEmail("user@example.com");
        state.setUserPhone("+15550100");
        LinkedHashMap<String, String> alias = new LinkedHashMap<>();
        LinkedHashMap<String, String> expected = new LinkedHashMap<>();
        // The space makes this key invalid. Of the twelve valid keys added next, only key_0 to
        // key_9 are expected, since the limit is 10 in insertion order, and one_more is refused
        // because the map is full.
        alias.put("bad key", "refused");
        for (int i = 0; i < 12; i++) {
            alias.put("key_" + i, "value" + i);
            if (i < 10) {
                expected.put("key_" + i, "value" + i);
            }
        }
        state.setUserAlias(alias);
        state.addUserAlias("one_more", "over the limit");

        // init comes after the State calls, so the Tracker can only have these values by reading
        // them when it is built.
        JalvaTo.init(app, "token");

        Tracker tracker = JalvaTo.getTracker();
        assertEquals("user-1", tracker.userId);
        assertEquals("user@example.com", tracker.userEmail);
        assertEquals("+15550100", tracker.userPhone);
        assertEquals(expected, tracker.alias);
    }

    @Test
    public void afterInitEmailAndPhoneKeepTheIdAndRefusedEntriesAreDropped() {
        JalvaTo.init(app, "token");
        state.setUserID("user-1");
        state.setUserEmail("user@example.com");
        state.setUserPhone("+15550100");
        // The test expects an empty id to leave "user-1" in place.
        state.setUserID("");
        state.addUserAlias("member_id", "42");
        // After init the valid entry reaches the Tracker, while the key with a space is dropped.
        state.addUserAlias("bad key", "refused");

        Tracker tracker = JalvaTo.getTracker();
        assertEquals("user-1", tracker.userId);
        assertEquals("user@example.com", tracker.userEmail);
        assertEquals("+15550100", tracker.userPhone);
        assertEquals(Collections.singletonMap("member_id", "42"), tracker.alias);
    }

    @Test
    public void aliasRulesRefuseEachInvalidEntry() {
        JalvaTo.init(app, "token");
        LinkedHashMap<String, String> alias = new LinkedHashMap<>();
        // The test expects each of these to be refused: a key spelled "null", a value spelled
        // "null", a 128-character value and a key with a hyphen. Only kept_1 survives.
        alias.put("null", "no key");
        alias.put("no_value", "null");
        alias.put("too_long", String.join("", Collections.nCopies(128, "x")));
        alias.put("not-a-word", "refused");
        alias.put("kept_1", "value");
        state.setUserAlias(alias);

        assertEquals(Collections.singletonMap("kept_1", "value"), JalvaTo.getTracker().alias);
    }
}
