/*
 * Binds a list of menu rows into a RecyclerView, where each row's icon resource id decides both
 * how the row looks and what tapping or changing it does. onCreateViewHolder inflates the layout
 * passed to the constructor. onBindViewHolder first resets the row to either a separator or a
 * plain white row, then tests every icon branch in turn, so the matching branch shows its extra
 * widget and attaches its listeners. Actions go out through Android intents, dialogs, the
 * MainController callback and the static AppConfig state. The item list is shared with the caller
 * by reference, and some listeners edit the rows at fixed indexes 9, 10 and 12 and then ask the
 * adapter to redraw them.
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
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.Root;
import com.calbeno.SourceList;
import com.calbeno.AppConfig;
import com.calbeno.fr.activity.MainController;
import com.calbeno.fr.common.NotificationScheduler;
import com.calbeno.fr.notifications.NotificationEventReceiver;
import com.calbeno.R;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class MenuAdapter2 extends RecyclerView.Adapter<ItemViewHolder> {

    /**
     * Receives menu-level requests from the rows: hiding the menu, opening the drawer, and
     * refreshing after a source change.
     */
    private MainController callback;
    /**
     * Context for dialogs, intents, preferences and string resources; it is also finished when the
     * source is reset.
     */
    private Activity activity;
    /**
     * Layout resource inflated for every row; it must contain the views ItemViewHolder looks up,
     * such as the spinner, toggle, radio group and link.
     */
    private int layoutId;
    /**
     * Index of the source spinner entry last accepted. The spinner listener compares against it to
     * ignore a callback for the entry already in use, including the callback caused by setting the
     * initial selection.
     */
    private int selectedPosition = 0;
    /**
     * The caller's list, kept by reference with no copy, so subtitle and detail edits made here
     * are visible to the caller and the other way round.
     */
    private List<MenuItem2> items;

    public MenuAdapter2(MainController callback,Activity activity, int layoutId, List<MenuItem2> data) {
        this.activity = activity;
        this.callback=callback;
        this.layoutId = layoutId;
        this.items = data;
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, final int position) {

        // A position past the end binds nothing, so the recycled view keeps whatever it showed
        // before.
        if(position>=items.size())
            return;

        MenuItem2 item = items.get(position);

        // A null item is skipped the same way and leaves the view unchanged.
        if(item==null)
            return;
        // All binding runs inside one try, so a failure in any branch is printed and the focus
        // setup below still runs.
        try {

            // An icon of 0 marks a separator row: it gets the separator background and every child
            // is hidden with GONE, so the children take no space.
            if (item.icon == 0) {

                holder.itemView.setBackgroundResource(R.drawable.menu_separator);
                holder.icon.setVisibility(View.GONE);
                holder.title.setVisibility(View.GONE);
                holder.subtitle.setVisibility(View.GONE);
                holder.detail.setVisibility(View.GONE);
                holder.radioGroup.setVisibility(View.GONE);
                holder.toggle.setVisibility(View.GONE);
                holder.link.setVisibility(View.GONE);
                holder.spinner.setVisibility(View.GONE);

            }
            else {

                // Normal rows go back to white and show icon, title and subtitle. The optional
                // widgets are set to INVISIBLE rather than GONE, so they keep their layout space
                // until a branch below shows one of them.
                holder.itemView.setBackgroundColor(Color.WHITE);
                holder.icon.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.VISIBLE);
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.icon.setImageResource(item.icon);
                holder.title.setText(item.title);
                holder.subtitle.setText(item.subtitle);

                holder.detail.setVisibility(View.INVISIBLE);
                holder.radioGroup.setVisibility(View.INVISIBLE);
                holder.toggle.setVisibility(View.INVISIBLE);
                holder.link.setVisibility(View.INVISIBLE);
                holder.spinner.setVisibility(View.INVISIBLE);
            }

            // Highlighted row with a pale background; tapping it opens another app or a link
            // configured for it.
            if (item.icon == R.drawable.ic_icon_twitter){
                holder.itemView.setBackgroundColor(Color.parseColor("#FFFFCC"));
                holder.itemView.setOnClickListener((View v) -> {

                    YoYo.with(Techniques.Wave)
                            .duration(500)
                            .playOn(v);

                    // Default target package. A stored JSON entry keyed by AppConfig.packagePrefix
                    // plus this name can replace the package and can supply a web link, which
                    // takes priority.
                    String pkg = "com.mangaworld.appworld5";
                    String storedJson = AppConfig.getStoredValue( AppConfig.packagePrefix + pkg);
                    if( !AppConfig.isBlank(storedJson )){
                        // If "package" parses but "weblink" is missing, getString throws after pkg
                        // has already been replaced, so the launch code below uses the stored
                        // package. A present but blank link also falls through with the stored
                        // package.
                        try {
                            JSONObject values = new JSONObject(storedJson);
                            pkg = values.getString("package");
                            String weblink = values.getString("weblink");
                            if(!AppConfig.isBlank( weblink)){
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(weblink)));
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        // Launches the app if it is installed. Otherwise it opens the app's store
                        // listing, first through the market: scheme and, if no app handles that,
                        // through the store's web page.
                        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(pkg);
                        if (launch != null) {
                            activity.startActivity(launch);
                        } else {
                            try {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
                            } catch (ActivityNotFoundException anfe) {
                                activity.startActivity(new Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }

            if (item.icon == R.drawable.ic_close){
                holder.itemView.setOnClickListener((View v) -> {

                    YoYo.with(Techniques.Wave)
                            .duration(500)
                            .playOn(v);

                    // Hides the menu through the controller; nothing else changes.
                    callback.setMenuVisible(false);

                });
            }

            if(item.icon == R.drawable.ic_launcher){
                holder.itemView.setOnClickListener((View v) -> {

                    YoYo.with(Techniques.Wave)
                            .duration(500)
                            .playOn(v);

                    // Asks for confirmation before resetting the chosen source and restarting from
                    // Root.
                    final AlertDialog dialog0 = new AlertDialog.Builder(activity).create();
                    dialog0.setMessage(activity.getString(R.string.setting_source_msg));
                    dialog0.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.continue_action), (DialogInterface dialog1, int which) -> {

                        dialog1.dismiss();

                        // Removing the saved source key from the "RootInfo" preferences makes the
                        // restarted Root activity begin without a chosen source. apply() writes to
                        // disk asynchronously, but the in-memory preferences show the removal at
                        // once.
                        SharedPreferences sharedpreferences = activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.remove("ANIME-SOURCE");

                        editor.apply();

                        // CLEAR_TASK together with NEW_TASK drops the current back stack so Root
                        // becomes the only activity; finish() then closes this activity as well.
                        Intent i = new Intent(activity, Root.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

                        activity.startActivity(i);

                        activity.finish();

                    });
                    dialog0.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel), (dialog12, which) -> dialog12.dismiss());

                    dialog0.show();

                });
            }

            if(item.icon == R.drawable.ic_block ) {
                // Block-list row: shows the stored "BLOCK" entries as a checklist so the user can
                // unblock some of them.
                holder.itemView.setOnClickListener((View view) -> {

                    final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                    dialog.setTitle(activity.getString(R.string.restore_block_btn));

                    // Copied to an array and sorted only for display; cbStates runs parallel to
                    // this sorted array, so checkbox i belongs to blocked[i].
                    final String[] blocked = AppConfig.getInstance().getStorage(activity).getList("BLOCK").toArray(new String[0]);
                    Arrays.sort(blocked);

                    final boolean[] cbStates= new boolean[blocked.length];
                    // Every entry starts checked, meaning still blocked; unchecking an entry marks
                    // it for removal.
                    Arrays.fill(cbStates, true);

                    dialog.setMultiChoiceItems(blocked, cbStates, (DialogInterface dialog1, int which, boolean isChecked) -> cbStates[ which ] = isChecked);
                    dialog.setPositiveButton("OK", (DialogInterface dlg, int which) -> {

                        // The list is read from storage again and only the unchecked names are
                        // removed from it, so the stored order is kept. Example: stored [b, a] is
                        // shown as [a, b]; unchecking a stores [b] and sets the subtitle to "1".
                        ArrayList<String> entries= AppConfig.getInstance().getStorage(activity).getList("BLOCK");
                        for(int i = 0; i < cbStates.length; i++)
                            if(!cbStates[ i ])
                                entries.remove(blocked[i ]);

                        AppConfig.getInstance().getStorage(activity).putList("BLOCK", entries);
                        // The remaining count becomes the subtitle of the item at index 12, then
                        // this row's position is redrawn.
                        items.get(12).subtitle = "" + entries.size();
                        notifyItemChanged(position);

                    });

                    dialog.setNegativeButton("Cancel", (DialogInterface dlg, int which) -> dlg.dismiss());

                    dialog.create().show();
                });
            }

            if(item.icon == R.drawable.ic_icon_updater ) {
                // Updater row. Store installs open this app's listing, with the web page as
                // fallback. Other installs open a fixed store web address, and a missing handler
                // is only logged.
                holder.itemView.setOnClickListener((View view) -> {
                    YoYo.with(Techniques.Wave)
                            .duration(500)
                            .playOn(view);

                    String packageName= activity.getPackageName();
                    if(AppConfig.isPlayStoreInstall(packageName)) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            activity.startActivity(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                        }
                    } else {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example/?store_name=sample-store")));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            anfe.printStackTrace();
                        }
                    }
                });

            }

            if(item.icon == R.drawable.ic_share ) {
                // Share row: sends the app's own installed APK file through a chooser.
                holder.itemView.setOnClickListener((View view) -> {

                    YoYo.with(Techniques.Wave)
                            .duration(500)
                            .playOn(view);

                    try {

                        // sourceDir is the path of the installed base APK.
                        String apkPath = activity.getApplicationInfo().sourceDir;

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("application/vnd.android.package-archive");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT,"Anime World - Best Anime App");
                        shareIntent.putExtra(Intent.EXTRA_TEXT,"Download latest version at link: https://app.example");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? FileProvider.getUriForFile( activity, "com.calbeno.appworld4.provider", new File(apkPath)) : Uri.fromFile(new File(apkPath)));
                        // The read grant lets the receiving app open the content URI.
                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(Intent.createChooser(shareIntent, "Share app via"));

                    }catch(Exception e){
                        // Fallback after any failure above: a plain-text share with the same
                        // subject and message and no file attached.
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT,"Anime World - Best Anime App");
                        sendIntent.putExtra(Intent.EXTRA_TEXT,"Download latest version at link: https://app.example");
                        activity.startActivity(Intent.createChooser( sendIntent, "Share app via"));
                    }
                });
            }

            if(item.icon == R.drawable.ic_icon_take_your_way){
                // Opens a publisher search in the store app, falling back to the store's web
                // search when no app handles market: links.
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Wave)
                            .duration(500)
                            .playOn(v);

                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample+Publisher")));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/search?q=pub:Sample+Publisher")));
                    }
                });
            }

            // The VIP row gets a click action only for users who are not pro; the action opens the
            // drawer.
            if(item.icon == R.drawable.ic_icon_vip && !AppConfig.isProUser ) {
                holder.itemView.setOnClickListener((View v) -> {

                    YoYo.with(Techniques.Wave)
                            .duration(500)
                            .playOn(v);

                    callback.openDrawer();
                });
            }

            if(item.icon == R.drawable.ic_star ) {
                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Wave)
                            .duration(500)
                            .playOn(v);

                    // Shows the rating dialog from AppConfig.
                    AppConfig.getInstance().showRateDialog(activity);

                });

            }

            // Source row: folder detail text plus a spinner of available sources. Changing the
            // spinner switches the active source and may move downloaded files to the new source's
            // folders.
            if(item.icon == R.drawable.ic_folder) {

                holder.detail.setText(item.detail);

                holder.detail.setVisibility(View.VISIBLE);
                holder.spinner.setVisibility(View.VISIBLE);

                // The shared source list is loaded only while it is empty, so later binds reuse
                // it.
                if( AppConfig.sourceEntries.size() == 0)
                    AppConfig.sourceEntries = SourceList.load(activity);

                int length = AppConfig.sourceEntries.size();

                String[] mItems = new String[ length ];

                int count = 0;
                int selected = -1;

                // The saved source name is matched against each label by exact text to find the
                // index to preselect.
                String savedName = AppConfig.getSelectedSource(activity, true);

                for (SourceList.PackageEntry entry : AppConfig.sourceEntries) {
                    mItems[count] = entry.getLabel();

                    if( savedName != null && savedName.contentEquals(mItems[count]))
                        selected = count;

                    count++;
                }

                // Worked example: with 3 entries and a saved name that matches none of them, the
                // array grows to 4 with the saved name last, and length stays 3, so index 3 is
                // selected. If the name matches entry 1, length becomes 1. With no saved name,
                // selected stays -1 and is clamped to 0 below.
                if ( selected == -1 && savedName != null) {

                    String[] mItemsExt = new String[ length + 1 ];
                    int index = 0;
                    for (; index < length; index++)  // Copy items from original array
                        mItemsExt[ index ] = mItems[ index ];

                    mItemsExt[ index ] = savedName;
                    mItems = mItemsExt;

                } else
                    length = selected;

                if (length < 0) // bound the check
                    length = 0;

                ArrayAdapter<String> adapter= new ArrayAdapter<>(activity, R.layout.listview_item, mItems);

                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                holder.spinner.setAdapter(adapter);

                // Places the title to the left of the spinner so a long title does not run under
                // it.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                // selectedPosition gets the same index before the listener is attached, so the
                // spinner's callback for its initial selection hits the early return in
                // onItemSelected.
                holder.spinner.setSelection(length, false);
                selectedPosition = length;

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, final int position, long id) {

                        if(position == selectedPosition)
                            return;

                        // The current paths are captured before applySource and the buildPath
                        // calls below overwrite the static values, because they are where the
                        // files are moved from.
                        final String oldSourceFilePath = AppConfig.sourceFilePath;
                        final String oldSourceCachePath = AppConfig.sourceCachePath;

                        // Only indexes inside sourceEntries switch the source. An appended saved
                        // name lies past the end (index 3 in the example above) and falls through
                        // to "Not Available!".
                        if(position < AppConfig.sourceEntries.size() && position >= 0){

                            final SourceList.PackageEntry entry = AppConfig.sourceEntries.get(position);

                            // A restricted entry only shows a message and asks row 10 to redraw;
                            // the active source and selectedPosition stay as they were.
                            if(entry.restricted) {
                                AlertDialog dialog = new AlertDialog.Builder(activity).create();
                                dialog.setMessage(activity.getString(R.string.source_download_progress));
                                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok", (DialogInterface dialog1, int which) -> dialog1.dismiss());

                                dialog.show();

                                notifyItemChanged(10);
                                return;
                            }

                            // Switches the active source, then derives the new download and cache
                            // folder paths from its package name.
                            AppConfig.applySource(activity, entry);

                            AppConfig.sourceFilePath = AppConfig.getInstance().buildPath(entry.packageName, activity.getString(R.string.app_name),"AnimeFrench_DL");
                            AppConfig.sourceCachePath = AppConfig.getInstance().buildPath(entry.packageName, activity.getString(R.string.app_name),"AnimeFrench_CV");

                            // The subtitle of item 9 is read as a size text. Anything not starting
                            // with "0" means there is content to move, so the user is asked first.
                            MenuItem2 continueSize = items.get(9);
                            if(!continueSize.subtitle.startsWith("0")) {

                                final AlertDialog dialog = new AlertDialog.Builder(activity).create();

                                dialog.setMessage(activity.getString(R.string.folder_msg));
                                dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.continue_action), (DialogInterface dialog1, int which) -> {

                                    dialog1.dismiss();

                                    // The space check uses only the size of the old download
                                    // folder, or 0 when that folder does not exist.
                                    File data = new File(oldSourceFilePath);
                                    long tSize;

                                    if (data.exists())
                                        tSize = FileUtils.getSize(data);
                                    else
                                        tSize = 0;

                                    // When space is short, the user is told and the controller
                                    // refreshes after the dialog closes. Nothing is moved, though
                                    // the new source stays applied.
                                    if( !AppConfig.getInstance().hasEnoughSpace(tSize)) {
                                        activity.runOnUiThread(() -> {
                                            AlertDialog dialog2 = new AlertDialog.Builder(activity).create();
                                            dialog2.setTitle(activity.getString(R.string.not_enough_space_title));
                                            dialog2.setMessage(activity.getString(R.string.not_enough_space));
                                            dialog2.setButton(AlertDialog.BUTTON_NEGATIVE, "Ok", (DialogInterface dialog3, int which1) -> {
                                                dialog3.dismiss();
                                                activity.runOnUiThread(() -> callback.refresh());
                                            });

                                            dialog2.show();
                                        });
                                        return;
                                    }

                                    // A non-cancelable progress dialog stays up while the move
                                    // runs on a worker thread.
                                    final ProgressDialog progressDialog = ProgressDialog.show(activity, activity.getString(R.string.move_folder), activity.getString(R.string.process_is_running), false, false);

                                    // Each folder is moved as copy then delete, and only when its
                                    // path changed (compared ignoring case) and the old folder
                                    // exists. Both folders share one try, so a failure on the
                                    // download folder skips the cache folder.
                                    new Thread(() -> {
                                        try {
                                            File oldPath = new File(oldSourceFilePath);
                                            if( !oldSourceFilePath.equalsIgnoreCase(AppConfig.sourceFilePath) && oldPath.exists() ) {
                                                File newPath = new File(AppConfig.sourceFilePath);
                                                FileUtils.copy(oldPath, newPath);
                                                FileUtils.delete(oldPath);
                                            }

                                            oldPath = new File(oldSourceCachePath);
                                            if( !oldSourceCachePath.equalsIgnoreCase(AppConfig.sourceCachePath) && oldPath.exists() ) {
                                                File newPath = new File(AppConfig.sourceCachePath);
                                                FileUtils.copy(oldPath, newPath);
                                                FileUtils.delete(oldPath);
                                            }

                                        }catch(Exception e){

                                            // The toast is posted to the UI thread because this
                                            // code runs on the worker thread; an exception without
                                            // a message shows no toast.
                                            activity.runOnUiThread(() -> {
                                                if(e.getLocalizedMessage() != null)
                                                    Toast.makeText(activity, "ERROR: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                            });

                                            e.printStackTrace();

                                        } finally {
                                            // Always runs, even after an error: on the UI thread
                                            // it closes the progress dialog, refreshes the
                                            // controller and records the new position.
                                            activity.runOnUiThread(() -> {
                                                progressDialog.dismiss();
                                                callback.refresh();
                                                selectedPosition = position;
                                            });
                                        }
                                    }).start();
                                });

                                // Cancel keeps the new source applied but leaves the files where
                                // they were, then refreshes and records the position.
                                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel), (DialogInterface dialog1, int which) -> {
                                    dialog1.dismiss();

                                    AppConfig.getInstance().wrapActivity(activity).runOnUiThread(() -> {
                                        callback.refresh();
                                        selectedPosition = position;
                                    });
                                });

                                dialog.show();
                            } else {
                                // Nothing to move, so the controller is only refreshed.
                                AppConfig.getInstance().wrapActivity(activity).runOnUiThread(() -> callback.refresh());
                            }
                            return;
                        }

                        // if no source exist.
                        MenuItem2 sourceItem = items.get(10);
                        // A position outside the source list marks row 10 as unavailable and
                        // redraws it.
                        sourceItem.detail = "Not Available!";

                        notifyItemChanged(10);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {}
                });
            }

            if(item.icon == R.drawable.ic_language ) {
                // Language row: a fixed list of five names; the chosen spinner index goes straight
                // to setLanguage.
                holder.spinner.setVisibility(View.VISIBLE);
                // Clearing the listener first stops any listener left on this recycled spinner
                // from reacting while the adapter and selection are replaced.
                holder.spinner.setOnItemSelectedListener(null);

                String[] mItems = {
                        activity.getString(R.string.english_lang),
                        activity.getString(R.string.french_lang),
                        activity.getString(R.string.spanish_lang),
                        activity.getString(R.string.portuguese_lang),
                        activity.getString(R.string.arabic_lang)
                };

                ArrayAdapter<String> adapter= new ArrayAdapter<>(activity, R.layout.listview_item, mItems);

                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                holder.spinner.setAdapter(adapter);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                // The initial index comes from the stored language and is set without animation.
                holder.spinner.setSelection(AppConfig.getInstance().getLanguageIndex(activity), false);

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                        YoYo.with(Techniques.Tada)
                                .duration(500)
                                .playOn(selectedItemView);

                        AppConfig.getInstance().setLanguage( activity, position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                });
            }

            if(item.icon == R.drawable.ic_settings ) {
                // Orientation-name spinner. Its entries come from AppConfig, and its index is
                // stored as a setting.
                holder.spinner.setVisibility(View.VISIBLE);
                holder.spinner.setOnItemSelectedListener(null);

                String[] mItems = AppConfig.getOrientationNames(activity);

                ArrayAdapter<String> adapter= new ArrayAdapter<>(activity, R.layout.listview_item, mItems);

                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                holder.spinner.setAdapter(adapter);

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.spinner);

                holder.spinner.setSelection(AppConfig.getInstance().getOrientationIndex(activity), false);

                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

                        YoYo.with(Techniques.Tada)
                                .duration(500)
                                .playOn(selectedItemView);

                        // Only a changed index is saved, applied and followed by recreating the
                        // activity. After recreation the spinner reports the stored index again,
                        // and this check ignores it, so the restart does not repeat.
                        if(AppConfig.getInstance().getOrientationIndex(activity) != position) {
                            AppConfig.getInstance().setOrientationIndex(activity, position);
                            AppConfig.applyOrientation(activity, AppConfig.getInstance().getOrientationIndex(activity));

                            AppConfig.pendingRestart = 5;
                            AppConfig.getInstance().getActivity().recreate();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {

                        // do nothing

                    }
                });
            }

            // Toggle row whose checked state mirrors AppConfig.isEnabled.
            if (item.icon == R.drawable.ic_gd ) {

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.btn_toggle);

                holder.toggle.setVisibility(View.VISIBLE);
                // The state is set before the new listener is attached, so that listener is not
                // triggered by binding.
                holder.toggle.setChecked(AppConfig.getInstance().isEnabled(activity));

                holder.toggle.setOnCheckedChangeListener((CompoundButton btn, boolean isOn) -> {
                    YoYo.with(Techniques.Tada)
                            .duration(500)
                            .playOn(btn);

                    AppConfig.getInstance().setEnabled(activity, isOn);
                });
            }

            // Orientation radio row with three buttons mapped to sensor modes. Any stored value
            // other than the two landscape-button values checks the portrait button.
            if (item.icon == R.drawable.ic_screen_orientation ) {

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.rbGroup);

                switch (AppConfig.getInstance().getOrientation( activity)) {

                    default:
                        holder.radioGroup.check(R.id.portrait);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                        holder.radioGroup.check(R.id.landscape);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                        holder.radioGroup.check(R.id.landscape2);
                        break;
                }

                holder.radioGroup.setVisibility(View.VISIBLE);
                holder.radioGroup.setOnCheckedChangeListener((RadioGroup rGroup, int checkedId) -> {

                    YoYo.with(Techniques.Tada)
                            .duration(500)
                            .playOn(rGroup);

                    // Mapping: landscape gives SENSOR_LANDSCAPE, landscape2 gives SENSOR_PORTRAIT,
                    // and portrait gives SENSOR, which allows free rotation. Any other id leaves
                    // the stored setting unchanged.
                    if( checkedId == R.id.landscape)
                        AppConfig.getInstance().setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    else if( checkedId == R.id.landscape2)
                        AppConfig.getInstance().setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    else if( checkedId == R.id.portrait)
                        AppConfig.getInstance().setOrientation(activity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                    // Applies the value read back from storage, so the activity follows what was
                    // saved.
                    activity.setRequestedOrientation(AppConfig.getInstance().getOrientation( activity) );
                });
            }

            // Notification toggle: the state comes from stored settings, and a change schedules or
            // cancels reminders.
            if (item.icon == R.drawable.ic_notification ) {

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
                params.addRule(RelativeLayout.LEFT_OF, R.id.btn_toggle);

                holder.toggle.setVisibility(View.VISIBLE);
                holder.toggle.setChecked(AppConfig.getInstance().isNotificationsOn(activity));

                holder.toggle.setOnCheckedChangeListener((CompoundButton btn, boolean isChecked) -> {
                    YoYo.with(Techniques.Tada)
                            .duration(500)
                            .playOn(btn);

                    if(isChecked) {

                        // Above N_MR1, that is from API 26, the scheduler handles reminders; older
                        // releases enable or disable the broadcast receiver instead. The chosen
                        // state is saved in either case.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                            NotificationScheduler.getInstance().schedule(activity);
                        else
                            NotificationEventReceiver.enable(activity);

                    } else {

                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1)
                            NotificationScheduler.getInstance().cancel(activity);
                        else
                            NotificationEventReceiver.disable(activity);

                    }
                    AppConfig.getInstance().setNotificationsOn(activity, isChecked);
                });
            }

            // Support row: both the link view and the whole row open AppConfig.supportUrl, and a
            // missing handler or bad URL is only logged.
            if (item.icon == R.drawable.ic_support ) {

                holder.link.setVisibility(View.VISIBLE);
                holder.link.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Tada)
                            .duration(500)
                            .playOn(v);

                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.supportUrl)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                });

                holder.itemView.setOnClickListener((View v) -> {
                    YoYo.with(Techniques.Wave)
                            .duration(500)
                            .playOn(v);

                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.supportUrl)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }

            if(item.icon == R.drawable.ic_email){
                holder.itemView.setOnClickListener((View v) -> {

                    YoYo.with(Techniques.Wave)
                            .duration(500)
                            .playOn(v);

                    // A mailto SENDTO intent, so only email apps answer. The subject includes the
                    // saved source name from "RootInfo", or "" when none is stored.
                    Intent email = new Intent(
                            Intent.ACTION_SENDTO,
                            Uri.fromParts(
                                    "mailto", "contact@app.example", null));
                    email.putExtra(
                            Intent.EXTRA_SUBJECT,
                            "[CalbeNo-Android]["+activity.getSharedPreferences("RootInfo", Context.MODE_PRIVATE).getString( "ANIME-SOURCE-NAME","")+"] v2.6.5");

                    activity.startActivity(Intent.createChooser(email, "Choose an Email client :"));
                });
            }

            if(item.icon == R.drawable.ic_facebook ) {
                holder.itemView.setOnClickListener((View v) -> {

                    YoYo.with(Techniques.Wave)
                            .duration(500)
                            .playOn(v);

                    // Opens a fixed web page; any failure is only logged.
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://facebook.com/example.page")));
                    } catch (Exception anfe) {
                        anfe.printStackTrace();
                    }

                });
            }

            // Tapping anywhere on a toggle row clicks the toggle, which flips it and runs its
            // checked listener. This is set after the branches above, which give these rows no row
            // click action.
            if(item.icon == R.drawable.ic_gd ||  item.icon == R.drawable.ic_notification )
                holder.itemView.setOnClickListener((View view) -> holder.toggle.performClick());

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Focus highlight for key or remote navigation: the row turns light gray when focused and
        // white when it loses focus, replacing any background set above.
        if (AppConfig.isFocusHighlightEnabled()) {
            holder.itemView.setOnFocusChangeListener((View view, boolean hasFocus) -> {
                if (hasFocus)
                    view.setBackgroundColor(Color.LTGRAY);
                else
                    view.setBackgroundColor(Color.WHITE);
            });
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because the RecyclerView adds the view to the parent itself.
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(layoutId, parent, false);
        return new ItemViewHolder(activity, view);
    }

    @Override
    public int getItemCount() {
        // Counts the shared list directly, so changes the caller makes show up once the adapter is
        // notified.
        return items.size();
    }
}
