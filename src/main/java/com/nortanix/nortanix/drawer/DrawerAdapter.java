/*
 * Supplies drawer list rows from DrawerItem values, reusing DrawerItemView instances so each row
 * only rebinds its data.
 */
package com.nortanix.nortanix.drawer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public class DrawerAdapter extends ArrayAdapter<DrawerItem>
{
    private final Context context;

    public DrawerAdapter(Context context, int resource)
    {
        super(context, resource);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        DrawerItem drawerItem = getItem(position);
        // A new row view is built only when the list hands back nothing to reuse; the cast below
        // relies on every view this adapter returns being a DrawerItemView.
        if (convertView == null)
        {
            convertView = new DrawerItemView(context);
        }
        DrawerItemView drawerItemView = (DrawerItemView) convertView;
        drawerItemView.set(drawerItem);
        return convertView;
    }
}
