/*
 * Stand-in for the Meridian SDK's map view (the map renderer can't be had): a plain FrameLayout
 * that keeps its keys, options, markers, selection and route, and loads the map's description
 * and placemarks from the content server, reporting to its listeners on the main thread.
 * No map is drawn: each marker is a plain label at its position, the selected one has a plain
 * callout (name and Directions), a route is a line naming its ends with a Close control, and the
 * level picker is a list of the venue's maps.
 */
package com.valrorio.meridian.maps;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.ContentRequest;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.maps.directions.Directions;
import com.valrorio.meridian.maps.directions.DirectionsResponse;
import com.valrorio.meridian.maps.directions.Route;
import com.valrorio.meridian.maps.levelpicker.LevelPickerControl;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MapView extends FrameLayout implements Directions.DirectionsRequestListener {

    public interface MarkerEventListener {
        boolean onMarkerSelect(Marker marker);

        boolean onMarkerDeselect(Marker marker);

        /** A marker for the placemark, or null for the default one. */
        Marker markerForPlacemark(Placemark placemark);

        boolean onCalloutClick(Marker marker);
    }

    public interface DirectionsEventListener {
        boolean onDirectionsClick(Marker marker);

        boolean onDirectionsStart();

        boolean onRouteStepIndexChange(int index);

        boolean onDirectionsClosed();

        boolean onDirectionsError(Throwable tr);

        void onDirectionsReroute();

        void onUseAccessiblePathsChange();
    }

    public interface MapEventListener {
        void onMapLoadStart();

        void onMapLoadFinish();

        void onPlacemarksLoadFinish();

        void onMapRenderFinish();

        void onMapLoadFail(Throwable tr);

        void onMapTransformChange(Matrix newMatrix);

        void onLocationUpdated(MeridianLocation location);
    }

    /** Thrown where the renderer's OpenGL is missing; this stand-in needs none. */
    public static class OpenGLNotSupportedException extends RuntimeException {
    }

    private static final String PREFS = "meridian.maps";
    private static final String PREF_ACCESSIBLE = "accessible_paths";

    private MapEventListener mapEventListener;
    private DirectionsEventListener directionsEventListener;
    private MarkerEventListener markerEventListener;
    private EditorKey appKey;
    private EditorKey mapKey;
    private MapInfo mapInfo;
    private MapOptions options = MapOptions.getDefaultOptions();
    private final LevelPickerControl levelPickerControl = new LevelPickerControl();
    private final List<Marker> markers = new ArrayList<>();
    private Marker selectedMarker;
    private Route route;
    private int routeStepIndex;
    private boolean showsUserLocation;
    private MeridianRequest loading;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
    }

    public void setMapEventListener(MapEventListener listener) {
        mapEventListener = listener;
    }

    public void setDirectionsEventListener(DirectionsEventListener listener) {
        directionsEventListener = listener;
    }

    public void setMarkerEventListener(MarkerEventListener listener) {
        markerEventListener = listener;
    }

    public void setAppKey(EditorKey appKey) {
        this.appKey = appKey;
    }

    public EditorKey getMapKey() {
        return mapKey;
    }

    /** Keeps the key at once, then loads the map's description and its placemarks. */
    public void setMapKey(EditorKey mapKey) {
        if (loading != null) {
            loading.cancel();
        }
        this.mapKey = mapKey;
        mapInfo = null;
        markers.clear();
        selectedMarker = null;
        showMarkers();
        if (mapEventListener != null) {
            mapEventListener.onMapLoadStart();
        }
        final String appId = appId();
        final String mapId = mapKey.getId();
        loading = new ContentRequest<MapInfo>("apps/" + Uri.encode(appId) + "/maps/" + Uri.encode(mapId),
                new MeridianRequest.Listener<MapInfo>() {
                    @Override
                    public void onResponse(MapInfo info) {
                        mapInfo = info;
                        if (mapEventListener != null) {
                            mapEventListener.onMapLoadFinish();
                        }
                        loadPlacemarks(appId, mapId);
                    }
                }, loadErrorListener) {
            @Override
            protected Object parseResponse(JSONObject response) {
                return new MapInfo(response.optString("name", null), response.optString("group_name", null));
            }
        };
        loading.sendRequest();
    }

    private final MeridianRequest.ErrorListener loadErrorListener = new MeridianRequest.ErrorListener() {
        @Override
        public void onError(Throwable error) {
            if (mapEventListener != null) {
                mapEventListener.onMapLoadFail(error);
            }
        }
    };

    private void loadPlacemarks(String appId, String mapId) {
        loading = ContentRequest.placemarks(appId, "map", mapId, new MeridianRequest.Listener<List<Placemark>>() {
            @Override
            public void onResponse(List<Placemark> placemarks) {
                for (Placemark placemark : placemarks) {
                    Marker marker = markerEventListener != null ? markerEventListener.markerForPlacemark(placemark) : null;
                    if (marker == null && !placemark.isHideOnMap() && PlacemarkMarker.isDrawable(getContext(), placemark)) {
                        PlacemarkMarkerOptions markerOptions = PlacemarkMarkerOptions.fromPlacemark(placemark);
                        markerOptions.setTextSizeInDP(options.PLACEMARK_FONT_SIZE);
                        marker = new PlacemarkMarker.Builder(getContext(), placemark).setPlacemarkMarkerOptions(markerOptions).build();
                    }
                    if (marker != null) {
                        marker.mapView = MapView.this;
                        markers.add(marker);
                    }
                }
                showMarkers();
                if (mapEventListener != null) {
                    mapEventListener.onPlacemarksLoadFinish();
                }
            }
        }, loadErrorListener);
        loading.sendRequest();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (loading != null) {
            loading.cancel();
        }
        super.onDetachedFromWindow();
    }

    public MapInfo getMapInfo() {
        return mapInfo;
    }

    public MapOptions getOptions() {
        return options;
    }

    public void setOptions(MapOptions options) {
        this.options = new MapOptions(options);
    }

    public void setShowsUserLocation(boolean showsUserLocation) {
        this.showsUserLocation = showsUserLocation;
    }

    /** No renderer to resume. */
    public void onResume() {
    }

    /** No renderer to pause. */
    public void onPause() {
    }

    /** ADD and UPDATE add the markers not yet shown; REMOVE takes them away. */
    public void commitTransaction(Transaction transaction) {
        for (Marker marker : transaction.getMarkers()) {
            if (transaction.getType() == Transaction.Type.REMOVE) {
                markers.remove(marker);
                marker.mapView = null;
                if (marker == selectedMarker) {
                    selectedMarker = null;
                }
            } else if (!markers.contains(marker)) {
                marker.mapView = this;
                markers.add(marker);
            }
        }
        showMarkers();
    }

    public Collection<Marker> getAllMarkers() {
        return new ArrayList<>(markers);
    }

    /** A tap on a marker: deselects the selected one, selects another unless the listener takes the tap. */
    public void onMarkerClick(Marker marker) {
        Marker previous = selectedMarker;
        if (previous != null) {
            selectedMarker = null;
            if (markerEventListener != null) {
                markerEventListener.onMarkerDeselect(previous);
            }
        }
        if (marker != previous && (markerEventListener == null || !markerEventListener.onMarkerSelect(marker))) {
            selectedMarker = marker;
        }
        showMarkers();
    }

    /** Shows each marker as a label at its position, the selected marker's callout and a route's line with its Close control. */
    private void showMarkers() {
        removeAllViews();
        for (final Marker marker : markers) {
            TextView label = new TextView(getContext());
            label.setText(marker.name != null ? marker.name : "\u25CF");
            label.setTextColor(Color.BLACK);
            label.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMarkerClick(marker);
                }
            });
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.leftMargin = (int) marker.getPosition()[0];
            params.topMargin = (int) marker.getPosition()[1];
            addView(label, params);
        }
        final Marker selected = selectedMarker;
        if (selected != null) {
            LinearLayout callout = panel(selected.name);
            callout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (markerEventListener != null) {
                        markerEventListener.onCalloutClick(selected);
                    }
                }
            });
            callout.addView(button("Directions", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (directionsEventListener != null) {
                        directionsEventListener.onDirectionsClick(selected);
                    }
                }
            }));
            addView(callout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        if (route != null) {
            LinearLayout bar = panel("Route " + route.getStart().x + ", " + route.getStart().y + " to " + route.getEnd().x + ", " + route.getEnd().y);
            bar.addView(button("Close", new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setRoute(null, 0);
                    if (directionsEventListener != null) {
                        directionsEventListener.onDirectionsClosed();
                    }
                }
            }));
            addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
    }

    /** A white row that starts with the text in black. */
    private LinearLayout panel(String text) {
        LinearLayout panel = new LinearLayout(getContext());
        panel.setBackgroundColor(Color.WHITE);
        panel.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setTextColor(Color.BLACK);
        panel.addView(label);
        return panel;
    }

    private Button button(String text, OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    /** The map's app: the map key's parent, else the app key. */
    private String appId() {
        return mapKey != null && mapKey.getParent() != null ? mapKey.getParent().getId() : appKey.getId();
    }

    /** Nothing is drawn, so screen and map coordinates are the same. */
    public Matrix getCurrentScreenToMapTransform() {
        return new Matrix();
    }

    /** Nothing is drawn, so there is nothing to scroll. */
    public void scrollToRect(RectF rect, boolean animated) {
    }

    /** Hidden by MapOptions.HIDE_LEVELS_CONTROL. */
    public LevelPickerControl getLevelPickerControl() {
        return options.HIDE_LEVELS_CONTROL ? null : levelPickerControl;
    }

    /** Lists the venue's maps from the content server; choosing one loads it. */
    public void expandPicker() {
        final String appId = appId();
        new ContentRequest<JSONArray>("apps/" + Uri.encode(appId) + "/maps", new MeridianRequest.Listener<JSONArray>() {
            @Override
            public void onResponse(final JSONArray maps) {
                String[] names = new String[maps.length()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = maps.optJSONObject(i).optString("name");
                }
                new AlertDialog.Builder(getContext()).setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setMapKey(EditorKey.forMap(maps.optJSONObject(which).optString("id"), appId));
                    }
                }).show();
            }
        }, null) {
            @Override
            protected Object parseResponse(JSONObject response) {
                return response.optJSONArray("results");
            }
        }.sendRequest();
    }

    public Route getRoute() {
        return route;
    }

    public int getRouteStepIndex() {
        return routeStepIndex;
    }

    public void setRoute(Route route, int stepIndex) {
        this.route = route;
        this.routeStepIndex = stepIndex;
        showMarkers();
    }

    public static boolean isAccessible(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(PREF_ACCESSIBLE, false);
    }

    @Override
    public void onDirectionsRequestStart() {
    }

    /** Shows the response's first route from its first step, on the map where it starts. */
    @Override
    public void onDirectionsRequestComplete(DirectionsResponse response) {
        Route first = response.getRoutes().get(0);
        if (mapKey == null || !mapKey.getId().equals(first.getMapId())) {
            setMapKey(EditorKey.forMap(first.getMapId(), appId()));
        }
        setRoute(first, 0);
        if (directionsEventListener != null) {
            directionsEventListener.onDirectionsStart();
        }
    }

    /** An error that the listener leaves unhandled is shown as a plain message. */
    @Override
    public void onDirectionsRequestError(Throwable tr) {
        if (directionsEventListener == null || !directionsEventListener.onDirectionsError(tr)) {
            Toast.makeText(getContext(), String.valueOf(tr.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDirectionsRequestCanceled() {
    }
}
