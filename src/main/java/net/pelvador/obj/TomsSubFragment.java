/*
 * Base fragment for screens hosted by the Main activity. onAttach stores that activity and its
 * base context, which the helpers then use for progress, keyboards, toasts and creating children.
 * Subclasses build their view by overriding the two-argument onCreateView, which the framework's
 * three-argument version delegates to. addChildFragment and removeChildFragment swap nested
 * screens in a container, using the child fragment manager on API 17 and later and the regular
 * fragment manager before that. Lifecycle callbacks log their names when TomsManager.showLogs is
 * set, and exceptions in the child helpers are logged rather than thrown.
 */
package net.pelvador.obj;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import net.pelvador.R;
import net.pelvador.act.Main;
import net.pelvador.app.TomsLog;
import net.pelvador.app.TomsManager;

@SuppressWarnings("StatementWithEmptyBody, EmptyCatchBlock")
public class TomsSubFragment extends Fragment {
    protected Main activity;
    protected Context context;

    @Override
    public void onAttach(Activity activity) {
        if (TomsManager.showLogs) log(".onAttach");
        super.onAttach(activity);
        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than Main.
        this.activity = (Main) activity;
        this.context = activity.getBaseContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (TomsManager.showLogs) log(".onCreateView");
        return onCreateView(inflater, container);
    }

    /**
     * The body is empty, so nothing is written to the bundle and super is not called.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onResume() {
        if (TomsManager.showLogs) log(".onResume");
        super.onResume();
    }

    @Override
    public void onDestroy() {
        if (TomsManager.showLogs) log(".onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        if (TomsManager.showLogs) log(".onDetach");
        super.onDetach();
    }

    protected void addChildFragment(int layoutId, Class<?> cls, Bundle args) {
        try {
            // Child fragment managers are only available from API 17
            final FragmentManager manager;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                manager = getChildFragmentManager();
            else
                manager = getFragmentManager();
            // instantiate builds cls through its no-argument constructor and attaches args; cls
            // must extend TomsSubFragment, otherwise the cast throws and the catch below logs it.
            final TomsSubFragment fragment = (TomsSubFragment) Fragment.instantiate(context, cls.getName(), args);
            final FragmentTransaction transaction = manager.beginTransaction();
            transaction.setCustomAnimations(R.animator.slide_from_right, R.animator.slide_to_left);
            // replace first removes any fragment already in layoutId, so the container holds a
            // single child.
            transaction.replace(layoutId, fragment);
            transaction.commit();
            // commit runs asynchronously, so the keyboards are hidden before the new child is
            // actually shown.
            activity.hideKeyboards();
        } catch (Exception e) {
            log(".addChildFragment", e);
        }
    }

    protected void removeChildFragment(int layoutId) {
        try {
            final FragmentManager manager;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                manager = getChildFragmentManager();
            else
                manager = getFragmentManager();
            // An empty container returns null here, and the method then does nothing.
            Fragment fragment = manager.findFragmentById(layoutId);
            if (fragment != null) {
                final FragmentTransaction transaction = manager.beginTransaction();
                transaction.remove(fragment);
                transaction.commit();
            }
        } catch (Exception e) {
            log(".removeStickers", e);
        }
    }

    public void showProgress() {
        activity.showProgress();
    }

    public void dismissProgress() {
        activity.dismissProgress();
    }

    protected void toast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    protected void toast(int message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    protected void log(String text) {
        // This guard keeps direct calls silent while logging is off; the Throwable overload below
        // logs whatever the flag says.
        if (TomsManager.showLogs)
            TomsLog.log(this, text);
    }

    protected void log(String text, Throwable ex) {
        TomsLog.log(this, text, ex);
    }

    /**
     * Returns null by default, which leaves the fragment without a view; subclasses override this
     * instead of the Bundle version.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }
}
