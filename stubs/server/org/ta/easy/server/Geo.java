// Stand-in: local replacement of the geocoders (Google, Yandex, Visicom, Nominatim), all over one gazetteer, used by tests and the start.
package org.ta.easy.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.ta.easy.server.LocalServer.dist;
import static org.ta.easy.server.LocalServer.list;
import static org.ta.easy.server.LocalServer.num;
import static org.ta.easy.server.LocalServer.obj;
import static org.ta.easy.server.LocalServer.p;

/**
 * Answers each provider in the format its parser in the app reads. Search by text matches every
 * word of the query against the start of a word of the entry; reverse geocoding takes the nearest
 * entry within {@link #REVERSE_RADIUS} metres.
 */
class Geo {

    /**
     * Reverse lookups of all four providers go through nearest, so each gives at most one
     * gazetteer entry and none beyond this many metres, unlike the real geocoders, which answer
     * for any point they cover.
     */
    static final double REVERSE_RADIUS = 3000;

    static class Place {
        int mId;
        String mCountry, mCc, mCity, mSuburb, mPostcode, mStreet, mHouse, mName, mKind;
        double mLat, mLng;

        boolean isPoi() {
            return !mName.isEmpty();
        }

        String streetLine() {
            return mHouse.isEmpty() ? mStreet : mStreet + " " + mHouse;
        }

        String label() {
            return isPoi() ? mName : streetLine();
        }

        String full() {
            return (isPoi() ? mName + ", " : "") + streetLine() + ", " + mCity + ", " + mCountry;
        }

        /** Street kind word ("Street", "Avenue") and the rest, as Visicom splits them. */
        String[] streetParts() {
            int i = mStreet.lastIndexOf(' ');
            return i < 0 ? new String[]{"", mStreet} : new String[]{mStreet.substring(i + 1), mStreet.substring(0, i)};
        }
    }

    static final List<Place> PLACES = load();

