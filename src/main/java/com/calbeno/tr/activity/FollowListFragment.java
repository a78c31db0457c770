/*
 * Shows the titles stored in the FOLLOW list as one unpaged list, which can be narrowed to
 * downloaded titles. A FollowLoadTask builds the list off the main thread from the store and a
 * sort setting. It hands the list to showResults, which replaces the contents of the shared items
 * list that the adapter renders. The toggle action flips the downloaded-only filter and reloads.
 * The unfollow action removes the adapter's selected names from the store, syncs it and loads
 * again.
 */
package com.calbeno.tr.activity;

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
import com.calbeno.tr.R;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;

import app.menu.AnimeInfo;
import app.menu.AnimeAdapter2;

public class FollowListFragment extends Fragment {
	private RecyclerView recyclerView;
	/**
	 * The adapter is given this list at creation, so it is cleared and refilled in place rather
	 * than replaced.
	 */
	private ArrayList<AnimeInfo> items;
	private AnimeAdapter2 adapter;
	/**
	 * When true, the load task keeps only titles that AnimeStorage.isDownloaded accepts; the
	 * toggle icon's alpha mirrors it, 255 when on and 100 when off.
	 */
	private boolean toggled = false;
	private FollowLoadTask loadTask;

	public FollowListFragment() {
	}

	public static FollowListFragment newInstance() {
		return new FollowListFragment();
	}

	/**
	 * Only the newest task is kept in loadTask; an earlier one still running is cancelled.
	 */
	private FollowLoadTask newLoadTask() {
		if (loadTask != null)
			loadTask.cancel(true);
		return loadTask = new FollowLoadTask(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a Main, or this cast throws ClassCastException; section 3 is set on
		// each attach.
		Main m = (Main) activity;
		m.setCurrentSection(3);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_favorite_list, container, false);

		// After the menu is registered, tasks still waiting in the shared executor's queue are
		// dropped, and running ones are left alone; this requires the executor to be a
		// ThreadPoolExecutor.
		setHasOptionsMenu(true);

		((ThreadPoolExecutor) AppConfig.executor).getQueue().clear();

		recyclerView = v.findViewById(R.id.recyclerView);
		items = new ArrayList<>();

		// The adapter reads the items list directly, so later changes to it appear after a notify
		// call.
		adapter = new AnimeAdapter2(getActivity(), items, -1, null);

		// This is the start state; the menu actions below switch selectionMode, and unfollow
		// restores both flags.
		adapter.selectionMode = false;
		adapter.followMode = true;

		AppConfig.getInstance().attachAdapter(getActivity(), recyclerView, adapter);

		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(mLayoutManager);

		DividerDecoration divider = new DividerDecoration(getContext(), 0);
		recyclerView.addItemDecoration(divider);
		recyclerView.addItemDecoration(new SpacingDecoration(2));

		return v;
	}

	/**
	 * Empties the rows and resets the adapter before loading, so the filtered result replaces the
	 * old rows instead of joining them.
	 */
	private void reload() {
		items.clear();
		adapter.reset();
		adapter.notifyDataSetChanged();

		newLoadTask().executeOnExecutor(AppConfig.executor);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_toggle) {
			toggled = !toggled;

			// onPrepareOptionsMenu applies the same alpha whenever the menu is rebuilt.
			if (toggled)
				item.getIcon().setAlpha(255);
			else
				item.getIcon().setAlpha(100);

			reload();
		}

		// These two actions only switch the adapter's mode; the notify call after the branches
		// redraws the rows.
		if (id == R.id.action_downloading)
			adapter.selectionMode = true;

		if (id == R.id.action_following)
			adapter.selectionMode = false;

