/*
 * Keeps car and map-point markers on a Google map in step with server answers. startTimer polls
 * InfoCars every 5 s on the main looper. updateCarMarkers then removes markers in mMarkers whose
 * driver id is gone, animates the rest toward their new positions and adds markers for new
 * drivers. stopTimer cancels polling and removes all car markers. showMapPointsInRadius asks
 * InfoPoint for points near the camera target, keeps mPoints in step only when the zoom is above
 * 16 and at most 18, and remembers a first point closer than 20 m for getPoint.
 */
package org.ta.easy.map;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.ta.easy.R;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.Driver;
import org.ta.easy.instances.ModelPoint;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.InfoCars;
import org.ta.easy.queries.api.InfoPoint;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.BitmapUtil;
import org.ta.easy.utils.net.OkAsyncQuery;

public final class MarkerDrawer
{
    private static final String TAG = "MarkerDrawer";

    /**
     * Car markers keyed by driver id. updateCarMarkers fills and prunes this map; stopTimer and
     * clearCarsInRadius empty it.
     */
    private Map<Integer, Marker> mMarkers;
    /**
     * Map-point markers keyed by point id, kept by updatePointMarkers and clearMapPointsInRadius.
     */
    private Map<Integer, Marker> mPoints;
    /**
     * Near point taken from the last InfoPoint answer, or null. It is reset when a new query
     * starts and whenever any point marker is removed.
     */
    private ModelPoint mPoint = null;
    private GoogleMap mGoogleMap;
    private boolean isNeedCarShow; //Отображать ли авто/заказ на карте (вкл/выкл)
    /**
     * Null whenever polling is stopped. The answer handler in showCars checks it before drawing.
     */
    private Timer myTimer; // Timer - это класс который может быть настроен на запуск задачи через определенный промежуток времени.
    /**
     * Shared builder field. A fresh instance is created here before each addMarker, so no settings
     * carry over between markers.
     */
    private MarkerOptions markerOptions;

    //Картинки
    private volatile BitmapDescriptor map_point; //Метка точки на карте
    /**
     * Car icons chosen by getCarImageByStatus, scaled once in the constructor so marker updates
     * reuse them.
     */
    private volatile BitmapDescriptor car_work;
    private volatile BitmapDescriptor car_rest;//Авто на отдыхе
    private volatile BitmapDescriptor car_free;

    /**
     * True while a rotateMarker animation runs. It is shared by every marker of this drawer, so a
     * running rotation makes further rotation requests return without effect until it ends.
     */
    private boolean isMarkerRotating = false;

    /**
     * Base constructor: it creates empty marker maps, shows cars by default and builds every icon
     * once. The point icon is tinted with points_markers_tint_color and scaled to 0.7; the car
     * icons are scaled to 0.5.
     */
    private MarkerDrawer(Activity activity, GoogleMap googleMap)
    {
        mMarkers = new HashMap<>();
        mPoints = new HashMap<>();
        isNeedCarShow = true;

        markerOptions = new MarkerOptions();

        BitmapUtil bitmapUtil = new BitmapUtil(); //Для редактирования изображений
        Context baseContext = activity.getBaseContext();

        mGoogleMap = googleMap;

        car_free = bitmapUtil.bitmapSizeByScale(baseContext, R.drawable.car_free, 0.5f);
        car_work = bitmapUtil.bitmapSizeByScale(baseContext, R.drawable.car_work, 0.5f);
        car_rest = bitmapUtil.bitmapSizeByScale(baseContext, R.drawable.car_rest, 0.5f);
        map_point = bitmapUtil.bitmapSizeByScale(baseContext,
                R.drawable.ic_map_marker_grey600_48dp, R.color.points_markers_tint_color, 0.7f);
    }

