package drasara.uda.planroom.UI;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import drasara.uda.planroom.R;

/**
 * Contacts, call logs and the keypad as pages. MainActivity reads the page on screen through
 * R.id.pager; its add-call-log button acts on the call log page.
 */
public class ContactPager extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pager, container, false);

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        // The FAB menu follows the page on screen.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ((MainActivity) getActivity()).determineVisibleFabs();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // determineVisibleFabs finds the pager through getView(), which is set from here on.
        ((MainActivity) getActivity()).determineVisibleFabs();
    }

    /**
     * Makes each page once and keeps it, so getItem returns the page that is on screen.
     */
    public static class MyAdapter extends FragmentPagerAdapter {

        private Fragment[] mPages = new Fragment[3];

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (mPages[position] == null) {
                switch (position) {
                    case 0:
                        mPages[position] = new ContactsListFragment();
                        break;
                    case 1:
                        mPages[position] = new CallLogFragment();
                        break;
                    default:
                        mPages[position] = new KeypadFragment();
                        break;
                }
            }
            return mPages[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page the fragment manager restored takes the place of the one kept here.
            mPages[position] = (Fragment) super.instantiateItem(container, position);
            return mPages[position];
        }

        @Override
        public int getCount() {
            return mPages.length;
        }
    }
}
