/*
 * Robolectric tests that start the home screen and then inspect what the app passes to analytics
 * and crash reporting. One test sends an event and an error through AnimalFacesApp and finds both
 * among the analytics output. The other checks the key a screen sets on start and how
 * setCrashlyticsKey behaves once 64 keys exist.
 */
package com.brirato.animalfaces;

import static com.brirato.animalfaces.TestSupport.*;
import static org.junit.Assert.*;

import com.brirato.vyslib.CrashlyticsHelper;
import com.crashlytics.android.a_2;
import com.crashlytics.android.c.i;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Analytics events and crash-report keys as the started app sends them. */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {
    @Test
    public void eventsReachAnalyticsWithTheirFields() {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        AnimalFacesApp.sendEvent("OnSave", "ChangeCount", "5", 5, home);
        AnimalFacesApp.sendError("GetStorage", "DataDirNull", home);
        // The logged hit shows the four event arguments mapped in order to category, action, label
        // and value.
        assertTrue(analyticsHits().contains("hit {&t=event, &ec=OnSave, &ea=ChangeCount, &el=5, &ev=5}"));
        // sendError comes out as an event whose first field is "AppError", followed by its two
        // arguments.
        assertTrue(sent("AppError", "GetStorage", "DataDirNull"));
    }

    @Test
    public void eachScreenSetsItsCrashKeyUpToSixtyFourKeys() {
        Robolectric.buildActivity(ActivityHome.class).setup();
        i core = a_2.d().c_3;
        assertEquals("true", core.a_4.get("ActivityHome"));
        assertEquals("true", core.c_3.keys.get("ActivityHome"));

        // Pads the key map to 64 entries so the next new key has no room.
        for (int n = core.a_4.size(); n < 64; n++)
            core.a_4.put("key" + n, "x");
        // At the limit a new key is not stored, yet the call still returns true.
        assertTrue(CrashlyticsHelper.setCrashlyticsKey("ActivityPickerFX"));
        assertFalse(core.a_4.containsKey("ActivityPickerFX"));
        core.a_4.put("ActivityHome", "false");
        // Surrounding spaces are trimmed, so this updates the existing ActivityHome key back to
        // "true" and the count stays at 64.
        assertTrue(CrashlyticsHelper.setCrashlyticsKey(" ActivityHome "));
        assertEquals("true", core.a_4.get("ActivityHome"));
        assertEquals(64, core.c_3.keys.size());
    }
}
