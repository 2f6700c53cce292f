/*
 * Small replacement for support-v13's FragmentStatePagerAdapter: no registry serves support-v13
 * 28.0.0 here. A PagerAdapter whose pages are platform fragments (android.app.Fragment) made by
 * getItem. A page that leaves the pager is removed and its saved state kept, so it comes back as
 * it was.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {

	private final FragmentManager fragmentManager;
	private FragmentTransaction transaction = null;
	/** The page fragments by position, null where a page is not in the pager. */
	private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	/** The saved state of each page that left the pager, by position. */
	private final ArrayList<Fragment.SavedState> states = new ArrayList<Fragment.SavedState>();

	public FragmentStatePagerAdapter(FragmentManager fm) {
		fragmentManager = fm;
	}

	/** A new fragment for the page at this position. */
	public abstract Fragment getItem(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (position < fragments.size() && fragments.get(position) != null)
			return fragments.get(position);

		Fragment fragment = getItem(position);
		if (position < states.size() && states.get(position) != null)
			fragment.setInitialSavedState(states.get(position));
		while (fragments.size() <= position)
			fragments.add(null);
		fragments.set(position, fragment);

		if (transaction == null)
			transaction = fragmentManager.beginTransaction();
		transaction.add(container.getId(), fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		while (states.size() <= position)
			states.add(null);
		states.set(position, fragment.isAdded() ? fragmentManager.saveFragmentInstanceState(fragment) : null);
		if (position < fragments.size())
			fragments.set(position, null);

		if (transaction == null)
			transaction = fragmentManager.beginTransaction();
		transaction.remove(fragment);
	}

	/**
	 * Commits the pages added and removed since the last update and runs the commit now, so their
	 * views are in the pager before it lays them out.
	 */
	@Override
	public void finishUpdate(ViewGroup container) {
		if (transaction != null) {
			transaction.commitAllowingStateLoss();
			transaction = null;
			fragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}
}
