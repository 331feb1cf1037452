/*
 * Labels the rows' sections for a sticky-header list. Each row's header id is its item's
 * importance. The header view shows the important-apps title for id 1 and the other-apps title for
 * any other id.
 */
package com.obbevel.applocker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obbevel.applocker.R;
import com.obbevel.applocker.model.AppItem;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * The apps list under sticky section headers: the important apps, which the list puts first, then
 * all others.
 */
public class AppsStickyListAdapter extends AppsListAdapter implements StickyListHeadersAdapter {

    public AppsStickyListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // A recycled header is only given a new title, not inflated again.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.sticky_header, parent, false);
        }
        ((TextView) convertView).setText(getHeaderId(position) == 1 ? R.string.important_apps : R.string.other_apps);
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        AppItem item = getItem(position);
        // A missing item falls under header 0, so it shows the other-apps title.
        return item == null ? 0 : item.getImportance();
    }
}
