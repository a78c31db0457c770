/*
 * Binds a settings-style menu in a RecyclerView, choosing each row's behaviour by comparing its
 * icon resource id against a fixed set of drawables. An icon of 0 marks a separator row; each
 * other recognised icon attaches its own click, toggle, radio or spinner handler. Rows read and
 * write app-wide state through AppConfig and its settings object, and pass screen-level actions
 * such as refresh, update and search back to the MainActivity callback. The source spinner shares
 * selectedPosition between bind time, its selection listener and a background file-move thread. It
 * reaches rows 9, 10 and 12 of the list by fixed index.
 */
package app.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.AppConfig;
import com.calbeno.Root;
import com.calbeno.SourceList;
import com.calbeno.en.activity.MainActivity;
import com.calbeno.en.common.AnimeRepository;
import com.calbeno.en.notifications.NotificationEventReceiver;
import com.calbeno.R;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class MenuAdapter extends RecyclerView.Adapter<ItemViewHolder> {
    /**
     * Context used for dialogs, intents, preferences and runOnUiThread in every handler below; it
     * is also passed to each new view holder.
     */
    private Activity activity;
    /**
     * Receives screen-level requests from rows: setSearchVisible, openUpdate and refresh after a
     * source change.
     */
    private MainActivity callback;
    /**
     * Backing list, shared by reference with the caller. Handlers change entries in place
     * (subtitle, detail) and then call notifyItemChanged instead of replacing the list.
     */
    private List<MenuItem2> items;
    /**
     * Layout resource inflated for every row, separators included, so it must contain all the
     * child views that ItemViewHolder looks up.
     */
    private int layoutId;
    /**
     * Spinner index of the source last accepted. Bind time sets it to the preselected index, so
     * the spinner's first selection callback returns early. A completed or cancelled folder move
     * later updates it on the UI thread.
     */
    private int selectedPosition = 0;

    public MenuAdapter(MainActivity mainActivity, final Activity activity, final int layoutId, final List<MenuItem2> items) {
        this.activity = activity;
        this.callback = mainActivity;
        this.layoutId = layoutId;
        this.items = items;
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, final int position) {
        // Guards against a stale position if the list shrank before this bind ran.
        if (position >= items.size()) {
            return;
        }
        final MenuItem2 item = items.get(position);
        if (item == null) {
            return;
        }
        try {
            // An icon of 0 is the separator marker. With GONE the views take no space, so the row
            // shrinks to its gray shadow background.
            if (item.iconRes == 0) {
                // separator item
                holder.itemView.setBackgroundResource(R.drawable.shadow_layout_gray);
                holder.icon.setVisibility(View.GONE);
                holder.title.setVisibility(View.GONE);
                holder.subtitle.setVisibility(View.GONE);
                holder.detailText.setVisibility(View.GONE);
                holder.radioGroup.setVisibility(View.GONE);
                holder.toggle.setVisibility(View.GONE);
                holder.linkView.setVisibility(View.GONE);
                holder.spinner.setVisibility(View.GONE);

            } else {
                // normal item
                holder.itemView.setBackgroundColor(Color.WHITE);
                holder.icon.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.VISIBLE);
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(item.iconRes);
                holder.title.setText(item.title);
                holder.subtitle.setText(item.subtitle);

                // default hidden items
                holder.detailText.setVisibility(View.INVISIBLE);
                holder.radioGroup.setVisibility(View.INVISIBLE);
                holder.toggle.setVisibility(View.INVISIBLE);
                holder.linkView.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);
            }

            // The highlighted promo row opens a configurable target. A JSON setting stored under
            // keyPrefix plus the default package id can replace the package and supply a weblink.
            // A non-blank weblink is opened directly. Otherwise the code launches the installed
            // package, or opens its store page.
            if (item.iconRes == R.drawable.ic_setting_rate) {
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);
                    String keyPrefix = AppConfig.keyPrefix;
                    String pkgId = "com.mangaworld.appworld5";
                    // A blank setting skips the JSON step entirely, so the hard-coded package id
                    // is used.
                    String json = AppConfig.readSetting(keyPrefix + pkgId);
                    if (!AppConfig.isBlank(json)) {
                        try {
                            JSONObject jsonObj = new JSONObject(json);
                            // The package is read before the weblink. If "weblink" is missing,
                            // getString throws after pkgId has already been replaced, so the
                            // launch step below uses the package from the JSON.
                            pkgId = jsonObj.getString("package");
                            String weblink = jsonObj.getString("weblink");
                            if (!AppConfig.isBlank(weblink)) {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(weblink)));
                                return;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    try {
                        Intent i = activity.getPackageManager().getLaunchIntentForPackage(pkgId);
                        // A null launch intent means the package is not installed. The market:
                        // scheme is tried first; with no store app to handle it,
                        // ActivityNotFoundException drops to the https Play Store page.
                        if (i == null) {
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgId)));
                            } catch (ActivityNotFoundException anfe) {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkgId)));
                            }
                        } else {
                            activity.startActivity(i);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });
            }

            if (item.iconRes == R.drawable.ic_search) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);
                    callback.setSearchVisible(false);
                });
            }

            if (item.iconRes == R.drawable.ic_launcher) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);
                    // The exit confirmation clears the saved "ANIME-SOURCE" preference and
                    // restarts Root in a fresh task. The clear-task and new-task flags together
                    // remove this activity's back stack, and finish() closes this one as well.
                    AlertDialog dialog = (new AlertDialog.Builder(activity)).create();
                    dialog.setMessage(activity.getString(R.string.exit_question));
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.yes), (d, which) -> {
                        d.dismiss();
                        SharedPreferences sp = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
                        // apply() writes in the background. The removal is visible in the
                        // in-memory preferences at once, so Root can read it immediately.
                        sp.edit().remove("ANIME-SOURCE").apply();
                        Intent intent = new Intent(activity, Root.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        activity.finish();
                    });
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), (d, which) -> d.dismiss());
                    dialog.show();
                });
            }

            if (item.iconRes == R.drawable.ic_block) {
                holder.itemView.setOnClickListener(v -> {

                    // Lets the user remove entries from the stored "BLOCK" list. Every entry
                    // starts checked, and unchecking an entry and pressing OK unblocks it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getString(R.string.block_list));

                    // This local array shadows the adapter's items field. For that reason the OK
                    // handler reaches the adapter list through MenuAdapter.this.items.
                    final String[] items = AppConfig.settings().storeFor(activity).getList("BLOCK").toArray(new String[0]);
                    // Sorting only affects display order. The checked flags line up with this
                    // sorted array, not with the stored list order.
                    Arrays.sort(items);

                    final boolean[] checkedItems = new boolean[items.length];
                    Arrays.fill(checkedItems, true);

                    // Each toggle writes straight into checkedItems, which the OK handler reads
                    // after the dialog closes.
                    builder.setMultiChoiceItems(items, checkedItems, (dialog, indexSelected, isChecked) -> checkedItems[indexSelected] = isChecked);

                    builder.setPositiveButton("OK", (dialog, which) -> {
                        // remove unchecked entries from the block list
                        ArrayList<String> list = AppConfig.settings().storeFor(activity).getList("BLOCK");
                        for (int i = 0; i < checkedItems.length; i++) {
                            if (checkedItems[i] == false) {
                                list.remove(items[i]);
                            }
                        }
                        AppConfig.settings().storeFor(activity).putList("BLOCK", list);
                        // Row 12 shows the block count. For example, a five-entry list with two
                        // entries unchecked is stored with three entries, and row 12's subtitle
                        // becomes "3".
                        MenuAdapter.this.items.get(12).subtitle = "" + list.size();
                        // position is the adapter position captured when this row was bound.
                        notifyItemChanged(position);
                    });

                    builder.setNegativeButton("Cancel", (dialog, which) -> {
                        // cancel
                        dialog.dismiss();
                    });
                    builder.create().show();
                });
            }

            if (item.iconRes == R.drawable.ic_game) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);
                    String pkgId = activity.getPackageName();
                    // When AppConfig reports this app's own package as installed, the code opens
                    // its own store page, trying the market: scheme first and falling back to
                    // https. Otherwise it opens a fixed external store web page, and a missing
                    // browser is only printed.
                    if (AppConfig.isInstalled(pkgId)) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgId)));
                        } catch (ActivityNotFoundException anfe) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkgId)));
                        }
                    } else {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example-app.en.aptoide.com/?store_name=example-store")));
                        } catch (ActivityNotFoundException anfe) {
                            anfe.printStackTrace();
                        }
                    }
                });
            }
            if (item.iconRes == R.drawable.ic_share) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);
                    try {
                        // sourceDir is the path of the installed APK, which is attached to the
                        // share intent as the file itself.
                        String filePath = activity.getApplicationInfo().sourceDir;
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("application/vnd.android.package-archive");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://download.example");
                        // Before Android N a plain file: URI works. From N on, sharing a file: URI
                        // outside the app throws, so a FileProvider content URI is built under the
                        // given authority. That authority must match a provider declared in the
                        // manifest.
                        Uri uri = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(new File(filePath)) :
                                FileProvider.getUriForFile(activity, "com.calbeno.appworld4.provider", new File(filePath));
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        // Grants the receiving app temporary read access to the content URI;
                        // without it the chooser target could not open the APK.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(Intent.createChooser(intent, "Share app via"));
                    } catch (Exception ex) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://download.example");
                        activity.startActivity(Intent.createChooser(intent, "Share app via"));
                    }
                });
            }

            if (item.iconRes == R.drawable.ic_app_dev) {
                holder.itemView.setOnClickListener(v ->
                {
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);
                    try {
                        // Opens a store search by publisher name, falling back to the web search
                        // page when no store app handles market: links.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Studio")));
                    } catch (ActivityNotFoundException anfe) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=pub:Example+Studio")));
                    }
                });
            }

            // On TV builds this row gets no update click handler.
            if (item.iconRes == R.drawable.ic_check_update && !AppConfig.isTv) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);
                    callback.openUpdate();
                });
            }

            if (item.iconRes == R.drawable.ic_rate_setting) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);
                    AppConfig.settings().openRating(activity);
                });
            }

            // The active-source row fills its spinner from AppConfig.sourceList, loading it on
            // first use. It preselects the source saved in settings, then watches for a change. A
            // change may offer to move the download and cover folders to the new source's paths.
            if (item.iconRes == R.drawable.ic_source) {
                holder.detailText.setText(item.detail);
                holder.detailText.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);
                if (AppConfig.sourceList.size() == 0) {
                    AppConfig.sourceList = SourceList.load(activity);
                }
                int len = AppConfig.sourceList.size();
                String[] list = new String[len];
                int k = 0;
                int selectedIndex = -1;
                // sel may be null when no source is saved; the loop then leaves selectedIndex at
                // -1.
                String sel = AppConfig.getSelectedSource(activity, true);
                for (SourceList.PackageEntry pe : AppConfig.sourceList) {
                    list[k] = pe.getName();
                    if (sel != null) {
                        // contentEquals compares exact characters with the display name, so names
                        // that differ only in case do not match.
                        if (sel.contentEquals(list[k])) {
                            selectedIndex = k;
                        }
                    }
                    k++;
                }
                // When the saved source is not in sourceList, it is appended as the last entry and
                // preselected. Example: three loaded sources and a saved name matching none give a
                // four-entry list with selectedIndex = 3.
                if (selectedIndex == -1 && sel != null) {
                    // selected source is not in the list: append it and select it
                    len++;
                    String[] nList = new String[len];
                    for (k = 0; k < list.length; k++) {
                        nList[k] = list[k];
                    }
                    nList[k] = sel;
                    selectedIndex = k;
                    list = nList;
                }
                // With no saved source and no match, the first entry is shown.
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }
                ArrayAdapter adapter = new ArrayAdapter(activity, R.layout.item_spinner, list);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);
                // getLayoutParams returns the title's live params object, so adding the rule here
                // keeps the title from running under the spinner.
                RelativeLayout.LayoutParams newParam = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                newParam.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                // Passing false sets the selection without animating. selectedPosition is set to
                // the same index next, so the selection callback that follows from this setup is
                // ignored.
                holder.spinner.setSelection(selectedIndex, false);
                selectedPosition = selectedIndex;
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    /**
                     * <p>Callback method to be invoked when an item in this view has been
                     * selected. This callback is invoked only when the newly selected
                     * position is different from the previously selected position or if
                     * there was no selected item.</p>
                     * <p>
                     * Implementers can call getItemAtPosition(position) if they need to access the
                     * data associated with the selected item.
                     *
                     * @param parent   The AdapterView where the selection happened
                     * @param view     The view within the AdapterView that was clicked
                     * @param position The position of the view in the adapter
                     * @param id       The row id of the item that is selected
                     */
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The spinner reports the selection it already holds, so nothing changes.
                        if (position == selectedPosition) {
                            return;
                        }
                        // The old folder paths are captured before selectSource rewrites
                        // AppConfig.dlPath and cvPath below. The move thread needs both the old
                        // and the new locations.
                        final String dlPath = AppConfig.dlPath;
                        final String cvPath = AppConfig.cvPath;
                        // Indexes past sourceList belong to an appended saved name that no loaded
                        // source matches. For example, with three sources the appended entry sits
                        // at index 3, and 3 >= 3 marks row 10 "Not Available!".
                        if (position >= AppConfig.sourceList.size() || position < 0) {
                            items.get(10).detail = "Not Available!";
                            notifyItemChanged(10);
                            return;
                        }
                        SourceList.PackageEntry pe = AppConfig.sourceList.get(position);
                        // A locked source is refused. Rebinding row 10 rebuilds the spinner from
                        // the saved source, which returns it to the previous choice.
                        if (pe.locked) {
                            AlertDialog dialog = (new AlertDialog.Builder(activity)).create();
                            dialog.setMessage(activity.getString(R.string.warn_lock_source));
                            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (d, which) -> d.dismiss());
                            dialog.show();
                            notifyItemChanged(10);
                            return;
                        }
                        AppConfig.selectSource(activity, pe);
                        AppConfig.dlPath = AppConfig.settings().getPathFor(pe.packageName, activity.getString(R.string.app_name), "AnimeOnline_DL");
                        AppConfig.cvPath = AppConfig.settings().getPathFor(pe.packageName, activity.getString(R.string.app_name), "AnimeOnline_CV");
                        // Row 9's subtitle starts with "0" when there are no downloads. Any other
                        // value makes the code ask whether to move the existing folders before
                        // refreshing.
                        if (!items.get(9).subtitle.startsWith("0")) {
                            AlertDialog dialog = (new AlertDialog.Builder(activity)).create();
                            dialog.setMessage(activity.getString(R.string.ask_change_folder));
                            dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.yes), (d, which) -> {
                                d.dismiss();
                                // downloads exist -> move
                                File dlFile = new File(dlPath);
                                long dlSize = 0;
                                if (dlFile.exists()) {
                                    // Only the old download folder's size is checked against free
                                    // space. The cover folder is not counted.
                                    dlSize = FileUtils.fileSize(dlFile);
                                }
                                if (!AppConfig.settings().hasSpace(dlSize)) {
                                    activity.runOnUiThread(() -> {
                                        AlertDialog dialog2 = (new AlertDialog.Builder(activity)).create();
                                        dialog2.setTitle(activity.getString(R.string.not_enough_space_title));
                                        dialog2.setMessage(activity.getString(R.string.not_enough_space));
                                        dialog2.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (di, which1) -> {
                                            di.dismiss();
                                            activity.runOnUiThread(() -> {
                                                callback.refresh();
                                            });
                                        });
                                        dialog2.show();
                                    });
                                } else {
                                    // The progress dialog is not cancelable and blocks input while
                                    // the copy runs on a separate thread. Every UI change from
                                    // that thread goes through runOnUiThread.
                                    final ProgressDialog progress = ProgressDialog.show(activity, activity.getString(R.string.change_folder_files), activity.getString(R.string.please_wait), false, false);
                                    (new Thread(() -> {
                                        // move downloaded episodes
                                        try {
                                            File oldDlFile = new File(dlPath);
                                            // Each folder moves only if its path really changed,
                                            // compared without case, and the old folder exists. It
                                            // is copied first and deleted only after the copy
                                            // returns without throwing.
                                            if (!dlPath.equalsIgnoreCase(AppConfig.dlPath)) {
                                                if (oldDlFile.exists()) {
                                                    FileUtils.copyFile(oldDlFile, new File(AppConfig.dlPath));
                                                    FileUtils.deleteFile(oldDlFile);
                                                }
                                            }
                                            File oldCvFile = new File(cvPath);
                                            if (!cvPath.equalsIgnoreCase(AppConfig.cvPath)) {
                                                if (oldCvFile.exists()) {
                                                    FileUtils.copyFile(oldCvFile, new File(AppConfig.cvPath));
                                                    FileUtils.deleteFile(oldCvFile);
                                                }
                                            }
                                        } catch (Exception ex) {
                                            // A copy or delete failure is shown as a toast only
                                            // when the exception has a message. The finally block
                                            // still dismisses the progress dialog and refreshes.
                                            activity.runOnUiThread(() -> {
                                                if (ex.getLocalizedMessage() != null) {
                                                    Toast.makeText(activity, "ERROR: " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                }
                                            });
                                            ex.printStackTrace();
                                        } finally {
                                            activity.runOnUiThread(() -> {
                                                progress.dismiss();
                                                callback.refresh();
                                                // The new index is recorded only after the move
                                                // ends. Until then, choosing the same spinner entry
                                                // again is not treated as unchanged.
                                                selectedPosition = position;
                                            });
                                        }
                                    })).start();
                                }
                            });
                            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel), (d, which) -> {
                                // cancel: keep the new source without moving files
                                d.dismiss();
                                // Declining the move keeps the new source and paths already set
                                // above. Files stay in the old folders, and only the screen is
                                // refreshed.
                                AppConfig.settings().toActivity(activity).runOnUiThread(() -> {
                                    callback.refresh();
                                    selectedPosition = position;
                                });

                            });
                            dialog.show();
                        } else {
                            // With no downloads, nothing needs moving and the screen is just
                            // refreshed; selectedPosition keeps its earlier value here.
                            AppConfig.settings().toActivity(activity).runOnUiThread(() -> {
                                callback.refresh();
                            });
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }

            // Language row: the position in langData is the stored language index, so the order of
            // these five strings must match what getLanguage and setLanguage expect.
            if (item.iconRes == R.drawable.ic_language) {
                holder.spinner.setVisibility(View.VISIBLE);
                // The old listener is removed before the adapter and selection are set up. A
                // listener left over from an earlier bind of this view would otherwise react to
                // that setup.
                holder.spinner.setOnItemSelectedListener(null);
                String[] langData = {activity.getString(R.string.english), activity.getString(R.string.italian),
                        activity.getString(R.string.french), activity.getString(R.string.germany), activity.getString(R.string.indonesian)};
                ArrayAdapter languageAdapter = new ArrayAdapter(activity, R.layout.item_spinner, langData);
                languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(languageAdapter);
                RelativeLayout.LayoutParams newParam = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                newParam.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                // A stored index outside 0 to 4 would not match any entry of langData.
                holder.spinner.setSelection(AppConfig.settings().getLanguage(activity), false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // change language
                        YoYo.with(Techniques.Tada).duration(500).playOn(view);
                        AppConfig.settings().setLanguage(activity, position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }

            // Source-index row: the spinner lists getSourceNames, and its position is the stored
            // source index.
            if (item.iconRes == R.drawable.ic_source_list) {
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);
                String[] sourceNames = AppConfig.getSourceNames(activity);
                ArrayAdapter sourceAdapter = new ArrayAdapter(activity, R.layout.item_spinner, sourceNames);
                sourceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(sourceAdapter);
                RelativeLayout.LayoutParams newParam = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                newParam.addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                holder.spinner.setSelection(AppConfig.settings().getSourceIndex(activity), false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // change source
                        YoYo.with(Techniques.Tada).duration(500).playOn(view);
                        // The stored index is compared first, because the selection callback also
                        // fires for the initial selection. Recreating the activity on that call
                        // would restart it on every bind.
                        if (AppConfig.settings().getSourceIndex(activity) != position) {
                            AppConfig.settings().setSourceIndex(activity, position);
                            // The index is read back after being saved, so applySource uses the
                            // stored value. activityMode 5 is set before recreate() so the rebuilt
                            // activity sees it.
                            AppConfig.applySource(activity, AppConfig.settings().getSourceIndex(activity));
                            AppConfig.activityMode = 5;
                            AppConfig.settings().currentActivity().recreate();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            }

            if (item.iconRes == R.drawable.ic_setting_download) {
                RelativeLayout.LayoutParams newParam = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                newParam.addRule(RelativeLayout.LEFT_OF, R.id.toggle);
                holder.toggle.setVisibility(View.VISIBLE);
                // setChecked runs before the listener is attached here, so the listener does not
                // fire on the initial checked state.
                holder.toggle.setChecked(AppConfig.settings().isEnabled(activity));
                holder.toggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Tada).duration(500).playOn(buttonView);
                    AppConfig.settings().setEnabled(activity, isChecked);
                });
            }

            if (item.iconRes == R.drawable.ic_setting_orientation) {
                RelativeLayout.LayoutParams newParam = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                newParam.addRule(RelativeLayout.LEFT_OF, R.id.radio_orientation);
                // Any stored orientation other than sensor-landscape or sensor-portrait is shown
                // as auto.
                switch (AppConfig.settings().getOrientation(activity)) {
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                        holder.radioGroup.check(R.id.landscape);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                        holder.radioGroup.check(R.id.portrait);
                        break;
                    default:
                        holder.radioGroup.check(R.id.auto);
                        break;
                }
                holder.radioGroup.setVisibility(View.VISIBLE);
                holder.radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                    YoYo.with(Techniques.Tada).duration(500).playOn(group);
                    if (checkedId == R.id.landscape) {
                        AppConfig.settings().setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else if (checkedId == R.id.portrait) {
                        AppConfig.settings().setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    } else if (checkedId == R.id.auto) {
                        AppConfig.settings().setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                    // The new orientation is read back from settings and applied at once, so the
                    // screen rotates without a restart.
                    activity.setRequestedOrientation(AppConfig.settings().getOrientation(activity));
                });
            }

            if (item.iconRes == R.drawable.ic_notify_setting) {
                RelativeLayout.LayoutParams newParam = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                newParam.addRule(RelativeLayout.LEFT_OF, R.id.toggle);
                holder.toggle.setVisibility(View.VISIBLE);
                holder.toggle.setChecked(AppConfig.settings().isNotifyOn(activity));
                holder.toggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Tada).duration(500).playOn(buttonView);
                    if (isChecked) {
                        // Above N_MR1, so API 26 and later, notifications are scheduled through
                        // AnimeRepository's job service; older versions use
                        // NotificationEventReceiver. Turning the toggle off cancels through the
                        // same route.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            AnimeRepository.getInstance().scheduleJobService(activity);
                        } else {
                            NotificationEventReceiver.scheduleNotifications(activity);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            AnimeRepository.getInstance().cancelJobs(activity);
                        } else {
                            NotificationEventReceiver.cancelNotifications(activity);
                        }
                    }
                    // The flag is saved after scheduling or cancelling, so an exception there
                    // leaves the stored flag unchanged.
                    AppConfig.settings().setNotifyOn(activity, isChecked);
                });
            }

            if (item.iconRes == R.drawable.ic_setting_source_web) {
                holder.linkView.setVisibility(View.VISIBLE);
                // The link icon and the whole row open the same AppConfig.websiteUrl. A missing or
                // unparsable URL is only printed.
                holder.linkView.setOnClickListener(view1 -> {
                    YoYo.with(Techniques.Tada).duration(500).playOn(view1);
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.websiteUrl)));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.websiteUrl)));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });
            }

            if (item.iconRes == R.drawable.ic_contact) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);
                    Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto", "contact@support.example", null));
                    SharedPreferences info = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
                    // The subject carries the current source name from the "RootInfo" preferences,
                    // or nothing if none is saved, together with a fixed app version tag.
                    String sourceName = info.getString("ANIME-SOURCE-NAME", "");
                    email.putExtra(Intent.EXTRA_SUBJECT, "[CalbeNo-Android][" + sourceName + "] v2.6.5");
                    activity.startActivity(Intent.createChooser(email, "Choose an Email client :"));
                });
            }

            if (item.iconRes == R.drawable.ic_fb) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://facebook.com/exampleapp")));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                });
            }

            // This check comes after all the others, so a tap anywhere on a toggle row clicks the
            // switch. That flips it and runs the change listener set above.
            if (item.iconRes == R.drawable.ic_setting_download || item.iconRes == R.drawable.ic_notify_setting) {
                holder.itemView.setOnClickListener(v -> holder.toggle.performClick());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Runs outside the try block, so focus highlighting is attached even when the icon setup
        // threw. Rows that returned early at the top get none.
        if (AppConfig.isAccessible()) {
            holder.itemView.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.setBackgroundColor(Color.LTGRAY);
                } else {
                    v.setBackgroundColor(Color.WHITE);
                }
            });
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        return new ItemViewHolder(activity, view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
