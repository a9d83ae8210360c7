/*
 * Checks two kinds of state that GMSettings stores: the four URL setters ignore empty and null
 * values, and the GCM registration id is made once and kept.
 */
package ru.dalterel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.dalterel.system.GMSettings;
import ru.dalterel.system.GoogleCloudMessagingManager;

@RunWith(RobolectricTestRunner.class)
public class GMSettingsTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void urlSettersKeepTheLastUrlWhenGivenNothing() {
        GMSettings settings = new GMSettings(mContext);
        settings.setNewsUrl("http://radio.example/api/v1/news/?offset=10");
        settings.setInterviewsUrl("http://radio.example/api/v1/interviews/?offset=10");
        settings.setBroadcastsUrl("http://radio.example/api/v1/broadcast_episodes/?offset=10");
        settings.setUsersUrl("http://radio.example/api/v1/users/?offset=10");
        // Both the empty string and null are tried, and each must leave the URL set before.
        for (String nothing : new String[]{"", null}) {
            settings.setNewsUrl(nothing);
            settings.setInterviewsUrl(nothing);
            settings.setBroadcastsUrl(nothing);
            settings.setUsersUrl(nothing);
        }
        // A new GMSettings on the same context reads the stored values, which shows they were
        // persisted and not only held in the first object.
        for (GMSettings s : new GMSettings[]{settings, new GMSettings(mContext)}) {
            assertEquals("http://radio.example/api/v1/news/?offset=10", s.getNewsUrl());
            assertEquals("http://radio.example/api/v1/interviews/?offset=10", s.getInterviewsUrl());
            assertEquals("http://radio.example/api/v1/broadcast_episodes/?offset=10", s.getBroadcastsUrl());
            assertEquals("http://radio.example/api/v1/users/?offset=10", s.getUsersUrl());
        }
    }

    @Test
    public void theDeviceRegistersWithGcmOnceAndKeepsItsId() {
        String id = GoogleCloudMessagingManager.getRegistrationId(mContext);
        // The first call registers the device, so it must return a non-empty id.
        assertFalse(id.isEmpty());
        // A second call must return the same id, and GMSettings must hold it as the GCM code.
        assertEquals(id, GoogleCloudMessagingManager.getRegistrationId(mContext));
        assertEquals(id, new GMSettings(mContext).getGCMCode());
    }
}
