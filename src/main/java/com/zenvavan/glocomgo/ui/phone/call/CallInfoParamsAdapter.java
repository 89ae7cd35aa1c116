/*
 * Backs a ListView with a list of CallInfoParameter. Each item uses the two lines of the
 * platform's simple_list_item_2 row, with the name on top and the value below. updateCallParams
 * swaps in a whole new list and redraws.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the call statistics, one parameter name and its value per row.
 */
public class CallInfoParamsAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private List<CallInfoParameter> params = new ArrayList<>();

    public CallInfoParamsAdapter(Context context) {
        this.layoutInflater = LayoutInflater.from(context);
    }

    public void updateCallParams(List<CallInfoParameter> params) {
        // The list is held by reference and must not be null, since getCount calls size on it.
        this.params = params;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return params.size();
    }

    @Override
    public CallInfoParameter getItem(int position) {
        return params.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id stays stable only until the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the ListView offers one, and inflates a new row only
        // otherwise.
        if (convertView == null) {
            convertView = layoutInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        CallInfoParameter param = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(param.getName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(param.getValue());
        return convertView;
    }
}
