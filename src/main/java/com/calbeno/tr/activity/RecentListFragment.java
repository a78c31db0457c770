/*
 * Shows the titles kept in the store's RECENT list. A menu toggle narrows them to downloaded
 * titles, and a clear action empties the stored list. A RecentLoadTask reads the store in the
 * background, and showResults swaps its result into the items list that the adapter renders.
 * reload, used by the toggle, empties the view and starts a fresh task through newLoadTask.
 */
package com.calbeno.tr.activity;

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
import com.calbeno.tr.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import app.menu.AnimeInfo;
import app.menu.AnimeAdapter2;

public class RecentListFragment extends Fragment {
	private RecyclerView recyclerView;
	private ArrayList<AnimeInfo> items;
	private AnimeAdapter2 adapter;
	/**
	 * When on, only titles that AnimeStorage reports as downloaded are listed; the icon shows
	 * alpha 255 when on and 100 when off.
	 */
	private boolean toggled = false;
	private RecentLoadTask loadTask;

	public RecentListFragment() {
	}

	public static RecentListFragment newInstance() {
		return new RecentListFragment();
	}

	/**
	 * Cancels an earlier load that is still running, so only the newest task's result is
	 * delivered.
	 */
	private RecentLoadTask newLoadTask() {
		if (loadTask != null)
			loadTask.cancel(true);
		return loadTask = new RecentLoadTask(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a Main; section 5 is selected on each attach.
		Main m = (Main) activity;
		m.setCurrentSection(5);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_recent_list, container, false);

		// After the menu is registered, queued executor tasks that have not started are dropped.
		setHasOptionsMenu(true);

		((ThreadPoolExecutor) AppConfig.executor).getQueue().clear();

		recyclerView = v.findViewById(R.id.recyclerView);
		items = new ArrayList<>();

		adapter = new AnimeAdapter2(getActivity(), items, -1, null);
		AppConfig.getInstance().attachAdapter(getActivity(), recyclerView, adapter);

		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(mLayoutManager);

		DividerDecoration divider = new DividerDecoration(getContext(), 0);
		recyclerView.addItemDecoration(divider);
		recyclerView.addItemDecoration(new SpacingDecoration(2));

		return v;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_toggle) {
			toggled = !toggled;

			if (toggled)
				item.getIcon().setAlpha(255);
			else
				item.getIcon().setAlpha(100);

			reload();
		}

		if (id == R.id.action_clear) {
			// Stores an empty list and syncs it, then clears the shown rows directly without
			// starting a load.
			AppConfig.getInstance().openStore(getActivity()).putList("RECENT", new ArrayList<>());
			AppConfig.getInstance().syncStore(getContext(), true);

			items.clear();
			adapter.notifyDataSetChanged();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.action_toggle);
		if (item != null)
			item.getIcon().setAlpha(toggled ? 255 : 100);

		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		// An empty list, including one just cleared, is loaded again on every resume; with an
		// empty store it stays empty.
		if (items.size() == 0)
			newLoadTask().executeOnExecutor(AppConfig.executor);
		adapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		AppConfig.getInstance().detachAdapter(recyclerView.getAdapter());
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		AppConfig.getInstance().detachAdapter(recyclerView.getAdapter());
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (loadTask != null)
			loadTask.cancel(true);
	}

	/**
	 * Clears the rows and adapter state first, so the filtered result shows from scratch.
	 */
	private void reload() {
		items.clear();
		adapter.reset();
		adapter.notifyDataSetChanged();

		newLoadTask().executeOnExecutor(AppConfig.executor);
	}

	private static class RecentLoadTask extends AsyncTask<String, Void, ArrayList<AnimeInfo>> {
		private WeakReference<RecentListFragment> ownerRef;

		private RecentLoadTask(RecentListFragment fragment) {
			ownerRef = new WeakReference<>(fragment);
		}

		@Override
		protected ArrayList<AnimeInfo> doInBackground(String... params) {
			ArrayList<AnimeInfo> list = new ArrayList<>();

			try {
				ArrayList<String> recentList = AppConfig.getInstance().getStore().getList("RECENT");
				for (String s : recentList) {
					// Names over 150 characters are skipped, a higher limit than the follow list's
					// 100.
					if (s.length() > 150)
						continue;

					AnimeInfo item = new AnimeInfo();
					item.name = s;

					// Example: toggled on with a store of [A, B] and only A downloaded gives [A];
					// toggled off gives [A, B] in stored order, unsorted.
					if (!ownerRef.get().toggled || AnimeStorage.isDownloaded(s)) {
						list.add(item);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// After a failure, the entries added before it are still returned.
			return list;
		}

		protected void onPostExecute(ArrayList<AnimeInfo> result) {
			try {
				// If the fragment is gone, the null reference throws and is caught here, so the
				// result is dropped.
				ownerRef.get().showResults(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The whole list arrives at once, so hasMore is switched off.
	 */
	private void showResults(ArrayList<AnimeInfo> result) {
		items.clear();
		items.addAll(result);
		adapter.hasMore = false;
		adapter.notifyDataSetChanged();
	}
}
