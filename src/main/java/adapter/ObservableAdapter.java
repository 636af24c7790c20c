/*
 * Abstract item source: subclasses report a count and create or destroy the view for a position
 * inside a container, while observers attach to the public DataSetObservable.
 */
package adapter;

import android.database.DataSetObservable;
import android.view.ViewGroup;

public abstract class ObservableAdapter {
    public DataSetObservable observable = new DataSetObservable();

    public abstract int getCount();

    public abstract void createView(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position);
}
