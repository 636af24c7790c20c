package n1;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

import androidx.viewpager.widget.PagerAdapter;

/**
 * Page adapter of {@link PagerBase}. A change is announced by calling pagerObserver (the pager
 * itself) and then observable (every other registered observer).
 */
public abstract class PageAdapter extends PagerAdapter {
    public final DataSetObservable observable = new DataSetObservable();
    public final DataSetObserver pagerObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            PageAdapter.super.notifyDataSetChanged();
        }
    };

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    @Override
    public void notifyDataSetChanged() {
        pagerObserver.onChanged();
        observable.notifyChanged();
    }
}
