/*
 * Stand-in for the Google Play services app behind the served maps and location libraries: it isn't on this device,
 * so its map renderer and its location settings check can't run. These Robolectric shadows take their place, each
 * registered with @Config(shadows = ...) by the Device and the map tests:
 * - MapFragment, Map, Pin, Camera, CameraFactory, Icons: the map of a SupportMapFragment keeps what the app gives it
 *   (map type, traffic, camera, pins, the open info window) and draws it as a line of text in the fragment's view;
 *   an open info window is the app's own info-window view beneath it, and tapping it reaches the app's listener.
 * - Location: the location settings check answers from the phone's location setting.
 */
package stubs;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Each setter of the map shadow stores its value and then redraws through draw, into the view that
 * onCreateView handed it, so changes made before the view exists show up once it is drawn; each
 * marker shadow keeps a reference to its map's shadow so that showInfoWindow can redraw that map.
 */
public class PlayServices {

    private static final String[] TYPES = {"none", "normal", "satellite", "terrain", "hybrid"};

    @Implements(SupportMapFragment.class)
    public static class MapFragment {
        final GoogleMap map = Shadow.newInstanceOf(GoogleMap.class);

        @Implementation
        protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            LinearLayout view = new LinearLayout(inflater.getContext());
            view.setOrientation(LinearLayout.VERTICAL);
            view.addView(new TextView(inflater.getContext()));
            ((Map) Shadow.extract(map)).draw(view);
            return view;
        }

        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
        }
    }

    @Implements(GoogleMap.class)
    public static class Map {
        int type = GoogleMap.MAP_TYPE_NORMAL;
        boolean traffic;
        CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
        final List<Marker> pins = new ArrayList<>();
        Marker infoWindow;
        GoogleMap.InfoWindowAdapter adapter;
        GoogleMap.OnInfoWindowClickListener onInfoWindowClick;
        LinearLayout view;

        /** Settings of the map's gestures and controls: taken and ignored. */
        @Implementation
        protected UiSettings getUiSettings() throws Exception {
            Constructor<UiSettings> c = UiSettings.class.getDeclaredConstructor(IUiSettingsDelegate.class);
            c.setAccessible(true);
            return c.newInstance(Proxy.newProxyInstance(UiSettings.class.getClassLoader(),
                    new Class<?>[]{IUiSettingsDelegate.class}, (proxy, method, args) -> null));
        }

        @Implementation
        protected void setMapType(int type) {
            this.type = type;
            draw(view);
        }

        @Implementation
        protected void setTrafficEnabled(boolean traffic) {
            this.traffic = traffic;
            draw(view);
        }

        @Implementation
        protected void moveCamera(CameraUpdate update) {
            Object change = ((Camera) Shadow.extract(update)).change;
            CameraPosition.Builder to = CameraPosition.builder(camera);
            if (change instanceof CameraPosition) to = CameraPosition.builder((CameraPosition) change);
            else if (change instanceof LatLng) to.target((LatLng) change);
            else to.zoom((Float) change);
            camera = to.build();
            draw(view);
        }

        @Implementation
        protected void animateCamera(CameraUpdate update) {
            moveCamera(update);
        }

        @Implementation
        protected Marker addMarker(MarkerOptions options) {
            Marker pin = Shadow.newInstanceOf(Marker.class);
            Pin shadow = Shadow.extract(pin);
            shadow.options = options;
            shadow.map = this;
            pins.add(pin);
            draw(view);
            return pin;
        }

        @Implementation
        protected void clear() {
            pins.clear();
            infoWindow = null;
            draw(view);
        }

        @Implementation
        protected void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) {
            this.adapter = adapter;
        }

        @Implementation
        protected void setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener listener) {
            onInfoWindowClick = listener;
        }

        /** Draws the map as text: type, camera, then each pin; the open info window below. */
        void draw(LinearLayout view) {
            this.view = view;
            if (view == null) return;
            StringBuilder text = new StringBuilder(String.format(Locale.US, "map %s%s, camera %.4f,%.4f zoom %.1f tilt %.0f",
                    TYPES[type], traffic ? " with traffic" : "", camera.target.latitude, camera.target.longitude, camera.zoom, camera.tilt));
            for (Marker pin : pins) {
                LatLng at = pin.getPosition();
                text.append(String.format(Locale.US, "; pin %s at %.4f,%.4f", pin.getTitle(), at.latitude, at.longitude));
            }
            ((TextView) view.getChildAt(0)).setText(text);
            if (view.getChildCount() > 1) view.removeViewAt(1);
            // Google Maps draws a default window with the title and snippet when no adapter is
            // set, but this stub shows an info window only when an adapter is set, and only the
            // view from getInfoWindow.
            if (infoWindow != null && adapter != null) {
                Marker shown = infoWindow;
                View window = adapter.getInfoWindow(shown);
                window.setOnClickListener(v -> {
                    if (onInfoWindowClick != null) onInfoWindowClick.onInfoWindowClick(shown);
                });
                view.addView(window);
            }
        }
    }

    @Implements(Marker.class)
    public static class Pin {
        @RealObject
        Marker pin;
        MarkerOptions options;
        Map map;

        @Implementation
        protected String getTitle() {
            return options.getTitle();
        }

        @Implementation
        protected String getSnippet() {
            return options.getSnippet();
        }

        @Implementation
        protected LatLng getPosition() {
            return options.getPosition();
        }

        @Implementation
        protected void showInfoWindow() {
            map.infoWindow = pin;
            map.draw(map.view);
        }
    }

    /** A camera change: a CameraPosition, a LatLng target or a Float zoom. */
    @Implements(CameraUpdate.class)
    public static class Camera {
        Object change;
    }

    @Implements(CameraUpdateFactory.class)
    public static class CameraFactory {
        private static CameraUpdate update(Object change) {
            CameraUpdate update = Shadow.newInstanceOf(CameraUpdate.class);
            ((Camera) Shadow.extract(update)).change = change;
            return update;
        }

        @Implementation
        protected static CameraUpdate newCameraPosition(CameraPosition position) {
            return update(position);
        }

        @Implementation
        protected static CameraUpdate newLatLng(LatLng target) {
            return update(target);
        }

        @Implementation
        protected static CameraUpdate zoomTo(float zoom) {
            return update(zoom);
        }
    }

    @Implements(BitmapDescriptorFactory.class)
    public static class Icons {
        @Implementation
        protected static BitmapDescriptor fromBitmap(android.graphics.Bitmap bitmap) {
            return new BitmapDescriptor(ObjectWrapper.wrap(bitmap));
        }
    }

    @Implements(LocationServices.class)
    public static class Location {
        @Implementation
        protected static SettingsClient getSettingsClient(Activity activity) {
            return new SettingsClient() {
                @Override
                public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
                    // The request is ignored, unlike in Play services: the answer rests only on
                    // the phone's location switch, so the requested accuracy or interval never
                    // changes the result.
                    LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                    return manager.isLocationEnabled() ? Tasks.forResult(null)
                            : Tasks.forException(new ApiException(new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE)));
                }

                @Override
                public ApiKey<com.google.android.gms.common.api.Api.ApiOptions.NoOptions> getApiKey() {
                    return null;
                }
            };
        }
    }
}
