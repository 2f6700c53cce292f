/*
 * Lets the user search places by keyword and pick one for the parent GFenceEditor. A search hands
 * the cleaned keyword to PlacesApi, and the reply reaches handler as a list of LocationItem. That
 * list fills the adapter and gets one map marker per item, with set1 and set2 linking each marker
 * and its list index both ways. A list tap or a marker tap records selectedPosition, and the
 * activity's save button turns that item into MarkerOptions passed to the parent through setPlace.
 * The toggle method switches between list and map views, and onMapReady picks the starting camera.
 */
package net.pelvador.act.meetings;

import android.Manifest;
import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

import net.pelvador.R;
import net.pelvador.adpt.PlaceSearchAdapter;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;
import net.pelvador.gps.PlacesApi;
import net.pelvador.net.SesData;
import net.pelvador.obj.TomsFragment;

public class GFencePlaceSearch extends TomsFragment {
    
    /**
     * Created in onCreateView; it runs the keyword searches and also supplies the info-window
     * adapter used by the map.
     */
    private PlacesApi api;
    
    private RelativeLayout mapLayout;
    private ListView list;
    private Button searchList, searchMap, search;
    private EditText keyword;
    private ImageView googleLogo;
    
    private PlaceSearchAdapter adapter;

    /**
     * When this is set before the map is ready, onMapReady shows this marker with its info window
     * and opens the map view instead of the list.
     */
    private MarkerOptions dataOpt;
    
    private GoogleMap map;
    /**
     * set1 maps each result marker to its list index and set2 the reverse; both are rebuilt
     * together on every reply, so index i in either map matches row i of the adapter.
     */
    private HashMap<Marker, Integer> set1 = new HashMap<Marker, Integer>();
    private HashMap<Integer, Marker> set2 = new HashMap<Integer, Marker>();
    
    /**
     * Index into the current adapter of the chosen result; -1 means nothing is chosen, and it is
     * reset to -1 whenever new results arrive.
     */
    private int selectedPosition = -1;
    
    /**
     * Location permissions passed to TomsUtil.hasPermissions before the my-location layer is
     * turned on.
     */
    private String[] permissions = { 
            Manifest.permission.ACCESS_COARSE_LOCATION, 
            Manifest.permission.ACCESS_FINE_LOCATION };
    
    @Override
    public void onCreateView(LayoutInflater inf, ViewGroup con) {
        View view = inf.inflate(R.layout.gfence_placesearch, con, true);
        
        setTitle(R.string.title_gfence_placesearch);
        
        api = new PlacesApi(context);
        
        mapLayout = (RelativeLayout) view.findViewById(R.id.map_layout);
        list = (ListView) view.findViewById(R.id.list);
        searchList = (Button) view.findViewById(R.id.search_list);
        searchMap = (Button) view.findViewById(R.id.search_map);
        keyword = (EditText) view.findViewById(R.id.keyword);
        
        googleLogo = (ImageView) view.findViewById(R.id.google_logo);
        
        search = (Button) view.findViewById(R.id.search_place);
        
        searchList.setOnClickListener(click);
        searchMap.setOnClickListener(click);
        search.setOnClickListener(click);
        keyword.setOnEditorActionListener(action);
        list.setOnItemClickListener(itemClick);
        
        // The save button belongs to the activity, so this fragment attaches its own listener to
        // it; the h_gfence_save case in click handles it.
        activity.gfenceSave.setOnClickListener(click);
        
        // The map arrives later through onMapReady, so map stays null until then and code that
        // uses it must allow for that.
        addMap(R.id.gfence_place_map);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Turns the my-location layer on again on return, so a permission granted while the
        // fragment was paused takes effect once the map exists.
        if ( map != null && TomsUtil.hasPermissions( activity, permissions ) ) {
            map.setMyLocationEnabled( true );
        }
    }
    
    @Override
    protected void onMapReady( GoogleMap map ) {
        boolean hasPermissions = TomsUtil.hasPermissions( activity, permissions );
        
        this.map = map;
        
        if ( hasPermissions ) {
            this.map.setMyLocationEnabled( true );
        }
        
        this.map.setInfoWindowAdapter( api.getMarkerAdapter() );
        
        // The starting location is picked in order: the location cached by PlacesApi, then the
        // map's own fix when permitted (stored through TomsManager.setLocation), then
        // TomsManager.location.
        Location location = null;
        
        if ( PlacesApi.getMyLocation() != null ) {
            location = PlacesApi.getMyLocation().location;
            
            // The my-location button listener is set only when PlacesApi has a cached location.
            map.setOnMyLocationButtonClickListener( new PlacesApi.OnMyLocationClickListener( map ) );
        }
        
        // With a preset place the camera goes to it at zoom 14 and the map view opens; the
        // location fallback chain below is skipped entirely.
        if ( dataOpt != null ) {
            this.map.animateCamera( CameraUpdateFactory.newLatLngZoom( dataOpt.getPosition(), 14 ) );
            
            this.map.addMarker( dataOpt ).showInfoWindow();
            
            toggle( 1 );
        }
        else {
            if ( location == null ) {
                if ( hasPermissions ) {
                    location = this.map.getMyLocation();
                }
                
                if ( location != null ) {
                    TomsManager.setLocation( location );
                }
                else {
                    location = TomsManager.location;
                }
            }
            
            if ( location != null ) {
                LatLng loc = new LatLng( location.getLatitude(), location.getLongitude() );
                
                this.map.animateCamera( CameraUpdateFactory.newLatLngZoom( loc, 14 ) );
                
                // api receives the starting location as well; when no location is found, nothing
                // is passed and the list view still opens.
                api.setLocation( location );
            }
            
            toggle( 0 );
        }
        
        // Marker taps keep the list selection in step through markerClick.
        this.map.setOnMarkerClickListener( markerClick );
    }

