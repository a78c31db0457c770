/*
 * Binds a menu of settings and actions into a RecyclerView, where the drawable id in
 * MenuItem2.icon decides what a row does and an icon of 0 makes a divider row. onBindViewHolder
 * first resets the row's widgets for the divider or normal case. It then runs a chain of
 * independent icon checks that attach click listeners, spinners, a checkbox or a radio group. The
 * handlers call the hosting Main (goHome, createShortcut, reload), read and write static and
 * singleton state in AppConfig, and start Intents from the stored activity. The source spinner and
 * its listener share selectedPosition, and a source switch can move the old download and cover
 * folders on a worker thread before the host reloads.
 */
package app.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.Root;
import com.calbeno.SourceList;
import com.calbeno.AppConfig;
import com.calbeno.tr.activity.Main;
import com.calbeno.tr.common.ScraperHelper;
import com.calbeno.tr.notifications.NotificationEventReceiver;
import com.calbeno.R;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Adapter over the list passed to the constructor; the field holds that same list object, so later
 * writes to an item's value or detail show up when that row is bound again.
 */
public class MenuAdapter3 extends RecyclerView.Adapter<ItemViewHolder> {
    /**
     * Used as the Context for dialogs, adapters, shared preferences and every startActivity call
     * made by the row handlers.
     */
    private Activity activity;
    /**
     * Receives navigation calls: goHome from the home row, createShortcut from the shortcut row,
     * and reload after a source change.
     */
    private Main host;
    /**
     * Inflated for every row in onCreateViewHolder; the adapter has a single view type.
     */
    private int layoutRes;
    private java.util.List<MenuItem2> items;
    /**
     * Index the source spinner last settled on. Binding sets it to the current source, and a
     * completed switch sets it to the new index. onItemSelected returns early when the callback's
     * position equals it, so a callback for the entry already shown does nothing.
     */
    private int selectedPosition = 0;
    /**
     * Only stores the four references; no views are built here.
     */
    public MenuAdapter3(Main host, Activity act, int layoutId, java.util.List<MenuItem2> itemsList) {
        activity = act;
        this.host = host;
        layoutRes = layoutId;
        items = itemsList;
    }

