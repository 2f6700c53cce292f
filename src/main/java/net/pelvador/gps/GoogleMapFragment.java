/*
 * Extends the platform map fragment so that, once its view is created, a registered listener
 * receives the map asynchronously. The listener must be set before the view is created.
 */
package net.pelvador.gps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * The map fragment the screens add. Once its view exists, the listener gets the map.
 */
public class GoogleMapFragment extends MapFragment {

	public interface OnCreateViewListener {
		void onCreateView(GoogleMap map);
	}

	private OnCreateViewListener listener;

	public static GoogleMapFragment newInstance() {
		return new GoogleMapFragment();
	}

	public void setOnCreateViewListener(OnCreateViewListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The listener is only checked here, so one set after the view exists never gets the map.
		if (listener != null) {
			getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap map) {
					// The field is read when the map is ready, so whichever listener is set at
					// that moment is called.
					listener.onCreateView(map);
				}
			});
		}
		return view;
	}
}
