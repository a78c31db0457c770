package app.menu;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.R;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the Arabic lists: each entry's title, episode text and mark, then a loading row
 * while loadingMore is on. In selection mode a tap selects or unselects the row's title.
 */
public class AnimeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** On until the screen has shown its last page. */
    public boolean loadingMore = true;
    public boolean selectionMode;
    /** The rows are followed titles: their mark shows whether each one is selected. */
    public boolean followMode;
    public final ArrayList<String> selectedTitles = new ArrayList<>();

    private final Activity activity;
    private final List<AnimeInfo> items;
    private final int rowLayout;

    /**
     * rowLayout is the row's layout (holding row_title, row_detail and row_mark), -1 for
     * anime_row. The screen's tooltip layout is taken but the rows show no tooltip.
     */
    public AnimeAdapter(Activity activity, List<AnimeInfo> items, int rowLayout, ToolTipRelativeLayout toolTipLayout) {
        this.activity = activity;
        this.items = items;
        this.rowLayout = rowLayout == -1 ? R.layout.anime_row : rowLayout;
    }

    public void clearSelection() {
        selectedTitles.clear();
    }

    @Override
    public int getItemCount() {
        return items.size() + (loadingMore ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position < items.size() ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1)
            return new RecyclerView.ViewHolder(new ProgressBar(activity)) {};
        Row row = new Row(LayoutInflater.from(activity).inflate(rowLayout, parent, false));
        row.itemView.setOnClickListener(v -> {
            int position = row.getAdapterPosition();
            if (!selectionMode || position < 0)
                return;
            String title = items.get(position).title;
            if (!selectedTitles.remove(title))
                selectedTitles.add(title);
            notifyItemChanged(position);
        });
        return row;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof Row))
            return;
        AnimeInfo item = items.get(position);
        Row row = (Row) holder;
        row.title.setText(item.title);
        row.detail.setText(item.episodeTitle);
        row.mark.setText(Row.mark(followMode, selectedTitles.contains(item.title), item.favorite));
    }

    /** A row's three texts; AnimeAdapter2 uses it too. */
    static class Row extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView detail;
        final TextView mark;

        Row(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            detail = view.findViewById(R.id.row_detail);
            mark = view.findViewById(R.id.row_mark);
        }

        /** "[x]" or "[ ]" on followed titles, else "*" for a favourite. */
        static String mark(boolean followMode, boolean selected, boolean favorite) {
            if (followMode)
                return selected ? "[x]" : "[ ]";
            return favorite ? "*" : "";
        }
    }
}
