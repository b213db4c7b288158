/*
 * Presenter for the map screen. onMapReady configures the map and connection callbacks, sets a
 * fallback city and a GPS listener, requests the last location, places the camera from the order's
 * route and sets the map type. Camera events drive address display: onCameraMove shows a searching
 * title, and onCameraIdle queries nearby points and then runs detectAddress. detectAddress fills
 * the title from a stored route point, a nearby map point or GeoCoding, and stores the result as
 * the order's temp address. Shared flags coordinate these steps: accessTitleEdit, doGeoCoding and
 * isInit. doAcceptUpdatedOrder must supply mOrder before address handling, which dereferences it.
 */
package org.ta.easy.map;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Locale;

import org.ta.easy.Main;
import org.ta.easy.R;
import org.ta.easy.activity.BaseMapActivity;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.queries.GeoCoding;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.net.OkAsyncQuery;

public class GoogleMaps  extends GoogleMapViewSetting2 implements iMap.Presenter{

    /**
     * -1 means no point is being edited. A value of 0 or more, set by the three-argument
     * constructor, is the route index under edit; it blocks the last-location jump and picks the
     * camera target.
     */
    private int editIndex = -1;
    /**
     * currentCity is the fallback camera target. myPosition stays null until the fused location or
     * onLocationChanged supplies a fix.
     */
    private LatLng currentCity, myPosition;
    /**
     * Route index received through doAcceptUpdatedOrder; -1 means no active index.
     */
    private int mActIndex = -1;
    /**
     * When false, the next detectAddress tries to show a stored route point instead of looking up
     * an address, and it resets the flag to true.
     */
    public boolean doGeoCoding = true;

    /**
     * Null until onMapReady.
     */
    protected GoogleMap mGoogleMap;
    private Order mOrder;
    private GeoCoding geoCoding;
    private BaseMapActivity mMapsActivityView;
    /**
     * Created in onConnected, so it is null until the client first connects; callers check it.
     */
    private MarkerDrawer mMarkerDrawer;
    /**
     * Set false by doChooseAddress so the camera move it triggers does not overwrite the chosen
     * title. The next onCameraIdle restores it.
     */
    private boolean accessTitleEdit = true;
    /**
     * False until the first onConnected, so only reconnections re-centre on mActIndex.
     */
    private boolean isInit = false;

    private FusedLocationProviderClient mFusedLocationClient;


    public GoogleMaps(Context context, BaseMapActivity mapsActivityView) {
        super(context);
        mMapsActivityView = mapsActivityView;
        // The location client is created here. The map itself arrives later through onMapReady.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    public GoogleMaps(Context context, BaseMapActivity mapsActivityView, int editIndex) {
        this(context, mapsActivityView);
        this.editIndex = editIndex;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.i("GoogleMaps","onMapReady -> GoogleMap COMPLETE");
        // The steps run in a fixed order. mGoogleMap must be assigned before the helpers below use
        // it. initializeVars sets currentCity before settingCamera falls back to it. The
        // last-location request from doDetectPosition finishes asynchronously and may move the
        // camera again after settingCamera.
        mGoogleMap = setSettingsMap(googleMap, getConnectionCallbacks(mMapsActivityView.getCurrentSettings()));
        initializeVars();
        doDetectPosition();
        settingCamera();
        overrideTiles();
    }

    private GoogleApiClient.ConnectionCallbacks getConnectionCallbacks(final TaxiServiceSettings settings) {
        return new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle bundle) {
                // On the first connection onMapReady has already placed the camera. On a
                // reconnection, for example doStartCars after doStopCars, the camera returns to
                // the active route point unless a chosen address is pending.
                if (isInit && accessTitleEdit) {
                    updateCameraPosition(mActIndex);
                }
                isInit = true;
                // Each connection builds a fresh drawer that replaces any earlier one.
                mMarkerDrawer = new MarkerDrawer(
                        mMapsActivityView,
                        mGoogleMap,
                        settings.isShowCarsOnMap());
                mMarkerDrawer.startTimer(true);
                mMarkerDrawer.showMapPointsInRadius(settings.isServiceAllowPlacesOnMap(), null);
            }

