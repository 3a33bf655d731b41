/*
 * Fills a RecyclerView with a fixed number of text rows that cycle through the given strings. Each
 * row inflates item2, and its holder keeps the TextView so that binding only has to set the text.
 */
package app.real.flashlight;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class SampleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<String> items;

    public SampleAdapter(List<String> items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item2, parent, false);
        return new ItemViewHolder(view);
    }

    /**
     * The position wraps by the list size, so position 7 with three strings shows index 1. The
     * list must not be empty, because % by zero throws ArithmeticException.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((ItemViewHolder) holder).textView.setText(items.get(position % items.size()));
    }

    @Override
    public int getItemCount() {
        // The row count does not depend on the list size; together with the modulo in
        // onBindViewHolder, three strings fill the 5632 rows as 0,1,2,0,1,2 and so on.
        return 5632;
    }

    protected class ItemViewHolder extends RecyclerView.ViewHolder{
        protected TextView textView;
        public ItemViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.item_tview);
        }
    }
}
