/*
 * Shows a paged list of anime parsed from web pages and loads the next page when the user scrolls
 * to the bottom. onCreateView resets paging, builds the adapter over the shared items list and
 * starts the first PageLoadTask. The scroll listener starts each later task. Each task parses its
 * page in the background. It raises lastPage from the numeric pagination links and drops blocked
 * titles and URLs already listed. It then hands its list to showResults on the main thread. The
 * loading flag stops scrolling from starting a new page while one is pending; showResults clears
 * it.
 */
package com.calbeno.ar.activity;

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

import com.calbeno.HtmlSource;
import com.calbeno.MyApplication;
import com.calbeno.DividerDecoration;
import com.calbeno.SpacingDecoration;
import com.calbeno.AppConfig;
import com.calbeno.ar.R;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import app.menu.AnimeAdapter;
import app.menu.AnimeInfo;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

public class AnimeListFragment extends Fragment {

    /**
     * Most recently started task, which onDetach cancels. createLoadTask replaces it without
     * cancelling the earlier one.
     */
    private PageLoadTask loadTask;
    /**
     * Highest page number seen in the pagination links. The background task only raises it, and
     * onCreateView resets it to 1. Scrolling loads more only while it exceeds currentPage.
     */
    private int lastPage = 1;
    /**
     * Number of the last requested page. It starts at 1 and is incremented just before each
     * scroll-triggered request.
     */
    private int currentPage = 1;
    /**
     * True from the moment a request is started until showResults runs. The scroll listener
     * ignores the bottom of the list while it is set.
     */
    private boolean loading;
    /**
     * Address of the last request, rebuilt before each load from the search query, the genre and
     * currentPage.
     */
    private String url = "";
    /**
     * Backing list shared with the adapter. Pages are appended, never replaced, and the background
     * task reads it to detect duplicates.
     */
    private ArrayList<AnimeInfo> items;
    private AnimeAdapter adapter;
    private RecyclerView recyclerView;
    private Activity activity;

    private PageLoadTask createLoadTask() {
        loadTask = new PageLoadTask(this);
        return loadTask;
    }

    public static AnimeListFragment newInstance() {
        return new AnimeListFragment();
    }

    /**
     * Runs on the main thread with one page's parsed items and appends them. The load-more
     * indicator is turned off when the last known page is reached or the page brought 10 or fewer
     * items. For example, currentPage 2, lastPage 5 and 12 items keep it on, while 8 items turn it
     * off. Clearing loading at the end lets scrolling request the next page.
     */
    private void showResults(List<AnimeInfo> list) {
        if (!list.isEmpty())
            items.addAll(list);
        if (currentPage >= lastPage || list.size() <= 10)
            adapter.loadingMore =  false;
        // Only the first page re-runs the list setup. Later pages only notify the adapter of the
        // appended rows.
        if (currentPage == 1)
            AppConfig.getInstance().setupList(getActivity(), recyclerView, adapter);
        adapter.notifyDataSetChanged();
        loading = false;
    }

    /**
     * With no type, genre, status or search filter active, marks menu entry 1 of the host as
     * selected. The cast requires the host to be Main.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (AppConfig.typeFilter.isEmpty() &&
                AppConfig.genre.isEmpty() &&
                AppConfig.statusFilter.isEmpty() &&
                AppConfig.searchQuery.isEmpty())
            ((Main) activity).selectMenuItem(1);
    }

    /**
     * Each time the view is created, drops tasks still queued on the shared executor so stale
     * pages are not loaded. It then resets paging to page 1 and sets loading before the first
     * request.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        ((ThreadPoolExecutor) AppConfig.executor).getQueue().clear();
        currentPage = 1;
        lastPage = 1;
        loading = true;

        activity = getActivity();
        // Falls back to the activity recorded in AppConfig when getActivity returns null.
        if (activity == null)
            activity = AppConfig.getInstance().getCurrentActivity();
        recyclerView = view.findViewById(R.id.list);
        items = new ArrayList<>();

        ToolTipRelativeLayout toolTipRelativeLayout = view.findViewById(R.id.activity_main_tooltipRelativeLayout);
        // The adapter wraps items directly, so rows appended by showResults appear after
        // notifyDataSetChanged.
        adapter = new AnimeAdapter(activity, items, -1, toolTipRelativeLayout);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false once the list cannot move further down, meaning
                // the bottom is reached.
                if (!recyclerView.canScrollVertically(1)) {
                    // Needs no pending load and a known later page. For example, currentPage 3 and
                    // lastPage 3 stop paging.
                    if (!loading && lastPage > currentPage) {
                        loading = true;
                        currentPage++;
                        // A search query takes precedence over a genre. Without either, the plain
                        // listing page for currentPage is used. The search address carries no page
                        // number.
                        if (AppConfig.isNullOrEmpty(AppConfig.searchQuery)) {
                            if (AppConfig.isNullOrEmpty(AppConfig.genre))
                                url = String.format(new Locale("en"), "https://animekom.com/page/%d/", currentPage);
                            else
                                url = String.format(new Locale("en"), "http://www.animekom.com/anime-genre/%s/page/%d/", AppConfig.genre, currentPage);
                        } else
                            url = String.format(new Locale("en"), "https://animekom.com/?search_param=animes&s=%s", AppConfig.searchQuery);
                        // The address reaches doInBackground as params[0].
                        createLoadTask().executeOnExecutor(AppConfig.executor, url);
                    }
                }
            }
        });

        AppConfig.getInstance().setupList(getActivity(), recyclerView, adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerDecoration(getContext(), 0));
        recyclerView.addItemDecoration(new SpacingDecoration(2));

        if (AppConfig.isNullOrEmpty(AppConfig.searchQuery)) {
            if (AppConfig.isNullOrEmpty(AppConfig.genre))
                url = String.format(new Locale("en"), "https://animekom.com/page/%d/", currentPage);
            else
                url = String.format(new Locale("en"), "http://www.animekom.com/anime-genre/%s/page/%d/", AppConfig.genre, currentPage);
        } else
            url = String.format(new Locale("en"), "https://animekom.com/?search_param=animes&s=%s", AppConfig.searchQuery);
        createLoadTask().executeOnExecutor(AppConfig.executor, url);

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
        // Cancelling with interruption may stop a running fetch. A cancelled AsyncTask does not
        // call onPostExecute, so no late page reaches showResults.
        if (loadTask != null)
            loadTask.cancel(true);
    }

    /**
     * Fetches and parses one page off the main thread. It holds the fragment through a
     * WeakReference so a pending task does not keep the fragment reachable.
     */
    private static class PageLoadTask extends AsyncTask<String, Void, List<AnimeInfo>> {
        private WeakReference<AnimeListFragment> fragment;

