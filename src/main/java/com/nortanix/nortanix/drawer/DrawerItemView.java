/*
 * Renders one drawer row from a DrawerItem. It sets the title, places the icon on the item's side
 * and shows the comment line only when there is text. The view keeps the item's type so code
 * holding the view can tell which entry it shows. set may be called many times on one view as the
 * adapter reuses it.
 */
package com.nortanix.nortanix.drawer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.util.DisplayUtils;
import com.ctrlplusz.anytextview.AnyTextView;

public class DrawerItemView extends LinearLayout
{
    private final AnyTextView header;
    private final AnyTextView comment;
    private DrawerItemType type;

    public DrawerItemView(Context context)
    {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);

        View views = inflater.inflate(R.layout.drawer_item, this);
        header = views.findViewById(R.id.drawer_item_header);
        comment = views.findViewById(R.id.drawer_item_comment);
    }

    public void set(DrawerItem item)
    {
        type = item.getType();
        header.setText(item.getTitle());
        // Left icons are loaded through AppCompatResources, which can inflate vector drawables on
        // older platform versions; right icons are set by resource id.
        if (item.getSide() == DrawerItem.Side.LEFT)
        {
            Drawable iconDrawable = AppCompatResources.getDrawable(getContext(), item.getIconRes());
            // Each branch sets all four compound drawables, so a reused view drops the icon from
            // its previous side.
            header.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
        }
        else if (item.getSide() == DrawerItem.Side.RIGHT)
        {
            header.setCompoundDrawablesWithIntrinsicBounds(0, 0, item.getIconRes(), 0);
            // Right-side icons also get 40 dp of left padding, converted to pixels for the current
            // display.
            header.setPadding(DisplayUtils.dpToPx(App.getInstance(), 40.0F), 0, 0, 0);
        }

        // isEmpty treats null and the empty string alike, so items with the default empty comment
        // get GONE, which also frees the line's space in the layout.
        if (!TextUtils.isEmpty(item.getComment()))
        {
            comment.setText(item.getComment());
            comment.setVisibility(VISIBLE);
        }
        else
        {
            comment.setVisibility(GONE);
        }
    }

    public DrawerItemType getType()
    {
        return type;
    }
}
