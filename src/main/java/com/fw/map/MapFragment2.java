/*
 * Hosts a map engine and forwards MapController calls to it through the delegate field. Map type 1
 * uses a BaiduMapFragment and types 2 to 5 use a GoogleMapView. The fragment keeps its own copy of
 * the map status, the overlays by id and the selected marker, so it can replay them onto an engine
 * when the engine loads or is swapped. Map and tile types are read from and written to the
 * "config" shared preferences, and a static copy of the map type decides which coordinate system
 * new points are read in. My-location display is applied only while location permission is granted
 * and a GPS or network provider is on, and it is checked again on each provider change broadcast.
 */
package com.fw.map;

import com.fw.devicesettings.R;
import android.Manifest;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.fw.abl.activity.Application;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MapFragment2 extends BaseFragment implements MapController {
    /**
     * Engine selector: 1 is Baidu and 2 to 5 are Google. setMapType compares the new type with
     * this value to decide whether the engine must be replaced.
     */
    private int mapType;
    private BaiduMapFragment baiduMap;
    private GoogleMapView googleMap;
    private MapStatus2 mapStatus;
    /**
     * The engine in use. It is null until the first setMapType, and every forwarding method skips
     * the engine call while it is null.
     */
    private MapController delegate;

    private final Context context;
    /**
     * Overlays keyed by id, kept so syncOverlays can draw them again after a load or an engine
     * swap. Storing a second overlay under an existing id replaces the first one.
     */
    private final ConcurrentMap<String, Overlay2> overlays;
    /**
     * Marker whose info window is open. syncOverlays opens it again, and hideInfoWindow clears it.
     */
    private Marker2 selectedMarker;

    private MapStatusChangedListener statusListener;
    private MyLocationListener myLocationListener;
    private MapLoadedListener loadedListener;
    private PopClickListener popClickListener;

    /**
     * Makes the outer loaded listener fire only after the first engine load, not after later
     * reloads or engine swaps.
     */
    private boolean firstLoad = true;
    private int tileType;

    /**
     * Requested settings, kept so they can be applied once location becomes available and applied
     * again to a new engine.
     */
    private boolean myLocationEnabled;
    private boolean compassEnabled;

    private SharedPreferences prefs;

    private String providerAction = "android.location.PROVIDERS_CHANGED";
    private ProviderChangeReceiver providerReceiver;

    /**
     * Map type shared by the static helpers. 0 means it has not been read yet, in which case the
     * stored value (default 1) is loaded on first use.
     */
    private static int sMapType;
    private GeocodeListener geocodeListener;

    /**
     * Returns false without a toast when location permission is missing. Also returns false when
     * both the GPS and network providers are off, and shows a toast in that case only if toast is
     * true.
     */
    private boolean checkLocationEnabled(boolean toast) {
        if (!hasLocationPermission()) {
            return false;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gpsEnabled && !networkEnabled) {
            if (toast) {
                Toast.makeText(context, R.string.open_gps_wireless, Toast.LENGTH_LONG).show();
            }
            return false;
        } else {
            return true;
        }
    }

    private boolean hasLocationPermission() {
        // Before Android 6.0 location permissions are granted at install time, so there is no
        // runtime check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Fine and coarse location must both be granted.
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static String getMapTypeName() {
        if (MapFragment2.sMapType == 0) {
            SharedPreferences sp = Application.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE);
            MapFragment2.sMapType = sp.getInt("FMapView.MapType", 1);
        }
        String mapName = "";
        // A stored type outside 1 to 5 matches no case and returns the initial empty name.
        switch (MapFragment2.sMapType) {
            case 1:
                mapName = "BaiDu";
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                mapName = "Google";
                break;

        }
        return mapName;
    }

    /**
     * 构造新坐标点
     *
     * @param latitude
     * @param longitude
     * @return 坐标对象
     */
    public static CoordinatePoint createCoordinate(double latitude, double longitude) {
        CoordinatePoint point = null;
        if (MapFragment2.sMapType == 0) {
            SharedPreferences sp = Application.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE);
            MapFragment2.sMapType = sp.getInt("FMapView.MapType", 1);
        }
        // The input is read as BD09 for Baidu and as GCJ02 for Google, so the point ends up
        // holding all three systems. For example, with type 3 stored this builds new
        // CoordinatePoint(2, lat, lng). A type outside 1 to 5 returns null.
        switch (MapFragment2.sMapType) {
            case 2:
            case 3:
            case 4:
            case 5:
                point = new CoordinatePoint(2, latitude, longitude);
                break;
            case 1:
                point = new CoordinatePoint(3, latitude, longitude);
                break;
        }
        return point;
    }

    /**
     * Builds the engine for type, connects its callbacks to the outer listeners, adds it to the
     * given transaction and makes it the delegate. The caller must commit the transaction.
     */
    private void createMapFragment(final int type, FragmentTransaction fragmentTransaction) {
        switch (type) {
            case 1:
                baiduMap = BaiduMapFragment.newInstance();
                baiduMap.clearOverlays();
                baiduMap.setOnFMapStatusChangedListener(new MapStatusChangedListener() {
                    @Override
                    public void onStatusChanged(MapStatus2 mapStatus) {
                        // Each status change from the engine is copied into the stored status, so
                        // a later reload or swap returns to the latest camera.
                        MapFragment2.this.mapStatus = mapStatus;
                        if (statusListener != null) {
                            statusListener.onStatusChanged(mapStatus);
                        }
                    }
                });
                baiduMap.setOnFMapLoadedListener(new MapLoadedListener() {
                    @Override
                    public void onMapLoaded() {
                        // On load the engine gets the stored status, the map and tile types, the
                        // location settings if available, and all stored overlays. This is also
                        // how state is restored after an engine swap.
                        if (mapStatus != null) {
                            baiduMap.setMapStatus(mapStatus);
                        }
                        baiduMap.setMapType(type, tileType);
                        // Without location access the engine's location and sensor settings are
                        // left as they are, and no toast is shown because this runs without a user
                        // action.
                        if (checkLocationEnabled(false)) {
                            baiduMap.setMyLocationEnabled(myLocationEnabled);
                            baiduMap.setSensorEnabled(compassEnabled);
                        }

                        syncOverlays();
                        if (firstLoad) {
                            firstLoad = false;
                            if (loadedListener != null) {
                                loadedListener.onMapLoaded();
                            }
                        }
                    }
                });
                baiduMap.setOnFMyLocationListener(new MyLocationListener() {
                    @Override
                    public void onLocationChanged(CoordinatePoint point) {
                        if (myLocationListener != null) {
                            myLocationListener.onLocationChanged(point);
                        }
                    }
                });
                baiduMap.setOnPopClickListener(new PopClickListener() {
                    @Override
                    public void onPopClick(Marker2 marker) {
                        if (popClickListener != null) {
                            popClickListener.onPopClick(marker);
                        }
                    }
                });
                baiduMap.setOnGeocodeListener(new GeocodeListener() {
                    @Override
                    public void onGeocode(String address) {
                        if (geocodeListener != null) {
                            geocodeListener.onGeocode(address);
                        }
                    }
                });
                // The engine's toString value is used as its fragment tag.
                fragmentTransaction.add(R.id.main_layout4, baiduMap, baiduMap.toString());
                // The status is set before the engine loads as well; the load callback applies it
                // again.
                baiduMap.setMapStatus(mapStatus);
                delegate = baiduMap;
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                // Same setup as the Baidu branch, shared by all four Google types. The captured
                // type is passed to the engine's setMapType when it loads.
                googleMap = GoogleMapView.create();
                googleMap.clearOverlays();
                googleMap.setOnFMapStatusChangedListener(new MapStatusChangedListener() {
                    @Override
                    public void onStatusChanged(MapStatus2 mapStatus) {
                        MapFragment2.this.mapStatus = mapStatus;
                        if (statusListener != null) {
                            statusListener.onStatusChanged(mapStatus);
                        }
                    }
                });
                googleMap.setOnFMapLoadedListener(new MapLoadedListener() {
                    @Override
                    public void onMapLoaded() {
                        if (mapStatus != null) {
                            googleMap.setMapStatus(mapStatus);
                        }
                        googleMap.setMapType(type, tileType);
                        if (checkLocationEnabled(false)) {
                            googleMap.setMyLocationEnabled(myLocationEnabled);
                            googleMap.setSensorEnabled(compassEnabled);
                        }

                        syncOverlays();
                        if (firstLoad) {
                            firstLoad = false;
                            if (loadedListener != null) {
                                loadedListener.onMapLoaded();
                            }
                        }
                    }
                });
                googleMap.setOnFMyLocationListener(new MyLocationListener() {
                    @Override
                    public void onLocationChanged(CoordinatePoint point) {
                        if (myLocationListener != null) {
                            myLocationListener.onLocationChanged(point);
                        }
                    }
                });
                googleMap.setOnPopClickListener(new PopClickListener() {
                    @Override
                    public void onPopClick(Marker2 marker) {
                        if (popClickListener != null) {
                            popClickListener.onPopClick(marker);
                        }
                    }
                });
                googleMap.setOnGeocodeListener(new GeocodeListener() {
                    @Override
                    public void onGeocode(String address) {
                        if (geocodeListener != null) {
                            geocodeListener.onGeocode(address);
                        }
                    }
                });
                fragmentTransaction.add(R.id.main_layout4, googleMap, googleMap.toString());
                googleMap.setMapStatus(mapStatus);
                delegate = googleMap;
                break;
        }
    }

    public static MapFragment2 newInstance() {
        return new MapFragment2();
    }

    /**
     * The constructor runs before the fragment is attached, so it uses the application context.
     * The default status centres on a fixed WGS84 point at zoom 2.8.
     */
    public MapFragment2() {
        this.context = Application.getInstance();
        this.overlays = new ConcurrentHashMap<String, Overlay2>();
        this.prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        this.mapStatus = new MapStatus2();
        this.mapStatus.setZoom(2.8f);
        this.mapStatus.setCenter(new CoordinatePoint(1, 27.4545, 104.0110));

        // Only stored here. No engine exists until onActivityCreated calls setMapType.
        this.mapType = prefs.getInt("FMapView.MapType", 1);

        this.tileType = prefs.getInt("FMapView.TileType", 1);
    }

    /**
     * Adds every stored Marker2 and Polyline2 to the delegate again and reopens the selected
     * marker's window. The class must match exactly, so subclasses of these types and other
     * overlays are skipped.
     */
    private void syncOverlays() {
        if (delegate == null) {
            return;
        }
        for (Map.Entry<String, Overlay2> entry : overlays.entrySet()) {
            if (entry.getValue().getClass() == Marker2.class) {
                delegate.addOverlay((Marker2) entry.getValue());
            } else if (entry.getValue().getClass() == Polyline2.class) {
                delegate.updatePolyline((Polyline2) entry.getValue());
            }
        }

        if (selectedMarker != null) {
            delegate.showInfoWindow(selectedMarker);
        }
    }

    /**
     * 保存用户配置的地图类型到缓存
     *
     * @param mapType
     *            地图类型
     * @param tileType
     *            图层类型
     */
    public static void saveMapConfig(int mapType, int tileType) {
        // Each value is committed on its own and synchronously. The static type is updated so
        // later createCoordinate and getMapTypeName calls see the new value without reading
        // preferences again.
        SharedPreferences sp = Application.getInstance().getSharedPreferences("config", Context.MODE_PRIVATE);
        sp.edit().putInt("FMapView.MapType", mapType).commit();
        sp.edit().putInt("FMapView.TileType", tileType).commit();
        MapFragment2.sMapType = mapType;
    }

    /**
     * 返回地图类型
     *
     * @return
     */
    public int getMapType() {
        return this.mapType;
    }

    @Override
    public void setMapStatus(MapStatus2 mapStatus) {
        // Missing fields in the argument are filled from the stored status, and fields that are
        // given overwrite it, so a partial update keeps the rest. For example, a status with zoom
        // -1 and a new center moves the map at the current zoom. The argument object itself is
        // changed.
        if (mapStatus.getCenter() == null) {
            mapStatus.setCenter(this.mapStatus.getCenter());
        } else {
            this.mapStatus.setCenter(mapStatus.getCenter());
        }

        // A zoom of 0 or below counts as unset. A new zoom makes the stored bounds stale, so
        // northEast and southWest are cleared.
        if (mapStatus.getZoom() <= 0) {
            mapStatus.setZoom(this.mapStatus.getZoom());
        } else {
            this.mapStatus.setZoom(mapStatus.getZoom());
            this.mapStatus.setNorthEast(null);
            this.mapStatus.setSouthWest(null);
        }

        if (Application.debuggable) {
            Log.i("MapView", "FMapView.setMapStatus:" + mapStatus.toString());
        }

        if (delegate != null) {
            delegate.setMapStatus(mapStatus);
        }
    }

    @Override
    public void addOverlay(Marker2 marker) {
        // The marker is stored even when there is no engine, so it is drawn once an engine loads.
        this.overlays.put(marker.getId(), marker);
        if (delegate != null) {
            delegate.addOverlay(marker);
        }
    }

    @Override
    public void setZoomLevel(float zoom) {
        if (delegate != null) {
            delegate.setZoomLevel(zoom);
        }
    }

    @Override
    public void reverseGeocode(CoordinatePoint location) {
        if (delegate != null) {
            delegate.reverseGeocode(location);
        }
    }

    @Override
    public void updatePolyline(Polyline2 overlay) {
        // Stored by id so a later updatePolyline with the same id replaces it, and a reload draws
        // it again.
        this.overlays.put(overlay.getId(), overlay);
        if (delegate != null) {
            delegate.updatePolyline(overlay);
        }
    }

    @Override
    public void clearOverlays() {
        if (delegate != null) {
            delegate.clearOverlays();
        }
        // The stored overlays are cleared as well, so an engine swap or reload will not bring them
        // back.
        this.overlays.clear();
    }

    @Override
    public void showInfoWindow(Marker2 infoWindow) {
        if (delegate != null) {
            delegate.showInfoWindow(infoWindow);
        }
        // Remembered even without an engine, so syncOverlays can open it later.
        this.selectedMarker = infoWindow;
    }

    @Override
    public MapStatus2 getMapStatus() {
        // Returns the engine's live status, not the stored copy, and returns null before any
        // engine exists.
        if (delegate != null) {
            return delegate.getMapStatus();
        } else {
            return null;
        }
    }

    @Override
    public float getMaxZoomLevel() {
        if (delegate != null) {
            return delegate.getMaxZoomLevel();
        } else {
            // -1 means no engine is available to ask.
            return -1;
        }
    }

    @Override
    public float getMinZoomLevel() {
        if (delegate != null) {
            return delegate.getMinZoomLevel();
        } else {
            return -1;
        }
    }

    @Override
    public void zoomToPoints(List<CoordinatePoint> points) {
        if (delegate != null) {
            delegate.zoomToPoints(points);
        }
    }

    @Override
    public void hideInfoWindow() {
        if (delegate != null) {
            delegate.hideInfoWindow();
        }
        this.selectedMarker = null;
    }

    @Override
    public void setMapType(int type, int tileType) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        if (delegate != null) {
            // A different type replaces the engine: the old one is removed and cleared, and each
            // overlay's engine-side object is dropped so the new engine builds new ones when it
            // loads. The same type only changes the tile type in place.
            if (this.mapType != type) {
                fragmentTransaction.remove((Fragment) delegate);
                delegate.clearOverlays();
                // 地图类型改变后，之前创建的marker对象已经和上个地图内部实现对象相关联，所以将内部实现对象置为空。
                for (Map.Entry<String, Overlay2> entry : overlays.entrySet()) {
                    entry.getValue().setInternalData(null);
                }
                createMapFragment(type, fragmentTransaction);
            } else {
                delegate.setMapType(type, tileType);
            }
        } else {

            createMapFragment(type, fragmentTransaction);
        }
        fragmentTransaction.commit();
        // The stored types change only after the transaction is committed, in every branch,
        // including the first creation.
        this.mapType = type;
        this.tileType = tileType;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Pushes the stored status first. On the first call delegate is still null, so setMapType
        // then creates the engine for the stored type.
        setMapStatus(this.mapStatus);
        setMapType(mapType, tileType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_activity_hooddetail, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (delegate != null) {
            // Overlays are cleared on the engine before it is destroyed. The stored overlay map is
            // kept.
            delegate.clearOverlays();
            delegate.onDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (delegate != null) {
            delegate.onPause();
        }
        if (providerReceiver != null) {
            context.unregisterReceiver(providerReceiver);
            // Setting the field to null means onResume creates a new receiver next time.
            providerReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (delegate != null) {
            delegate.onResume();
        }
        // Listens for location provider changes while the fragment is in front, so location
        // display follows the providers being switched on or off.
        IntentFilter filter = new IntentFilter();
        filter.addAction(providerAction);
        if (providerReceiver == null) {
            providerReceiver = new ProviderChangeReceiver();
        }
        // Registered on every resume, and unregistered on pause.
        context.registerReceiver(providerReceiver, filter);
    }

    @Override
    public void setMyLocationEnabled(boolean locationEnabled) {
        this.myLocationEnabled = locationEnabled;
        // The request is stored even when location is unavailable, and a toast is shown in that
        // case. The load callback or the provider receiver applies it later.
        if (checkLocationEnabled(true)) {
            if (delegate != null) {
                delegate.setMyLocationEnabled(myLocationEnabled);
            }
        }

    }

    @Override
    public void setOnFMapLoadedListener(MapLoadedListener listener) {
        this.loadedListener = listener;
    }

    @Override
    public void setOnFMapStatusChangedListener(MapStatusChangedListener listener) {
        this.statusListener = listener;
    }

    @Override
    public void setOnFMyLocationListener(MyLocationListener listener) {
        this.myLocationListener = listener;
    }

    @Override
    public void setOnPopClickListener(PopClickListener popListener) {
        this.popClickListener = popListener;
    }

    class ProviderChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().matches(providerAction)) {
                if (delegate != null) {
                    // When a provider comes back the stored request is applied again. When all
                    // providers are off, location display is turned off without changing the
                    // stored request.
                    if (checkLocationEnabled(false)) {
                        delegate.setMyLocationEnabled(myLocationEnabled);
                    } else {
                        delegate.setMyLocationEnabled(false);
                    }
                }
            }
        }

    }

    @Override
    public void setOnGeocodeListener(GeocodeListener listener) {
        this.geocodeListener = listener;
    }
}
