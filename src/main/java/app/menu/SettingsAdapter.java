/*
 * Builds the rows of a settings menu in a RecyclerView and picks each row's widgets and click
 * behaviour by the row's icon resource. onCreateViewHolder inflates the layout passed to the
 * constructor into an ItemViewHolder. onBindViewHolder first hides or shows the shared widgets,
 * then attaches listeners that open intents and dialogs or write settings through AppConfig. The
 * adapter edits entries of the list it was given (subtitle, value) and calls notifyItemChanged,
 * and it calls back into the HomeActivity host to rebuild the menu or open other screens.
 * selectedPosition carries the source spinner's current index from binding to its listener, so
 * picking the same entry again does nothing.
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

import com.calbeno.Root;
import com.calbeno.SourceList;
import com.calbeno.AppConfig;
import com.calbeno.ru.activity.HomeActivity;
import com.calbeno.ru.common.NotificationScheduler;
import com.calbeno.ru.notifications.NotificationEventReceiver;
import com.calbeno.R;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Rows have no view types: every row uses one layout, and item.icon alone decides which widgets
 * are shown and which listeners are set, with 0 meaning a separator.
 */
public class SettingsAdapter extends RecyclerView.Adapter<ItemViewHolder> {

    /**
     * Receives callbacks to open home or feedback and to rebuild the whole menu after a source
     * change.
     */
    private HomeActivity host;
    /**
     * Used for every dialog, intent launch, string lookup and preference read or write in the
     * listeners.
     */
    private Activity activity;
    /**
     * The caller's own list, not a copy: subtitle and value changes made here are seen by whoever
     * built it.
     */
    private List<MenuItem2> items;
    /**
     * Layout resource inflated for every row in onCreateViewHolder.
     */
    private int layoutId;
    /**
     * Index of the source spinner entry that is currently in effect; set on bind and updated only
     * after a switch has been handled.
     */
    private  int selectedPosition = 0;

    /**
     * Stores the references only; nothing is bound until the RecyclerView asks for rows.
     */
    public SettingsAdapter(
            HomeActivity host,
            Activity context,
            final int layoutId,
            List<MenuItem2> items) {
        this.activity = context;
        this.host = host;
        this.layoutId = layoutId;
        this.items = items;
    }

    @Override
    public void onBindViewHolder(@NonNull final ItemViewHolder holder, final int position) {
        // A position past the end of the list leaves the holder exactly as it was last bound.
        if (position >= items.size()) {
            return;
        }

        MenuItem2 item = items.get(position);
        // A null entry is skipped the same way, without clearing the recycled holder.
        if (item == null) {
            return;
        }
        // Any exception thrown while binding is printed and the remaining blocks are skipped, but
        // the TV focus listener after this try is still set.
        try {

            // an icon of 0 marks a separator row
            if (item.icon == 0) {
                // A separator row shows only its background drawable, and GONE lets it collapse to
                // that drawable's height.
                holder.itemView.setBackgroundResource(R.drawable.settings_separator);
                holder.icon.setVisibility(View.GONE);
                holder.title.setVisibility(View.GONE);
                holder.subtitle.setVisibility(View.GONE);
                holder.value.setVisibility(View.GONE);
                holder.radioGroup.setVisibility(View.GONE);
                holder.toggle.setVisibility(View.GONE);
                holder.extraButton.setVisibility(View.GONE);
                holder.spinner.setVisibility(View.GONE);
            } else {
                // The optional widgets are set INVISIBLE rather than GONE so they keep their
                // layout space; the blocks below make visible only the ones their row needs.
                holder.itemView.setBackgroundColor(Color.WHITE);
                holder.icon.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.VISIBLE);
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(item.icon);
                holder.title.setText(item.title);
                holder.subtitle.setText(item.subtitle);

                holder.value.setVisibility(View.INVISIBLE);
                holder.radioGroup.setVisibility(View.INVISIBLE);
                holder.toggle.setVisibility(View.INVISIBLE);
                holder.extraButton.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);
            }