        private PageLoadTask(AnimeListFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        protected List<AnimeInfo> doInBackground(String... params) {
            List<AnimeInfo> items = new ArrayList<>();
            // Loads the stored favourites so each parsed item can be flagged by its title.
            AppConfig.getInstance().loadStorage(MyApplication.getAppContext(), "AnimeArabicInfo");
            List<String> favourites = AppConfig.getInstance().getStorage().getList("FAVORITES");
            try {
                String url = params[0];
                Element document = new HtmlSource(url).getDocument().body();
                // Every pagination link whose text is numeric counts as a page number, and
                // lastPage becomes the largest one. For example, links "1", "2", "7" and "next"
                // give lastPage 7.
                Element navigation = document.getElementsByClass("navigation").first();
                if (navigation != null) {
                    for (Element element : navigation.getElementsByTag("a")) {
                        String count = element.text();
                        if (StringUtil.isNumeric(count)) {
                            int pageCount = Integer.parseInt(count);
                            if (fragment.get().lastPage < pageCount)
                                fragment.get().lastPage = pageCount;
                        }
                    }
                }
                // If an expected element is missing, the resulting exception ends parsing, and the
                // items collected so far are returned.
                Element content = document.getElementsByClass("episodes-list-content").first();
                for (Element card : content.getElementsByClass("episodes-card-container")) {
                    Element header = card.getElementsByClass("ep-card-anime-title").first();
                    Element link = header.getElementsByTag("a").first();
                    Node img = card.getElementsByTag("img").first();
                    Element title = card.getElementsByClass("episodes-card-title").first();
                    String name = link.text().trim();
                    // Relative link and image addresses are resolved against the site root.
                    String href = AppConfig.resolveUrl("https://animekom.com", link.attr("href").trim());
                    String image = AppConfig.resolveUrl("https://animekom.com", img.attr("src").trim());
                    String episodesCount = title.text().trim();
                    AnimeInfo item = new AnimeInfo();
                    // Blocked titles are skipped before the item is filled in.
                    if(AppConfig.isBlocked(AppConfig.blockedTitles, name))
                        continue;
                    item.title = name;
                    item.url = href;
                    item.imageUrl = image;
                    item.episodeTitle = episodesCount;
                    item.favorite = favourites.contains(name);
                    // skip entries already shown or already collected from this page
                    boolean duplicate = false;
                    // Duplicates are matched on URL. The check runs first against rows already
                    // shown, then against this page's list, so a card repeated on one page is
                    // added once.
                    for (AnimeInfo it : fragment.get().items) {
                        if (it.url.contentEquals(item.url)) {
                            duplicate = true;
                            break;
                        }
                    }
                    if (!duplicate) {
                        boolean duplicate1 = false;
                        for(AnimeInfo it : items){
                            if(it.url.contentEquals(item.url)){
                                duplicate1 = true;
                                break;
                            }
                        }
                        if(!duplicate1)
                            items.add(item);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return items;
        }

        /**
         * Runs on the main thread before doInBackground and sets loading so the scroll listener
         * waits.
         */
        @Override
        protected void onPreExecute() {
            fragment.get().loading = true;
        }

        /**
         * Delivers the page to showResults on the main thread. Any exception there is printed
         * rather than thrown.
         */
        @Override
        protected void onPostExecute(List<AnimeInfo> animeList) {
            try {
                AnimeListFragment f = fragment.get();
                f.showResults(animeList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
