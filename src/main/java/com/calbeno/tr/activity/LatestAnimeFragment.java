/*
 * Shows a paged list of recently added titles fetched from a remote site, or the scraped results
 * of a genre page when a genre filter is set. onCreateView resets paging and starts the first
 * LatestAnimeLoadTask. The scroll listener starts the next page when the list cannot scroll
 * further, no load is running and maxPage exceeds currentPage. Each task reads currentPage, items
 * and nextUrl from the fragment and writes nextUrl back. showPage appends the new rows and decides
 * from the page size whether another page exists, and the loading flag keeps two requests from
 * running at once.
 */
package com.calbeno.tr.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import app.menu.AnimeInfo;
import app.menu.AnimeAdapter2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class LatestAnimeFragment extends Fragment {
	private RecyclerView recyclerView;
	private Activity activity;
	private AnimeAdapter2 adapter;
	private ArrayList<AnimeInfo> items;
	/**
	 * maxPage stays one above currentPage while full pages keep arriving; once the two are equal,
	 * scrolling loads nothing more.
	 */
	private int maxPage = 1;
	private int currentPage = 1;
	private boolean loading;
	/**
	 * Address for the next load: set to the first-page address in onCreateView, then replaced by
	 * each recent-items load with an address built from the last item's GlobalSira.
	 */
	private String nextUrl = "";
	private LatestAnimeLoadTask loadTask;

	public LatestAnimeFragment() {
	}

	public static LatestAnimeFragment newInstance() {
		return new LatestAnimeFragment();
	}

	private LatestAnimeLoadTask newLoadTask() {
		return loadTask = new LatestAnimeLoadTask(this);
	}

	@Override
	public void onAttach(@NonNull Activity activity) {
		super.onAttach(activity);

		// Section 1 is set only when the category, genre, status and search filters are all empty;
		// the host is cast to Main.
		if (AppConfig.categoryFilter.isEmpty() &&
				AppConfig.genreFilter.isEmpty() &&
				AppConfig.statusFilter.isEmpty() &&
				AppConfig.searchQuery.isEmpty()) {
			Main m = (Main) activity;
			m.setCurrentSection(1);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// After inflating, tasks still waiting in the shared executor's queue are dropped before
		// this fragment queues its first page.
		View v = inflater.inflate(R.layout.fragment_latest_anime, container, false);

		((ThreadPoolExecutor) AppConfig.executor).getQueue().clear();

		currentPage = 1;
		maxPage = 1;

		// Stays true until the first page reaches showPage, so the scroll listener cannot start a
		// second request meanwhile.
		loading = true;

		activity = getActivity();
		// Falls back to AppConfig's current activity when getActivity returns null; the adapter is
		// built with this value.
		if (activity == null)
			activity = AppConfig.getInstance().getCurrentActivity();

		recyclerView = v.findViewById(R.id.recyclerView);

		items = new ArrayList<>();

		ToolTipRelativeLayout tooltipRelativeLayout = v.findViewById(R.id.tooltip_layout);
		adapter = new AnimeAdapter2(activity, items, -1, tooltipRelativeLayout);

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

				// A false canScrollVertically(1) means the bottom is reached. Example: after page
				// 1 returns 20 items, maxPage is 2, so reaching the bottom sets currentPage to 2
				// and loads nextUrl.
				if (!recyclerView.canScrollVertically(1) && !loading) {
					if (maxPage > currentPage) {
						loading = true;
						currentPage++;
						newLoadTask().executeOnExecutor(AppConfig.executor, nextUrl);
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

		// With a genre filter, the address ends in a page parameter, and the task completes it by
		// appending currentPage.
		nextUrl = "http://www.anizm.tv/json/SonEklenenler.asp";
		if (!AppConfig.isNullOrEmpty(AppConfig.genreFilter))
			nextUrl = String.format(new Locale("en"), "http://www.anizm.tv/tavsiye-robotu-s.asp?Turler=%s&sayfa=", AppConfig.genreFilter);

		newLoadTask().executeOnExecutor(AppConfig.executor, nextUrl);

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

	private static class LatestAnimeLoadTask extends AsyncTask<String, Void, List<AnimeInfo>> {
		private WeakReference<LatestAnimeFragment> ownerRef;

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground and marks a load as running.
			ownerRef.get().loading = true;
		}

		private LatestAnimeLoadTask(LatestAnimeFragment fragment) {
			ownerRef = new WeakReference<>(fragment);
		}

		protected List<AnimeInfo> doInBackground(String... params) {
			List<AnimeInfo> list = new ArrayList<>();

			// The preferences are loaded and FAVORITES is read outside the try block, so a failure
			// here is not caught by it.
			AppConfig.getInstance().loadPreferences(MyApplication.getInstance(), "AnimeTurkishInfo");

			List<String> favAnimeList = AppConfig.getInstance().getStore().getList("FAVORITES");

			JSONArray jsonArray;

			try {
				// An empty genreFilter selects the JSON recent-items feed; otherwise a genre HTML
				// page is scraped.
				if (AppConfig.isNullOrEmpty(AppConfig.genreFilter)) {
					// The title list is loaded before AppConfig.allAnime is searched below.
					ScraperHelper.getInstance().loadAnimeList();

					String pageUrl = params[0];

					// This default is kept if the feed returns no items, so the next address still
					// gets an ID.
					String nextId = "9999999";
					// Page 1 is fetched with GET and read from the SonEklenenler array; later
					// pages are read from DahaFazla.
					if (ownerRef.get().currentPage == 1) {
						String res = Jsoup.connect(pageUrl)
								.userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.138 Safari/537.36")
								.ignoreContentType(true).timeout(10000).get().text();

						JSONObject json = new JSONObject(res);
						jsonArray = json.getJSONArray("SonEklenenler");
					} else {
						// later pages are posted with the query of the stored URL as form data
						String[] urlParts = pageUrl.split("\\?");
						String uri = urlParts[0];

						String query = urlParts[1];
						// parseQuery splits the query on '&' into the posted form fields.
						Map<String, String> data = AppConfig.parseQuery(query, "&");

						String res = Jsoup.connect(uri)
								.userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.138 Safari/537.36")
								.ignoreContentType(true).timeout(10000).data(data).post().text();

						JSONObject json = new JSONObject(res);
						jsonArray = json.getJSONArray("DahaFazla");
					}

					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject json = jsonArray.getJSONObject(i);

						String title = json.getString("SeriAdi");

						// A trailing "..." is stripped, so a cut-short title can still match a
						// full stored name by contains below.
						if (title.endsWith("..."))
							title = title.substring(0, title.length() - 3);

						String url = json.getString("Link");
						String image = json.getString("Foto");
						String description = json.getString("GunCumle");
						String episodeName = json.getString("BolumAdi");
						// Overwritten for each item, so it ends as the last item's GlobalSira and
						// feeds the next page's ID.
						nextId = json.getString("GlobalSira");

						// Links are resolved against the site root and images against the image
						// folder; descriptions pass through cleanText.
						url = AppConfig.resolveUrl("http://www.anizm.tv", url);
						image = AppConfig.resolveUrl("http://www.anizm.tv/Uploads/resimler/anime", image);
						description = ScraperHelper.cleanText(description);

						// The first stored anime whose name contains the feed title, and whose URL
						// appears inside the feed link, supplies its own name and URL instead.
						for (AnimeInfo item : AppConfig.allAnime) {
							if (item.name.contains(title) && url.contains(item.url)) {
								title = item.name;
								url = item.url;
								break;
							}
						}

						AnimeInfo item = new AnimeInfo();
						item.name = title;

						// Hidden titles are skipped, and the item built above is dropped.
						if (!AppConfig.containsMatch(AppConfig.hiddenNames, title)) {
							item.url = url;
							item.imageUrl = image;
							item.description = description;
							item.episodeName = episodeName;
							item.favorite = favAnimeList.contains(title);

							boolean found = false;

							// Duplicates are found by name containment, first against rows already
							// shown and then against this page's list. Example: "Foo" arriving
							// after "Foo 2" counts as found and is left out.
							for (AnimeInfo old : ownerRef.get().items) {
								if (old.name.contains(title)) {
									found = true;
									break;
								}
							}

							if (!found) {
								for (AnimeInfo old : list) {
									if (old.name.contains(title)) {
										found = true;
										break;
									}
								}
							}

							if (!found)
								list.add(item);
						}
					}

					// Written from the background thread into the fragment; the scroll listener
					// passes it to the next task.
					ownerRef.get().nextUrl = "http://www.anizm.tv/json/DahaFazlaGoster.asp?ID=" + nextId;
				} else {
					// currentPage is appended to the address, so page 2 is the stored address
					// followed by 2; each col-xs-6 element is read as one item.
					Elements elements = Jsoup.connect(params[0] + ownerRef.get().currentPage)
							.userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.138 Safari/537.36")
							.ignoreContentType(true).timeout(10000).get().body().getElementsByClass("col-xs-6");

					for (Element parent : elements) {
						Element itemAnchor = parent.getElementsByTag("a").first();
						Element itemImage = parent.getElementsByTag("img").first();
						Element itemTitle = itemAnchor.getElementsByClass("anime_baslik").first();

						// The span children are removed so the anime_baslik text holds only the
						// title.
						itemTitle.getElementsByTag("span").remove();

						String title = itemTitle.text().trim();
						String url = AppConfig.resolveUrl("http://www.anizm.tv", itemAnchor.attr("href").trim());
						String image = AppConfig.resolveUrl("http://www.anizm.tv/Uploads/resimler/anime", itemImage.attr("src").trim());

						AnimeInfo item = new AnimeInfo();
						item.name = title;
						item.url = url;
						item.imageUrl = image;
						item.favorite = favAnimeList.contains(title);

						boolean found = false;

						// In this branch, duplicates are matched by exact URL against shown rows
						// and this page's list.
						for (AnimeInfo old : ownerRef.get().items) {
							if (old.url.contentEquals(item.url)) {
								found = true;
								break;
							}
						}

						if (!found) {
							for (AnimeInfo old : list) {
								if (old.url.contentEquals(item.url)) {
									found = true;
									break;
								}
							}
						}

						if (!found)
							list.add(item);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Any network, JSON or parse failure ends the page with the items gathered so far.
			return list;
		}

		protected void onPostExecute(List<AnimeInfo> result) {
			try {
				// If the fragment is gone, the exception from the null reference is caught and the
				// page is dropped.
				ownerRef.get().showPage(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void showPage(List<AnimeInfo> result) {
		if (!result.isEmpty()) {
			items.addAll(result);
		}

		// Ten or fewer results count as the last page. A page of 10 switches hasMore off; a fuller
		// page lets the scroll listener load the next one.
		if (result.size() > 10)
			maxPage = currentPage + 1;
		// Example: page 1 with 15 items sets maxPage to 2. Page 2 with 8 items leaves maxPage at
		// 2, which equals currentPage, so hasMore goes off.
		if (currentPage >= maxPage || result.size() <= 10) {
			adapter.hasMore = false;
		}

		// attachAdapter is repeated once the first page arrives, and not for later pages.
		if (currentPage == 1)
			AppConfig.getInstance().attachAdapter(getActivity(), recyclerView, adapter);

		adapter.notifyDataSetChanged();

		// Cleared last, after the rows are in items, which lets the scroll listener request again.
		loading = false;
	}
}
