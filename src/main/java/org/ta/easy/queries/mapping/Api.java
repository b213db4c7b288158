/*
 * Groups per-provider constant holders for the geocoding and place-search URL builders. Each
 * nested abstract class implements one interface from IApiService and supplies the scheme, host
 * and path pieces, leaving the URL-building methods to a concrete subclass in this package.
 */
package org.ta.easy.queries.mapping;

class Api {
    static abstract class Yandex implements IApiService.Yandex {
        final String SCHEME = "https";
        final String AUTHORITY = "geocode-maps.yandex.ru";
        final String AUTHORITY_SEARCH = "search-maps.yandex.ru";
        final String PATH = "1.x/";
        final String PATH_SEARCH = "v1/";
    }

    /**
     * Carries only path segments and no scheme or host, because its subclass takes the base
     * address as a URL at construction.
     */
    static abstract class OpenStreetCustom implements IApiService.OpenStreet {
        final String SEARCH = "search";
        final String GEOCODE = "reverse";
    }

    static abstract class OpenStreet implements IApiService.OpenStreet {
        final String SCHEME = "https";
        final String AUTHORITY = "nominatim.openstreetmap.org";
        final String SEARCH = "search";

        final String GEOCODE = "reverse";
    }

    static abstract class Visicom implements IApiService.Visicom {
        final String SCHEME = "https";
        final String AUTHORITY = "api.visicom.ua";
        /**
         * Format template: %1$s takes the language code and %2$s a comma-separated category list,
         * e.g. ru with POI_DEF gives data-api/3.0/ru/search/adr_address,adr_street.json.
         */
        final String SEARCH = "data-api/3.0/%1$s/search/%2$s.json";
        final String GEOCODE = "data-api/3.0/%1$s/geocode.json";

        final String POI_ADDRESS = "adr_address";
        /**
         * Address and street categories together, used for free-text autocomplete; POI_ADDRESS
         * alone is used for reverse geocoding.
         */
        final String POI_DEF = POI_ADDRESS+","+"adr_street";
        /**
         * The category list for points of interest, used by the nearby search.
         */
        final String POI_INTERESTS = "poi_zoo,poi_state_administration,poi_specialized_school,poi_other_school,poi_sport_school,poi_general_education_school_gymnasia_lyceum,poi_art_school_centre_studio,poi_technical_school,poi_higher_educational_establishment,poi_pharmacy,poi_maternity_hospital,poi_policlinic,poi_medical_centre_diagnostic,poi_stomatology,poi_hospital,poi_supermarket,poi_shopping_centre,poi_theater,poi_museum_gallery,poi_beauty_shop_spa,poi_sauna,poi_restaurant,poi_bank,poi_car_service_station,poi_automobile_sales_centre,poi_port,poi_railway_station,poi_automotive_shop,poi_aquaparks,poi_business_centre,poi_sports_complexe,poi_airport,poi_bus_station";
        final String POI_ALL = POI_INTERESTS+POI_ADDRESS+","+"adr_street";
    }

    static abstract class Google implements IApiService.Google {
        final String SCHEME = "https";
        final String AUTHORITY = "maps.googleapis.com";
        final String AUTOCOMPLETE = "maps/api/place/autocomplete/json";

        final String GEOCODE = "maps/api/geocode/json";

        final String PLACE_DETAILS = "maps/api/place/details/json";

        final String NEARBYSEARCH = "maps/api/place/nearbysearch/json";
    }
}