    /**
     * Each row is configured in three stages: reset visibility, attach the handler picked by the
     * icon, then add the TV focus highlight. The icon checks are separate if statements, so an
     * icon that matches more than one check gets every matching setup, and a later itemView
     * listener replaces an earlier one.
     */
    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, final int position) {
        // A position past the end of the list, or a null entry, leaves the holder exactly as it
        // was.
        if(position >= items.size()) return;
        final MenuItem2 item = items.get(position);
        if(item == null) return;
        try {
            // Divider row: every child widget is GONE so only the divider drawable shows, and no
            // later icon check matches 0.
            if (item.icon == 0) {
                holder.itemView.setBackgroundResource(R.drawable.list_divider);
                holder.icon.setVisibility(View.GONE);
                holder.title.setVisibility(View.GONE);
                holder.value.setVisibility(View.GONE);
                holder.detail.setVisibility(View.GONE);
                holder.radioGroup.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.GONE);
                holder.button.setVisibility(View.GONE);
                holder.spinner.setVisibility(View.GONE);
            } else {
                // Normal rows show icon, title and value. The optional widgets are INVISIBLE
                // rather than GONE, so they still take their layout space. Because holders are
                // recycled, this also clears anything a previous binding made visible, and the
                // branches below turn back on only the widget that row needs.
                holder.itemView.setBackgroundColor(Color.WHITE);
                holder.icon.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.VISIBLE);
                holder.value.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(item.icon);
                holder.title.setText(item.title);
                holder.value.setText(item.value);

                holder.detail.setVisibility(View.INVISIBLE);
                holder.radioGroup.setVisibility(View.INVISIBLE);
                holder.checkBox.setVisibility(View.INVISIBLE);
                holder.button.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);
            }

            // Promotion row with a pale yellow background. A click first tries a stored info JSON
            // for a fixed package name. If that JSON has a non-empty weblink, the link opens and
            // the click ends there. Otherwise the click launches the package or opens its store
            // page.
            if (item.icon == R.drawable.im_workers) {
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);
                    // The cached info is looked up under AppConfig.infoPrefix followed by the
                    // fixed package name; when nothing is cached, the fixed name is used as is.
                    String anime_info_str = AppConfig.loadInfo(AppConfig.infoPrefix + "com.mangaworld.appworld5");
                    JSONObject infoJson;
                    String promoPackage = "com.mangaworld.appworld5";
                    // getString throws JSONException for a missing key, which is caught and
                    // printed. If "package" was read but "weblink" is missing, promoPackage keeps
                    // the value from the JSON and the click continues to the launch path below.
                    if (AppConfig.isEmpty(anime_info_str) == false) {
                        try {
                            infoJson = new JSONObject(anime_info_str);
                            promoPackage = infoJson.getString("package");
                            String weblink =infoJson.getString("weblink");
                            if(AppConfig.isEmpty(weblink) == false){
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(weblink));
                                activity.startActivity(intent);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        // getLaunchIntentForPackage returns null when the package has no
                        // launchable activity, for example when it is not installed. In that case
                        // the store page opens instead.
                        Intent anime_intent = activity.getPackageManager().getLaunchIntentForPackage(promoPackage);
                        if (anime_intent == null) {
                            try {
                                // A market: URI needs a store app to handle it.
                                // ActivityNotFoundException means none is present, so the same
                                // details page opens as a web URL.
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + promoPackage)));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + promoPackage)));
                            }
                        } else {
                            activity.startActivity(anime_intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }

            // Home row: plays the wave animation and asks the host to go home, passing false.
            if (item.icon == R.drawable.menu_home) {

                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);
                    host.goHome(false);
                });
            }
            // Change-source row: asks for confirmation first. OK clears the stored source and
            // restarts at Root in a fresh task; Cancel only closes the dialog.
            if (item.icon == R.drawable.ic_launcher) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);
                    final AlertDialog al = new AlertDialog.Builder(activity).create();
                    al.setMessage(activity.getString(R.string.alert_changesource));
                    al.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.alert_ok),
                            (DialogInterface dialog, int which) -> {
                                dialog.dismiss();
                                // The key is removed before Root is started. apply() updates the
                                // in-memory preferences right away, so the next reader of
                                // "RootInfo" no longer sees the old source.
                                activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).edit().remove("ANIME-SOURCE").apply();
                                // CLEAR_TASK together with NEW_TASK drops the existing back stack,
                                // and finish() also closes this activity, so Back cannot return to
                                // the old screen.
                                Intent intent = new Intent(activity, Root.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.startActivity(intent);
                                activity.finish();
                            }
                    );
                    al.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.alert_cancel),
                            (DialogInterface dialog, int which) -> {
                                dialog.dismiss();
                            }
                    );
                    al.show();
                });
            }
            // Hidden-items row: lists every entry of the stored "BLOCK" list as a checked choice.
            // Unchecking an entry and pressing OK removes it from the list.
            if(item.icon == R.drawable.im_hidden){
                holder.itemView.setOnClickListener((View v) -> {
                    android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(activity);
                    alertDialogBuilder.setTitle(activity.getString(R.string.perf_hideitemsmenu));
                    // list of items
                    final String [] items = AppConfig.getInstance().getStore(activity).getList("BLOCK").toArray(new String[0]);
                    // Sorting changes only the display order. Removal below goes by string value,
                    // so it does not depend on the stored order.
                    Arrays.sort(items);
                    final boolean[] checkedItems = new boolean[items.length];
                    // Every listed key starts checked because it is currently hidden; an unchecked
                    // box means show it again.
                    Arrays.fill(checkedItems, true);

                    // Each toggle is written into checkedItems, so the OK handler reads the state
                    // the user left.
                    alertDialogBuilder.setMultiChoiceItems(items, checkedItems, (dialog, which, isChecked) -> {checkedItems[which] =  isChecked;});
                    alertDialogBuilder.setPositiveButton("OK", (dialog, which) -> {
                        // The list is read fresh from the store and entries are removed by value.
                        // Example: stored [b, a, c] shows as a, b, c; unchecking b saves [a, c],
                        // and the count text becomes "2". With an empty list the dialog has no
                        // choices and OK saves it unchanged.
                        java.util.ArrayList<String> keys = AppConfig.getInstance().getStore(activity).getList("BLOCK");
                        for (int i = 0; i < checkedItems.length; i++) {
                            if (checkedItems[i] != true) {
                                keys.remove(items[i]);
                            }
                        }
                        // save data to remove de hide items
                        AppConfig.getInstance().getStore(activity).putList("BLOCK", keys); // save hidden list

                        // The remaining count is written into the item at index 12, and then a
                        // rebind is requested for the clicked row's position.
                        MenuItem2 mi = MenuAdapter3.this.items.get(12);
                        mi.value = ""+keys.size();
                        notifyItemChanged(position);

                    });

                    alertDialogBuilder.setNegativeButton("Cancel", (dialog, which) -> {
                        dialog.dismiss();
                    });


                    android.app.AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                });
            }
            // Rate/update row. When AppConfig.isPlayStore accepts this app's package name, the
            // store page for that package opens, with a web fallback. Otherwise a fixed web store
            // link opens, and a missing handler is only printed.
            if (item.icon == R.drawable.im_upload) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);
                    String packageName = activity.getPackageName();
                    if(AppConfig.isPlayStore(packageName) == true) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    }else{
                        // aptoide
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/?store_name=demo-shop")));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            anfe.printStackTrace();
                        }
                    }
                });
            }
            /// SHARE
            if (item.icon == R.drawable.menu_share) {
                // Share row: tries to send the installed APK file itself, taken from sourceDir,
                // along with a subject and a download link text.
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);
                    try {
                        String apkPath  = activity.getApplicationInfo().sourceDir;
                        Intent share = new Intent(android.content.Intent.ACTION_SEND);
                        share.setType("application/vnd.android.package-archive");
                        share.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        share.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://download.example");
                        Uri apkURI = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
                                FileProvider.getUriForFile(activity, "com.calbeno.appworld4.provider",
                                               new File(apkPath)) : Uri.fromFile(new File(apkPath));
                        share.putExtra(Intent.EXTRA_STREAM, apkURI);
                        // Without this grant the receiving app could not open the content URI.
                        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(Intent.createChooser(share, "Share app via"));
                    }catch (Exception e){
                        // Any failure in the APK path, such as the provider rejecting the file,
                        // falls back to a plain-text share with the same subject and link.
                        Intent share = new Intent(android.content.Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        share.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://download.example");
                        activity.startActivity(Intent.createChooser(share, "Share app via"));
                    }
                });
            }
            // About row: opens a publisher search, in the store app if one handles market: URIs
            // and otherwise on the web.
            if (item.icon == R.drawable.ic_menu_about) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample+Publisher")));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=pub:Sample+Publisher")));
                    }

                });
            }
            // The shortcut row gets its click handler only while AppConfig.shortcutHidden is
            // false; otherwise this binding gives it none.
            if (item.icon == R.drawable.ic_action_remote_shortcut_2  && AppConfig.shortcutHidden == false) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);
                    host.createShortcut();
                });
            }
            // Exit row: passes the activity to AppConfig's exitApp.
            if (item.icon == R.drawable.menu_exit) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);
                    AppConfig.getInstance().exitApp(activity);
                });
            }
            /// SPINNER SOURCE
            if (item.icon == R.drawable.menu_source) {
                // Source row: shows the item's detail text and a spinner of source names,
                // pre-selected on the current source.
                holder.detail.setText(item.detail);
                holder.detail.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);

                // Sources load lazily into the static AppConfig.sources the first time it is
                // empty, and later binds reuse that list.
                if(AppConfig.sources.size() == 0)
                    AppConfig.sources = SourceList.load(activity);
                final int size = AppConfig.sources.size();
                String[] values = new String[size];
                int i = 0;
                int cur = -1;
                // The current source's name; its index in the list is found by exact content
                // match.
                String csource = AppConfig.getSourceName(activity, true);
                for (SourceList.PackageEntry _s : AppConfig.sources) {
                    values[i] = (_s.getName());
                    if (csource != null && csource.contentEquals(values[i]))
                        cur = i;
                    i++;
                }
                // If the current name is not among the loaded sources, it is added as one extra
                // last entry and selected. Example: sources [A, B] and current "C" give values [A,
                // B, C] with cur 2. Picking that extra entry later fails the bounds check in the
                // listener because 2 >= sources.size().
                if (cur == -1 && csource != null) {
                    String[] mm = new String[size + 1];
                    for (int k = 0; k < size; k++)
                        mm[k] = values[k];
                    mm[size] = csource;
                    values = mm;
                    i = size;
                    cur = i;
                }
                // A null current name leaves cur at -1, so the spinner falls back to the first
                // entry.
                if (cur < 0)
                    cur = 0;
                ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_layout,values);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);

                ((RelativeLayout.LayoutParams)holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                // setSelection with animate false selects the current source without animation.
                // selectedPosition is set to the same index, so a selection callback for it
                // returns early.
                holder.spinner.setSelection(cur,false);
                selectedPosition = cur;
                holder.spinner.setOnItemSelectedListener(
                        new android.widget.AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                                // Ignores a callback for the entry already in use.
                                // selectedPosition changes only after the host reloads, not at the
                                // moment a new entry is picked.
                                if(position == selectedPosition) return;
                                // The old folders are saved before setSource and the rebuilt paths
                                // overwrite the static fields; the migration below copies from
                                // these saved paths.
                                final String oldDownloadDir = AppConfig.downloadDir;
                                final String oldCoverDir = AppConfig.coverDir;
                                // Covers the extra appended entry and anything else outside the
                                // loaded list. It writes "Not Available!" into item 10's detail
                                // and rebinds that row; the stored source is unchanged.
                                if(position >= AppConfig.sources.size() || position < 0) {
                                    items.get(10).detail = ("Not Available!");
                                    notifyItemChanged(10);
                                    return;
                                }
                                final SourceList.PackageEntry s = AppConfig.sources.get(position);
                                // An entry marked notInstalled is refused with a dialog. Rebinding
                                // row 10 reselects the stored source, because setSource has not
                                // run.
                                if(s.notInstalled == true){
                                    final AlertDialog al = new AlertDialog.Builder(activity).create();
                                    al.setMessage(activity.getString(R.string.alert_notinstallpackage));
                                    al.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok",
                                            (DialogInterface dialog, int which) -> {
                                                dialog.dismiss();
                                            }
                                    );
                                    al.show();
                                    notifyItemChanged(10); // reset to last position
                                    return;
                                }
                                // Order matters: the source is switched first, and then the
                                // download and cover paths are rebuilt from the new entry's dir,
                                // the app name and fixed folder names.
                                AppConfig.setSource(activity, s);
                                AppConfig.downloadDir = AppConfig.getInstance().buildPath(s.dir, activity.getString(R.string.app_name), "AnimeTurkish_DL");
                                AppConfig.coverDir = AppConfig.getInstance().buildPath(s.dir, activity.getString(R.string.app_name), "AnimeTurkish_CV");
                                // If item 9's value text starts with "0", nothing is migrated and
                                // the host just reloads. Any other start, for example "3", brings
                                // up the migrate prompt. Neither the source nor the new paths are
                                // rolled back on any branch.
                                if (items.get(9).value.startsWith("0") == false) {
                                    final AlertDialog al = new AlertDialog.Builder(activity).create();
                                    al.setMessage(activity.getString(R.string.alert_migrate));
                                    al.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.alert_ok),
                                            (DialogInterface dialog, int which) -> {
                                                dialog.dismiss();
                                                // Only the old download folder is measured. If it
                                                // does not exist, neededBytes stays 0.
                                                final java.io.File toBeCopied = new java.io.File( oldDownloadDir);
                                                long neededBytes = 0;
                                                if(toBeCopied.exists())
                                                    neededBytes = FileUtils.sizeOf(toBeCopied);
                                                // When hasFreeSpace rejects the needed size, nothing
                                                // is copied. The source and paths stay switched, and
                                                // dismissing the alert reloads the host.
                                                if(AppConfig.getInstance().hasFreeSpace(neededBytes) == false) {
                                                    activity.runOnUiThread(() -> {
                                                        AlertDialog al2 = new AlertDialog.Builder(activity).create();
                                                        al2.setTitle(activity.getString(R.string.alert_nospacetitle));
                                                        al2.setMessage(activity.getString(R.string.alert_nospace));
                                                        al2.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok",
                                                                (DialogInterface dialog1, int which1) -> {
                                                                    dialog1.dismiss();
                                                                    activity.runOnUiThread(host::reload);
                                                                }
                                                        );
                                                        al2.show();
                                                    });
                                                    return;
                                                }
                                                // A modal progress dialog that cannot be cancelled
                                                // stays up for the whole copy and is dismissed in
                                                // the finally block.
                                                final ProgressDialog progressDialog = ProgressDialog.show(activity, activity.getString(R.string.alert_installing), activity.getString(R.string.alert_migrating), false, false);
                                                // The copy runs on its own thread so the UI thread
                                                // is not blocked. UI work from this thread is posted
                                                // back with runOnUiThread.
                                                Thread th = new Thread(() -> {
                                                    // copy
                                                    try {
                                                        String pcdb = oldDownloadDir;
                                                        final java.io.File _toBeCopied = new java.io.File(pcdb);
                                                        // A folder is moved only when the old path differs
                                                        // from the new one, ignoring case, and the old
                                                        // folder exists. Copy comes before delete, so the
                                                        // old folder is removed only after its copy returns
                                                        // normally.
                                                        if (pcdb.equalsIgnoreCase(AppConfig.downloadDir) == false
                                                                && _toBeCopied.exists()) {
                                                            FileUtils.copy(_toBeCopied, new java.io.File(AppConfig.downloadDir));
                                                            FileUtils.delete(_toBeCopied);
                                                        }
                                                        // The cover folder is handled the same way after the
                                                        // download folder. An exception in the download step
                                                        // skips this step entirely.
                                                        java.io.File _toBeCopied2 = new java.io.File(oldCoverDir);
                                                        if (oldCoverDir.equalsIgnoreCase(AppConfig.coverDir) == false
                                                                && _toBeCopied2.exists()) {
                                                            FileUtils.copy(_toBeCopied2, new java.io.File(AppConfig.coverDir));
                                                            FileUtils.delete(_toBeCopied2);
                                                        }
                                                    } catch (final Exception e) {
                                                        // The toast is posted to the UI thread and shown
                                                        // only when the exception has a message. The trace
                                                        // is printed in every case.
                                                        activity.runOnUiThread(() -> {
                                                                if (e.getLocalizedMessage() != null)
                                                                Toast.makeText(activity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                        });
                                                        e.printStackTrace();
                                                    } finally {
                                                        // Runs after success or failure: it closes the
                                                        // progress dialog, reloads the host and records the
                                                        // new index so later callbacks for it are ignored.
                                                        activity.runOnUiThread(() -> {
                                                            progressDialog.dismiss();
                                                            // refresh
                                                            host.reload();
                                                            selectedPosition = position;
                                                        });
                                                    }

                                                });
                                                th.start();
                                            }
                                    );
                                    // Declining migration leaves the files in the old folders,
                                    // while AppConfig already points at the new paths; the host
                                    // reloads and the new index is recorded.
                                    al.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.alert_cancel),
                                            (DialogInterface dialog, int which) -> {
                                                dialog.dismiss();
                                                AppConfig.getInstance().getActivity(activity).runOnUiThread(() -> {
                                                    host.reload();
                                                    selectedPosition = position;
                                                });

                                            }
                                    );
                                    al.show();

                                } else
                                    AppConfig.getInstance().getActivity(activity).runOnUiThread(host::reload);
                            }

                            // Nothing happens when the selection is cleared.
                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        }
                );
            }
            /// THEME
            if (item.icon == R.drawable.im_theme) {
                // Theme row. The listener is cleared before the adapter and selection are set, so
                // a listener left on a recycled holder is not run by this setup.
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);
                // The display order is theme1, theme3, theme2, theme5, theme6. The spinner
                // position itself is stored as the theme index, so index 1 is the entry labelled
                // theme3.
                final String[] values = {activity.getString(R.string.theme1), activity.getString(R.string.theme3), activity.getString(R.string.theme2), activity.getString(R.string.theme5), activity.getString(R.string.theme6)};
                ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_layout, values);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);
                ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                // Pre-selects the stored index. The new listener is attached only after this.
                holder.spinner.setSelection(AppConfig.getInstance().getThemeIndex(activity), false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                        YoYo.with(Techniques.Tada).duration(500).playOn(view);
                        // The chosen position is stored on every callback, including one for the
                        // entry already selected.
                        AppConfig.getInstance().setThemeIndex(activity, position);
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }
            /// LAYOUT
            if (item.icon == R.drawable.im_layout) {
                // Layout row: the names come from AppConfig.getLayoutNames, and the spinner
                // position is the stored layout index.
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);
                String[] values = AppConfig.getLayoutNames(activity);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.spinner_layout, values);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(adapter);
                ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                holder.spinner.setSelection(AppConfig.getInstance().getLayoutIndex(activity) ,false);
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                        YoYo.with(Techniques.Tada).duration(500).playOn(view);
                        // Acts only when the index actually changes. It stores the index, applies
                        // the stored value, sets AppConfig.startScreen to 5 and recreates the
                        // current activity so the layout takes effect.
                        if(AppConfig.getInstance().getLayoutIndex(activity) != position) {
                            AppConfig.getInstance().setLayoutIndex(activity, position);
                            // The index is read back from storage rather than taken from position,
                            // so what gets applied is what was saved.
                            AppConfig.applyLayout(activity, AppConfig.getInstance().getLayoutIndex(activity));
                            AppConfig.startScreen = 5;
                            AppConfig.getInstance().getCurrentActivity().recreate();
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
            }
            // Checkbox row: the box is placed to the right of the title and shows the stored
            // setting. Each change is saved through setSettingChecked.
            if (item.icon == R.drawable.ic_subtitles) {
                ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.cb_menu);
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(AppConfig.getInstance().isSettingChecked(activity));
                holder.checkBox.setOnCheckedChangeListener((button, isChecked) -> {
                    YoYo.with(Techniques.Tada).duration(500).playOn(button);
                    AppConfig.getInstance().setSettingChecked(activity, isChecked);
                });
            }

            /// ORIENTATION
            if (item.icon == R.drawable.menu_ic_screen_rotation) {
                ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.orientation);
                int curact = AppConfig.getInstance().getOrientation(activity);
                // The stored value goes straight to setRequestedOrientation, so it is an
                // ActivityInfo screen-orientation constant. Any other value is shown
                // as the portrait button.
                if(curact == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                    holder.radioGroup.check(R.id.landscape);
                else if(curact == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                    holder.radioGroup.check(R.id.landscape2);
                else
                    holder.radioGroup.check(R.id.portrait);
                // Only after the button matching the stored value is checked does the group get
                // its listener.
                holder.radioGroup.setVisibility(View.VISIBLE);
                holder.radioGroup.setOnCheckedChangeListener((RadioGroup group, int checkedId) -> {
                    YoYo.with(Techniques.Tada).duration(500).playOn(group);
                    // The portrait button stores SCREEN_ORIENTATION_SENSOR, which lets the sensor
                    // choose any orientation, not a fixed portrait value.
                    if(checkedId == R.id.landscape){
                        AppConfig.getInstance().setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }else if(checkedId == R.id.landscape2){
                        AppConfig.getInstance().setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    }else if(checkedId == R.id.portrait){
                        AppConfig.getInstance().setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                    // The stored value is read back and applied at once. A checkedId that matches
                    // no button stores nothing and just reapplies the current value.
                    activity.setRequestedOrientation(AppConfig.getInstance().getOrientation(activity));
                });
            }
            /// NOTIFICATIONS
            if (item.icon == R.drawable.ic_launcher_round) {
                ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.cb_menu);
                // Notifications row: the box shows the stored flag, and toggling it schedules or
                // cancels background checks.
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.checkBox.setChecked(AppConfig.getInstance().isNotificationEnabled(activity));
                holder.checkBox.setOnCheckedChangeListener((button, IsChecked) -> {
                    YoYo.with(Techniques.Tada).duration(500).playOn(button);
                    if (IsChecked) {
                            // Scheduling and cancelling use the same API test, greater than N_MR1. A
                            // cancel therefore reaches the same mechanism that scheduled the work.
                            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                                ScraperHelper.getInstance().scheduleSync(activity);
                            else
                                NotificationEventReceiver.scheduleAlarm(activity);
                    } else {
                        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                            ScraperHelper.getInstance().cancelSync(activity);
                        else
                            NotificationEventReceiver.cancelAlarm(activity);
                    }
                    // The flag is saved after the schedule or cancel call, with the same boolean
                    // the box reports.
                    AppConfig.getInstance().setNotificationEnabled(activity, IsChecked);
                });
            }
            // Link row: the extra button and the whole row both open AppConfig.linkUrl. Any
            // exception from parsing the URL or starting the activity is caught and printed.
            if (item.icon == R.drawable.pusicon) {
                holder.button.setVisibility(View.VISIBLE);
                holder.button.setOnClickListener((View view2) -> {
                        YoYo.with(Techniques.Tada).duration(500).playOn(view2);
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.linkUrl)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                });
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.linkUrl)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
            /// FEEDBACK
            if (item.icon == R.drawable.im_mail) {
                // Feedback row: ACTION_SENDTO with a mailto URI limits the chooser to email apps.
                // The subject includes the stored source name, or an empty string if none is
                // stored, plus a fixed version label.
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);
                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
                    i.putExtra(Intent.EXTRA_SUBJECT, "[CalbeNo-Android][" + activity.getSharedPreferences("RootInfo",Context.MODE_PRIVATE).getString("ANIME-SOURCE-NAME", "") + "] v2.6.5");
                    activity.startActivity(Intent.createChooser(i, "Choose an Email client :"));
                });
            }
            // Social row: opens a fixed page, and any failure to start it is printed.
            if (item.icon == R.drawable.im_facebook) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://social.example/fanpage")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
            // For the two checkbox rows, tapping anywhere on the row goes through performClick, so
            // a row tap and a box tap reach the same change listener.
            if (item.icon == R.drawable.ic_subtitles || item.icon == R.drawable.ic_launcher_round) {
                holder.itemView.setOnClickListener((View v) -> holder.checkBox.performClick());
            }

        }catch (Exception ex){
            // Any exception stops the remaining setup for this row only; it is printed and binding
            // continues below.
            ex.printStackTrace();
        }

        // In TV mode, focus turns the row light gray and losing focus turns it white. This runs
        // after the try block, so it is applied even when an earlier step threw.
        if(AppConfig.isTvMode()){
            holder.itemView.setOnFocusChangeListener((View v, boolean hasFocus) ->{
                if(hasFocus)
                v.setBackgroundColor(Color.LTGRAY);
                else
                v.setBackgroundColor(Color.WHITE);
            });
        }

    }

    /**
     * Inflates layoutRes with attachToRoot false, since RecyclerView attaches the view itself.
     * viewType is ignored because every row uses the same layout.
     */
    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new ItemViewHolder(activity, view);
    }

    /**
     * Counts the shared list, divider entries included.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }
}
