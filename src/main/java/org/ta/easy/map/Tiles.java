/*
 * Holds URL templates for map tile layers, where {z}, {x} and {y} stand for zoom and tile
 * coordinates to be filled in by whatever loads the tiles. Only the public constants are reachable
 * from other classes; OSMTILES is the same template as OSMAND, and VISICOM carries a language code
 * picked when the class loads.
 */
package org.ta.easy.map;

import java.util.Locale;

final class Tiles {

    private static String MAPNIKHD = "https://c.osm.rrze.fau.de/osmhd/{z}/{x}/{y}.png";
    private static String MAPNIK = "http://a.tile.openstreetmap.org/{z}/{x}/{y}.png";
    private static String OSMAND = "http://tile.osmand.net/hd/{z}/{x}/{y}.png";
    private static String MAPBOX = "http://api.tiles.mapbox.com/v4/opentripplannerhigh.jcah6hla/{z}/{x}/{y}@2x.png256?access_token=YOUR_MAPBOX_ACCESS_TOKEN";
    private static String WAZE = "https://worldtiles4.waze.com/tiles/{z}/{x}/{y}.png";
    private static String TOWGIS = "https://tile2.maps.2gis.com/tiles?x={x}&y={y}&z={z}&v=1.4";

    public static final String OSMTILESAZERBON = "http://tile.tileserver.example:8061/hot/{z}/{x}/{y}.png";

    public final static String YANDEX = "https://vec03.maps.yandex.net/tiles?l=map&v=18.06.07-0&x={x}&y={y}&z={z}";
    public final static String OSMTILES = OSMAND;
    /**
     * Built once at class load, so a later change of the device language does not change this URL.
     */
    public final static String VISICOM = "http://tms1.visicom.ua/2.0.0/planet3/" + getVisicomLocaleCode() + "/{z}/{x}/{y}.png";

    /**
     * Appends ru, uk or en when that is the default language and en otherwise; a German locale
     * gives base_en.
     */
    private static String getVisicomLocaleCode(){
        String code = "base_";

        String locale = Locale.getDefault().getLanguage();
        if (locale.equals("ru") || locale.equals("uk") || locale.equals("en"))
            code += locale;
        else code += "en";

        return code;
    }

}