            // promoted companion app: open its web link or launch / install it
            if (item.icon == R.drawable.ic_companion_app) {
                // The promoted row gets a fixed light background so it stands out from the white
                // rows.
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);

                    // Default target package, used unless a stored promo config names another one.
                    String mpackage = "com.mangaworld.appworld5";
                    // The config is looked up under the promo prefix joined with the default
                    // package name and is expected to hold a JSON object.
                    String promoConfig = AppConfig.readConfig(AppConfig.promoConfigPrefix + mpackage);
                    boolean launchApp = true;

                    // getString throws when a key is absent, and the catch just prints. For
                    // example, if the JSON has "package" but no "weblink", mpackage has already
                    // been replaced, launchApp stays true, and the configured package is launched
                    // or looked up in the store.
                    if (!AppConfig.isEmpty(promoConfig)) {
                        try {
                            JSONObject object = new JSONObject(promoConfig);
                            mpackage = object.getString("package");
                            String weblink = object.getString("weblink");

                            // A non-empty weblink is opened in a browser instead, and the launch
                            // or install step below is skipped.
                            if (!AppConfig.isEmpty(weblink)) {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(weblink)));
                                launchApp = false;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    if (launchApp) {
                        try {


                            // getLaunchIntentForPackage returns null when the package is not
                            // installed or has no launcher activity; either case is sent to the
                            // store.
                            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(mpackage);
                            if (intent == null) {
                                //not installed
                                try {
                                    // The market scheme opens the Play Store app; when no app
                                    // handles it, the same page is opened through the web URL in
                                    // the catch.
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + mpackage)));
                                } catch (android.content.ActivityNotFoundException anfe) {


                                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=" + mpackage)));
                                }
                            } else {
                                activity.startActivity(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            // The false argument is passed through to the host's openHome unchanged.
            if (item.icon == R.drawable.ic_home) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);
                    host.openHome(false);
                });
            }

            // forget the chosen source and restart from the root screen
            if (item.icon == R.drawable.ic_launcher) {
                // Leaving the current source is confirmed in a dialog first; only the positive
                // button changes anything.
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);

                    final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                    alertDialog.setMessage(activity.getString(R.string.exit_question));
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Deletes the stored ANIME-SOURCE value from the RootInfo preferences,
                            // so the Root activity started next has no stored source to resume.
                            SharedPreferences appinfo = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
                            appinfo.edit().remove("ANIME-SOURCE").apply();

                            // CLEAR_TASK with NEW_TASK drops every activity in the current task,
                            // so Root becomes the only screen and Back cannot return here;
                            // finish() also ends this activity directly.
                            Intent intent = new Intent(activity, Root.class)
                                    .addFlags(
                                            Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                    );
                            activity.startActivity(intent);
                            activity.finish();

                        }
                    });

                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                });
            }

            // blocked genres: unchecking an entry unblocks it
            if (item.icon == R.drawable.ic_blocked_genres) {
                holder.itemView.setOnClickListener(v -> {
                    // Lists every blocked genre with a checkbox. Unchecking an entry and
                    // confirming removes it from the block list; nothing can be added here.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getString(R.string.block_list));

                    // A sorted array of the stored BLOCK list; checks[i] belongs to all_genres[i],
                    // and every entry starts checked.
                    final String[] all_genres = AppConfig.getInstance().getStorage(activity).getList("BLOCK").toArray(new String[]{});
                    Arrays.sort(all_genres);
                    final boolean[] checks = new boolean[all_genres.length];
                    Arrays.fill(checks, true);
                    // Only the local checks array changes while the dialog is open; storage is
                    // written on OK.
                    builder.setMultiChoiceItems(all_genres, checks, (dialog, which, isChecked) -> {
                        checks[which] = isChecked;
                    });

                    builder.setPositiveButton("OK", (dialogInterface, which) -> {
                        //unblocking genres
                        ArrayList<String> blocked_genres = AppConfig.getInstance().getStorage(activity).getList("BLOCK");
                        for (int j = 0; j < checks.length; j++) {
                            if (!checks[j]) {
                                blocked_genres.remove(all_genres[j]);
                            }
                        }
                        AppConfig.getInstance().getStorage(activity).putList("BLOCK", blocked_genres);
                        // The count is written into the list entry at index 12, while the row that
                        // is rebound is the one at this binding's position.
                        items.get(12).subtitle = blocked_genres.size() + "";
                        notifyItemChanged(position);
                    });
                    builder.setNegativeButton("Cancel", (dialog, id) -> dialog.dismiss());
                    builder.create().show();
                });
            }

            // open the store page of this app
            if (item.icon == R.drawable.ic_store_page) {
                // Opens a store page for this app's own package, chosen by where AppConfig reports
                // the app came from.
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);

                    final String appPackageName = activity.getPackageName();

                    // Apps from the Play Store get the market-scheme page with a web fallback;
                    // otherwise a fixed web store page is opened and a failure is only printed.
                    if (AppConfig.isFromPlayStore(appPackageName)) {

                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + appPackageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    } else {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://demo-store.en.aptoide.com/?store_name=demo-store")));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            // share the installed APK, or just a text link if that fails
            if (item.icon == R.drawable.ic_share_app) {
                // Sends the installed APK file itself through the share chooser; any exception on
                // the way falls back to sharing a plain text link.
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);
                    try {
                        // sourceDir is the path of this app's installed APK, which is the file
                        // that gets attached.
                        String filepath = activity.getApplicationInfo().sourceDir;

                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("application/vnd.android.package-archive");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://demo-site.example");

                        // From Android N on, putting a file URI in an intent throws
                        // FileUriExposedException, so a content URI from FileProvider is used. The
                        // authority string must match a provider declared in the manifest,
                        // otherwise getUriForFile throws and the text fallback runs.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "com.calbeno.appworld4.provider", new File(filepath)));
                        } else {
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filepath)));
                        }
                        // Lets the app the user picks read the content URI for this one share.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        activity.startActivity(Intent.createChooser(intent, "Share app via"));
                    } catch (Exception e) {
                        // Fallback share with the same subject and text but no attachment.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Anime World - Best Anime App");
                        intent.putExtra(Intent.EXTRA_TEXT, "Download latest version at link: https://demo-site.example");
                        activity.startActivity(Intent.createChooser(intent, "Share app via"));
                    }
                });
            }

            // other apps by the same publisher
            if (item.icon == R.drawable.ic_other_apps) {
                // Searches the store by publisher, trying the store app first and then the web
                // page.
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Demo+Publisher")));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=pub:Demo+Publisher")));
                    }
                });
            }

            // While feedback is disabled, this block sets no click listener for the feedback row.
            if (item.icon == R.drawable.ic_feedback && !AppConfig.feedbackDisabled) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);
                    this.host.openFeedback();
                });
            }

            // The disclaimer dialog itself is built by AppConfig.showDisclaimer.
            if (item.icon == R.drawable.ic_disclaimer) {
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);
                    AppConfig.getInstance().showDisclaimer(activity);
                });
            }

            // source selection; switching may move the downloaded files to the new location
            if (item.icon == R.drawable.ic_source_select) {
                // Shows the source picker. The spinner's entries are the known source names, plus
                // the current source's name when it is not among them.
                holder.value.setText(item.value);
                holder.value.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);


                // The source list is loaded on demand the first time an empty list is bound.
                if (AppConfig.sources.size() == 0) {
                    AppConfig.sources = SourceList.load(activity);
                }
                String[] sourceNames = new String[AppConfig.sources.size()];
                int i  = 0;
                int index = -1;
                // The current source name is matched by exact text; if names repeat, the last
                // match wins.
                String source_name = AppConfig.getSourceName(activity, true);
                for(SourceList.PackageEntry pk : AppConfig.sources) {
                    sourceNames[i] = pk.getName();
                    if(source_name != null && source_name.contentEquals(sourceNames[i])) {
                        index = i;
                    }
                    i++;
                }


                // the current source is not in the list: append it and select it
                if(index == -1 && source_name != null) {
                    String[] temp = sourceNames;
                    sourceNames = new String[temp.length + 1];
                    for (i = 0; i < temp.length; i++) {
                        sourceNames[i] = temp[i];
                    }
                    sourceNames[i] = source_name;
                    index = i;
                }

                // With no current name and no match, the first source is shown.
                if(index < 0) {
                    index = 0;
                }

                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>
                                                                    (activity, R.layout.settings_spinner_item, sourceNames);

                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                holder.spinner.setAdapter(spinnerArrayAdapter);
                ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                // selectedPosition is set to the shown index before the listener is attached, so
                // the spinner's first callback for that same index returns at once and triggers no
                // switch.
                holder.spinner.setSelection(index, false);
                selectedPosition = index;

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                        // Re-selecting the entry already in effect is ignored.
                        if(position == selectedPosition) {
                            return;
                        }

                        // The old folders are captured before setSource and the two assignments
                        // below replace them, because the move step needs both the old and the new
                        // paths.
                        final String old_source = AppConfig.downloadDir;
                        final String old_rec = AppConfig.recentDir;
                        // Only real entries of AppConfig.sources can be switched to; the appended
                        // current-name entry and any other index go to the else branch.
                        if(position < AppConfig.sources.size() && position >= 0) {
                            SourceList.PackageEntry pk = AppConfig.sources.get(position);

                            // A disabled source is refused with a warning. Nothing is saved, and
                            // the row at index 10 is rebound.
                            if(pk.disabled) {
                                final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                                alertDialog.setMessage(activity.getString(R.string.warn_lock_source));
                                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dialog, which) -> {
                                    dialog.dismiss();
                                });
                                alertDialog.show();
                                notifyItemChanged(10);
                                return;
                            }

                            // The new source is saved first, then both folders are rebuilt under
                            // the source's root with the app name and the fixed download and
                            // recent folder names.
                            AppConfig.setSource(activity, pk);
                            AppConfig.downloadDir = AppConfig.getInstance().buildPath(pk.root, activity.getString(R.string.app_name), "AnimeRussian_DL");
                            AppConfig.recentDir =  AppConfig.getInstance().buildPath(pk.root, activity.getString(R.string.app_name), "AnimeRussian_CV");

                            // When the row at index 9 has a subtitle starting with "0", no move is
                            // offered and the menu is just rebuilt. Any other subtitle asks
                            // whether to move the files.
                            if (!items.get(9).subtitle.startsWith("0")) {
                                final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                                alertDialog.setMessage(activity.getString(R.string.ask_change_folder));
                                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.yes), (dialog, which) -> {
                                    dialog.dismiss();
                                    // The size of the old download folder, or 0 when it is
                                    // missing, is checked against free space before anything is
                                    // copied.
                                    final File anime = new File(old_source);
                                    long sz = anime.exists() ? FileUtils.sizeOf(anime) : 0;

                                    // Too little space shows an alert and then rebuilds the menu;
                                    // no files are moved and selectedPosition keeps its old value.
                                    if(!AppConfig.getInstance().hasFreeSpace(sz)) {
                                        activity.runOnUiThread(() -> {
                                            AlertDialog al = new AlertDialog.Builder(activity).create();
                                            al.setTitle(activity.getString(R.string.not_enough_space_title));
                                            al.setMessage(activity.getString(R.string.not_enough_space));
                                            al.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (dialogI, wh) -> {
                                                dialogI.dismiss();
                                                activity.runOnUiThread(host::refreshMenu);
                                            });
                                            al.show();
                                        });
                                        return;
                                    }

                                    // The progress dialog can't be cancelled and stays up until
                                    // the finally block of the copy thread dismisses it.
                                    final ProgressDialog progress = ProgressDialog.show(activity, activity.getString(R.string.change_folder_files),
                                            activity.getString(R.string.please_wait),  false, false);

                                    // The copy runs off the UI thread. Each folder is copied and
                                    // then deleted, and only when its old path differs from the
                                    // new one ignoring case and still exists. Because the delete
                                    // comes after the copy, an exception thrown during the copy
                                    // skips the delete and leaves the originals in place.
                                    new Thread(() -> {
                                        try {
                                            final File sourceDir = new File(old_source);

                                            if (!old_source.equalsIgnoreCase(AppConfig.downloadDir) && sourceDir.exists()) {
                                                FileUtils.copy(sourceDir,new File(AppConfig.downloadDir));
                                                FileUtils.delete(sourceDir);
                                            }
                                            final File recent = new File(old_rec);
                                            if (!old_rec.equalsIgnoreCase(AppConfig.recentDir) && recent.exists()) {
                                                FileUtils.copy(recent, new File(AppConfig.recentDir));
                                                FileUtils.delete(recent);
                                            }
                                        } catch (Exception e) {
                                            // Toasts must be shown on the UI thread; an exception
                                            // with no message is only printed.
                                            activity.runOnUiThread(() -> {
                                                if(e.getLocalizedMessage() != null) {
                                                    Toast.makeText(activity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                                }
                                            });
                                            e.printStackTrace();
                                        } finally {
                                            // Runs after success or failure. On the UI thread it
                                            // closes the progress dialog, rebuilds the menu and
                                            // records the new index as the one in effect.
                                            activity.runOnUiThread(() -> {
                                                progress.dismiss();
                                                host.refreshMenu();
                                                selectedPosition = position;
                                            });
                                        }

                                    }).start();

                                });

                                // Declining the move leaves the files where they are, but the new
                                // source and folders set above stay in effect; the menu is rebuilt
                                // and the new index recorded.
                                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel), (dialog, which) -> {
                                    dialog.dismiss();
                                    AppConfig.getInstance().getActivity(activity).runOnUiThread(() -> {
                                        host.refreshMenu();
                                        selectedPosition = position;
                                    });
                                });

                                alertDialog.show();
                            } else {
                                // No files to move: the menu is rebuilt and selectedPosition is
                                // left unchanged here.
                                AppConfig.getInstance().getActivity(activity).runOnUiThread(host::refreshMenu);
                            }

                        } else {
                            // Writes the notice into the value of the entry at index 10 and
                            // rebinds that row.
                            items.get(10).value = "Not Available!";
                            notifyItemChanged(10);
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }

                });
            }


            // cache size
            if (item.icon == R.drawable.ic_cache_size) {
                // The listener left from this holder's previous binding is cleared first, so
                // setAdapter and setSelection below cannot fire it.
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);

                // The entry order is the stored cache-size index: 0 is 100 MB and 4 is unlimited,
                // and getCacheSize must return an index in 0..4.
                String[] spinnerItemList = {
                        activity.getString(R.string.cache_size_100mb),
                        activity.getString(R.string.cache_size_250mb),
                        activity.getString(R.string.cache_size_500mb),
                        activity.getString(R.string.cache_size_1gb),
                        activity.getString(R.string.cache_size_unlimited)
                };

                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(activity,
                        R.layout.settings_spinner_item, spinnerItemList);

                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                holder.spinner.setAdapter(spinnerArrayAdapter);


                ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                // Passing false selects without animation; the listener is only attached
                // afterwards.
                holder.spinner.setSelection(AppConfig.getInstance().getCacheSize(activity), false);

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                        YoYo.with(Techniques.Tada).duration(500).playOn(selectedItemView);

                        // Every selection is written, including the spinner's first callback for
                        // the entry it already shows, which only rewrites the same index.
                        AppConfig.getInstance().setCacheSize(activity, position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }

                });
            }


            // theme; changing it recreates the current activity
            if (item.icon == R.drawable.ic_theme) {
                // As with the cache spinner, the stale listener is cleared before the adapter and
                // selection are changed.
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);


                // The spinner positions are theme indices, matching what getTheme returns and
                // setTheme stores.
                String[] themes = AppConfig.getThemeNames(activity);

                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(activity,
                        R.layout.settings_spinner_item, themes);

                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                holder.spinner.setAdapter(spinnerArrayAdapter);


                ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.spinner);
                holder.spinner.setSelection(AppConfig.getInstance().getTheme(activity), false);

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                        YoYo.with(Techniques.Tada).duration(500).playOn(selectedItemView);
                        // The comparison keeps the spinner's first callback, which reports the
                        // stored theme, from recreating the activity over and over.
                        if (AppConfig.getInstance().getTheme(activity) != position) {
                            AppConfig.getInstance().setTheme(activity, position);
                            // The theme is saved and applied before recreate, so the rebuilt
                            // activity starts with the new theme.
                            AppConfig.applyTheme(activity, AppConfig.getInstance().getTheme(activity));
                            AppConfig.pendingMenuItem = 5;

                            // Recreates the activity AppConfig reports as current, which need not
                            // be this adapter's activity field.
                            AppConfig.getInstance().getCurrentActivity().recreate();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parentView) {
                    }

                });
            }

            // Subtitles row: a toggle at the right edge, with the title laid out left of it, that
            // saves the subtitles setting each time it changes.
            if (item.icon == R.drawable.ic_subtitles) {
                ((RelativeLayout.LayoutParams) holder.title.getLayoutParams())
                        .addRule(RelativeLayout.LEFT_OF, R.id.toggleButton);

                holder.toggle.setVisibility(View.VISIBLE);
                holder.toggle.setChecked(AppConfig.getInstance().isSubsEnabled(activity));

                holder.toggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Tada).duration(500).playOn(buttonView);
                    AppConfig.getInstance().setSubsEnabled(activity, isChecked);
                });
            }

            // Screen-orientation
            if (item.icon == R.drawable.ic_screen_orientation_mode) {
                ((RelativeLayout.LayoutParams) holder.title.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.radio_group);

                // The stored orientation is mapped to a radio button; any value other than the two
                // sensor-locked ones shows as auto.
                switch (AppConfig.getInstance().getOrientation(activity)) {
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                        holder.radioGroup.check(R.id.pref_screen_orientation_portrait);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                        holder.radioGroup.check(R.id.pref_screen_orientation_landscape);
                        break;
                    default:
                        holder.radioGroup.check(R.id.pref_screen_orientation_auto);
                }

                holder.radioGroup.setVisibility(View.VISIBLE);
                // Each change is saved and then applied at once to this activity.
                holder.radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                    YoYo.with(Techniques.Tada).duration(500).playOn(group);

                    if (checkedId == R.id.pref_screen_orientation_portrait) {
                        AppConfig.getInstance().setOrientation(
                                activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    } else if (checkedId == R.id.pref_screen_orientation_landscape) {
                        AppConfig.getInstance().setOrientation(
                                activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    } else if (checkedId == R.id.pref_screen_orientation_auto) {
                        AppConfig.getInstance().setOrientation(
                                activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                    // The value is read back from storage rather than taken from the branch, so an
                    // unknown checkedId re-applies the previous setting.
                    activity.setRequestedOrientation(AppConfig.getInstance().getOrientation(activity));
                });
            }
            // end of Screen-orientation

            // Daily-notification
            if (item.icon == R.drawable.ic_daily_notification) {
                ((RelativeLayout.LayoutParams) holder.title.getLayoutParams())
                        .addRule(RelativeLayout.LEFT_OF, R.id.toggleButton);

                // Daily notification row: the toggle shows the saved setting and switches the
                // scheduling on or off.
                holder.toggle.setVisibility(View.VISIBLE);
                holder.toggle.setChecked(AppConfig.getInstance().isNotificationEnabled(activity));

                holder.toggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    YoYo.with(Techniques.Tada).duration(500).playOn(buttonView);

                    if (isChecked) {
                        // Above API 25 (N_MR1) the job goes through NotificationScheduler, and on
                        // older versions through an alarm from NotificationEventReceiver;
                        // cancelling uses the same split, so each mechanism only undoes what it
                        // set up.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            NotificationScheduler.getInstance().schedule(activity);
                        } else {
                            NotificationEventReceiver.startAlarm(activity);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                            NotificationScheduler.getInstance().cancel(activity);
                        } else {
                            NotificationEventReceiver.cancelAlarm(activity);
                        }
                    }

                    // The setting is saved after scheduling, for both on and off.
                    AppConfig.getInstance().setNotificationEnabled(activity, isChecked);
                });
            }
            // end of Daily-notification

            // both the row and its extra button open the website
            if (item.icon == R.drawable.ic_website) {
                // The extra button is shown only on this row; it and the row itself open
                // AppConfig.websiteUrl, and a failure to open it is only printed.
                holder.extraButton.setVisibility(View.VISIBLE);
                holder.extraButton.setOnClickListener(v -> {
                    YoYo.with(Techniques.Tada).duration(500).playOn(v);
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.websiteUrl)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.websiteUrl)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }


            // contact by e-mail
            if (item.icon == R.drawable.ic_contact_mail) {
                // Opens a mail composer addressed to the support mailbox through the chooser.
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto", "support@demo-site.example", null));

                    SharedPreferences appinfo = activity
                            .getSharedPreferences("RootInfo", Context.MODE_PRIVATE);

                    // The subject carries the stored source name from RootInfo, or an empty pair
                    // of brackets when none is saved.
                    intent.putExtra(Intent.EXTRA_SUBJECT, "[CalbeNo-Android]" + "[" +
                            appinfo.getString("ANIME-SOURCE-NAME", "") + "] v2.6.5");
                    activity.startActivity(Intent.createChooser(intent, "Choose an Email client :"));
                });
            }

            if (item.icon == R.drawable.ic_facebook_page) {
                // Opens a fixed web page in a browser; a failure is only printed.
                holder.itemView.setOnClickListener(v -> {
                    YoYo.with(Techniques.Wave).duration(500).playOn(v);
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://facebook.com/demo.page")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }

            // This check runs after the toggle blocks, so tapping anywhere on these rows calls
            // performClick on the toggle, which flips it and fires the listener set above.
            if (item.icon == R.drawable.ic_subtitles || item.icon == R.drawable.ic_daily_notification) {
                holder.itemView.setOnClickListener(v -> holder.toggle.performClick());
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        // On TV the rows are moved through by focus, not touch, so focus is shown by turning the
        // row light grey and back to white. This is set outside the try, so it still happens when
        // binding threw.
        if(AppConfig.isTvDevice()) {
            holder.itemView.setOnFocusChangeListener((v, focused) -> {
                if (focused) {
                    v.setBackgroundColor(Color.LTGRAY);
                } else {
                    v.setBackgroundColor(Color.WHITE);
                }
            });
        }

    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent for layout params but attachToRoot false, since the
        // RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(
                        layoutId,
                        parent,
                        false);

        // The holder also gets the activity for its own setup.
        return new ItemViewHolder(activity, view);
    }

    @Override
    public int getItemCount() {
        // Counts every entry, separators and null entries included; onBindViewHolder skips null
        // entries without binding them.
        return items.size();
    }
}
