/*
 * Supplies a fixed set of seven intro pages, building each on request. As each page is built it
 * records that page's purple flag. isPurple reports false for any page that has not been built
 * yet.
 */
package com.melsanex.stm.ui.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.melsanex.stm.ui.fragment.IntroPageFragment;

import java.util.HashMap;
import java.util.Map;

public class IntroPagerAdapter extends FragmentStatePagerAdapter {
	private Map<Integer,Boolean> map = new HashMap<Integer,Boolean>();
	public IntroPagerAdapter(FragmentManager fm) {
		super(fm,BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = IntroPageFragment.newInstance(position, getCount());
		map.put(position, ((IntroPageFragment)fragment).isPurple());
		return fragment;
	}

	public boolean isPurple(int position)
	{
		if(map.isEmpty())
			return false;
		Boolean b = map.get(position);
		// A position that was never passed to getItem has no entry and reads as false.
		return (b != null) ? b : false;
	}

	@Override
	public int getCount() {
		return 7;
	}

}
