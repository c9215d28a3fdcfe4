/*
 * Checks how RegionSettings2 resolves a region from the bundled multi-region XML and from the
 * region code kept in preferences. Each test starts from a fresh singleton with its caches
 * cleared. It then calls processMultiRegion with a country code, or null on first run, and reads
 * back the region, store availability and settings. Where store info matters, ReaderAppInfo is
 * initialized from the loaded region afterwards, so that call must follow processMultiRegion.
 */
package com.draratro.drbd.reader.android.region;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.draratro.drbd.reader.StringResourceIds;
import com.draratro.drbd.reader.java.app.ReaderAppInfo;
import com.draratro.drbd.reader.region.RegionSettingsDataHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/**
 * Region settings as the app and the service load them: from assets/multi_region.xml, chosen on
 * first run and switched by the region dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RegionSettingsTest {

    private Context context;
    private RegionSettings2 settings;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // A new process starts without the singleton and its cached region code.
        Field instance = RegionSettings2.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulling the private static field makes the following getInstance build a new object
        // instead of returning one left by an earlier test.
        instance.set(null, null);
        RegionSettings2.clearCaches();
        RegionSettings2.setListener(new RegionSettingsDataHandler());
        settings = RegionSettings2.getInstance();
    }

    @Test
    public void firstRunLoadsTheDefaultRegionAndASwitchLoadsTheNewOne() {
        // A null code acts as a first run: the default country US ends up in preferences and its
        // region USCA is loaded.
        settings.processMultiRegion(context, null);

        assertEquals("US", settings.getRegionCodeFromPreferences(context));
        assertEquals("USCA", settings.getRegion());
        assertTrue(settings.isStoreAvailable());
        assertFalse(settings.getSetting("webAPI").isEmpty());

        // as the region dialog does it: store the code, then reload
        settings.saveRegionCode(context, "GB");
        settings.processMultiRegion(context, "GB");
        // ReaderAppInfo is built from the region string, so it is initialized only after the
        // reload; the EU check below reads that state.
        ReaderAppInfo.initialize(context.getPackageName(), settings.getRegion());

        assertEquals("EU", settings.getRegion());
        assertTrue(ReaderAppInfo.getReaderStoreInfo().isEu());
        String authUrl = RegionSettings2.getHomeAuthUrl(context);
        assertNotNull(authUrl);
        assertEquals(settings.getCountryEntry(context, "GB").getHomeAuthUrl(), authUrl);
    }

    @Test
    public void aRegionOutsideTheListHasNoStore() {
        settings.processMultiRegion(context, "US");
        // Loading US first shows that an unknown code clears the earlier region to an empty string
        // rather than keeping USCA.
        settings.processMultiRegion(context, "ZZ");
        ReaderAppInfo.initialize(context.getPackageName(), settings.getRegion());

        assertEquals("", settings.getRegion());
        assertFalse(settings.isStoreAvailable());
        assertFalse(ReaderAppInfo.getReaderStoreInfo().isStoreAvailable());
    }

    @Test
    public void noRegionIsNotACountryAndKeepsBooksThatFailTheOpenCheck() {
        // Only the preference is written here, with no reload; the no-region checks read the
        // stored code directly.
        settings.saveRegionCode(context, "--");

        assertTrue(settings.isNoRegion(context));
        assertTrue(settings.isCanOpenCheckDisabled(context));
        CountryEntry none = settings.getCountryEntry(context, "--");
        assertEquals("--", none.getRegionCode());
        assertEquals(context.getString(StringResourceIds.STR_NONE), none.getDisplayName());
    }
}
