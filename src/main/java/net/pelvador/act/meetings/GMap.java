/*
 * Shows geofences near the map's center as markers and opens a fence's details when its info
 * window is tapped. Each camera change schedules getList after a delay, and getList sends the
 * center's coordinates in a SesData request. The reply reaches handler, which clears the map and
 * then loads each fence's member thumbnail in an AsyncTask before storing the fence in api and
 * adding its marker. listGen ties those tasks to the reply that started them, so markers from an
 * older reply are dropped. toggleMap covers the map with a background view while a child fragment
 * is shown and uncovers it when the child detaches.
 */
package net.pelvador.act.meetings;

import android.Manifest;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Timer;
import java.util.TimerTask;

import net.pelvador.R;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;
import net.pelvador.gps.GFence;
import net.pelvador.gps.PlacesApi;
import net.pelvador.io.ImageManager;
import net.pelvador.net.SesData;
import net.pelvador.obj.TomsFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class GMap extends TomsFragment {
    
    private ImageManager im;
    private PlacesApi api;
    
    private View view, background;
    private GoogleMap map;
    private ImageButton myLocation;

    /**
     * The pending delayed fetch and the timer that runs it; task is replaced on every camera
     * change.
     */
    private TimerTask task;
    private Timer timer;
    /**
     * Generation counter, raised on each successful nearby reply; thumbnail tasks compare the
     * value they captured with it before adding markers.
     */
    private int listGen;
    /**
     * Delay in milliseconds before a camera change fetches; it is 0 for the first change and 2000
     * after that.
     */
    private int LOAD_DELAY = 0;
    
    /**
     * Starting location, kept across calls; it is filled from PlacesApi's cache, the map's fix or
     * TomsManager.location, in that order.
     */
    private Location location;
    
    private String[] permissions = { 
            Manifest.permission.ACCESS_COARSE_LOCATION, 
            Manifest.permission.ACCESS_FINE_LOCATION };
    
    @Override
    public void onCreateView( LayoutInflater inf, ViewGroup con ) {
        view = inf.inflate( R.layout.gfence_map, con, true );
        
        setTitle(R.string.title_gfence_mapview);
        
        im = TomsManager.getImageManager();
        api = new PlacesApi( context );
        
        background = view.findViewById( R.id.background );
        myLocation = (ImageButton) view.findViewById( R.id.my_location );
        
        addMap(R.id.gfence_map);
    }
    
    @Override
    public void onDetachChild() {
        super.onDetachChild();
        
        // The create button belongs to the activity, so its listener is set again each time a
        // child detaches and this fragment is back on top; the map is then uncovered.
        activity.gfenceCreate.setOnClickListener(click);
        
        toggleMap(true);
    }
    
    @Override
    public void goFragment(Class<?> fragmentClass, Bundle b) {
        super.goFragment(fragmentClass, b);
        
        // After navigating away, the background view covers the map until onDetachChild uncovers
        // it.
        toggleMap(false);
    }
    
    @Override
    protected void onMapReady( GoogleMap map ) {
        boolean hasPermissions = TomsUtil.hasPermissions( activity, permissions );
        
        this.map = map;
        
        if ( this.map != null ) {
            if ( hasPermissions ) {
                this.map.setMyLocationEnabled( true );
            }
            
            if ( PlacesApi.getMyLocation() != null ) {
                location = PlacesApi.getMyLocation().location;
                
                map.setOnMyLocationButtonClickListener( new PlacesApi.OnMyLocationClickListener( map ) );
            }
            else {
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
                
                // moveCamera jumps to zoom 14 without animation.
                map.moveCamera( CameraUpdateFactory.newLatLngZoom( loc, 14 ) );
            }
            
            this.map.getUiSettings().setZoomControlsEnabled( true );
            
            // Camera changes drive every fetch of nearby fences, through cameraListener.
            this.map.setOnCameraChangeListener( cameraListener );
            
            // The info-window adapter comes from api, which also holds the fences keyed by
            // position for infoClick.
            this.map.setInfoWindowAdapter( api.getMarkerAdapter() );
            
            this.map.setOnInfoWindowClickListener( infoClick );
            
            activity.gfenceCreate.setOnClickListener(click);
            myLocation.setOnClickListener(click);
        }
        else {
            log( ".initMap : map is null" );
        }
    }

    private void toggleMap( boolean showMap ) {
        if ( showMap ) {
            // Height 0 together with GONE lets the map show. Height -1 equals
            // ViewGroup.LayoutParams.MATCH_PARENT, so the background fills its parent over the
            // map.
            background.getLayoutParams().height = 0;
            background.setVisibility( View.GONE );
        }
        else {
            background.getLayoutParams().height = -1;
            background.setVisibility( View.VISIBLE );
        }
    }
    
    private void getList( LatLng ll ) {
        log( ".getList" );
        
        // The request carries the target latitude as LA and the longitude as LO; the reply comes
        // back to handler as RES_CODE_GFENCES_NEARBY.
        SesData data = new SesData( SesData.REQ_CODE_GFENCES_NEARBY );
        
        data.putBodyVal( "LA", ll.latitude );
        data.putBodyVal( "LO", ll.longitude );
        
        data.setHandler( handler );
        
        // getList runs on the timer thread, so it only sends the request here; the map is touched
        // later in handler.
        TomsManager.sendData( data );
    }
    
    @SuppressLint( "HandlerLeak" )
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The progress dialog is dismissed for any message, before the code is checked.
            dismissProgress();
            
            log( ".handler : " + msg );
            
            if ( msg.what == SesData.RES_CODE_GFENCES_NEARBY ) {
                SesData data = (SesData) msg.obj;
                
                // Only replies with RT 0 change the map; any other result leaves the current
                // markers in place.
                if ( data.getRT() == 0 ) {
                    try {
                        // gen is captured before clearing, so thumbnail tasks from earlier replies
                        // see a newer listGen and discard their result. For example, reply 3 sets
                        // listGen to 3; when reply 4 arrives, listGen becomes 4, and a late task
                        // holding gen 3 returns without adding a marker.
                        final int gen = ++listGen;
                        map.clear();
                        // api is cleared together with the map, so info-window lookups never find
                        // fences from an earlier reply.
                        api.clear();
                        
                        JSONArray locs = data.getBodyArray( "FL" );
                        
                        if ( locs != null && locs.length() > 0 ) {
                            JSONObject obj;
                            GFence gfence;
                            
                            for ( int i = 0; i < locs.length(); i++ ) {
                                obj = locs.getJSONObject( i );
                                
                                // Each FL entry needs an FI id. If the key is missing, getLong
                                // throws, the catch logs it and the later entries are skipped,
                                // while tasks already started still run.
                                gfence = new GFence( obj.getLong( "FI" ) );
                                gfence.fromData( obj );
                                
                                // One task per fence loads the owner's profile thumbnail away from
                                // the main thread; onPostExecute then runs on the main thread,
                                // where map and api are used.
                                new AsyncTask<GFence, Void, Bitmap>() {
                                    
                                    GFence gfence;
                                    
                                    @Override
                                    protected Bitmap doInBackground( GFence... params ) {
                                        gfence = params[0];
                                        
                                        return im.getProfileThumb( gfence.member.email, gfence.member.photo, TomsUtil.getDimenPixel( context, R.dimen.pixel_53 ), TomsUtil.getDimenPixel( context, R.dimen.pixel_4 ) );
                                    }
                                    
                                    @Override
                                    protected void onPostExecute( Bitmap result ) {
                                        if ( gen != listGen ) {
                                            return;
                                        }
                                        
                                        LatLng ll = new LatLng( gfence.location.getLatitude(), gfence.location.getLongitude() );
                                        
                                        gfence.photo = result;
                                        
                                        // The fence is stored under the marker's LatLng, which is
                                        // the key infoClick later uses to find it.
                                        api.put( ll, gfence );
                                        
                                        MarkerOptions opt = new MarkerOptions();
                                        opt.icon( BitmapDescriptorFactory.fromResource( R.drawable.a007_003_01_gfence_gs02 ) );
                                        // The marker gets only the fence icon, its position and
                                        // placeName as title.
                                        opt.position( ll ).title( gfence.placeName );
                                        
                                        map.addMarker( opt );
                                    }
                                }.execute( gfence );
                            }
                        }
                    }
                    catch ( Exception e ) {
                        log( ".handler : " + e );
                    }
                }
            }
        }
    };
    
    private View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            switch ( v.getId() ) {
                case R.id.h_gfence_create :
                    goFragment( GFenceEditor.class );
                    break;
                case R.id.my_location :
                    if ( map != null ) {
                        // Uses the map's current fix rather than the cached location; with no fix
                        // the click only logs.
                        Location loc = map.getMyLocation();
                        
                        if ( loc != null ) {
                            LatLng latlng = new LatLng( loc.getLatitude(), loc.getLongitude() );
                            
                            map.animateCamera( CameraUpdateFactory.newLatLngZoom( latlng, 14 ) );
                        }
                        else {
                            log( ".onClick : can't get my location." );
                        }
                    }
                    else {
                        log( ".onClick : map is null." );
                    }
                    
                    break;
            }
        }
    };
    
    private GoogleMap.OnCameraChangeListener cameraListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange( CameraPosition position ) {
            final LatLng ll = position.target;
            
            // Cancelling the previous task means only the last camera change within the delay
            // fetches. For example, after the first move, later moves at 0 s, 1 s and 1.5 s
            // schedule fetches for 2 s, 3 s and 3.5 s; the first two are cancelled, so one request
            // goes out for the last target.
            if ( task != null ) {
                task.cancel();
            }
            
            task = new TimerTask() {
                @Override
                public void run() {
                    getList( ll );
                }
            };
            // One Timer is created on the first change and reused, so getList runs on that timer's
            // thread, not on the main thread.
            if ( timer == null ) {
                timer = new Timer();
            }
            timer.schedule( task, LOAD_DELAY );
            
            // Only the very first change fetches at once; every later change waits 2000 ms.
            if ( LOAD_DELAY == 0 ) {
                LOAD_DELAY = 2000;
            }
        }
    };
    
    private GoogleMap.OnInfoWindowClickListener infoClick = new GoogleMap.OnInfoWindowClickListener() {
        
        @Override
        public void onInfoWindowClick( Marker marker ) {
            
            log( ".onInfoWindowClick" );
            
            // The fence is found by the marker's position; a marker with no stored fence does
            // nothing.
            GFence gfence = api.get( marker.getPosition() );
            
            if ( gfence != null ) {
                Bundle b = new Bundle();
                // GFenceInfo receives the fence id under the key id.
                b.putLong( "id", gfence.id );
                
                goFragment( GFenceInfo.class, b );
            }
        }
    };
    
}
