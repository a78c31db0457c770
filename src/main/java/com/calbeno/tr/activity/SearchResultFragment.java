/*
 * Lists the titles from AppConfig.allAnime whose names contain AppConfig.searchQuery, leaving out
 * hidden titles. Each match is marked as a favorite when it is in the stored FAVORITES list.
 * onCreateView resets paging and starts a SearchLoadTask. Each task sets maxPage to currentPage,
 * so the scroll listener never requests a second page. showResults appends the matches, or shows a
 * toast when nothing was found and no rows exist yet.
 */
package com.calbeno.tr.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.MyApplication;
import com.calbeno.DividerDecoration;
import com.calbeno.SpacingDecoration;
import com.calbeno.AppConfig;
import com.calbeno.tr.R;
import com.calbeno.tr.common.ScraperHelper;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.menu.AnimeInfo;
import app.menu.AnimeAdapter2;

public class SearchResultFragment extends Fragment {
	private RecyclerView recyclerView;
	private Activity activity;
	private AnimeAdapter2 adapter;
	private ArrayList<AnimeInfo> items;
	/**
	 * Set equal to currentPage by each load, which keeps the scroll listener's paging check false.
	 */
	private int maxPage = 1;
	private int currentPage = 1;
	private boolean loading;
	/**
	 * Passed to every load task, which filters by AppConfig.searchQuery instead.
	 */
	private String query = "";
	private SearchLoadTask loadTask;

	public SearchResultFragment() {
	}

	public static SearchResultFragment newInstance() {
		return new SearchResultFragment();
	}

	private SearchLoadTask newLoadTask() {
		return loadTask = new SearchLoadTask(this);
	}

	@Override
	public void onAttach(@NonNull Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_search_result, container, false);

		currentPage = 1;
		maxPage = 1;

		// Stays true until showResults runs, blocking the scroll listener during the first load.
		loading = true;

		activity = getActivity();
		// Falls back to AppConfig's current activity when getActivity returns null; the adapter is
		// built with it.
		if (activity == null)
			activity = AppConfig.getInstance().getCurrentActivity();

		recyclerView = v.findViewById(R.id.search_result_list);

		items = new ArrayList<>();

		ToolTipRelativeLayout tooltipRelativeLayout = v.findViewById(R.id.tooltip_layout);
		adapter = new AnimeAdapter2(activity, items, -1, tooltipRelativeLayout);

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

				if (!recyclerView.canScrollVertically(1) && !loading) {
					if (maxPage > currentPage) {
						loading = true;
						currentPage++;
						newLoadTask().executeOnExecutor(AppConfig.executor, query);
					}
				}
			}
		});

		AppConfig.getInstance().attachAdapter(getActivity(), recyclerView, adapter);

		RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(mLayoutManager);

		DividerDecoration divider = new DividerDecoration(getContext(), 0);
		recyclerView.addItemDecoration(divider);
		recyclerView.addItemDecoration(new SpacingDecoration(2));

		newLoadTask().executeOnExecutor(AppConfig.executor, query);

		return v;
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

	private static class SearchLoadTask extends AsyncTask<String, Void, ArrayList<AnimeInfo>> {
		private WeakReference<SearchResultFragment> ownerRef;

		private SearchLoadTask(SearchResultFragment fragment) {
			ownerRef = new WeakReference<>(fragment);
		}

		@Override
		protected ArrayList<AnimeInfo> doInBackground(String... params) {
			ArrayList<AnimeInfo> list = new ArrayList<>();

			// The preferences are loaded and FAVORITES is read before the try block, so a failure
			// here is not caught by it.
			AppConfig.getInstance().loadPreferences(MyApplication.getInstance(), "AnimeTurkishInfo");

			List<String> favAnimeList = AppConfig.getInstance().getStore().getList("FAVORITES");

			try {
				// Written from the background thread; with currentPage at 1, this makes maxPage 1.
				ownerRef.get().maxPage = ownerRef.get().currentPage;

				ScraperHelper.getInstance().loadAnimeList();

				// List.get returns the stored objects themselves, so the favorite flag is set on
				// the shared entries of AppConfig.allAnime.
				for (int i = 0; i < AppConfig.allAnime.size(); i++) {
					AnimeInfo item = AppConfig.allAnime.get(i);

					String s = item.name;

					// This is a case-insensitive substring match, and an empty query matches every
					// title that is not hidden. Example: the query "ALP" matches "Alpha".
					if (!AppConfig.containsMatch(AppConfig.hiddenNames, item.name) && (AppConfig.searchQuery.isEmpty() || s.toLowerCase().contains(AppConfig.searchQuery.toLowerCase()))) {
						item.favorite = favAnimeList.contains(s);
						list.add(item);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// After a failure, the matches found before it are still returned.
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

	private void showResults(ArrayList<AnimeInfo> result) {
		// Example: a first search with no matches leaves items empty and, when a context exists,
		// shows the toast; an empty result when rows already exist shows nothing.
		if (result.isEmpty()) {
			maxPage = currentPage;
			if (getContext() != null && items.size() == 0)
				Toast.makeText(getContext(), "No anime found!", Toast.LENGTH_SHORT).show();
		} else {
			items.addAll(result);
		}

		// After a load, maxPage equals currentPage, so this switches hasMore off.
		if (currentPage >= maxPage) {
			adapter.hasMore = false;
		}

		adapter.notifyDataSetChanged();

		// Cleared after the rows are added, which lets the scroll listener act again.
		loading = false;
	}
}
