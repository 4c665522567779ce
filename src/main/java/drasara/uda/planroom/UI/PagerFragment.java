package drasara.uda.planroom.UI;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import drasara.uda.planroom.R;

/**
 * The main screen after login: a pager over the projects and files list, the offline files and
 * the archived projects. MainActivity reads the page on screen through R.id.pager.
 */
public class PagerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflatePager(this, inflater, container, new MyAdapter(getChildFragmentManager()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // determineVisibleFabs finds the pager through getView(), which is set from here on.
        ((MainActivity) getActivity()).determineVisibleFabs();
    }

    /** The pager layout over the host's pages; ContactPager shows its pages the same way. */
    static View inflatePager(final Fragment host, LayoutInflater inflater, ViewGroup container, MyAdapter adapter) {
        View view = inflater.inflate(R.layout.fragment_pager, container, false);

        ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        // The FAB menu follows the page on screen.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ((MainActivity) host.getActivity()).determineVisibleFabs();
            }
        });

        return view;
    }

    /**
     * Keeps the pages that the pager holds, so getItem returns the page that is on screen. A page
     * that leaves the pager's reach is dropped, and comes back as a new page that lists its rows anew.
     */
    public static class MyAdapter extends FragmentStatePagerAdapter {

        private Fragment[] mPages = new Fragment[3];

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (mPages[position] == null) {
                mPages[position] = makePage(position);
            }
            return mPages[position];
        }

        protected Fragment makePage(int position) {
            switch (position) {
                case 0:
                    return new FilesListFragment();
                case 1:
                    return new OfflineListFragment();
                default:
                    return new ArchiveProjectsFragment();
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page the fragment manager restored takes the place of the one kept here.
            mPages[position] = (Fragment) super.instantiateItem(container, position);
            return mPages[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            mPages[position] = null;
        }

        @Override
        public int getCount() {
            return mPages.length;
        }
    }
}
