/*
 * Checks that setSystemTimeZone applies a valid zone ID as the JVM default and rejects an unknown
 * one.
 */
package com.example.pmone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.example.pmone.utils.SystemUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SystemUtilsTest {
    @Test
    public void setSystemTimeZone() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // The same current time is passed to both calls, so only the zone ID differs.
        assertTrue(SystemUtils.setSystemTimeZone(context, "Asia/Tokyo", now));
        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
        // An unknown ID returns false and leaves the default at the zone set before.
        assertFalse(SystemUtils.setSystemTimeZone(context, "Bogus/Zone", now));
        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
    }
}
