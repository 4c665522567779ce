/*
 * A ListAdapter that can also take in a whole collection of T items at once.
 */
package drasara.uda.planroom.OnsiteLibrary;

import android.widget.ListAdapter;

import java.util.Collection;

public interface ColDataListAdapter<T> extends ListAdapter {

    public void addCollection(Collection<T> collection);
}
