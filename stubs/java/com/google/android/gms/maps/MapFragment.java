// Stand-in for Google Maps, which needs Google Play services (a host program and a map renderer),
// not available here. The fragment shows a plain, empty View and hands out one in-memory
// GoogleMap, created with the view.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (map == null)
			map = new GoogleMap(inflater.getContext());
		for (OnMapReadyCallback callback : waiting)
			deliver(callback);
		waiting.clear();
		return new View(inflater.getContext());
	}

	/** Hands the map to the callback on the main thread, once the view exists. */
	public void getMapAsync(OnMapReadyCallback callback) {
		if (map == null)
			waiting.add(callback);
		else
			deliver(callback);
	}

	private void deliver(final OnMapReadyCallback callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}
}
