package app.menu;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calbeno.R;

/**
 * The views of one settings-menu row (layouts menu_row, menu_row2, menu_row3, settings_row). Names
 * the adapters give one view are one object: detailText is detail; link, linkView and extraButton
 * are button; checkBox is toggle. The toggle and the radio group have the id their adapter's layout
 * gives them; value is the second line in menu_row3 and the source text in settings_row.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {

    public ImageView icon;
    public TextView title;
    public TextView subtitle;
    public TextView value;
    public TextView detail;
    public TextView detailText;
    public View button;
    public View link;
    public View linkView;
    public View extraButton;
    public CompoundButton toggle;
    public CompoundButton checkBox;
    public RadioGroup radioGroup;
    public Spinner spinner;

    public ItemViewHolder(Activity activity, View view) {
        super(view);
        icon = view.findViewById(R.id.icon);
        title = view.findViewById(R.id.title);
        subtitle = view.findViewById(R.id.subtitle);
        value = view.findViewById(R.id.value);
        detail = view.findViewById(R.id.detail);
        detailText = detail;
        button = view.findViewById(R.id.link);
        link = button;
        linkView = button;
        extraButton = button;
        toggle = first(view, R.id.toggle, R.id.btn_toggle, R.id.toggleButton, R.id.cb_menu);
        checkBox = toggle;
        radioGroup = first(view, R.id.radio_orientation, R.id.rbGroup, R.id.orientation, R.id.radio_group);
        spinner = view.findViewById(R.id.spinner);
    }

    /** The first of the views with these ids that the row holds. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T first(View view, int... ids) {
        for (int id : ids) {
            View found = view.findViewById(id);
            if (found != null) {
                return (T) found;
            }
        }
        return null;
    }
}
