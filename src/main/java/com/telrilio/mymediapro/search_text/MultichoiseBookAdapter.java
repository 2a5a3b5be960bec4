/*
 * Shows files as rows with a checkbox and tracks the checked FileModel items in a set. Toggling a
 * checkbox, or tapping anywhere on its row, adds or removes the item and switches the row
 * background. getView re-derives both from the set, so recycled rows stay consistent while
 * scrolling. Callers read the choice through getSelectedItems.
 */
package com.telrilio.mymediapro.search_text;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.telrilio.mymediapro.R;

import java.util.ArrayList;
import java.util.HashSet;

public class MultichoiseBookAdapter extends ArrayAdapter<FileModel> implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener {
    private int row;

    /**
     * Selection is keyed by the item, not the row, so it survives recycling; membership relies on
     * FileModel's equals and hashCode.
     */
    private HashSet<FileModel> itemSelected = new HashSet<FileModel>();
    private Context mContext;
    protected LayoutInflater mInflater;

    public MultichoiseBookAdapter(Context context, ArrayList<FileModel> files) {
        super(context, 0, files);
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    // Get a View that displays a single item in the list
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is a recycled view; reusing it lets us avoid
        // re-creating views too often

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_files_multichoise, null);
        }
        FileModel item = getItem(position);
        TextView title = (TextView) convertView.findViewById(R.id.title);
        CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
        String titleStr = item.getTitle();
        title.setText(titleStr);
        item.getData();

        // Position and row are stored so onCheckedChanged can find the item and recolor the row
        // that currently owns this checkbox.
        checkbox.setTag(Pair.create(Integer.valueOf(position), convertView));
        checkbox.setOnCheckedChangeListener(this);

        // The listener is already attached, so a state change here only re-adds or re-removes the
        // same item, leaving the set unchanged.
        if (itemSelected.contains(item)) {
            checkbox.setChecked(true);
            convertView.setBackgroundResource(R.drawable.drop_shadow_view);
        } else {
            checkbox.setChecked(false);
            convertView.setBackgroundResource(R.drawable.selector_main_unpressed);
        }
        checkbox.setOnCheckedChangeListener(this);
        // The row points to its checkbox so a tap anywhere on the row toggles it, which in turn
        // fires onCheckedChanged.
        convertView.setTag(checkbox);
        convertView.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        @SuppressWarnings("unchecked")
        Pair<Integer, View> val = (Pair<Integer, View>) buttonView.getTag();
        Integer position = val.first;
        View v = val.second;
        if (isChecked) {
            itemSelected.add(getItem(position));
            v.setBackgroundResource(R.drawable.drop_shadow_view);
        } else {
            itemSelected.remove(getItem(position));
            v.setBackgroundResource(R.drawable.selector_main_unpressed);
        }
    }

    public HashSet<FileModel> getSelectedItems() {
        // Returns the live set, not a copy.
        return itemSelected;
    }

    @Override
    public void onClick(View v) {
        CheckBox checkbox = (CheckBox) v.getTag();
        checkbox.setChecked(!checkbox.isChecked());
    }

    /**
     * Marks an item selected without refreshing rows; its checkbox catches up on the next getView.
     */
    public void add(int position) {
        FileModel item = getItem(position);
        if (!itemSelected.contains(item)) {
            itemSelected.add(item);
        }

    }

    /**
     * Only the selection is emptied; the list's items stay in place.
     */
    @Override
    public void clear() {
        itemSelected.clear();
    }
}
