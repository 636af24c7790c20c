/*
 * Builds a dropdown popup with a single-choice sort list, a list of filter switches and a search
 * box, all backed by values in Prefs. Each list row is a HashMap holding a display label under
 * label_key and a Boolean under enable_key. Under flag_key it holds either the sort value to store
 * or the preference key to toggle. A tap on a row writes Prefs through applySortFlag or
 * updateFilterFlag, then posts SortRefreshTask or FilterRefreshTask. That task rebuilds the row
 * maps from Prefs, redraws the list and dispatches a notification event. Search text is handled by
 * SearchQueryListener, which stores the query and dispatches its own event.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import app.sync.Prefs;
import theme.ThemeManager;

import com.beingenious.pandaviewer.R;
import com.dratazo.components.controls.SwitchDynamicColor;
import com.dratazo.sdk.external.PSCHelper;

import java.util.ArrayList;
import java.util.HashMap;

public final class MainSettingsPopup extends PopupWindow {

    /**
     * SortRefreshTask reads this and replaces its items after every sort change.
     */
    public SortAdapter sortAdapter;

    /**
     * FilterRefreshTask reads this and replaces its items after every filter toggle.
     */
    public FilterAdapter filterAdapter;

    /**
     * Passed as the defStyleAttr argument of the PopupWindow constructor, where zero means no
     * default style attribute.
     */
    public static final int DEFAULT_STATE = 0;

    public MainSettingsPopup(final Context context) {
        super(context, null, DEFAULT_STATE);
        View view = LayoutInflater.from(context).inflate(R.layout.layout_main_settings_popup_window, null);
        setContentView(view);

        ListView sortListView = view.findViewById(R.id.main_settings_popup_sort_list);
        // Sort rows reflect Prefs at construction time; later changes arrive only through
        // SortRefreshTask.
        sortAdapter = new SortAdapter(context, buildSortItems());
        sortListView.setAdapter(sortAdapter);
        sortListView.setVerticalScrollBarEnabled(false);
        sortListView.setHorizontalScrollBarEnabled(false);
        // Not being a scroll container keeps the list out of window resizing when a soft keyboard
        // opens.
        sortListView.setScrollContainer(false);

        ListView filterListView = view.findViewById(R.id.main_settings_popup_filters_list);
        filterAdapter = new FilterAdapter(context, buildFilterItems());
        filterListView.setAdapter(filterAdapter);
        filterListView.setVerticalScrollBarEnabled(false);
        filterListView.setHorizontalScrollBarEnabled(false);
        filterListView.setScrollContainer(false);

        // Converts 200 dp to pixels for the screen density and rounds, so at density 2.0 this
        // gives 400 px, used as the fixed height of the filter list.
        int listItemHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, context.getResources().getDisplayMetrics()));
        filterListView.getLayoutParams().height = listItemHeight;

        SearchView searchView = view.findViewById(R.id.main_settings_popup_search_view);
        // Restores the query that SearchQueryListener last saved under filter_search_key; false
        // sets the text without submitting it.
        searchView.setQuery(Prefs.getString("filter_search_key", null), false);
        searchView.setQueryHint(PSCHelper.RESOURCE().getString(R.string.settings_popup_window_filter_search_tint));
        searchView.setIconifiedByDefault(false);
        // The listener saves each text change and dispatches FILTER_SEARCH_NOTIFICATION, so
        // filtering follows typing without a submit.
        searchView.setOnQueryTextListener(new SearchQueryListener());

        // Width is fixed at 260 dp, for example 780 px at density 3.0, while the height wraps the
        // content.
        setWidth(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 260.0F, context.getResources().getDisplayMetrics())));
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The empty BitmapDrawable gives the window a background, which older Android versions
        // need before outside taps can dismiss a PopupWindow.
        setBackgroundDrawable(new BitmapDrawable((Resources) null, (Bitmap) null));
        setOutsideTouchable(true);
        // Focusable lets the SearchView inside the popup take keyboard input.
        setFocusable(true);

    }

    /**
     * Returns three rows in fixed order: name, status, update. Only the row whose flag equals the
     * stored sort_by_key is enabled, and that value defaults to sort_by_update. For example, a
     * stored sort_by_status gives enable flags false, true, false, and a value matching none of
     * the three checks no row.
     */
    public final ArrayList<HashMap<String, Object>> buildSortItems() {
        ArrayList<HashMap<String, Object>> result = new ArrayList<>();
        String sortBy = Prefs.getString("sort_by_key", "sort_by_update");

        HashMap<String, Object> h1 = new HashMap<>();
        h1.put("label_key", PSCHelper.RESOURCE().getString(R.string.settings_popup_window_sort_by_name));
        h1.put("enable_key", (sortBy.equals("sort_by_name") ? Boolean.TRUE : Boolean.FALSE));
        h1.put("flag_key", "sort_by_name");
        result.add(h1);

        HashMap<String, Object> h2 = new HashMap<>();
        h2.put("label_key", PSCHelper.RESOURCE().getString(R.string.settings_popup_window_sort_by_status));
        h2.put("enable_key", (sortBy.equals("sort_by_status") ? Boolean.TRUE : Boolean.FALSE));
        h2.put("flag_key", "sort_by_status");
        result.add(h2);

        HashMap<String, Object> h3 = new HashMap<>();
        h3.put("label_key", PSCHelper.RESOURCE().getString(R.string.settings_popup_window_sort_by_update));
        h3.put("enable_key", (sortBy.equals("sort_by_update") ? Boolean.TRUE : Boolean.FALSE));
        h3.put("flag_key", "sort_by_update");
        result.add(h3);

        return result;
    }

    /**
     * Returns five rows: two download filters, a separator and two ownership filters. In each real
     * row, enable_key holds the current Prefs boolean and flag_key names that same key, so
     * updateFilterFlag can write it back. The separator carries only label_key.
     */
    public final ArrayList<HashMap<String, Object>> buildFilterItems() {
        ArrayList<HashMap<String, Object>> result = new ArrayList<>();

        HashMap<String, Object> h1 = new HashMap<>();
        h1.put("label_key", PSCHelper.RESOURCE().getString(R.string.settings_popup_window_filter_downloaded));
        h1.put("enable_key", Prefs.getBoolean("filter_downloaded_key"));
        h1.put("flag_key", "filter_downloaded_key");
        result.add(h1);

        HashMap<String, Object> h2 = new HashMap<>();
        h2.put("label_key", PSCHelper.RESOURCE().getString(R.string.settings_popup_window_filter_not_downloaded));
        h2.put("enable_key", Prefs.getBoolean("filter_not_downloaded_key"));
        h2.put("flag_key", "filter_not_downloaded_key");
        result.add(h2);

        // Separator row between the download filters and the ownership filters
        HashMap<String, Object> h3 = new HashMap<>();
        // FilterAdapter.getView matches this literal to draw a divider, so no real label may equal
        // it.
        h3.put("label_key", "separator_value");
        result.add(h3);

        HashMap<String, Object> h5 = new HashMap<>();
        h5.put("label_key", PSCHelper.RESOURCE().getString(R.string.settings_popup_window_filter_my));
        h5.put("enable_key", Prefs.getBoolean("filter_my_key"));
        h5.put("flag_key", "filter_my_key");
        result.add(h5);

        HashMap<String, Object> h6 = new HashMap<>();
        h6.put("label_key", PSCHelper.RESOURCE().getString(R.string.settings_popup_window_filter_shared));
        h6.put("enable_key", Prefs.getBoolean("filter_shared_key"));
        h6.put("flag_key", "filter_shared_key");
        result.add(h6);

        return result;
    }

    /**
     * Shows each sort row as a label with a check icon, visible only on the selected row.
     */
    public final class SortAdapter extends BaseAdapter {

        public ArrayList<HashMap<String, Object>> items;

        public LayoutInflater inflater;

        public SortAdapter(Context context, ArrayList<HashMap<String, Object>> items) {
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public final int getCount() {
            // A null items list counts as an empty list.
            if (items != null) {
                return items.size();
            }
            return 0;
        }

        @Override
        public final Object getItem(int i) {
            return null;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View view, ViewGroup parent) {
            // The cast to boolean unboxes enable_key, so each sort row must carry it; all three
            // rows from buildSortItems do.
            final HashMap<String, Object> item = items.get(position);

            final String sortText = (String) item.get("label_key");
            final boolean sortState = (boolean) item.get("enable_key");

            // Reuses the recycled row view when ListView passes one and inflates only when there
            // is none.
            if (view == null) {
                view = inflater.inflate(R.layout.layout_main_settings_popup_sort_list_item, null);
            }

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View v) {
                    applySortFlag(MainSettingsPopup.this, item);
                }

            });

            AppCompatTextView sortLabelView = view.findViewById(R.id.main_settings_popup_sort_list_item_label);
            AppCompatImageView sortCheckView = view.findViewById(R.id.main_settings_popup_sort_list_item_image);
            // The check icon is tinted with the theme's primary color on every bind, so a theme
            // change shows at the next redraw.
            sortCheckView.setImageDrawable(PSCHelper.RESOURCE().colorDrawable(PSCHelper.RESOURCE().getDrawable(R.drawable.settings_menu_check24dp), ThemeManager.getInstance().getColor(ThemeManager.ThemeColor.PRIMARY)));

            // A tap anywhere on the row hands its map to applySortFlag, which ignores the already
            // selected sort.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public final void onClick(View v) {
                    applySortFlag(MainSettingsPopup.this, item);
                }

            });

            sortLabelView.setText(sortText);
            // INVISIBLE keeps the icon's space, so labels stay aligned on checked and unchecked
            // rows.
            sortCheckView.setVisibility((sortState ? View.VISIBLE : View.INVISIBLE));

            return view;
        }

    }

    /**
     * Shows filter rows as a label with a switch, and the separator as a thin gray bar; context
     * resolves that bar's color.
     */
    public final class FilterAdapter extends BaseAdapter {

        public Context context;

        public ArrayList<HashMap<String, Object>> items;

        public LayoutInflater inflater;

        public FilterAdapter(Context context, ArrayList<HashMap<String, Object>> items) {
            this.context = context;
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public final int getCount() {
            if (items != null) {
                return items.size();
            }
            return 0;
        }

        @Override
        public final Object getItem(int i) {
            return null;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View view, ViewGroup parent) {
            final HashMap<String, Object> item = items.get(position);

            final String label = (String) item.get("label_key");

            if (view == null) {
                view = inflater.inflate(R.layout.layout_main_settings_popup_filter_list_item, null);
            }

            AppCompatTextView sortLabelView = view.findViewById(R.id.main_settings_popup_filter_list_item_label);
            SwitchDynamicColor sortSwitchView = view.findViewById(R.id.main_settings_popup_filter_list_item_switch);

            // A recycled view may come from either kind of row, so each branch resets background,
            // visibility and clickability itself.
            if (label != null && label.equals("separator_value")) {
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.grayLight));
                sortLabelView.setVisibility(View.GONE);
                sortSwitchView.setVisibility(View.GONE);
                view.setClickable(false);
                // The minimum height is 3 pixels, a thin bar once the label and switch are hidden.
                view.setMinimumHeight(3);
            } else {
                view.setBackgroundColor(Color.WHITE);

                view.setClickable(true);
                // The switch is not flipped here; it shows the new state only after
                // FilterRefreshTask rebuilds the rows from Prefs.
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        updateFilterFlag(item);
                    }

                });

                sortLabelView.setVisibility(View.VISIBLE);
                sortSwitchView.setVisibility(View.VISIBLE);
                sortLabelView.setText(label);
                // Unboxing needs enable_key on every non-separator row, and buildFilterItems sets
                // it on each.
                sortSwitchView.setChecked((boolean) item.get("enable_key"));
            }

            return view;
        }

    }

    /**
     * Stores the tapped flag as sort_by_key only when it differs from the current value, then
     * posts a refresh. With sort_by_update stored, tapping the name row writes sort_by_name and
     * refreshes; tapping the update row does nothing.
     */
    public static void applySortFlag(MainSettingsPopup popup, HashMap<String, Object> item) {
        String flag = (String) item.get("flag_key");
        String sortBy = Prefs.getString("sort_by_key", "sort_by_update");

        if (flag != null && !flag.equals(sortBy)) {
            SharedPreferences preferences = Prefs.prefs;
            // With Prefs.prefs null nothing is written, yet the refresh still runs and rebuilds
            // the rows from the unchanged value.
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("sort_by_key", flag);
                editor.apply();
            }
            // The refresh swaps adapter items and calls notifyDataSetChanged, so it goes through
            // the UI-thread runner.
            PSCHelper.THREAD().runOnUiThread(new SortRefreshTask(popup));
        }
    }

    /**
     * Writes the inverse of the row's enable_key to the preference named by its flag_key, so a row
     * built as true stores false. It then posts FilterRefreshTask to rebuild every row from Prefs.
     */
    private void updateFilterFlag(HashMap<String, Object> item) {
        String flag = (String) item.get("flag_key");
        Boolean state = !(boolean) item.get("enable_key");
        SharedPreferences preferences = Prefs.prefs;
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(flag, state);
            editor.apply();
        }
        PSCHelper.THREAD().runOnUiThread(new FilterRefreshTask(this));
    }

}
