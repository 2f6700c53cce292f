/*
 * Shows one fence position, passed as MarkerOptions under the position argument, on a map
 * fragment. onCreateView creates the map only when that argument exists. onCreateMap then requests
 * the map asynchronously, and onMapReady centres on the marker at zoom 14, opens its info window
 * and only then wires the location button, which re-centres on the same point.
 */
package net.pelvador.act.meetings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import net.pelvador.R;
import net.pelvador.obj.TomsFragment;

public class GFenceMap extends TomsFragment {
    private GoogleMap map;
    private MarkerOptions dataOpt;
    private ImageButton defaultLocation;

    @Override
    public void onCreateView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.gfence_map, container, true);
        setClickable(false);
        setTitle(R.string.title_gfence_mapview);

        defaultLocation = root.findViewById(R.id.my_location);
        defaultLocation.setVisibility(View.VISIBLE);

        // getArguments must be non-null here; without a position key no map is added, so the map
        // callback never runs.
        Bundle b = getArguments();
        if (b.containsKey("position")) {
            dataOpt = b.getParcelable("position");

            addMap(R.id.gfence_map);
        }
    }

    @Override
    protected void onCreateMap() {
        this.mapFragment.getMapAsync(mapCallback);
    }

    private View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.my_location:
                    // The listener is attached in onMapReady after map is assigned, so map is set
                    // whenever this runs.
                    if (map != null) {
                        if (map != null) {
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(dataOpt.getPosition(), 14));
                        } else {
                            log(".onClick : map is null.");
                        }
                    } else {
                        log(".onClick : mapFragment is null.");
                    }
                    break;
            }
        }
    };

    private OnMapReadyCallback mapCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            map = googleMap;

            if (dataOpt != null && map != null) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(dataOpt.getPosition(), 14));
                Marker marker = map.addMarker(dataOpt);
                marker.showInfoWindow();
                // The button gets its listener only once both map and marker exist, so earlier
                // clicks do nothing.
                defaultLocation.setOnClickListener(click);
            } else {
                log(".initMap : " + (map != null) + ", " + (dataOpt != null));
            }
        }
    };
}
