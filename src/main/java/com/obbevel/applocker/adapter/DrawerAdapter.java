/*
 * Feeds a ListView the drawer's rows from a list handed in at construction. Each row is inflated
 * once and then recycled, with its title and icon set from the NavItem at that position.
 */
package com.obbevel.applocker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbevel.applocker.R;
import com.obbevel.applocker.model.NavItem;

import java.util.List;

/**
 * The drawer's rows: the title and icon of each NavItem.
 */
public class DrawerAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * Held by reference, so the count and rows follow whatever the caller's list holds when asked.
     */
    private final List<NavItem> mItems;

    public DrawerAdapter(Context context, List<NavItem> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public NavItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id stays with its entry only while the list keeps
        // its order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.drawer_item, parent, false);
        }
        NavItem item = getItem(position);
        ((TextView) convertView.findViewById(R.id.title)).setText(item.getTitle());
        ImageView icon = convertView.findViewById(R.id.icon);
        // -1 marks an entry without an icon.
        if (item.getIconRes() != -1) {
            icon.setImageResource(item.getIconRes());
        } else {
            // A recycled row may still hold an earlier entry's icon, so the icon is cleared for
            // entries without one.
            icon.setImageDrawable(null);
        }
        return convertView;
    }
}
