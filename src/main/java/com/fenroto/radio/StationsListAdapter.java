/*
 * Shows each parsed station as a single-line row: ArrayAdapter inflates or reuses the TextView,
 * and getView then puts the item's title into it.
 */
package com.fenroto.radio;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * One row a station of the list, showing its title.
 */
public class StationsListAdapter extends ArrayAdapter<StationListXmlParser.Item> {

    public StationsListAdapter(Context context, List<StationListXmlParser.Item> items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter has already set its own text for the item; that text is replaced by the
        // title, and a null title shows as an empty row.
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).title);
        return row;
    }
}