		if (id == R.id.action_unfollow) {
			// Each selected name is removed from the stored list; List.remove drops only the first
			// equal entry and ignores names that are absent. The list is then written back and
			// synced before a reload.
			ArrayList<String> list = AppConfig.getInstance().openStore(getActivity()).getList("FOLLOW");

			for (String name : adapter.selectedNames) {
				list.remove(name);
			}

			AppConfig.getInstance().openStore(getActivity()).putList("FOLLOW", list);
			AppConfig.getInstance().syncStore(getContext(), true);

			adapter.selectionMode = false;
			adapter.followMode = true;

			// Unlike reload, this does not clear items first; showResults replaces the contents
			// when the task finishes.
			newLoadTask().executeOnExecutor(AppConfig.executor);
		}

		// Runs for every menu item, including items this fragment does not handle.
		adapter.notifyDataSetChanged();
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
		// Existing rows are kept on return; a list that loaded empty is fetched again on every
		// resume.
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
		// A cancelled AsyncTask skips onPostExecute, so no result is delivered after detach.
		if (loadTask != null)
			loadTask.cancel(true);
	}

	/**
	 * Holds the fragment only weakly and reads its toggled flag during the background work; the
	 * finished list is delivered on the main thread.
	 */
	private static class FollowLoadTask extends AsyncTask<String, Void, ArrayList<AnimeInfo>> {
		private WeakReference<FollowListFragment> ownerRef;

		private FollowLoadTask(FollowListFragment fragment) {
			ownerRef = new WeakReference<>(fragment);
		}

		@Override
		protected ArrayList<AnimeInfo> doInBackground(String... params) {
			ArrayList<AnimeInfo> list = new ArrayList<>();

			try {
				// Entries longer than 100 characters are skipped; each remaining entry becomes an
				// item carrying only a name.
				ArrayList<String> followList = AppConfig.getInstance().getStore().getList("FOLLOW");
				for (String s : followList) {
					if (s.length() > 100)
						continue;

					AnimeInfo item = new AnimeInfo();
					item.name = s;

					// Example: with toggled on, a store of [A, B] where only B is downloaded gives
					// [B]; with toggled off, both pass.
					if (!ownerRef.get().toggled || AnimeStorage.isDownloaded(s)) {
						list.add(item);
					}
				}

				// The sort order is read from OTHER_SORT in the AnimeTurkishInfo preferences and
				// defaults to 3. Any value other than 1 or 2 keeps the store order.
				final SharedPreferences sharedPreferences = MyApplication.getInstance().getSharedPreferences("AnimeTurkishInfo", Context.MODE_PRIVATE);
				int order = sharedPreferences.getInt("OTHER_SORT", 3);

				// 1 sorts by name, 2 by the stored date with the newest first
				if (order == 1) {
					Collections.sort(list, (first, second) -> first.name.compareTo(second.name));
				} else if (order == 2) {
					// A missing or unparsable date becomes the time the sort began, so such entries
					// sort as the newest.
					Date now = new Date();
					Collections.sort(list, (o1, o2) -> {
						// Each comparison looks up both titles' date strings in the same
						// preferences, using the title itself as the key.
						SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

						String s1 = sharedPreferences.getString(o1.name, "");
						String s2 = sharedPreferences.getString(o2.name, "");

						Date date1;
						Date date2;

						try {
							date1 = sdf.parse(s1);
						} catch (ParseException e) {
							date1 = now;
							e.printStackTrace();
						}

						try {
							date2 = sdf.parse(s2);
						} catch (ParseException e) {
							date2 = now;
							e.printStackTrace();
						}

						// Comparing date2 to date1 reverses the natural order, so the entry with
						// the later date sorts first.
						return (date1 != null && date2 != null) ? date2.compareTo(date1) : 0;
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// After a failure, the list holds whatever was collected before it.
			return list;
		}

		protected void onPostExecute(ArrayList<AnimeInfo> result) {
			try {
				// If the fragment is gone, the null reference throws; the exception is caught here
				// and the result is dropped.
				ownerRef.get().showResults(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The whole list arrives in one load, so hasMore is switched off.
	 */
	private void showResults(ArrayList<AnimeInfo> result) {
		items.clear();
		items.addAll(result);
		adapter.hasMore = false;
		adapter.notifyDataSetChanged();
	}
}
