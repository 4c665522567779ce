// Stand-in for the HFRecyclerView library's adapter, written for this project from its callers
// (FilesListFragment.FileAdapter, OfflineListFragment.OfflineAdapter): only the constructor and
// the header, footer and item view makers they implement. They create, type and count their
// rows themselves.
package com.mikhaellopez.hfrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.List;

public abstract class HFRecyclerView<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public HFRecyclerView(List<T> data, boolean withHeader, boolean withFooter) {
    }

    protected abstract RecyclerView.ViewHolder getHeaderView(LayoutInflater inflater, ViewGroup parent);

    protected abstract RecyclerView.ViewHolder getFooterView(LayoutInflater inflater, ViewGroup parent);

    protected abstract RecyclerView.ViewHolder getItemView(LayoutInflater inflater, ViewGroup parent);
}
