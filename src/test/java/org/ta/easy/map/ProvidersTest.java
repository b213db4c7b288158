/*
 * Checks each map provider's request builders and reply parsers against the answers its server
 * gives: reverse and forward geocoding, type-ahead and nearby places. Before each test, a service
 * is configured and a pick-up map opens at SOBORNA_1, and the tests share the TaxiService settings
 * singleton. Each helper sets the provider, starts one query, and turns the listener's callback
 * into a single string that the test compares. Some tests skip the network and hand a canned reply
 * to onParse with status 200, so only the parser is exercised.
 */
package org.ta.easy.map;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.ta.easy.Screens;
import org.ta.easy.activity.MapAddressPickUp;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.queries.AutoCompleteAddress;
import org.ta.easy.queries.GeoCoding;
import org.ta.easy.queries.IncompleteAddress;
import org.ta.easy.queries.NearestPlaces;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.queries.mapping.GoogleApi;
import org.ta.easy.queries.mapping.OpenStreetApi;
import org.ta.easy.queries.mapping.OpenStreetCustomApi;
import org.ta.easy.queries.mapping.VisicomApi;
import org.ta.easy.queries.mapping.YandexApi;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Each map provider's requests and parsers on the format its server answers in: reverse and
 * forward geocoding, type-ahead and nearby places, for every MapType and the taxi server's own
 * autocomplete.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    /**
     * SOBORNA_1 is a real address and the map's starting point. NOWHERE is a point where, as the
     * tests expect, no provider finds an address.
     */
    private static final LatLng SOBORNA_1 = new LatLng(46.9705, 31.9946), NOWHERE = new LatLng(46.5, 31.5);
    /**
     * The pick-up screen opened in signedIn; every setSettings call here is handed this map.
     */
    private MapAddressPickUp mMap;

    @Before
    public void signedIn() {
        // This runs before every test, so each one starts with a configured service and a fresh
        // pick-up map rather than whatever the previous test left.
        MapFlow.service(MapType.OSMCUSTOMTILE.ordinal(), true, false);
        mMap = MapFlow.pickUpMap(SOBORNA_1.latitude, SOBORNA_1.longitude);
    }

    private static TaxiServiceSettings settings(MapType type, boolean local) throws Exception {
        // map_type is the enum's ordinal, so reordering MapType constants changes the number the
        // settings carry. The key is always "local-key", and only use_local_autocomplete varies.
        return new TaxiServiceSettings(new JSONObject().put("map_type", type.ordinal())
                .put("use_local_autocomplete", local).put("map_key", "local-key"));
    }

    /** "street house @latitude" of an address. */
    private static String address(AddressPush a) {
        // For example, "Soborna Street 1 @46.9705". An empty house gives two spaces, as in
        // "Soborna Street  @46.9705".
        return a.getStreet() + " " + a.getHouse() + " @" + a.getLatitude();
    }

    /** The first row's title as the suggestion list shows it (its point, else its one-line text), with its latitude. */
    private static String first(List<AddressPush> list) {
        // Only the first row is read; an empty list would throw IndexOutOfBoundsException rather
        // than give a title.
        AddressPush a = list.get(0);
        return (a.isPointExist() ? a.getPoint() : a.getOneStr()) + " @" + a.getLatitude();
    }

    private static String answer(String[] result) {
        // Callbacks arrive asynchronously, so this waits for the listener to fill the one-slot
        // array. The result of until is not checked, so a reply that never comes reaches the
        // assertion as null.
        Screens.until(() -> result[0] != null);
        return result[0];
    }

    private String reverse(MapType type, LatLng at) throws Exception {
        // GeoCoding takes no settings argument, so the provider must be set on the shared
        // TaxiService before the query is built. local is always false for reverse geocoding.
        TaxiService.getInstance().setSettings(settings(type, false), mMap);
        final String[] result = new String[1];
        new GeoCoding(at, listener(result));
        return answer(result);
    }

    private static GeoCoding.GeoCodingListener listener(final String[] result) {
        return new GeoCoding.GeoCodingListener() {
            @Override
            public void onSuccess(AddressPush a) {
                result[0] = address(a) + " " + a.getCity();
            }

            @Override
            public void onEmpty(AddressPush a) {
                result[0] = "empty @" + a.getLatitude();
            }

            @Override
            public void onError(ServerFails error) {
                result[0] = "error " + error;
            }
        };
    }

    @Test
    public void reverseGeocodingByEachProvider() throws Exception {
        assertEquals("Soborna Street 1 @46.9705 Mykolaiv", reverse(MapType.GOOGLE, SOBORNA_1));
        assertEquals("Soborna Street 1 @46.9705 Mykolaiv", reverse(MapType.GOOGLE_YANDEX, SOBORNA_1));
        assertEquals("Soborna Street 1 @46.9705 Mykolaiv", reverse(MapType.YANDEX, SOBORNA_1));
        // Visicom names the street type first ("Street Soborna"), while the other providers put it
        // last.
        assertEquals("Street Soborna 1 @46.9705 Mykolaiv", reverse(MapType.VISICOM, SOBORNA_1));
        assertEquals("Soborna Street 1 @46.9705 Mykolaiv / Tsentralnyi", reverse(MapType.OSM, SOBORNA_1));
        assertEquals("Soborna Street 1 @46.9705 Mykolaiv / Tsentralnyi", reverse(MapType.OSMCUSTOMTILE, SOBORNA_1));

        // Nothing there: Google's ZERO_RESULTS is an error, the others a map point at the centre.
        assertEquals("error SERVER_ERROR", reverse(MapType.GOOGLE, NOWHERE));
        // type.name() is the assertion message, so a failure names the provider that broke.
        for (MapType type : new MapType[]{MapType.GOOGLE_YANDEX, MapType.YANDEX, MapType.VISICOM, MapType.OSM, MapType.OSMCUSTOMTILE})
            assertEquals(type.name(), "empty @46.5", reverse(type, NOWHERE));
    }

    /** A Yandex object without address Components is read as one without parts, not a crash. */
    @Test
    public void yandexObjectWithoutComponents() throws Exception {
        // The pos field holds longitude first, then latitude: "31.99 46.97" yields @46.97. The
        // object has a formatted address but no Components list.
        String reply = "{\"response\":{\"GeoObjectCollection\":{\"featureMember\":[{\"GeoObject\":{\"metaDataProperty\":"
                + "{\"GeocoderMetaData\":{\"kind\":\"locality\",\"Address\":{\"formatted\":\"Mykolaiv\"}}},\"Point\":{\"pos\":\"31.99 46.97\"}}}]}}}";
        TaxiService.getInstance().setSettings(settings(MapType.YANDEX, false), mMap);
        String[] reverse = new String[1];
        // The parsed point still comes back, but with no parts the result is reported through
        // onEmpty.
        new GeoCoding(SOBORNA_1, listener(reverse)).onParse(reply, 200);
        assertEquals("empty @46.97", reverse[0]);

        String[] forward = new String[1];
        // With no street and no house, address() gives "" + " " + "" + " @46.97", which is "
        // @46.97".
        new IncompleteAddress(settings(MapType.YANDEX, false), forwardListener(forward), "Mykolaiv, Centre", "Mykolaiv, ").onParse(reply, 200);
        assertEquals("  @46.97", forward[0]);
    }

    /** A provider's request builder asked a second time gives what a fresh one gives. */
    @Test
    public void eachRequestIsBuiltAfresh() {
        // Each pair calls one builder method first, then compares another call with a fresh
        // instance. Any state the first call leaves behind would make the two differ.
        GoogleApi google = new GoogleApi("k");
        google.getGeoCode(NOWHERE);
        assertEquals(new GoogleApi("k").getNearBySearch(SOBORNA_1), google.getNearBySearch(SOBORNA_1));
        OpenStreetApi osm = new OpenStreetApi(null);
        osm.getAutocomplete("Soborna");
        assertEquals(new OpenStreetApi(null).getGeoCode(SOBORNA_1), osm.getGeoCode(SOBORNA_1));
        OpenStreetCustomApi custom = new OpenStreetCustomApi("http://geocode.example:8071/nominatim");
        custom.getGeoCode(NOWHERE);
        assertEquals(new OpenStreetCustomApi("http://geocode.example:8071/nominatim").getGeoCode(SOBORNA_1), custom.getGeoCode(SOBORNA_1));
        VisicomApi visicom = new VisicomApi("k", 1);
        visicom.getAutocomplete("Sob");
        assertEquals(new VisicomApi("k", 1).getAutocomplete("Soborna"), visicom.getAutocomplete("Soborna"));
        YandexApi yandex = new YandexApi("k");
        yandex.getGeoCode(NOWHERE);
        // The Yandex autocomplete URL is a fixed string that does not carry the key passed to the
        // constructor.
        assertEquals("https://search-maps.yandex.ru/v1/?text=Soborna&type=geo", yandex.getAutocomplete("Soborna"));
        assertEquals(new YandexApi("k").getGeoCode(SOBORNA_1), yandex.getGeoCode(SOBORNA_1));
    }

    /** A Yandex reply listing the house, then the country: the house is the address, and each is its own row. */
    @Test
    public void yandexReplyWithSeveralResults() throws Exception {
        // The template has five slots: the object's kind, the locality name, the second
        // component's kind, that component's name, and the "longitude latitude" position.
        String member = "{\"GeoObject\":{\"metaDataProperty\":{\"GeocoderMetaData\":{\"kind\":\"%s\",\"Address\":"
                + "{\"Components\":[{\"kind\":\"locality\",\"name\":\"%s\"},{\"kind\":\"%s\",\"name\":\"%s\"}]}}},\"Point\":{\"pos\":\"%s\"}}}";
        // Two members: a house on Soborna Street at 46.9705, then a country with an empty locality
        // at 49.0.
        String reply = "{\"response\":{\"GeoObjectCollection\":{\"featureMember\":["
                + String.format(member, "house", "Mykolaiv", "street", "Soborna Street", "31.9946 46.9705") + ","
                + String.format(member, "country", "", "country", "Ukraine", "31.2 49.0") + "]}}}";
        TaxiService.getInstance().setSettings(settings(MapType.YANDEX, false), mMap);
        String[] reverse = new String[1];
        new GeoCoding(SOBORNA_1, listener(reverse)).onParse(reply, 200);
        // The reverse parse takes the house member. Its street comes from the street component and
        // its house is empty, so two spaces come before the @.
        assertEquals("Soborna Street  @46.9705 Mykolaiv", reverse[0]);

        final List<String> rows = new ArrayList<>();
        new IncompleteAddress(settings(MapType.YANDEX, false), new IncompleteAddress.OnRequestListener() {
            @Override
            public void onSuccess(List<AddressPush> data) {
                // Each onSuccess call appends its rows and then "|". A single "|" at the end shows
                // that both members arrived in one call, the country as "  @49.0".
                for (AddressPush a : data) rows.add(address(a));
                rows.add("|");
            }

            @Override
            public void onError(ServerFails error, String label) {
            }
        }, "Mykolaiv, Soborna", "Mykolaiv, ").onParse(reply, 200);
        assertEquals("[Soborna Street  @46.9705,   @49.0, |]", rows.toString());
    }

    /**
     * On success this reports only the first row; on error it reports the ServerFails value and
     * the label the query hands back.
     */
    private static IncompleteAddress.OnRequestListener forwardListener(final String[] result) {
        return new IncompleteAddress.OnRequestListener() {
            @Override
            public void onSuccess(List<AddressPush> data) {
                result[0] = address(data.get(0));
            }

            @Override
            public void onError(ServerFails error, String label) {
                result[0] = error + " " + label;
            }
        };
    }

    private static String forward(MapType type, String text) throws Exception {
        String[] result = new String[1];
        // The full text is passed together with the city prefix. Building the query starts the
        // request, and answer waits for its callback.
        new IncompleteAddress(settings(type, false), forwardListener(result), "Mykolaiv, " + text, "Mykolaiv, ");
        return answer(result);
    }

    @Test
    public void forwardGeocodingByEachProvider() throws Exception {
        // Every MapType must find the same house at 46.9748. Only Visicom puts "Street" first.
        for (MapType type : MapType.values())
            assertEquals(type.name(), type == MapType.VISICOM ? "Street Nikolska 25 @46.9748" : "Nikolska Street 25 @46.9748",
                    forward(type, "Nikolska Street 25"));
        // Nothing found: the typed text comes back as the label for the screen's own address.
        for (MapType type : new MapType[]{MapType.YANDEX, MapType.GOOGLE})
            assertEquals(type.name(), "NONE Qwerty", forward(type, "Qwerty"));
    }

    private static String typeAhead(MapType type, boolean local, String text) throws Exception {
        final String[] result = new String[1];
        new AutoCompleteAddress(text, settings(type, local), new AutoCompleteAddress.OnAutoCompleteListener() {
            @Override
            public void onSuccess(List<AddressPush> list) {
                // For example, "Nikolska Street @0.0 +1" means two rows: the first has no
                // coordinates and one more row follows.
                result[0] = first(list) + " +" + (list.size() - 1);
            }

            @Override
            public void onError(ServerFails error) {
                result[0] = "error " + error;
            }
        });
        return answer(result);
    }

    @Test
    public void typeAheadByEachProviderAndTheTaxiServer() throws Exception {
        // Google's suggestions carry no coordinates, so the latitude reads 0.0.
        assertEquals("Nikolska Street 59, Chekhov Theatre @0.0 +0", typeAhead(MapType.GOOGLE, false, "Mykolaiv, Chekhov"));
        assertEquals("Street Nikolska @46.9759 +0", typeAhead(MapType.VISICOM, false, "Mykolaiv, Chekhov"));
        assertEquals("Chekhov Theatre @46.9759 +0", typeAhead(MapType.OSM, false, "Mykolaiv, Chekhov"));
        assertEquals("Chekhov Theatre @46.9759 +0", typeAhead(MapType.OSMCUSTOMTILE, false, "Mykolaiv, Chekhov"));
        // The taxi server's list: a street to narrow by, then places with coordinates.
        for (MapType type : new MapType[]{MapType.GOOGLE_YANDEX, MapType.YANDEX, MapType.GOOGLE})
            assertEquals(type.name(), "Nikolska Street @0.0 +1", typeAhead(type, type == MapType.GOOGLE, "Mykolaiv, Chekhov"));
        // With local autocomplete on the custom OSM tiles, text that matches nothing ends in
        // ZERO_RESULTS rather than an empty list.
        assertEquals("error ZERO_RESULTS", typeAhead(MapType.OSMCUSTOMTILE, true, "Mykolaiv, Qwerty"));
    }

    @Test
    public void nearbyPlacesByEachProvider() throws Exception {
        for (MapType type : MapType.values()) {
            final String[] result = new String[1];
            // Every provider is asked from one point near the city hall and must rank it first, at
            // the point's own latitude.
            new NearestPlaces(settings(type, false), new LatLng(46.9693, 31.9955), new NearestPlaces.OnNearestPlacesListen() {
                @Override
                public void onSuccess(List<AddressPush> places) {
                    result[0] = first(places);
                }

                @Override
                public void onError(ServerFails error) {
                    result[0] = "error " + error;
                }
            });
            assertEquals(type.name(), "Mykolaiv City Hall @46.9693", answer(result));
        }
    }
}
