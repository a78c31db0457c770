/*
 * Shows the titles in the stored RECENT list in their stored order. RecentLoadTask builds the list
 * in the background and can keep only titles that AnimeStorage reports as stored. updateItems
 * swaps the list into the adapter on the main thread. The options menu toggles that filter or
 * empties the RECENT list. onResume starts a load when the list is empty, and each new task
 * cancels the previous one.
 */
package com.calbeno.ar.activity;

import android.app.Activity;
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

import com.calbeno.AnimeStorage;
import com.calbeno.DividerDecoration;
import com.calbeno.SpacingDecoration;
import com.calbeno.AppConfig;
import com.calbeno.ar.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import app.menu.AnimeAdapter;
import app.menu.AnimeInfo;

public class RecentListFragment extends Fragment {

    private RecentLoadTask loadTask;
    /**
     * When true, only titles that AnimeStorage reports as stored are listed. The menu icon's alpha
     * mirrors this flag.
     */
    private boolean toggled = false;
    private AnimeAdapter adapter;
    private RecyclerView recyclerView;
    private ArrayList<AnimeInfo> items;

    /**
     * Cancels the previous task first, so its undelivered result cannot replace the newer list.
     */
    private RecentLoadTask createLoadTask() {
        if (loadTask != null)
            loadTask.cancel(true);
        loadTask = new RecentLoadTask(this);
        return loadTask;
    }

    public static RecentListFragment newInstance() {
        return new RecentListFragment();
    }

    /**
     * Clears the rows and the selection before loading, so the filtered list replaces the old one.
     */
    private void reload() {
        items.clear();
        adapter.clearSelection();
        adapter.notifyDataSetChanged();
        createLoadTask().executeOnExecutor(AppConfig.executor);
    }

    /**
     * Replaces the rows wholesale, since each load rebuilds the full recent list.
     */
    private void updateItems(ArrayList<AnimeInfo> newItems) {
        items.clear();
        items.addAll(newItems);
        adapter.loadingMore =  false;
        adapter.notifyDataSetChanged();
    }

    /**
     * Marks menu entry 5 of the host as selected. The cast requires the host to be Main.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).selectMenuItem(5);
    }

    /**
     * Drops tasks still queued on the shared executor and builds the list. Loading is left to
     * onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recent, container, false);
        setHasOptionsMenu(true);
        ((ThreadPoolExecutor) AppConfig.executor).getQueue().clear();

        recyclerView = view.findViewById(R.id.list);
        items = new ArrayList<>();
        adapter = new AnimeAdapter(getActivity(), items, -1, null);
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

        // Stores an empty RECENT list and saves it, then clears the shown rows without running a
        // load.
        if (id == R.id.action_clear_all) {
            AppConfig.getInstance().openStorage(getActivity()).putList("RECENT", new ArrayList<>());
            AppConfig.getInstance().saveData(getContext(), true);
            items.clear();
            adapter.notifyDataSetChanged();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_menu);
        if (item != null)
            item.getIcon().setAlpha(toggled ? 255 : 100);
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Loads only when no rows are shown, so coming back keeps the current list.
     */
    @Override
    public void onResume() {
        if (items.size() == 0)
            createLoadTask().executeOnExecutor(AppConfig.executor);
        adapter.notifyDataSetChanged();
        super.onResume();
    }

    /**
     * Builds the recent list off the main thread. It holds the fragment weakly and reads its
     * toggled flag.
     */
    private static class RecentLoadTask extends AsyncTask<String, Void, ArrayList<AnimeInfo>> {
        private WeakReference<RecentListFragment> fragment;

        private RecentLoadTask(RecentListFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        protected ArrayList<AnimeInfo> doInBackground(String... strings) {
            ArrayList<AnimeInfo> list = new ArrayList<>();
            try {
                ArrayList<String> recent = AppConfig.getInstance().getStorage().getList("RECENT");
                for (String text : recent) {
                    // Entries longer than 150 characters are skipped, a higher limit than the
                    // follow list's 100.
                    if (text.length() > 150)
                        continue;
                    AnimeInfo item = new AnimeInfo();
                    item.title = text;
                    if (!fragment.get().toggled || AnimeStorage.isStored(text))
                        list.add(item);
                }
            } catch (Exception e) {
                // On failure, the entries collected so far are returned.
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
                RecentListFragment f = fragment.get();
                f.updateItems(items);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
