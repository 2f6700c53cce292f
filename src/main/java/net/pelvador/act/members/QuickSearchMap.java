/*
 * Lets the user pick a place on a Google map in two ways: a keyword search through PlacesApi, or a
 * map tap that is reverse-geocoded into one marker. Search is for premium users only; others get
 * an alert leading to BillingItems. Markers are indexed both ways in set1 (marker to index) and
 * set2 (index to marker), and selectedPosition holds the chosen index or -1. clearMap resets the
 * map, both indexes and the selection together. "View members" hands a copy of the selected marker
 * to a parent MemberList and closes. Search results arrive on handler, which draws them on map, so
 * map must be set in onMapReady first.
 */
package net.pelvador.act.members;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresPermission;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.pelvador.R;
import net.pelvador.act.billing.BillingItems;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;
import net.pelvador.gps.PlacesApi;
import net.pelvador.net.SesData;
import net.pelvador.obj.TomsAlert;
import net.pelvador.obj.TomsFragment;

public class QuickSearchMap extends TomsFragment {
	private EditText keyword;
	private Button search, viewMemmbers;
	private GoogleMap map;
	private PlacesApi api;
	
	// 결과
	private HashMap<Marker, Integer> set1 = new HashMap<Marker, Integer>();
	/**
	 * set2 mirrors set1. Both are filled and cleared together, so an index taken from a marker
	 * click resolves back to the same marker.
	 */
	private HashMap<Integer, Marker> set2 = new HashMap<Integer, Marker>();
	/**
	 * -1 means no selection. A marker click, a map tap (0) or the first search result sets it.
	 */
	private int selectedPosition = -1;
	