    /**
     * With isNeedCarShow false, startTimer, stopTimer, showCarsInRadius and showCars do nothing,
     * while the point methods still work.
     */
    public MarkerDrawer(Activity activity, GoogleMap googleMap, boolean isNeedCarShow)
    {
        this(activity, googleMap);
        this.isNeedCarShow = isNeedCarShow;
    }

    /**
     * Cancels polling and removes every car marker. Errors are logged, not thrown. Setting myTimer
     * to null is the signal that showCars checks.
     */
    void stopTimer(){
        if(isNeedCarShow){
            try {
                //Остановка таймера
                if(myTimer != null) myTimer.cancel();
                myTimer = null;
                //Удалить все маркеры с авто в радиусе
                if(mGoogleMap != null && !mMarkers.isEmpty()) {
                    for(Marker m: mMarkers.values()) m.remove();
                    mMarkers.clear();
                }
            } catch (Exception ex) {
                Log.e(TAG, "StopTimer error: " + ex.getMessage());
            }
        }
    }

    /**
     * With useNavigation true, each request carries the camera target; with false it carries a
     * null position.
     */
    void startTimer(final boolean useNavigation){
        if(isNeedCarShow) {
            //Таймер
            myTimer = new Timer();
            Log.i("infoCars", "startTimer");
            // TimerTask runs on the Timer's own thread. The work is posted to the main looper
            // because GoogleMap and Marker must be used on the main thread. Runnables already
            // posted are not withdrawn by cancel(), so one more request can follow stopTimer; its
            // answer, like any answer that comes after stopTimer, draws no cars.
            myTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {/*Каждые 5 сек проверяем адреса авто в радиусе*/
                            // The camera target is read at each tick rather than once at start, so
                            // requests follow the user's panning.
                            showCars(useNavigation? mGoogleMap.getCameraPosition().target : null);
                        }
                    });
                }
            }, /*Через сколько мс запускать*/0, /*Период запуска*/5000);
        }
    }

    /**
     * Draws a list supplied by the caller, using the same diff as polling. An empty list is
     * ignored, so existing car markers stay instead of being cleared.
     */
    public void showCarsInRadius(List<Driver> cars)
    {
        if(isNeedCarShow) {
            if(!cars.isEmpty())
                updateCarMarkers(cars);
        }
    }

    /**
     * Unlike stopTimer, polling keeps running, so the next tick draws the cars again.
     */
    public void clearCarsInRadius(){ //Удалить все маркеры с авто в радиусе
        if(mGoogleMap != null && !mMarkers.isEmpty()) {
            for (Marker m : mMarkers.values()) m.remove();
            mMarkers.clear();
        }
    }

    void showMapPointsInRadius(final boolean show, OkAsyncQuery.OnFinallyQuery listener){
        // getPoint returns null from here until an answer with a point closer than 20 m arrives.
        mPoint = null; //Объект про метку на карте
        new InfoPoint(new Options(TaxiService.getInstance(), ClientModel.getInstance()),
                mGoogleMap.getCameraPosition().target,
                new InfoPoint.OnPointMapListener() {
                    @Override
                    public void onPointsFound(List<ModelPoint> points) {
                        // Zoom is read when the answer arrives, not when the query was sent. At 17
                        // or 18 the points are shown. At 16 or 19 every point marker is removed.
                        // Inside the range, a null or empty list leaves the existing markers
                        // untouched.
                        if(mGoogleMap.getCameraPosition().zoom > 16 &&
                                mGoogleMap.getCameraPosition().zoom <= 18){ //Уровень зума (для заказа)
                            if(points != null && points.size() > 0)
                                updatePointMarkers(points, show);
                        }else clearMapPointsInRadius();
                    }

                    @Override
                    public void onPointsEmpty() {
                        // Only the chosen point is dropped; point markers already on the map stay.
                        mPoint = null;
                    }

                    @Override
                    public void onError(ServerFails serverError) {}
                }, listener);
    }

    public ModelPoint getPoint(){ //Возвращает объект ModelPoint, если оно существует
        return mPoint;
    }

    public boolean hasPoint(){ //Проверяет, есть ли непустая ближайшая метка
        return mPoint!= null && !mPoint.isEmpty();
    }

    /**
     * The loop walks a copy of the map, because removing entries from mPoints while iterating its
     * own key set would throw ConcurrentModificationException.
     */
    @SuppressLint("UseSparseArrays")
    public void clearMapPointsInRadius() {
        if(mPoints != null && !mPoints.isEmpty()) {
            Map<Integer, Marker> buff = new HashMap<>(mPoints);
            for(int id:buff.keySet()) {
                mPoints.get(id).remove();
                mPoints.remove(id);
                mPoint = null;
            }
            buff.clear();
        }
    }

    /**
     * myPosition is null when polling without navigation. Errors are ignored, so markers keep
     * their last state until the next tick.
     */
    private void showCars(LatLng myPosition)
    {
        if(isNeedCarShow) {
            new InfoCars(new Options(TaxiService.getInstance(), ClientModel.getInstance()),
                    myPosition, new InfoCars.OnCarPositionListener() {
                @Override
                public void onSuccess(List<Driver> cars) {
                    if (myTimer != null) updateCarMarkers(cars);
                }

                @Override
                public void onError(ServerFails serverError) {
                }
            });
        }
    }

    /**
     * Same diff as for cars. Markers whose id is missing from points are removed, then markers are
     * added for ids not yet visible. With show false nothing is added, but stale markers are still
     * removed and the near point is still chosen. points must be non-empty because points.get(0)
     * is read at the end; any exception is logged and ends the update.
     */
    @SuppressLint("UseSparseArrays")
    private void updatePointMarkers(List<ModelPoint> points, boolean show){
        //Выставляем метки точек на карте
        try {
            Map<Integer, Marker> buff = new HashMap<>(mPoints);

            // A marker survives only if some point in the new list has its id.
            for (int id : buff.keySet()) {

                boolean is_del = true;
                for (ModelPoint point : points) {
                    if (id == point.getId()) is_del = false;
                }
                if (is_del) {
                    mPoints.get(id).remove();
                    mPoints.remove(id);
                    // Removing any marker also drops the chosen point; the end of this method
                    // picks it again if the first point is still near.
                    mPoint = null;
                }
            }
            buff.clear();

            for(ModelPoint point : points){

                // Ids that already have a visible marker are left as they are, so they are not
                // drawn twice.
                if (mPoints.get(point.getId()) != null &&
                        mPoints.get(point.getId()).isVisible()) continue;

                markerOptions = new MarkerOptions();

                markerOptions.icon(map_point);
                markerOptions.alpha(0.8f);
                markerOptions.position(point.getLatLng());
                markerOptions.draggable(false);

                /*Точка привязки маркера: 0.5f по горизонтали (центр), 1f по вертикали (низ).
                Отсчет идет с левого верхнего угла.*/
                markerOptions.anchor(0.5f, 1.0f);
                // Points draw with z-index 50, while car markers use their driver id as z-index.
                markerOptions.zIndex(50.0f);

                if(show){
                    Marker m = mGoogleMap.addMarker(markerOptions);
                    m.setFlat(true);
                    mPoints.put(point.getId(), m);
                }
            }
            //Добавляем в класс первый получаемый пойнт (если находится ближе 20 м)
            ModelPoint point = points.get(0);
            // Only the first point is checked. For example, a first point 12 m away becomes
            // mPoint, while one 25 m away leaves mPoint unchanged.
            if (point != null && !point.isEmpty() && point.getDistanceInMeter() < 20) this.mPoint = point;
        }catch (Exception ex){ Log.e("infoPoints", "Ups error: " + ex.getMessage()); }
    }

    /**
     * Removes markers for drivers missing from cars. Existing visible markers get the new status
     * icon and are animated toward the new position. New drivers get a flat, centre-anchored
     * marker that starts rotated to the driver's vector and carries the Driver as its tag. An
     * exception is logged and stops the pass, so the drivers after it in the list are not
     * processed.
     */
    @SuppressLint("UseSparseArrays")
    private void updateCarMarkers(List<Driver> cars)
    {
        //Задаем обозначение по умолчанию
        BitmapDescriptor icon = car_work;
        try {
            Map<Integer, Marker> buff = new HashMap<>(mMarkers);

            for (int id : buff.keySet()) {

                boolean is_del = true;
                for (Driver car : cars) {
                    if (id == car.getId()) is_del = false;
                }
                if (is_del) {
                    mMarkers.get(id).remove();
                    mMarkers.remove(id);
                }
            }
            buff.clear();

            for(Driver car : cars) {
                Marker item = mMarkers.get(car.getId());
                icon = getCarImageByStatus(car.getStatus());

                // isTransfer selects a move that rotates along the path travelled. Otherwise the
                // marker moves and turns toward the heading the driver reported.
                if (item != null && item.isVisible()) {
                    item.setIcon(icon);
                    if (car.isTransfer()) {

                        animateByBearing(item, car.getId(), car.getLatLng(), false);
                    }else {
                        animateToVector(item, car.getId(), car.getLatLng(), car.getVector(), false);
                    }

                } else {
                    markerOptions = new MarkerOptions();
                    markerOptions.icon(icon);
                    markerOptions.rotation(car.getVector());
                    markerOptions.position(car.getLatLng());
                    markerOptions.anchor(0.5f, 0.5f);
                    // The driver id as z-index gives overlapping cars a fixed draw order.
                    markerOptions.zIndex(car.getId());

                    Marker n = mGoogleMap.addMarker(markerOptions);
                    n.setFlat(true);
                    n.setTag(car);
                    mMarkers.put(car.getId(), n);
                }
            }
        }catch (Exception ex){ Log.e("infoCars", "Ups error: " + ex.getMessage()); }
    }

    /**
     * Status 1 gives the free icon, 2 the work icon and 3 the rest icon; any other value falls
     * back to the work icon.
     */
    private BitmapDescriptor getCarImageByStatus(int status){
        switch (status){
            case 1:
                return car_free;
            case 2:
                return car_work;
            case 3:
                return car_rest;
            default:
                return car_work;
        }
    }

    /*
    Различные виды анимации перехода маркера
     */
    /*Плавное перемещение маркера из текущей позиции в целевую
      с поворотом по направлению движения*/
    private void animateByBearing(final Marker marker, final int id,final LatLng toPosition,
                                  final boolean hideMarker) {
        // Handler() binds to the calling thread's looper, so this must be called on a looper
        // thread such as the main one, where markers may be changed. Converting the position to a
        // screen pixel and back rounds the start to screen precision.
        final Handler handler = new Handler();
        long start = SystemClock.uptimeMillis(); /*время при вызове метода:
         время с момента загрузки системы (без учета сна), используется для планирования событий*/

        Projection proj = mGoogleMap.getProjection();
        /*projection - преобразование координат мира в координаты экрана и наоборот*/
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        /*Пиксельные координаты на oбъекте, находящемся на экране*/
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        /*Географическая точка, соответствующая точке на экране*/
        final long duration = 4998;

        // The 4998 ms duration set above is just under the 5000 ms poll period, so a move normally
        // ends before the next position arrives.
        final Interpolator interpolator = new LinearInterpolator();
        /*Linear Interpolator - движение с постоянной скоростью.
        На каждом шаге получаем значение от 0.0 (начало) до 1.0 (конец) анимации.*/
        handler.post(new Runnable() { /*post - Добавление в очередь кода, который должен выполниться как можно скорее*/
            @Override
            public void run() {
                // calculate phase of animation
                double lat, lng;

                // If the move is under 0.00003 degrees on both axes (about 3 m of latitude),
                // nothing is animated and no frame is scheduled.
                if( Math.abs(startLatLng.latitude - toPosition.latitude) < 0.00003
                        && Math.abs(startLatLng.longitude - toPosition.longitude) < 0.00003) {
                    // Смещение слишком мало - не анимируем
                    return;
                }

                long elapsed = SystemClock.uptimeMillis() - start;
                // Example: after 2499 ms, t is about 0.5 and the marker sits halfway between the
                // start and the target.
                float t = interpolator.getInterpolation(elapsed / (float) duration);
                /*Текущая позиция пропорциональна прошедшему времени (t от 0.0 до 1.0)*/
                lng = (toPosition.longitude - startLatLng.longitude) * t + startLatLng.longitude;
                lat = (toPosition.latitude - startLatLng.latitude) * t + startLatLng.latitude;

                LatLng newPos = new LatLng(lat, lng);
                marker.setPosition(newPos);

                // Задаем угол поворота маркера по направлению от начальной точки к текущей
                marker.setRotation(UtilPosition.calculateBearing(startLatLng, newPos));

                // Frames repeat every 16 ms, about 60 per second, until t reaches 1. On the last
                // frame the marker is hidden only when hideMarker is true.
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                    mMarkers.put(id, marker);
                } else {
                    marker.setVisible(!hideMarker);
                }
            }
        });
    }

    /*
    * Плавное перемещение с поворотом маркера к заданному углу
    * */
    private void animateToVector(final Marker marker, final int id, final LatLng toPosition,
                                  final float vector, final boolean hideMarker) {
        // Makes the same straight move as animateByBearing, but each frame asks rotateMarker to
        // turn toward the driver's vector instead of computing a bearing.
        final Handler handler = new Handler();
        long start = SystemClock.uptimeMillis();
        Projection proj = mGoogleMap.getProjection();
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 4998;

        final Interpolator interpolator = new LinearInterpolator();
        handler.post(new Runnable() { /*post - Добавление в очередь кода, который должен выполниться как можно скорее*/
            @Override
            public void run() {
                // calculate phase of animation
                double lat, lng;

                if( Math.abs(startLatLng.latitude - toPosition.latitude) < 0.00003
                        && Math.abs(startLatLng.longitude - toPosition.longitude) < 0.00003) {
                    // Смещение слишком мало - не анимируем
                    return;
                }

                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation(elapsed / (float) duration);
                /*Текущая позиция пропорциональна прошедшему времени (t от 0.0 до 1.0)*/
                lng = (toPosition.longitude - startLatLng.longitude) * t + startLatLng.longitude;
                lat = (toPosition.latitude - startLatLng.latitude) * t + startLatLng.latitude;

                LatLng newPos = new LatLng(lat, lng);
                marker.setPosition(newPos);

                if (t < 1.0) {
                    // Called on every frame; rotateMarker returns at once while a rotation is
                    // already running.
                    rotateMarker(marker, id, vector);

                    // Post again 16ms later.
                    handler.postDelayed(this, 16);

                } else {
                    marker.setVisible(!hideMarker);
                }
            }
        });
    }

    /**
     * Turns linearly from the current rotation to toRotation over 500 ms, in frames 10 ms apart.
     * The shared flag is set on the first frame and cleared on the last.
     */
    private void rotateMarker(final Marker marker, final int id, final float toRotation) {
        if(!isMarkerRotating) {
            final Handler handler = new Handler();
            final long start = SystemClock.uptimeMillis();
            final float startRotation = marker.getRotation();
            final long duration = 500; //Длительность поворота

            final Interpolator interpolator = new LinearInterpolator(); //Интерполятор
            handler.post(new Runnable() {
                @Override
                public void run() {

                    isMarkerRotating = true;
                    long elapsed = SystemClock.uptimeMillis() - start;
                    float t = interpolator.getInterpolation((float) elapsed / duration);
                    // Example: from 350 to 10, t = 0.5 gives rot = 0.5·10 + 0.5·350 = 180, so the
                    // marker swings through 180 rather than crossing 0.
                    float rot = t * toRotation + (1 - t) * startRotation;

                    // -rot > 180 holds only when rot < -180; such angles are halved, so -200
                    // becomes -100.
                    marker.setRotation(-rot > 180 ? rot / 2 : rot);
                    if (t < 1.0) {
                        // Post again 10ms later.
                        handler.postDelayed(this, 10);
                        mMarkers.put(id, marker);
                    } else {
                        isMarkerRotating = false;
                    }
                }
            });
        }
    }

    /*Двигает маркер из одной позиции в другую, используя линейную интерполяцию*/
    public void animateMarker3(final Marker marker, final int id, final LatLng toPosition) {
        if (marker != null) {
            Projection proj = mGoogleMap.getProjection();
            Point startPoint = proj.toScreenLocation(marker.getPosition());
            final LatLng startLatLng = proj.fromScreenLocation(startPoint);
            final LatLngInterpolator latLngInterpolator = new LatLngInterpolator.Spherical();

            final float durationInMs = 4995;

            ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
            animator.setDuration((long) durationInMs);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                private float interpolatedFraction = 0.0f;

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    interpolatedFraction = animation.getAnimatedFraction();

                    // The same 0.00003-degree threshold skips tiny moves, but here the animator
                    // keeps running and only the update bodies are skipped.
                    if( Math.abs(startLatLng.latitude - toPosition.latitude) < 0.00003
                            && Math.abs(startLatLng.longitude - toPosition.longitude) < 0.00003) {
                        // Смещение слишком мало - не анимируем
                        return;
                    }

                    double lng = (toPosition.longitude - startLatLng.longitude) * interpolatedFraction
                            + startLatLng.longitude;
                    double lat = (toPosition.latitude - startLatLng.latitude) * interpolatedFraction
                            + startLatLng.latitude;

                    LatLng newPos = new LatLng(lat, lng);

                    marker.setPosition(newPos);
                    float rot = UtilPosition.bearingTo(startLatLng, newPos);
                    marker.setRotation(rot);
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator arg0) {
                }

                @Override
                public void onAnimationRepeat(Animator arg0) {

                }

                @Override
                public void onAnimationEnd(Animator arg0) {
                    mMarkers.put(id, marker);
                }

                @Override
                public void onAnimationCancel(Animator arg0) {

                }
            });
            animator.start();
        }
    }

    /**
     * Moves like animateByBearing, but turns from the current rotation toward vector by the
     * shorter way.
     */
    private void animateMarker4(final Marker marker, final int id, final LatLng toPosition,
                                final float vector, final boolean hideMarker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final float startRotation = marker.getRotation();
        final float degrees = vector-startRotation;
        float distance = Math.abs(degrees)%360;
        float normalizedDegrees = distance>180 ? 360-distance : distance;
        // Example: from 350 to vector 10, degrees is -340, distance 340 and the normalised angle
        // 20. Because degrees lies between -360 and -180 the sign is +1, so rotation is +20.
        final float rotation = normalizedDegrees * ( ( (degrees >= 0 && degrees <= 180 ) || ( degrees <= -180 && degrees >= -360 ) ) ? 1 : -1 );

        Projection proj = mGoogleMap.getProjection();
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 4998;

        final Interpolator interpolator = new LinearInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // calculate phase of animation
                double lat, lng;

                if( Math.abs(startLatLng.latitude - toPosition.latitude) < 0.00003
                        && Math.abs(startLatLng.longitude - toPosition.longitude) < 0.00003) {
                    // Смещение слишком мало - не анимируем
                    return;
                }

                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation(elapsed / (float) duration);
                /*Текущая позиция пропорциональна прошедшему времени (t от 0.0 до 1.0)*/
                lng = (toPosition.longitude - startLatLng.longitude) * t + startLatLng.longitude;
                lat = (toPosition.latitude - startLatLng.latitude) * t + startLatLng.latitude;

                LatLng newPos = new LatLng(lat, lng);
                marker.setPosition(newPos);

                // With that example, t = 1 gives (350 + 20) % 360 = 10. Java's % keeps the sign,
                // so a negative sum stays negative; -10 points the same way as 350.
                marker.setRotation(( startRotation + t * rotation ) % 360);

                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                    mMarkers.put(id, marker);
                } else {
                    marker.setVisible(!hideMarker);
                }
            }
        });
    }

    /**
     * Same timing, threshold and interpolation as animateByBearing; the rotation comes from
     * UtilPosition.bearingTo between the start and the current position.
     */
    private void animateMarkerTest(final Marker marker, final int id,final LatLng toPosition,
                                   final boolean hideMarker) {
        final Handler handler = new Handler();
        long start = SystemClock.uptimeMillis(); /*время при вызове метода:
         время с момента загрузки системы (без учета сна), используется для планирования событий*/

        Projection proj = mGoogleMap.getProjection();
        /*projection - преобразование координат мира в координаты экрана и наоборот*/
        float startRotation = marker.getRotation();
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        /*Пиксельные координаты на oбъекте, находящемся на экране*/
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        /*Географическая точка, соответствующая точке на экране*/
        final long duration = 4998;

        final Interpolator interpolator = new LinearInterpolator();
        /*Linear Interpolator - движение с постоянной скоростью.
        На каждом шаге получаем значение от 0.0 (начало) до 1.0 (конец) анимации.*/
        handler.post(new Runnable() { /*post - Добавление в очередь кода, который должен выполниться как можно скорее*/
            @Override
            public void run() {
                // calculate phase of animation
                double lat, lng;

                if( Math.abs(startLatLng.latitude - toPosition.latitude) < 0.00003
                        && Math.abs(startLatLng.longitude - toPosition.longitude) < 0.00003) {
                    // Смещение слишком мало - не анимируем
                    return;
                }

                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation(elapsed / (float) duration);
                /*Текущая позиция пропорциональна прошедшему времени (t от 0.0 до 1.0)*/
                lng = (toPosition.longitude - startLatLng.longitude) * t + startLatLng.longitude;
                lat = (toPosition.latitude - startLatLng.latitude) * t + startLatLng.latitude;

                LatLng newPos = new LatLng(lat, lng);
                marker.setPosition(newPos);

                marker.setRotation(UtilPosition.bearingTo(startLatLng, newPos));

                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                    mMarkers.put(id, marker);
                } else {
                    marker.setVisible(!hideMarker);
                }
            }
        });
    }

    /*
    * Перемещение маркера с поворотом по направлению движения
    * */
    private void animateMarker1(final Marker marker, final int id,
                                final LatLng toPosition, final boolean hideMarker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = mGoogleMap.getProjection();
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);

        final Interpolator interpolator = new LinearInterpolator();
        final LatLngInterpolator typeEvaluator = new LatLngInterpolator.LinearFixed();

        handler.post(new Runnable() {
            @Override
            public void run() {

                if( Math.abs(startLatLng.latitude - toPosition.latitude) < 0.00003
                        && Math.abs(startLatLng.longitude - toPosition.longitude) < 0.00003) {
                    // Смещение слишком мало - не анимируем
                    return;
                }

                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation(elapsed / (float) 4998);
                LatLng intermediatePosition = typeEvaluator.interpolate(t, startLatLng, toPosition);
                marker.setPosition(intermediatePosition);
                marker.setRotation(UtilPosition.getBearing(startLatLng, intermediatePosition));

                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                    mMarkers.put(id, marker);
                } else {
                    marker.setVisible(!hideMarker);
                }
            }
        });
    }
}
