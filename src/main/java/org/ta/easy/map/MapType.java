package org.ta.easy.map;

/**
 * Map provider chosen by the service's settings ("map_type"). It decides the tiles, geocoding,
 * autocomplete and nearby search. The server code of a type is its ordinal: 0 GOOGLE,
 * 1 GOOGLE_YANDEX, 2 YANDEX, 3 VISICOM, 4 OSM, 5 OSMCUSTOMTILE.
 */
public enum MapType {
    GOOGLE, GOOGLE_YANDEX, YANDEX, VISICOM, OSM, OSMCUSTOMTILE;

    /**
     * A code outside the known range gives OSM, the settings' default.
     */
    public static MapType getMapType(int code) {
        MapType[] types = values();
        return code >= 0 && code < types.length ? types[code] : OSM;
    }

    /**
     * Only Google results carry a place id that place details can resolve.
     */
    public boolean isGoogle() {
        return this == GOOGLE;
    }
}
