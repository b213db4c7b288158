package org.ta.easy.instances;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place pin from the taxi server's "nearest" list: id, name, position and its distance in
 * metres from the point asked about.
 */
public class ModelPoint {

    private int _id;
    private String _name;
    private double _lat;
    private double _lng;
    private double _distance;

    /**
     * The id and the coordinates are required. A missing "dist" counts as far away, so such a
     * point is shown but never taken as the address under the map centre.
     */
    public ModelPoint(JSONObject object) throws JSONException {
        this._id = object.getInt("id");
        this._name = object.optString("name", "");
        this._lat = object.getDouble("lat");
        this._lng = object.getDouble("lng");
        this._distance = object.optDouble("dist", Double.MAX_VALUE);
    }

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public LatLng getLatLng() {
        return new LatLng(_lat, _lng);
    }

    public double getDistanceInMeter() {
        return _distance;
    }

    /**
     * True without a name or at (0, 0).
     */
    public boolean isEmpty() {
        return _name == null || _name.trim().isEmpty() || (_lat == 0 && _lng == 0);
    }
}