	private TomsAlert alertMap;
	
	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View sender) {
			switch(sender.getId()) {
			case R.id.map_search:
				search();
				break;
			case R.id.map_view_members:
				// With no selection, the user gets an error toast and stays on the screen.
				if(selectedPosition > -1) {
					Marker marker = set2.get(selectedPosition);
					
					// 멤버리스트에서의 호출
					if(parent instanceof MemberList) {
						// refreshMembers takes MarkerOptions, so one is rebuilt from the marker's
						// position, title and snippet with the same icon.
						MarkerOptions option = new MarkerOptions();
						option.position(marker.getPosition())
							.title(marker.getTitle())
							.snippet(marker.getSnippet())
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.a007_003_01_gfence_gs02));
						((MemberList)parent).refreshMembers(option);
					}
					
					finish();
				} else {
					toast(R.string.err_members_map_search);
				}
				
				break;
			// The alert's OK button shares this listener and sends a non-premium user to
			// BillingItems.
			case R.id.alert_ok:
				alertMap.dismiss();
				goFragment(BillingItems.class);
				break;
			}
		}
	};
	
	private TextView.OnEditorActionListener action = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView sender, int actionId, KeyEvent e) {
			if(sender.getId() == R.id.map_keyword) {
				if(actionId == EditorInfo.IME_ACTION_SEARCH)
					search();
			}
			
			// Returning true marks every editor action as handled, not only the search action.
			return true;
		}
	};
	
	private GoogleMap.OnMarkerClickListener markerClick = new GoogleMap.OnMarkerClickListener() {
		@Override
		public boolean onMarkerClick(Marker marker) {
			// A marker missing from set1, such as the one added from the "position" argument,
			// leaves the selection unchanged.
			if(set1.containsKey(marker)) {
				selectedPosition = set1.get(marker);
			}
			
			// Returning false keeps the map's default marker-click behaviour.
			return false;
		}
	};
	
	private GoogleMap.OnMapClickListener mapClick = new GoogleMap.OnMapClickListener() {
		@Override
		public void onMapClick(LatLng latlng) {
			new AsyncTask<LatLng, Void, List<Address>>() {
				// doInBackground sets position, and onPostExecute, which AsyncTask runs after it
				// on the UI thread, reads it to place the marker.
				LatLng position;
				
				@Override
				protected List<Address> doInBackground(LatLng... params) {
					// If geocoding throws, the empty list is returned, so onPostExecute adds
					// nothing and the map is left as it was.
					List<Address> result = new ArrayList<Address>();
					
					try {
						position = params[0];
						Geocoder gc = new Geocoder(context.getApplicationContext());
						result = gc.getFromLocation(position.latitude, position.longitude, 1);
					} catch(Exception e) {
						log(".mapClick : ", e);
					}
					
					return result;
				}
				
				@Override
				protected void onPostExecute(List<Address> result) {
					// 주소
					if(result != null && result.size() > 0) {
						Address address = result.get(0);
						MarkerOptions option = new MarkerOptions();
						StringBuilder sb = new StringBuilder();
						
						// getMaxAddressLineIndex is inclusive, hence the <=. Each non-null line
						// gets a leading space and the whole is trimmed, so lines "A" and "B" give
						// the snippet "A B".
						for(int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
							if(address.getAddressLine(i) != null)
								sb.append(" " + address.getAddressLine(i));
						}
						
						// 이름
						String name = ((address.getThoroughfare() != null ? address.getThoroughfare() : "") + " "
								+ (address.getSubThoroughfare() != null ? address.getSubThoroughfare() : "")).trim();
						
						// If both street parts are null, the trimmed name is empty and the
						// my_location string is used instead.
						if(TomsUtil.isNullOrEmpty(name)) {
							name = TomsUtil.getString(R.string.my_location);
						}
						
						option.position(position)
							.title(name)
							.snippet(sb.toString().trim())
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.a007_003_01_gfence_gs02));
						
						// 기존거 지우고
						clearMap();
						
						// 새로 그리고
						Marker marker = map.addMarker(option);
						marker.showInfoWindow();
						
						// 등록
						selectedPosition = 0;
						// A tapped point is always the only result, at index 0, and it becomes the
						// selection.
						set1.put(marker, selectedPosition);
						set2.put(selectedPosition, marker);
					}
				}
			}.execute(latlng);
		}
	};
	
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			log(".handler : " + msg);
			
			// place search results
			if(msg.what == SesData.RES_CODE_PLACE_SEARCH) {
				try {
					if(msg.obj != null) {
						ArrayList<PlacesApi.LocationItem> result = (ArrayList<PlacesApi.LocationItem>)msg.obj;
						
						if(result != null) {
							// Earlier results are removed before drawing. An empty list therefore
							// leaves a cleared map with selectedPosition at -1.
							clearMap();
							
							for(int i=0; i<result.size(); i++) {
								PlacesApi.LocationItem item = result.get(i);
								LatLng latlng = new LatLng(item.location.getLatitude(), item.location.getLongitude());
								MarkerOptions option = new MarkerOptions();
								option.position(latlng)
									.title(item.name)
									.snippet(item.address)
									.icon(BitmapDescriptorFactory.fromResource(R.drawable.a007_003_01_gfence_gs02 ));
								
								Marker marker = map.addMarker(option);
								// The position in the result list keys both maps, so result i is
								// set2.get(i).
								set1.put(marker, i);
								set2.put(i, marker);
								
								// 최초 한번만 카메라 이동
								if(i == 0) {
									selectedPosition = i;
									// The camera moves to the first result while keeping the
									// user's current zoom.
									map.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, map.getCameraPosition().zoom));
									marker.showInfoWindow();
								}
							}
						}
					}
				} catch(Exception e) {
					log(".handler : ", e);
				}
			} else if(msg.what == SesData.RES_CODE_ACCOUNT_POSITION) {
				SesData ses = (SesData)msg.obj;
				
				// Only a zero return code stores the selected marker through
				// PlacesApi.setMyLocation and closes the screen.
				if(ses.getRT() == 0) {
					// location 세팅
					PlacesApi.setMyLocation(set2.get(selectedPosition));
					
					if(parent instanceof MemberList) {
						
					}
					
					finish();
				}
			}
				
			// The progress indicator is dismissed after every message, whatever its code.
			dismissProgress();
		}
	};
	
	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.members_map, container, true);
		setTitle(R.string.title_gfence_placesearch);
		
		// Places API
		api = new PlacesApi(context);
		
		// The alert's positive button uses click, whose alert_ok case dismisses the alert and
		// opens BillingItems.
		alertMap = new TomsAlert(activity, R.layout.toms_alert);
		alertMap.setMessage(R.string.msg_members_map);
		alertMap.setOnPositiveListener(click);
		
		// Controls
		keyword = view.findViewById(R.id.map_keyword);
		search = view.findViewById(R.id.map_search);
		viewMemmbers = view.findViewById(R.id.map_view_members);
		
		// Event Listeners
		keyword.setOnEditorActionListener(action);
		search.setOnClickListener(click);
		viewMemmbers.setOnClickListener(click);
		
		addMap(R.id.members_map);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The alert is dismissed so that it does not stay on screen after the fragment is
		// destroyed.
		if(alertMap != null)
			alertMap.dismiss();
	}
	
	@Override
	@RequiresPermission(allOf = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"})
	protected void onMapReady(GoogleMap map) {
		this.map = map;
		
		if(this.map != null) {
			this.map.setMyLocationEnabled(true);
			this.map.setInfoWindowAdapter(api.getMarkerAdapter());
			this.map.setOnMapClickListener(mapClick);
			
			MarkerOptions markerOption = null;
			Location location = null;
			Bundle b = getArguments();
			
			if(b != null && b.containsKey("position")) {
				markerOption = b.getParcelable("position");
			}
			
			// A "position" argument takes priority. Without it, the map's own fix is used, falling
			// back to TomsManager.location.
			if(markerOption != null) {
				LatLng target = markerOption.getPosition();
				// A Location is built from the marker's coordinates so that the camera and
				// api.setLocation code below serves both cases.
				location = new Location("PELVADOR");
				location.setLatitude(target.latitude);
				location.setLongitude(target.longitude);
			} else {
				location = this.map.getMyLocation();
				
				if(location != null) {
					// A fresh map fix is also stored in TomsManager, which is where the fallback
					// location is read from.
					TomsManager.setLocation(location);
				} else {
					location = TomsManager.location;
				}
			}
			
			if(location != null) {
				LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
				// The screen opens at zoom 14; later search results keep whatever zoom the user
				// has set.
				this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 14));
				
				if(markerOption != null) {
					// This marker is not entered in set1 or set2, so it cannot be chosen for "view
					// members" until a search or tap replaces it.
					Marker marker = this.map.addMarker(markerOption);
					marker.showInfoWindow();
				}
				
				// PlacesApi gets a location only when one is known from any of the three sources.
				api.setLocation(location);
			}
			
			this.map.setOnMarkerClickListener(markerClick);
		}
	}
	
	// 결과 지우기
	private void clearMap() {
		// map.clear also removes the marker added from the "position" argument.
		map.clear();
		set1.clear();
		set2.clear();
		selectedPosition = -1;
	}
	
	// 실제 검색
	private void search() {
		// Non-premium users get the alert instead of a search.
		if(!TomsManager.premium()) {
			alertMap.show();
		} else {
			// The search runs without blocking; its results reach handler as
			// RES_CODE_PLACE_SEARCH.
			api.search(keyword.getText().toString(), handler);
			hideKeyboard(keyword);
		}
	}
}