    private static List<Place> load() {
        List<Place> places = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Geo.class.getResourceAsStream("gazetteer.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\t", -1);
                Place p = new Place();
                p.mId = places.size() + 1;
                p.mCountry = f[0];
                p.mCc = f[1];
                p.mCity = f[2];
                p.mSuburb = f[3];
                p.mPostcode = f[4];
                p.mStreet = f[5];
                p.mHouse = f[6];
                p.mName = f[7];
                p.mKind = f[8];
                p.mLat = Double.parseDouble(f[9]);
                p.mLng = Double.parseDouble(f[10]);
                places.add(p);
            }
        } catch (Exception e) {
            throw new IllegalStateException("gazetteer.tsv", e);
        }
        return places;
    }

    // ---------------------------------------------------------------- search

    /** Entries whose words start with every word of the text, optionally only in one city. */
    static List<Place> search(String text, String city) {
        // Matching is only by word prefixes over this gazetteer's fields, with no spelling
        // tolerance or ranking, so results keep file order, whereas the real services rank them by
        // relevance.
        List<String> words = words(text);
        List<Place> found = new ArrayList<>();
        if (words.isEmpty()) return found;
        for (Place p : PLACES) {
            if (city != null && !city.equalsIgnoreCase(p.mCity)) continue;
            List<String> own = words(p.mCountry + " " + p.mCity + " " + p.mSuburb + " " + p.mStreet + " "
                    + p.mHouse + " " + p.mName + " " + p.mKind.replace('_', ' '));
            boolean all = true;
            for (String w : words) {
                boolean one = false;
                for (String o : own) one |= o.startsWith(w);
                all &= one;
            }
            if (all) found.add(p);
        }
        return found;
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String w : (text == null ? "" : text).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
            if (!w.isEmpty()) words.add(w);
        return words;
    }

    /** The nearest entry within the radius, or null. */
    static Place nearest(double lat, double lng) {
        Place best = null;
        for (Place p : PLACES)
            if (best == null || dist(lat, lng, p.mLat, p.mLng) < dist(lat, lng, best.mLat, best.mLng)) best = p;
        return best != null && dist(lat, lng, best.mLat, best.mLng) <= REVERSE_RADIUS ? best : null;
    }

    /** Named places within the radius, nearest first. */
    static List<Place> around(double lat, double lng, double radius, String city) {
        List<Place> found = new ArrayList<>();
        for (Place p : PLACES)
            if (p.isPoi() && (city == null || city.equalsIgnoreCase(p.mCity)) && dist(lat, lng, p.mLat, p.mLng) <= radius)
                found.add(p);
        found.sort((a, b) -> Double.compare(dist(lat, lng, a.mLat, a.mLng), dist(lat, lng, b.mLat, b.mLng)));
        return found;
    }

    static Place byId(String id) {
        String digits = id == null ? "" : id.replaceAll("\\D", "");
        int i = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        return i >= 1 && i <= PLACES.size() ? PLACES.get(i - 1) : null;
    }

    private static double[] pair(String s) {
        String[] f = s == null ? new String[0] : s.split(",");
        try {
            return f.length == 2 ? new double[]{Double.parseDouble(f[0].trim()), Double.parseDouble(f[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static List<Place> one(Place p) {
        return p == null ? Collections.<Place>emptyList() : Collections.singletonList(p);
    }

    private static int limit(Map<String, List<String>> q, String key, int def) {
        String v = p(q, key);
        return v.matches("\\d+") ? Integer.parseInt(v) : def;
    }

    // ---------------------------------------------------------------- Google

    static Object google(String path, Map<String, List<String>> q) {
        if (path.endsWith("/geocode/json")) {
            double[] at = pair(p(q, "latlng"));
            List<Place> found = at != null ? one(nearest(at[0], at[1])) : search(p(q, "address"), null);
            List<Object> results = new ArrayList<>();
            for (Place p : found) results.add(googlePlace(p));
            return obj("status", results.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results);
        }
        if (path.endsWith("/autocomplete/json")) {
            List<Object> predictions = new ArrayList<>();
            // Every match becomes a prediction here, with no cap, while Google's autocomplete
            // returns at most five.
            for (Place p : search(p(q, "input"), null)) {
                List<Object> terms = new ArrayList<>();
                for (String t : p.isPoi() ? Arrays.asList(p.mName, p.streetLine(), p.mCity, p.mCountry)
                        : Arrays.asList(p.mStreet, p.mHouse, p.mCity, p.mCountry))
                    if (!t.isEmpty()) terms.add(obj("value", t));
                predictions.add(obj("place_id", "g" + p.mId, "description", p.full(), "types", googleTypes(p),
                        "structured_formatting", obj("main_text", p.label(),
                                "secondary_text", (p.isPoi() ? p.streetLine() + ", " : "") + p.mCity + ", " + p.mCountry),
                        "terms", terms));
            }
            return obj("status", predictions.isEmpty() ? "ZERO_RESULTS" : "OK", "predictions", predictions);
        }
        if (path.endsWith("/details/json")) {
            Place p = byId(p(q, "placeid").isEmpty() ? p(q, "place_id") : p(q, "placeid"));
            return p == null ? obj("status", "NOT_FOUND") : obj("status", "OK", "result", googlePlace(p));
        }
        if (path.endsWith("/nearbysearch/json")) {
            double[] at = pair(p(q, "location"));
            List<Object> results = new ArrayList<>();
            if (at != null)
                for (Place p : around(at[0], at[1], limit(q, "radius", 1000), null)) {
                    Map<String, Object> r = googlePlace(p);
                    r.put("vicinity", p.streetLine() + ", " + p.mCity);
                    results.add(r);
                }
            return obj("status", results.isEmpty() ? "ZERO_RESULTS" : "OK", "results", results);
        }
        return obj("status", "INVALID_REQUEST", "error_message", "unknown path " + path);
    }

    private static List<Object> googleTypes(Place p) {
        return p.isPoi() ? list(p.mKind, "point_of_interest", "establishment")
                : list(p.mHouse.isEmpty() ? "route" : "street_address");
    }

    private static Map<String, Object> googlePlace(Place p) {
        List<Object> parts = new ArrayList<>();
        if (!p.mHouse.isEmpty()) parts.add(obj("long_name", p.mHouse, "short_name", p.mHouse, "types", list("street_number")));
        parts.add(obj("long_name", p.mStreet, "short_name", p.mStreet, "types", list("route")));
        parts.add(obj("long_name", p.mSuburb, "short_name", p.mSuburb, "types", list("sublocality", "political")));
        parts.add(obj("long_name", p.mCity, "short_name", p.mCity, "types", list("locality", "political")));
        parts.add(obj("long_name", p.mCountry, "short_name", p.mCc.toUpperCase(Locale.ROOT), "types", list("country", "political")));
        parts.add(obj("long_name", p.mPostcode, "short_name", p.mPostcode, "types", list("postal_code")));
        return obj("place_id", "g" + p.mId, "name", p.label(), "formatted_address", p.full(), "types", googleTypes(p),
                "address_components", parts, "geometry", obj("location", obj("lat", p.mLat, "lng", p.mLng)));
    }

    // ---------------------------------------------------------------- Yandex

    static Object yandex(Map<String, List<String>> q) {
        String text = p(q, "geocode");
        double[] at = pair(text);
        List<Place> found = at != null ? one(nearest(at[1], at[0])) : search(text, null);
        List<Object> members = new ArrayList<>();
        for (Place p : found.subList(0, Math.min(found.size(), limit(q, "results", 10)))) {
            List<Object> parts = list(obj("kind", "country", "name", p.mCountry), obj("kind", "locality", "name", p.mCity),
                    obj("kind", "district", "name", p.mSuburb), obj("kind", "street", "name", p.mStreet));
            if (!p.mHouse.isEmpty()) parts.add(obj("kind", "house", "name", p.mHouse));
            members.add(obj("GeoObject", obj(
                    "metaDataProperty", obj("GeocoderMetaData", obj("kind", p.mHouse.isEmpty() ? "street" : "house",
                            "text", p.full(), "Address", obj("country_code", p.mCc.toUpperCase(Locale.ROOT),
                                    "postal_code", p.mPostcode, "formatted", p.full(), "Components", parts))),
                    "name", p.label(), "description", p.mCity + ", " + p.mCountry,
                    "Point", obj("pos", p.mLng + " " + p.mLat))));
        }
        return obj("response", obj("GeoObjectCollection", obj(
                "metaDataProperty", obj("GeocoderResponseMetaData", obj("request", text, "found", found.size(), "results", members.size())),
                "featureMember", members)));
    }

    /** Yandex organisation and address search: a GeoJSON FeatureCollection. */
    static Object yandexSearch(Map<String, List<String>> q) {
        List<Object> features = new ArrayList<>();
        for (Place p : search(p(q, "text"), null))
            features.add(obj("type", "Feature", "properties", obj("name", p.label(),
                    "description", (p.isPoi() ? p.streetLine() + ", " : "") + p.mCity + ", " + p.mCountry),
                    "geometry", obj("type", "Point", "coordinates", list(p.mLng, p.mLat))));
        return obj("type", "FeatureCollection", "features", features);
    }

    // ---------------------------------------------------------------- Visicom

    static Object visicom(String path, Map<String, List<String>> q) {
        String cats = path.replaceAll(".*/search/(.*)\\.json$", "$1");
        double[] n = pair(p(q, "near"));
        if (path.contains("/search/") && n != null && cats.equals("adr_address")) {
            Place p = nearest(n[1], n[0]);
            return p == null ? obj() : visicomFeature(p, false, (int) dist(n[1], n[0], p.mLat, p.mLng));
        }
        double[] near = pair(p(q, "near"));
        List<Object> features = new ArrayList<>();
        if (path.contains("/search/") && near != null) {
            for (Place p : around(near[1], near[0], limit(q, "r", 300), null)) features.add(visicomFeature(p, true, -1));
        } else if (path.endsWith("/geocode.json")) {
            for (Place p : search(p(q, "text"), null)) features.add(visicomFeature(p, false, -1));
        } else {
            List<String> streets = new ArrayList<>();
            for (Place p : search(p(q, "text"), null)) {
                if (cats.contains("adr_street") && !streets.contains(p.mCity + p.mStreet)) {
                    streets.add(p.mCity + p.mStreet);
                    features.add(obj("type", "Feature", "properties", obj("categories", "adr_street", "country", p.mCountry,
                            "settlement", p.mCity, "type", p.streetParts()[0], "name", p.streetParts()[1]),
                            "geo_centroid", obj("type", "Point", "coordinates", list(p.mLng, p.mLat))));
                }
                if (p.isPoi() ? cats.contains("poi_") : cats.contains("adr_address")) features.add(visicomFeature(p, p.isPoi(), -1));
            }
        }
        return obj("type", "FeatureCollection", "features", features);
    }

    private static Map<String, Object> visicomFeature(Place p, boolean poi, int distMeters) {
        Map<String, Object> props = poi
                ? obj("categories", "poi_" + p.mKind, "name", p.mName, "vitrine", p.mName)
                : obj("categories", "adr_address", "street_type", p.streetParts()[0], "street", p.streetParts()[1],
                "name", p.mHouse, "postal_code", p.mPostcode);
        props.put("country", p.mCountry);
        props.put("settlement", p.mCity);
        props.put("address", p.mCity + ", " + p.mStreet + (p.mHouse.isEmpty() ? "" : ", " + p.mHouse));
        if (distMeters >= 0) props.put("dist_meters", distMeters);
        return obj("type", "Feature", "id", "v" + p.mId, "properties", props,
                "geo_centroid", obj("type", "Point", "coordinates", list(p.mLng, p.mLat)));
    }

    // ---------------------------------------------------------------- Nominatim

    static Object nominatim(String path, Map<String, List<String>> q) {
        if (path.endsWith("reverse")) {
            Place p = nearest(num(p(q, "lat")), num(p(q, "lon")));
            return p == null ? obj("error", "Unable to geocode") : nominatimPlace(p);
        }
        List<Object> found = new ArrayList<>();
        for (Place p : search(p(q, "q"), null))
            if (found.size() < limit(q, "limit", 10)) found.add(nominatimPlace(p));
        return found;
    }

    private static Map<String, Object> nominatimPlace(Place p) {
        Map<String, Object> address = new LinkedHashMap<>();
        if (p.isPoi()) address.put(p.mKind, p.mName);
        if (!p.mHouse.isEmpty()) address.put("house_number", p.mHouse);
        address.put("road", p.mStreet);
        address.put("suburb", p.mSuburb);
        address.put("city", p.mCity);
        address.put("postcode", p.mPostcode);
        address.put("country", p.mCountry);
        address.put("country_code", p.mCc);
        return obj("place_id", p.mId, "lat", String.valueOf(p.mLat), "lon", String.valueOf(p.mLng),
                "category", p.isPoi() ? "amenity" : "place", "type", p.isPoi() ? p.mKind : "house",
                "name", p.mName, "display_name", p.full(), "address", address);
    }
}
