/*
 * Tests small map rules without starting the app. A service's "map_type" setting maps to a MapType
 * by ordinal, and falls back to OSM. The custom-tile map type adds exactly one tile overlay.
 * Bearings come out as compass degrees. The route list adapter removes rows only within range and
 * keeps one row.
 */
package org.ta.easy.map;

import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.view.recycler.RecyclerAddressListAdapter;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map type a service's settings give and its tiles, marker bearings, and removing a route row.
 */
@RunWith(RobolectricTestRunner.class)
public class MapRulesTest {

    /**
     * Builds service settings from the given JSON alone, so only the "map_type" key decides the
     * result.
     */
    private static MapType type(String json) throws Exception {
        return new TaxiServiceSettings(new JSONObject(json)).getMapType();
    }

    @Test
    public void mapTypeIsTheServersCodeAndOsmOtherwise() throws Exception {
        // Every map type survives a round trip through its own ordinal.
        for (MapType t : MapType.values())
            assertEquals(t, type("{\"map_type\":" + t.ordinal() + "}"));
        // An ordinal of 6, a negative one, and a missing key all fall back to OSM.
        assertEquals(MapType.OSM, type("{\"map_type\":6}"));
        assertEquals(MapType.OSM, type("{\"map_type\":-1}"));
        assertEquals(MapType.OSM, type("{}"));
        assertTrue(MapType.GOOGLE.isGoogle());
        // GOOGLE_YANDEX uses the Google map, yet isGoogle reports false for it.
        assertFalse(MapType.GOOGLE_YANDEX.isGoogle());
    }

    /** The service's own tile server is the map's only layer. */
    @Test
    public void customTilesAreTheOnlyLayer() throws Exception {
        final GoogleMap[] map = new GoogleMap[1];
        new SupportMapFragment().getMapAsync(m -> map[0] = m);
        // The fragment's getMapAsync callback runs only once the main looper is idled, which fills
        // map[0].
        shadowOf(Looper.getMainLooper()).idle();
        new ChooserMap(map[0], MapType.OSMCUSTOMTILE).chooserMap();
        // The overlay count is read from GoogleMap's private mTileOverlays list by reflection.
        Field overlays = GoogleMap.class.getDeclaredField("mTileOverlays");
        overlays.setAccessible(true);
        assertEquals(1, ((List<?>) overlays.get(map[0])).size());
    }

    @Test
    public void bearingsAreCompassDegreesFromNorth() {
        LatLng from = new LatLng(46.97, 31.99);
        // Each of the first four targets lies 0.01 degrees along one axis from the start, which
        // gives north 0, east 90, south 180 and west 270, within 0.01 degrees.
        assertEquals(0, UtilPosition.calculateBearing(from, new LatLng(46.98, 31.99)), 0.01);
        assertEquals(90, UtilPosition.calculateBearing(from, new LatLng(46.97, 32.00)), 0.01);
        assertEquals(180, UtilPosition.calculateBearing(from, new LatLng(46.96, 31.99)), 0.01);
        assertEquals(270, UtilPosition.calculateBearing(from, new LatLng(46.97, 31.98)), 0.01);
        // Going from 179.9 to -179.9 on the equator crosses the antimeridian eastwards, so the
        // bearing is 90, not 270.
        assertEquals(90, UtilPosition.calculateBearing(new LatLng(0, 179.9), new LatLng(0, -179.9)), 0.01);
    }

    /** Only an existing row goes, and never below the minimum. */
    @Test
    public void routeRowRemovalKeepsTheMinimum() {
        RecyclerAddressListAdapter adapter = new RecyclerAddressListAdapter(RuntimeEnvironment.getApplication());
        adapter.setDataChanged(Arrays.asList(new AddressPush("A"), new AddressPush("B")));
        // With two rows, index 2 does not exist, so nothing is removed.
        adapter.onItemDismiss(2, 1);
        assertEquals(2, adapter.getItemCount());
        // Removing index 0 drops "A" and leaves "B" as the first row.
        adapter.onItemDismiss(0, 1);
        assertEquals("B", adapter.getData().get(0).getOneStr());
        // Removing the last remaining row is refused, so the count stays at 1.
        adapter.onItemDismiss(0, 1);
        assertEquals(1, adapter.getItemCount());
    }
}
