/*
 * Shows the titles the user follows, read from the stored FOLLOW list and ordered by a saved sort
 * setting. FollowLoadTask builds the list in the background and can keep only titles that
 * AnimeStorage reports as stored. updateItems then swaps the list into the adapter on the main
 * thread. The options menu toggles that filter, switches the adapter's selection mode, and removes
 * selected titles from the follow list before reloading. onResume starts a load when the list is
 * empty, and each new task cancels the previous one.
 */
package com.calbeno.ar.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.MyApplication;
import com.calbeno.AnimeStorage;
import com.calbeno.DividerDecoration;
import com.calbeno.SpacingDecoration;
import com.calbeno.AppConfig;
import com.calbeno.ar.R;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;

import app.menu.AnimeAdapter;
import app.menu.AnimeInfo;

public class FollowListFragment extends Fragment {

    private FollowLoadTask loadTask;
    /**
     * When true, only titles that AnimeStorage reports as stored are listed. The menu icon is
     * fully opaque (alpha 255) while it is on and dimmed (100) while it is off.
     */
    private boolean toggled = false;
    private AnimeAdapter adapter;
    private RecyclerView recyclerView;
    private ArrayList<AnimeInfo> items;

    /**
     * Cancels the previous task before replacing it, so an older result not yet delivered cannot
     * overwrite a newer list.
     */
    private FollowLoadTask createLoadTask() {
        if (loadTask != null)
            loadTask.cancel(true);
        loadTask = new FollowLoadTask(this);
        return loadTask;
    }

    public static FollowListFragment newInstance() {
        return new FollowListFragment();
    }

    /**
     * Empties the rows and the selection first, so old rows vanish while the filtered list is
     * built.
     */
    private void reload() {
        items.clear();
        adapter.clearSelection();
        adapter.notifyDataSetChanged();
        createLoadTask().executeOnExecutor(AppConfig.executor);
    }

    /**
     * Replaces rather than appends, because every load rebuilds the whole followed list.
     */
    private void updateItems(ArrayList<AnimeInfo> newItems) {
        items.clear();
        items.addAll(newItems);
        adapter.loadingMore = false;
        adapter.notifyDataSetChanged();
    }

    /**
     * Marks menu entry 3 of the host as selected. The cast requires the host to be Main.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).selectMenuItem(3);
    }

    /**
     * Drops tasks still queued on the shared executor and builds an adapter in follow mode with
     * selection off. No load starts here; onResume starts it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_follow, container, false);
        setHasOptionsMenu(true);
        ((ThreadPoolExecutor) AppConfig.executor).getQueue().clear();

        recyclerView = view.findViewById(R.id.list);
        items = new ArrayList<>();
        adapter = new AnimeAdapter(getActivity(), items, -1, null);
        adapter.selectionMode =  false;
        adapter.followMode =  true;
        AppConfig.getInstance().setupList(getActivity(), recyclerView, adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerDecoration(getContext(), 0));
        recyclerView.addItemDecoration(new SpacingDecoration(2));

        return view;
    }

    @Override
    public void onDestroy() {
        AppConfig.getInstance().releaseAdapter(recyclerView.getAdapter());
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        AppConfig.getInstance().releaseAdapter(recyclerView.getAdapter());
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (loadTask != null)
            loadTask.cancel(true);
    }

    /**
     * The menu ids are checked one after another, and every path ends by notifying the adapter so
     * a change in selection mode redraws the rows.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_menu) {
            toggled = !toggled;
            if (toggled)
                item.getIcon().setAlpha(255);
            else
                item.getIcon().setAlpha(100);
            reload();
        }

        // These sort entries only switch the adapter's selection mode. The order itself comes from
        // OTHER_SORT in doInBackground.
        if (id == R.id.action_sort_a_z) {
            adapter.selectionMode = true;
        }

        if (id == R.id.action_sort_popular) {
            adapter.selectionMode = false;
        }
        // Removes each selected title from FOLLOW, writes the list back and saves it, then leaves
        // selection mode and reloads. Selected titles that are not in the list are ignored by
        // remove.
        if (id == R.id.action_delete_all) {
            ArrayList<String> followed = AppConfig.getInstance().openStorage(getActivity()).getList("FOLLOW");
            for (String a : adapter.selectedTitles) {
                followed.remove(a);
            }
            AppConfig.getInstance().openStorage(getActivity()).putList("FOLLOW", followed);
            AppConfig.getInstance().saveData(getContext(), true);
            adapter.selectionMode = false;
            adapter.followMode =  true;
            createLoadTask().executeOnExecutor(AppConfig.executor);
        }

        adapter.notifyDataSetChanged();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reapplies the icon alpha whenever the menu is prepared, so the icon matches toggled.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_menu);
        if (item != null)
            item.getIcon().setAlpha(toggled ? 255 : 100);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // Loads only when the list is empty, so returning to the fragment keeps the current rows.
        if (items.size() == 0)
            createLoadTask().executeOnExecutor(AppConfig.executor);
        adapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * Builds the followed list off the main thread. It holds the fragment weakly and reads its
     * toggled flag.
     */
    private static class FollowLoadTask extends AsyncTask<String, Void, ArrayList<AnimeInfo>> {
        private WeakReference<FollowListFragment> fragment;

        private FollowLoadTask(FollowListFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        protected ArrayList<AnimeInfo> doInBackground(String... strings) {
            ArrayList<AnimeInfo> list = new ArrayList<>();
            try {
                ArrayList<String> followed = AppConfig.getInstance().getStorage().getList("FOLLOW");
                for (String text : followed) {
                    // Entries longer than 100 characters are skipped.
                    if (text.length() > 100)
                        continue;
                    AnimeInfo item = new AnimeInfo();
                    item.title = text;
                    if (!fragment.get().toggled || AnimeStorage.isStored(text))
                        list.add(item);
                }
                SharedPreferences prefs = MyApplication.getAppContext().getSharedPreferences("AnimeArabicInfo", Context.MODE_PRIVATE);
                // OTHER_SORT picks the order. 1 sorts by title and 2 sorts by stored date. Any
                // other value, including the default 3, keeps the stored order.
                int menuSort = prefs.getInt("OTHER_SORT", 3);
                switch (menuSort) {
                    case 1:
                        // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
                        Collections.sort(list, (o1, o2) -> o1.title.compareTo(o2.title));
                        break;
                    case 2:
                        // newest stored date first
                        Date now = new Date();
                        Collections.sort(list, (o1, o2) -> {

                            // Each title's date is read from the same preferences with the title
                            // as key, in day/month/year hour:minute form.
                            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                            String ds1 = prefs.getString(o1.title, "");
                            String ds2 = prefs.getString(o2.title, "");

                            Date d1;
                            try {
                                d1 = format.parse(ds1);
                            } catch (ParseException e) {
                                // A missing or unparseable date counts as the time the sort
                                // began, so such titles sort as newest.
                                d1 = now;
                                e.printStackTrace();
                            }

                            Date d2;
                            try {
                                d2 = format.parse(ds2);
                            } catch (ParseException e) {
                                d2 = now;
                                e.printStackTrace();
                            }

                            if (d2 == null || d1 == null)
                                return 0;

                            // The arguments are reversed: when o1's date is later,
                            // d2.compareTo(d1) is negative and o1 sorts first.
                            return (d2.compareTo(d1));
                        });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return list;
        }

        /**
         * Runs on the main thread. Exceptions from updateItems are printed rather than thrown.
         */
        @Override
        protected void onPostExecute(ArrayList<AnimeInfo> items) {
            try {
                FollowListFragment f = fragment.get();
                f.updateItems(items);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
