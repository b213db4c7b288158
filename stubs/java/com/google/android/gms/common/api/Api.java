// Stand-in for Play services' Api (a device services library's type): names an API that a
// GoogleApiClient is built with. The stand-in client serves any of them the same way.
package com.google.android.gms.common.api;

public final class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
