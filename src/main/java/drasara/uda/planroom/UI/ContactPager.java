package drasara.uda.planroom.UI;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Contacts, call logs and the keypad as pages. MainActivity reads the page on screen through
 * R.id.pager; its add-call-log button acts on the call log page.
 */
public class ContactPager extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return PagerFragment.inflatePager(this, inflater, container, new MyAdapter(getChildFragmentManager()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // determineVisibleFabs finds the pager through getView(), which is set from here on.
        ((MainActivity) getActivity()).determineVisibleFabs();
    }

    public static class MyAdapter extends PagerFragment.MyAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        protected Fragment makePage(int position) {
            switch (position) {
                case 0:
                    return new ContactsListFragment();
                case 1:
                    return new CallLogFragment();
                default:
                    return new KeypadFragment();
            }
        }
    }
}
