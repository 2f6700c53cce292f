/*
 * Base fragment for the app's screens. Each one inflates a shared layout whose body subclasses
 * fill through onCreateView(inflater, container), and a scroller that holds the body and a slot
 * for a child screen. goFragment places a child TomsFragment into the scroller and slides toward
 * it. The child's target fragment is set to this one, so each screen knows its parent and the
 * chain can be walked up by finish, quit and clear. Every instance registers itself on the hosting
 * Main activity's back stack when its view is created and leaves it on detach, which hands title
 * and header back to its parent. An optional GoogleMapFragment can be added, with hooks called
 * when its view is created and when the map is ready.
 */
package net.pelvador.obj;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.util.ArrayList;

import net.pelvador.R;
import net.pelvador.act.Main;
import net.pelvador.act.members.Profile;
import net.pelvador.app.TomsLog;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;
import net.pelvador.gps.GoogleMapFragment;

public class TomsFragment extends Fragment {

    protected final int ACTIVITY_RESULT_FINISH = TomsActivity.RESULT_FINISH;
    protected Context context;
    /**
     * Set in onAttach. The cast means this fragment can only be hosted by Main; any other activity
     * throws ClassCastException.
     */
    protected Main activity;
    private FragmentManager manager;
    private ScrollerLinearLayout scroller;
    private String title;
    /**
     * Volatile because addFragment's background task polls it from another thread while lifecycle
     * callbacks change it on the main thread.
     */
    private volatile boolean paused = false;
    private LinearLayout body;
    /**
     * The target fragment set by the parent's addFragment; null for a root screen.
     */
    protected TomsFragment parent;
    /**
     * The last child added through addFragment, cleared again by removeFragment.
     */
    protected TomsFragment child;

    protected GoogleMapFragment mapFragment;

    @Override
    public void onAttach(Activity activity) {

        log2(".onAttach");

        super.onAttach(activity);
        this.activity = (Main) activity;
        this.context = activity.getBaseContext();
        // The instance is kept across activity re-creation, so parent, child and the other fields
        // survive configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        log2(".onCreateView");

        this.manager = getFragmentManager();
        // Parents call setTargetFragment on children before committing them, so this reads the
        // link set in addFragment.
        this.parent = (TomsFragment) getTargetFragment();
        View base = inflater.inflate(R.layout.toms_fragment, container, false);
        body = (LinearLayout) base.findViewWithTag("frag_1");
        scroller = (ScrollerLinearLayout) base.findViewWithTag("frag_scroller");
        // The scroller's id is what addFragment uses as the container for children, so each
        // fragment's scroller needs its own id.
        scroller.setId(TomsUtil.getTimeRandom());
        scroller.scrollRight();
        // Registration must come before setCurrent, which only applies the title and header when
        // this fragment is on the back stack.
        this.activity.addBackStack(this);
        // The subclass fills the body first, so a title it sets here is already stored when
        // setCurrent runs.
        onCreateView(inflater, body);
        setCurrent();
        return base;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        log2(".onSaveInstanceState");
    }

    @Override
    public void onResume() {

        log2(".onResume");

        super.onResume();
        paused = false;
    }

    @Override
    public void onPause() {

        log2(".onPause");

        super.onPause();
        paused = true;
    }

    @Override
    public void onDestroy() {

        log2(".onDestroy");

        super.onDestroy();
    }

    @Override
    public void onDetach() {

        log2(".onDetach");

        // The map is removed before detaching; commitAllowingStateLoss in removeMap lets this run
        // even after state has been saved.
        removeMap();

        super.onDetach();
        activity.removeBackStack(this);
        if (this.parent != null) {
            // The parent becomes the top screen again and reapplies its own title and header.
            this.parent.onDetachChild();
        }
    }

    protected void onDetachChild() {

        log2(".onDetachChild");

        setCurrent();
    }

    /**
     * Asks the parent to remove this fragment; a root fragment with no parent does nothing.
     */
    public void finish() {

        log2(".finish");

        if (parent != null) {
            parent.removeFragment(this);
        }
    }

    /**
     * Walks up the parent chain, removing each level's child and map. The root then finishes the
     * activity.
     */
    public void quit() {
        removeFragments();
        if (parent != null) {
            parent.quit();
        } else {
            activity.finish();
        }
    }

