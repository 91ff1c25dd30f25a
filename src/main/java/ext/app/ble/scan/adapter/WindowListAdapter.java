/*
 * The adapter holds the caller's list by reference, not a copy. Rows reflect additions only after
 * refresh triggers a full rebind. Each bind compares the row's position with selectedPosition to
 * set the selected state and the colour, and installs a listener that routes taps to select.
 * select updates the adapter field, the ScanListView field and the sel_win text together, then
 * rebinds all rows so the old highlight clears.
 */
package ext.app.ble.scan.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenritix.maunzi.maunzilabmob.R;
import com.fenritix.maunzi.maunzilabmob.bluetooth.ScanListView;

import ext.app.ble.scan.model.WindowItem;

import java.util.ArrayList;

/**
 * Lists the robots found by the scan. A tap selects one: it is highlighted, its name is shown in
 * the list's `sel_win` text and its position is stored in ScanListView.selectedIndex.
 */
public class WindowListAdapter extends RecyclerView.Adapter<WindowListAdapter.ViewHolder> {
    /**
     * -1 means nothing is selected.
     */
    public int selectedPosition = -1;
    private final ArrayList<WindowItem> items;
    private final Activity activity;
    private final ScanListView scanListView;

    public WindowListAdapter(ArrayList<WindowItem> items, Activity activity, ScanListView scanListView) {
        this.items = items;
        this.activity = activity;
        this.scanListView = scanListView;
    }

    /**
     * Shows the current content of the shared list.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself. The parent
        // is passed only so the row's layout params resolve.
        View view = LayoutInflater.from(activity).inflate(R.layout.row_window_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        WindowItem item = items.get(position);
        holder.nameText.setText(item.getName());
        holder.addressText.setText(item.getAddress());
        // A recycled holder can carry the selected state from another position, so both the
        // selected flag and the colour are set on every bind.
        holder.itemView.setSelected(position == selectedPosition);
        holder.itemView.setBackgroundColor(ContextCompat.getColor(activity,
                position == selectedPosition ? R.color.colorAccent : R.color.bg_project_icon));
        // The position is read from the holder when the tap happens, not captured at bind time, so
        // a row that moved since binding selects its current position.
        holder.itemView.setOnClickListener(v -> select(holder.getAdapterPosition()));
    }

    private void select(int position) {
        // A holder that is no longer tied to a data position reports NO_POSITION, and the tap is
        // then ignored.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        selectedPosition = position;
        scanListView.selectedIndex = position;
        TextView selectedText = scanListView.findViewById(R.id.sel_win);
        selectedText.setText(items.get(position).getName());
        // Every row is rebound because both the previously selected row and the new one change
        // colour.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameText;
        final TextView addressText;

        ViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_window_name);
            addressText = itemView.findViewById(R.id.tv_window_address);
        }
    }
}
