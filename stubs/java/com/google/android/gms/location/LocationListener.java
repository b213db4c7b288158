// Stand-in for Play services' location LocationListener (a location library's type): receives a
// new device location.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {

    void onLocationChanged(Location location);
}
