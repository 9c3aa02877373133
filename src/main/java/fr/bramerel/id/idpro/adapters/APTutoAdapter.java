/*
 * Serves a ViewPager from a fixed fragment list. getItem returns the list's own instance, and only
 * the page in view is resumed; after any change to the list, notifyDataSetChanged is needed.
 */
package fr.bramerel.id.idpro.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

/**
 * Pages over the given fragments, in list order.
 */
public class APTutoAdapter extends FragmentStatePagerAdapter {

	private ArrayList<Fragment> fragments;

	public APTutoAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