    /**
     * Like quit, but drops each level from the back stack instead of finishing. The root ends by
     * clearing every back-stack entry.
     */
    public void clear() {
        activity.removeBackStack(this);
        removeFragments();
        if (parent != null) {
            parent.clear();
        } else {
            activity.removeBackStacks();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (scroller != null) {
            scroller.init();
            // A fragment showing its own body scrolls right and one showing a child scrolls left,
            // matching removeFragment and goFragment.
            if (child == null) {
                scroller.scrollRight();
            } else {
                scroller.scrollLeft();
            }
        }
    }

    protected TomsFragment getThis() {
        return this;
    }

    public void goProfile(String email) {
        if (!TomsUtil.isNullOrEmpty(email)) {
            Bundle bundle = new Bundle();
            bundle.putString("email", email);
            // Viewing one's own email opens the activity's own profile menu instead of pushing a
            // Profile fragment. A null or empty email is ignored.
            if (email.equals(TomsManager.me.email)) {
                activity.goMenu("MyProfile");
            } else {
            	goFragment(Profile.class, bundle);
            }
        }
    }

    public void goFragment(Class<?> cls) {
        goFragment(cls, null);
    }

    public void goFragment(Class<?> cls, Bundle bundle) {
        if (scroller != null) {
            // The bundle becomes the new fragment's arguments. cls must extend TomsFragment or the
            // cast below throws.
            Fragment f = Fragment.instantiate(context, cls.getName(), bundle);
            addFragment(scroller.getId(), (TomsFragment) f);
            scroller.scrollLeft();
        } else {
            log(".goFragment : scroller is null");
        }
    }

    protected void addFragment(int resource, TomsFragment f) {

        if (activity == null) return;

        // check double click problem
        if (Main.getCurrentBackStack() != null) {
            // A fragment of the same class as the current back-stack top is not pushed, so a
            // double tap opens only one screen.
            if (Main.getCurrentBackStack().getClass().equals(f.getClass())) {
                log(".addFragment : double clicked");
                return;
            }
        }

        // While paused the transaction is not committed at once. A background task waits until
        // resume and then commits on the main thread, with progress shown meanwhile.
        if (paused) {
            showProgress();
            // wait in the background until the fragment is resumed, then attach the child
            new AsyncTask<Object, Void, Boolean>() {
                TomsFragment fragment, fragmentThis;
                Integer resource;

                @Override
                protected Boolean doInBackground(Object... params) {
                    try {
                        this.fragment = (TomsFragment) params[0];
                        this.fragmentThis = (TomsFragment) params[1];
                        this.resource = (Integer) params[2];
                        if (fragment != null && fragmentThis != null && resource != null) {
                            while (true) {
                                if (paused) {
                                    // If this fragment is being removed while paused, the wait
                                    // ends with false and nothing is added.
                                    if (isRemoving()) {
                                        return false;
                                    } else {
                                    }
                                } else {
                                    return true;
                                }
                            }
                        } else {
                            return false;
                        }
                    } catch (Exception e) {
                        return false;
                    }
                }

                ;

                protected void onPostExecute(Boolean result) {
                    dismissProgress();
                    if (result) {
                        // Runs on the main thread once resumed. Request code 1 is only a marker;
                        // the child reads the link back as its parent.
                        fragment.setTargetFragment(fragmentThis, 1);
                        FragmentTransaction trans = manager.beginTransaction();
                        trans.replace(resource, fragment);
                        trans.commit();
                        activity.hideKeyboards();
                        child = fragment;
                    }
                }

            }.execute(f, this, resource);
        } else {
            // Replacing the scroller's container means a new child takes the place of any earlier
            // one.
            f.setTargetFragment(this, 1);
            FragmentTransaction trans = manager.beginTransaction();
            trans.replace(resource, f);
            trans.commit();
            activity.hideKeyboards();
            child = f;
        }
    }

    protected void removeFragment(Fragment f) {
        // Scrolls back to this fragment's own body only while it is still on the back stack.
        if (activity.containBackStack(this)) {
            scroller.scrollRight();
        }
        // A commit after state has been saved throws; the error is logged and child is still
        // cleared below.
        try {
            FragmentTransaction trans = manager.beginTransaction();
            trans.remove(f);
            trans.commit();
        } catch (Exception e) {
            log(".removeFragment", e);
        }
        child = null;
    }

    // remove the map and the child fragment
    public void removeFragments() {
        removeMap();
        if (child != null) {
            removeFragment(child);
        }
    }

    private void setCurrent() {
        if (activity.containBackStack(this)) {
            // A title set before the view existed is reapplied here when this fragment becomes
            // current again.
            if (title != null) activity.setTitle(title);
            activity.setHeader(this);
        }
    }

    protected void setClickable(boolean click) {
        body.setClickable(click);
    }

    protected void setTitle(int resource) {
        // An unknown resource id throws from getString; the title is then left unchanged.
        try {
            title = context.getString(resource);
            activity.setTitle(resource);
        } catch (Exception e) {
        }
    }

    protected void setTitle(String title) {
        this.title = title;
        activity.setTitle(title);
    }

    public void showProgress() {
        activity.showProgress();
    }

    public void dismissProgress() {
        activity.dismissProgress();
    }

    protected void hideKeyboard(EditText et) {
        activity.hideKeyboard(et);
    }

    protected void toast(String string) {
        Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
    }

    protected void toast(int string) {
        Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
    }

    protected void toast(int string, int duration) {
        Toast.makeText(context, string, duration).show();
    }

    /**
     * Logs on every call, unlike log(String), which logs only when TomsManager.showLogs is set.
     */
    private void log2(String log) {
        TomsLog.log(this, log);
    }

    protected void log(String string) {
        if (TomsManager.showLogs) {
            TomsLog.log(this, string);
        }
    }

    protected void log(String string, Throwable e) {
        TomsLog.log(this, string, e);
    }

    protected void addMap(int resource) {
        // Only one map is added per fragment while mapFragment is set.
        if (mapFragment == null) {
            try {
                mapFragment = GoogleMapFragment.newInstance();
                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(resource, mapFragment);
                ft.commit();
                // commit only schedules the transaction, so the listener is attached before the
                // map fragment creates its view.
                mapFragment.setOnCreateViewListener(mapCreate);
            } catch (IllegalArgumentException e) {
                log(".addMap : ", e);
                // Resetting to null lets a later addMap call try again.
                mapFragment = null;
            }
        }
    }

    protected void onCreateMap() {
        log2(".onCreateMap");
    }

    private GoogleMapFragment.OnCreateViewListener mapCreate = new GoogleMapFragment.OnCreateViewListener() {
        @Override
        public void onCreateView(GoogleMap map) {
            // Runs the subclass hook first, then asks for the map; onMapReady follows
            // asynchronously via mapReadyCallback.
            TomsFragment.this.onCreateMap();
            mapFragment.getMapAsync(mapReadyCallback);
        }
    };

    private OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            TomsFragment.this.onMapReady(googleMap);
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }
    };

    protected void onMapReady(GoogleMap googleMap) {
        log2(".onMapReady");
    }

    private void removeMap() {
        if (mapFragment != null) {
            FragmentTransaction trans = manager.beginTransaction();
            trans.remove(mapFragment);
            trans.commitAllowingStateLoss();
            mapFragment = null;
        }
    }

    protected void addChildFragment(int resource, Class<?> cls) {
        try {

            FragmentManager fm = null;

            // Child fragment managers exist only from API 17. Older devices put the sub-fragment
            // in this fragment's own manager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                fm = getChildFragmentManager();
            else
                fm = getFragmentManager();

            // cls must extend TomsSubFragment or the cast throws; the error is logged and nothing
            // is added.
            TomsSubFragment sub = (TomsSubFragment) Fragment.instantiate(context, cls.getName());
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(resource, sub);
            ft.commit();
            activity.hideKeyboards();
        } catch (Exception e) {
            log(".addChildFragment", e);
        }
    }

    protected void removeChildFragment(int resource) {
        try {

            FragmentManager fm = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                fm = getChildFragmentManager();
            else
                fm = getFragmentManager();

            // Looks up whatever fragment currently occupies the container; an empty container is
            // left as is.
            Fragment f = fm.findFragmentById(resource);
            if (f != null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(f);
                ft.commit();
            }
        } catch (Exception e) {
            log(".removeStickers", e);
        }
    }

    /**
     * Subclass hook. The container is the body layout, not the scroller, so content added here
     * sits beside the child slot.
     */
    public void onCreateView(LayoutInflater inflater, ViewGroup container) {

    }

    /**
     * Default reports false; subclasses return true when they handle back themselves.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void onPermissionsResult(ArrayList<String> grantedPermissions, ArrayList<String> deniedPermissions) {

    }
}