            @Override
            public void onConnectionSuspended(int i) {

            }
        };
    }

    /**
     * Выбор планов
     */

    protected void overrideTiles() {
        // This implementation keeps the built-in map. It runs last in onMapReady, so an override
        // sees a fully configured map.
        mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    private void initializeVars(){
        // Without a service location, hard-coded coordinates become the fallback target.
        if(TaxiService.getInstance().getLatLng() != null)
            currentCity = TaxiService.getInstance().getLatLng();
        else
            currentCity = new LatLng(46.975994, 31.988948);

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Without fine-location permission only the GPS listener is skipped; currentCity is
        // already set.
        if (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if(lm != null){
            lm.addGpsStatusListener(new GpsStatus.Listener() {
                @Override
                public void onGpsStatusChanged(int event) {
                    // The GPS button follows the GPS engine: shown on start, hidden on stop. Other
                    // events are ignored.
                    switch (event){
                        case GpsStatus.GPS_EVENT_STARTED:
                            mMapsActivityView.showGpsButton(true);
                            break;
                        case GpsStatus.GPS_EVENT_STOPPED:
                            mMapsActivityView.showGpsButton(false);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void doDetectPosition() {
        // While a chosen address is pending, the camera is left where doChooseAddress put it.
        if(!accessTitleEdit)
            return;

        // The method returns only when both permissions are missing; either one is enough to
        // enable the my-location layer.
        if (ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getBaseContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
		mGoogleMap.setMyLocationEnabled(true);
        // In edit mode the camera stays on the edited route point instead of jumping to the
        // device.
        if(editIndex > -1) return;

        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(mMapsActivityView, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // getLastLocation can succeed with a null location when no fix is cached;
                        // then nothing moves.
                        if (location != null) {
                            myPosition = new LatLng(location.getLatitude(), location.getLongitude());
                            CameraPosition cameraPosition = new CameraPosition.Builder()
                                    .target(myPosition)
                                    .zoom(15)
                                    .bearing(0)
                                    .tilt(0)
                                    .build();
                            mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                            mMapsActivityView.showGpsButton(true);
                        }
                    }
                });
    }

    @Override
    public void doLoadPreferences(Activity activity) {

        TaxiService taxiService = TaxiService.getInstance();
        // Preferences are reloaded only when the in-memory service has no id or no ip; otherwise
        // it is kept as is.
        if(taxiService.getId() == 0 || taxiService.getIp() == null || taxiService.getIp().equals("") || taxiService.getIp().isEmpty()){

            SharedPreferences prefs = getSharedPreferences("settingService", MODE_PRIVATE);

            int id = prefs.getInt("id",0);
            String ip = prefs.getString("ip","");
            TaxiService service = Main.get(activity).getDBInstance().getCompanies(id);
            TaxiService.getInstance().changeTaxi(service);
            ClientModel.getInstance().setPhone(prefs.getString("phoneNumber",null));

            // Without a stored ip the code and token keys cannot be built. The service and phone
            // are already restored at this point.
            if( ip == null || ip.isEmpty())
                return;

            // The key is the ip with everything but letters and digits removed, lower-cased, plus
            // the id. For ip "A.b-1" and id 7 the key is "ab17".
            String code = ip.replaceAll("[^A-Za-z0-9]", "").toLowerCase() + id;
            if(prefs.contains(code) && prefs.getString(code,null) != null)
                ClientModel.getInstance().setCode(prefs.getString(code,null));

            // The token key uses the same parts with a "token" prefix, e.g. "tokenab17".
            code = String.format("token%s%s", ip.replaceAll("[^A-Za-z0-9]", "").toLowerCase(), id);
            if(prefs.contains(code) && prefs.getString(code,null) != null)
                ClientModel.getInstance().setToken(prefs.getString(code,""));
        }
    }

    public AddressPush doGetAddress(){
        // Requires doAcceptUpdatedOrder to have set mOrder.
        return mOrder.getTemp();
    }

    public LatLng getPositionOnMap(){
        // Current camera centre; (0,0) before the map is ready.
        if(mGoogleMap != null) return mGoogleMap.getCameraPosition().target;
        return new LatLng(0,0);
    }

    public LatLng getPosition(){
        return myPosition;
    }

    @Override
    public void onCameraMove() {

        // Title updates are suppressed while doChooseAddress's animation moves the camera.
        if(!accessTitleEdit)
            return;
        // Confirming is disabled until the camera stops and an address can be resolved.
        mMapsActivityView.useConfirmButton(false);
        mMapsActivityView.setMapTitleAddress(getString(R.string.searching_for_address));

    }

    @Override
    public void onCameraIdle() {

        // The first idle after doChooseAddress only clears the flag, so the chosen address stays
        // in the title.
        if(!accessTitleEdit)
            accessTitleEdit = true;
        else {
            TaxiServiceSettings settings = mMapsActivityView.getCurrentSettings();
            // detectAddress runs only once the nearby-points query finishes, and it reads the
            // camera target at that moment. With no drawer yet, no address is detected.
            if(mMarkerDrawer != null)
                mMarkerDrawer.showMapPointsInRadius(
                        settings.isServiceAllowPlacesOnMap(),
                        new OkAsyncQuery.OnFinallyQuery() {
                            @Override
                            public void onFinish() {
                                detectAddress(mGoogleMap.getCameraPosition().target);
                            }
                        });
            // The button is re-enabled right away, before the address arrives.
            mMapsActivityView.useConfirmButton(true);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only records the position; the camera is not moved.
        if(location != null) myPosition = new LatLng(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void doAcceptUpdatedOrder(Order order, int actIndex){
        // Only stores the values; the next idle, reconnection or address step uses them.
        mOrder = order;
        mActIndex = actIndex;
    }

    @Override
    public void doChooseAddress(AddressPush addressPush) {
        // Blocks the title updates that the animation below would trigger.
        accessTitleEdit = false;
        mMapsActivityView.setPlaceMapTitlePoint(addressPush.placeConstructor(AddressPush.Place.POINT));
        mMapsActivityView.setMapTitleAddress(addressPush.placeConstructor(AddressPush.Place.ADDRESS));

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(addressPush.getLatitude(), addressPush.getLongitude()))
                .zoom(17)
                .bearing(0)
                .tilt(0)
                .build();
        // Animated to zoom 17, the same zoom used when the camera is placed on stored points.
        mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // The chosen address becomes the temp address without waiting for the camera to stop.
        mOrder.setTemp(addressPush);
    }

    @Override
    public void doStopCars() {
        // The client is disconnected only when a drawer exists. A later doStartCars reconnects,
        // and onConnected builds a new drawer.
        if(mMarkerDrawer != null){
            mMarkerDrawer.stopTimer();
            mMarkerDrawer.clearMapPointsInRadius();
            setGoogleApiDisconnect();
        }
    }

    @Override
    public void doStartCars() {
        // After connecting, onConnected rebuilds the drawer; because isInit is set, it also
        // re-centres on mActIndex.
        setGoogleApiConnect();
    }


    private void detectAddress(final LatLng target){
        if(target == null)
            return;
        if (geoCoding != null) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, getString(R.string.searching_for_address));
            return;
        }

        if(!doGeoCoding){
            // One-shot flag: only this single detection skips geocoding. Without a stored point at
            // the index (a new drop-off or an added point) the address is detected below.
            doGeoCoding = true;
            // With no active index, edit mode shows the stored point at editIndex if the route has
            // it.
            if(mActIndex == -1){
                if(mOrder != null) {
                    // This is a bounds check: with 3 points, editIndex 0 to 2 qualifies and 3
                    // falls through to address detection.
                    if(editIndex > -1 && mOrder.getRoad().size() - 1 >= editIndex) {
                        AddressPush addressPush = mOrder.getRoad().get(editIndex);
                        // A generic map-point label is shown first and replaced by the stored
                        // point name only when that name is non-empty.
                        mMapsActivityView.setPlaceMapTitlePoint(getString(R.string.map_point));
                        String point = addressPush.placeConstructor(AddressPush.Place.POINT);
                        if (point != null && !point.isEmpty())
                            mMapsActivityView.setPlaceMapTitlePoint(point);
                        mMapsActivityView.setMapTitleAddress(addressPush.placeConstructor(AddressPush.Place.ADDRESS));
                        mOrder.setTemp(addressPush);
                        return;
                    }
                }
            } else if(mActIndex > -1) {
                // An active index shows the stored point at that index when it lies within the
                // route; otherwise detection continues below.
                if (mOrder.getRoad().size() > mActIndex) {
                    AddressPush addressPush = mOrder.getRoad().get(mActIndex);
                    mMapsActivityView.setPlaceMapTitlePoint(getString(R.string.map_point));
                    String point = addressPush.placeConstructor(AddressPush.Place.POINT);
                    if (point != null && !point.isEmpty())
                        mMapsActivityView.setPlaceMapTitlePoint(point);
                    mMapsActivityView.setMapTitleAddress(addressPush.placeConstructor(AddressPush.Place.ADDRESS));
                    mOrder.setTemp(addressPush);
                    return;
                }
            }
        }

        // A nearby map point known to the drawer takes priority over geocoding, and the address is
        // built from that point's name and coordinates.
        if(mMarkerDrawer != null && mMarkerDrawer.hasPoint()){

            AddressPush addressPush = new AddressPush();
            addressPush.setDataType(4);
            addressPush.setOneStr("");
            addressPush.setPoint(mMarkerDrawer.getPoint().getName());
            addressPush.setLongitude(mMarkerDrawer.getPoint().getLatLng().longitude);
            addressPush.setLatitude(mMarkerDrawer.getPoint().getLatLng().latitude);

            mMapsActivityView.setPlaceMapTitlePoint(addressPush.placeConstructor(AddressPush.Place.POINT));
            mMapsActivityView.setMapTitleAddress(addressPush.placeConstructor(AddressPush.Place.ADDRESS));

            mOrder.setTemp(addressPush);
        } else {

            // Otherwise the address at the target is looked up, and results reach this listener,
            // which updates the titles and the order.
            geoCoding = new GeoCoding(target, new GeoCoding.GeoCodingListener() {
                @Override
                public void onSuccess(AddressPush addressPush) {

                    mMapsActivityView.setPlaceMapTitlePoint(addressPush.placeConstructor(AddressPush.Place.POINT));
                    mMapsActivityView.setMapTitleAddress(addressPush.placeConstructor(AddressPush.Place.ADDRESS));
                    mOrder.setTemp(addressPush);
                }

                @Override
                public void onEmpty(final AddressPush addressPush) {
                    // An empty result drops any point name, so the title shows the generic
                    // map-point label with only the address.
                    if(addressPush.isPointExist())
						addressPush.setPoint("");
						
                    mMapsActivityView.setPlaceMapTitlePoint(getString(R.string.map_point));
                    mMapsActivityView.setMapTitleAddress(addressPush.placeConstructor(AddressPush.Place.ADDRESS));
                    mOrder.setTemp(addressPush);
                }

                @Override
                public void onError(ServerFails fails) {

                    // On failure the titles ask the user to move the map or enter the address
                    // manually, and the order's temp address is left unchanged.
                    mMapsActivityView.setMapTitleAddress(getString(R.string.move_the_map_or_enter_the_address_manually));
                    mMapsActivityView.setPlaceMapTitlePoint(getString(R.string.address_not_detect));
                }
            });

        }
        geoCoding = null;
    }

    private void settingCamera(){
        // The target falls back in order: device position, then city. A usable first route point
        // overrides both, and edit mode overrides that.
        LatLng target = myPosition != null ? myPosition : currentCity;
        // A latitude of 0.0 counts as unset, so a route start without coordinates keeps the device
        // or city target.
        if(mOrder != null && mOrder.getRoad() != null && mOrder.getRoad().size() != 0 && mOrder.getRoad().get(0) != null && mOrder.getRoad().get(0).getLatitude() != 0.0) {
            target = new LatLng(mOrder.getRoad().get(0).getLatitude(), mOrder.getRoad().get(0).getLongitude());
            // The first idle then shows this stored point instead of geocoding.
            doGeoCoding = false;
        }
        if(editIndex > -1){
            // With two or more points, the target is editIndex when it is in range, else the first
            // point. For example, with 3 points and editIndex 5 the target is point 0.
            if(mOrder != null && mOrder.getRoad().size() > 1) {
                if (mOrder.getRoad().size() - 1 >= editIndex) {
                    target = new LatLng(mOrder.getRoad().get(editIndex).getLatitude(), mOrder.getRoad().get(editIndex).getLongitude());
                } else {
                    target = new LatLng(mOrder.getRoad().get(0).getLatitude(), mOrder.getRoad().get(0).getLongitude());
                }
            } else if(mOrder != null && mOrder.getRoad().size() == 1){
                target = new LatLng(mOrder.getRoad().get(0).getLatitude(), mOrder.getRoad().get(0).getLongitude());
            }
        }
        setSettingsCamera(mGoogleMap, target, 17);
    }


    /**
     * Called with mActIndex.
     */
    private void updateCameraPosition(int activityIndex){
        // target stays null unless activityIndex names an existing non-null route entry; in that
        // case the camera is not moved.
        LatLng target = null;
        AddressPush addressPush;
        if(mOrder != null) {
            if(mOrder.getRoad().size() > 0) {
                if(activityIndex > -1){
                    if(mOrder.getRoad().size() > activityIndex){
                        addressPush = mOrder.getRoad().get(activityIndex);
                        if(addressPush != null) {
                            mMapsActivityView.setPlaceMapTitlePoint(addressPush.placeConstructor(AddressPush.Place.POINT));
                            mMapsActivityView.setMapTitleAddress(addressPush.placeConstructor(AddressPush.Place.ADDRESS));
                            target = new LatLng(addressPush.getLatitude(), addressPush.getLongitude());
                            mOrder.setTemp(addressPush);
                        }
                    }
                }
                // doGeoCoding turns false for any non-empty route, even when no entry was used, so
                // the next detectAddress tries the stored-point path first.
                doGeoCoding = false;
            }
        }

        if(target == null)
            return;

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(target)
                .zoom(17)
                .bearing(0)
                .tilt(0)
                .build();
        // Jumps without animation to zoom 17.
        mGoogleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }
}
