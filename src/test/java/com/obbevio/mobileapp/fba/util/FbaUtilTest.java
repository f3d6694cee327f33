/*
 * Checks three helpers through the inherited context: the loading bar's spinner tint, which
 * depends on a brand colour held in stored app settings, building and comparing Location objects
 * with LocationUtils, and named preference stores. Each test sets up its own inputs and reads
 * results back through fresh objects, so what is checked is stored state rather than what one
 * instance holds in memory.
 */
package com.obbevio.mobileapp.fba.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.location.Location;
import android.widget.ProgressBar;

import com.obbevio.mobileapp.AppTestBase;
import com.obbevio.mobileapp.feature.common.realmdb.RealmConfig;
import com.obbevio.mobileapp.feature.common.realmdb.RealmDbType;
import com.obbevio.mobileapp.feature.common.realmdb.io.model.AppSettingsRecord;

import io.realm.Realm;

import net.reddyk.mobileapp.R;

import org.junit.Test;

public class FbaUtilTest extends AppTestBase {

    /**
     * The tint the spinner is expected to keep when no usable brand colour is stored; assertEquals
     * compares it with the spinner's filter by colour and mode.
     */
    private static final PorterDuffColorFilter GREY = new PorterDuffColorFilter(0xFF888888, PorterDuff.Mode.MULTIPLY);

    private Object spinnerColour() {
        // A new LoadingBar is built on each call, so each check sees whatever settings are stored
        // at that moment rather than a bar built earlier.
        ProgressBar spinner = new LoadingBar(context, null).findViewById(R.id.progressBar);
        return spinner.getIndeterminateDrawable().getCurrent().getColorFilter();
    }

    @Test
    public void theLoadingBarStaysGreyWhenTheBrandColourIsUnsetOrNotAColour() {
        // Nothing has been stored yet here, which is the unset case of the test's name.
        assertEquals(GREY, spinnerColour());

        AppSettingsRecord record = new AppSettingsRecord();
        record.setId("1");
        // The primary brand colour key is present but its value cannot be read as a colour, which
        // is the second case.
        record.setJson("{\"FBA.Brand.Colour.Primary\": \"not a colour\"}");
        Realm session = RealmConfig.create(context, RealmDbType.PRELOADABLE_AppSettings_DB).getSession();
        // Realm accepts writes only inside a transaction; copyToRealmOrUpdate outside one throws
        // IllegalStateException.
        session.beginTransaction();
        session.copyToRealmOrUpdate(record);
        session.commitTransaction();
        assertEquals(GREY, spinnerColour());
    }

    @Test
    public void locationsAreCreatedConvertedAndComparedWithinEpsilon() {
        // The expected value divides a distance by the 6378137 m equatorial radius and multiplies
        // by 180/π to turn radians into degrees; the 1e-15 tolerance allows only rounding.
        assertEquals(101 / 6378137.0 * 57.29577951308232, LocationUtils.metersToDegrees(100), 1e-15);
        // A missing longitude gives null instead of a Location.
        assertNull(LocationUtils.createLocation(45.0, null, "gps"));
        Location origin = LocationUtils.createLocation(45.0, -75.0, "gps");
        assertEquals(-75.0, origin.getLongitude(), 0);

        // Two nulls count as the same place, but null against a real location does not, in either
        // order.
        assertTrue(LocationUtils.isSameLocationWithin(null, null, 0.5));
        assertFalse(LocationUtils.isSameLocationWithin(origin, null, 0.5));
        assertFalse(LocationUtils.isSameLocationWithin(null, origin, 0.5));
        // Points 0.5 degrees apart on both axes count as within 0.5, while 0.75 apart in longitude
        // alone do not, so a difference equal to the epsilon still passes.
        assertTrue(LocationUtils.isSameLocationWithin(origin, LocationUtils.createLocation(45.5, -75.5, "gps"), 0.5));
        assertFalse(LocationUtils.isSameLocationWithin(origin, LocationUtils.createLocation(45.0, -75.75, "gps"), 0.5));
        // A 0.0001 degree change in latitude is enough for isSameLocation to call two points
        // different.
        assertFalse(LocationUtils.isSameLocation(origin, LocationUtils.createLocation(45.0001, -75.0, "gps")));
    }

    @Test
    public void preferencesSurviveANewStoreAndClearEmptiesOnlyThatName() {
        // Both values are written through instances that are dropped at once, so the reads below
        // show that they persist beyond the instance.
        new PreferenceStore(context, "first").putString("key", "value");
        new PreferenceStore(context, "second").putLong("count", 3);

        PreferenceStore first = new PreferenceStore(context, "first");
        assertEquals("value", first.getString("key", null));
        // Clearing "first" must leave the long stored under "second" in place.
        first.clear();
        assertNull(new PreferenceStore(context, "first").getString("key", null));
        assertEquals(3, new PreferenceStore(context, "second").getLong("count", 0));
    }
}