    /**
     * Index 1 shows the map and any other value shows the list; the Google logo is visible only
     * with the list, and the selected state of the two tab buttons always matches the visible
     * view.
     */
    private void toggle( int index ) {
        if ( index == 1 ) { /* Map */
            list.setVisibility( View.GONE );
            mapLayout.setVisibility( View.VISIBLE );
            searchList.setSelected( false );
            searchMap.setSelected( true );
            googleLogo.setVisibility( View.GONE );
        }
        else { /* List */
            list.setVisibility( View.VISIBLE );
            mapLayout.setVisibility( View.GONE );
            searchList.setSelected( true );
            searchMap.setSelected( false );
            googleLogo.setVisibility( View.VISIBLE );
        }
    }
    
    private void search() {
        // The regex removes every ^, ", %, { and } from the keyword, so for example a"b%c is sent
        // as abc; the reply comes back through handler.
        api.search( keyword.getText().toString().replaceAll( "[\\^\\\"\\%\\{\\}]", "" ), handler );
        
        hideKeyboard(keyword);
    }
    
    @SuppressLint( "HandlerLeak" )
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            log( ".handler : " + msg );
            
            // Only place-search replies are handled; a null list leaves the previous results,
            // markers and selection as they were.
            if ( msg.what == SesData.RES_CODE_PLACE_SEARCH ) {
                try {
                    ArrayList<PlacesApi.LocationItem> items = (ArrayList<PlacesApi.LocationItem>) msg.obj;
                    
                    if ( items != null ) {
                        adapter = new PlaceSearchAdapter( context, items );
                        list.setAdapter( adapter );
                        
                        // The marker maps and the selection are reset together with the adapter,
                        // so a stale index cannot point into the new list.
                        set1.clear();
                        set2.clear();
                        selectedPosition = -1;
                        
                        // Markers from the previous search are removed before the new ones are
                        // drawn.
                        map.clear();
                        
                        PlacesApi.LocationItem item;
                        LatLng latlng;
                        MarkerOptions opt;
                        Marker marker;
                        for ( int i = 0; i < items.size(); i++ ) {
                            item = items.get( i );
                            latlng = new LatLng( item.location.getLatitude(), item.location.getLongitude() );
                            
                            opt = new MarkerOptions();
                            opt
                                .position( latlng )
                                .title( item.name )
                                .snippet( item.address )
                                .icon( BitmapDescriptorFactory.fromResource( R.drawable.a007_003_01_gfence_gs02 ) );
                            marker = map.addMarker( opt );
                            
                            // Marker i and adapter row i refer to the same result in both maps.
                            set1.put( marker, i );
                            set2.put( i, marker );
                            
                            // Only the first result moves the camera, at zoom 14.
                            if ( i == 0 ) {
                                map.animateCamera( CameraUpdateFactory.newLatLngZoom( latlng, 14 ) );
                            }
                        }
                    }
                }
                catch( Exception e ) {
                    log( ".handler : ", e );
                }
            }
        }
    };
    
    private View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            switch( v.getId() ) {
            case R.id.h_gfence_save :
                // Saving acts only when the parent is a GFenceEditor; with any other parent the
                // click does nothing.
                if ( parent instanceof GFenceEditor ) {
                    if ( selectedPosition > -1 ) {
                        // The selected result is copied into a new MarkerOptions with the fence
                        // icon before it is handed to the parent. It is read from the list, as
                        // results that came before the map have no marker.
                        PlacesApi.LocationItem item = adapter.getItem( selectedPosition );
                        
                        MarkerOptions opt = new MarkerOptions();
                        opt
                            .position( new LatLng( item.location.getLatitude(), item.location.getLongitude() ) )
                            .title( item.name )
                            .snippet( item.address )
                            .icon( BitmapDescriptorFactory.fromResource( R.drawable.a007_003_01_gfence_gs02 ) );
                        
                        ( (GFenceEditor) parent ).setPlace( opt );
                    }
                    
                    // The fragment closes only when the parent reports a place. With no selection,
                    // it closes only if getPlace() already returns one; otherwise it stays open.
                    if ( ( (GFenceEditor) parent ).getPlace() != null ) {
                        finish();
                    }
                }
                break;
            case R.id.search_list :
                toggle( 0 );
                break;
            case R.id.search_map :
                toggle( 1 );
                break;
            case R.id.search_place :
                search();
                break;
            }
        }
    };
    
    private TextView.OnEditorActionListener action = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
            if ( v.getId() == R.id.keyword ) {
                log( ".onEditorAction : actionId=" + actionId );
                
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                }
            }
            
            // Returning true marks every editor action on the view as handled, including actions
            // other than search.
            return true;
        }
    };
    
    private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
            // The selection is recorded even when the row has no marker, so saving still works
            // from the list alone.
            selectedPosition = position;
            
            Marker marker = set2.get( position );
            
            if ( marker != null ) {
                marker.showInfoWindow();
                
                map.animateCamera( CameraUpdateFactory.newLatLngZoom( marker.getPosition(), 14 ) );
            }
        }
        
    };
    
    private GoogleMap.OnMarkerClickListener markerClick = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick( Marker marker ) {
            
            // Markers that are not in set1, such as a preset place marker, leave the selection
            // unchanged.
            if ( set1.containsKey( marker ) ) {
                selectedPosition = set1.get( marker );
                
                // Checking the row keeps the list highlight in step with the marker chosen on the
                // map.
                list.setItemChecked( selectedPosition, true );
            }
            
            // Returning false keeps the map's default marker-click handling, which centers the
            // camera on the marker and opens its info window.
            return false;
        }
    };
    
}
