package app.menu;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.R;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the Turkish lists: each entry's name, its newest episode (else its description)
 * and mark, then a loading row while hasMore is on. In selection mode a tap selects or
 * unselects the row's name.
 */
public class AnimeAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** On while more entries may come. */
    public boolean hasMore = true;
    public boolean selectionMode;
    /** The rows are followed names: their mark shows whether each one is selected. */
    public boolean followMode;
    public final ArrayList<String> selectedNames = new ArrayList<>();

    private final Activity activity;
    private final List<AnimeInfo> items;
    private final int rowLayout;

    /**
     * rowLayout is the row's layout (holding row_title, row_detail and row_mark), -1 for
     * anime_row. The screen's tooltip layout is taken but the rows show no tooltip.
     */
    public AnimeAdapter2(Activity activity, List<AnimeInfo> items, int rowLayout, ToolTipRelativeLayout toolTipLayout) {
        this.activity = activity;
        this.items = items;
        this.rowLayout = rowLayout == -1 ? R.layout.anime_row : rowLayout;
    }

    /** Back to the state of a list about to load: nothing selected, the loading row shown. */
    public void reset() {
        selectedNames.clear();
        hasMore = true;
    }

    @Override
    public int getItemCount() {
        return items.size() + (hasMore ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position < items.size() ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1)
            return new RecyclerView.ViewHolder(new ProgressBar(activity)) {};
        AnimeAdapter.Row row = new AnimeAdapter.Row(LayoutInflater.from(activity).inflate(rowLayout, parent, false));
        row.itemView.setOnClickListener(v -> {
            int position = row.getAdapterPosition();
            if (!selectionMode || position < 0)
                return;
            String name = items.get(position).name;
            if (!selectedNames.remove(name))
                selectedNames.add(name);
            notifyItemChanged(position);
        });
        return row;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof AnimeAdapter.Row))
            return;
        AnimeInfo item = items.get(position);
        AnimeAdapter.Row row = (AnimeAdapter.Row) holder;
        row.title.setText(item.name);
        row.detail.setText(TextUtils.isEmpty(item.episodeName) ? item.description : item.episodeName);
        row.mark.setText(AnimeAdapter.Row.mark(followMode, selectedNames.contains(item.name), item.favorite));
    }
}
