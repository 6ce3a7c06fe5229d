/*
 * Builds a drawer footer that inflates its own layout, fills in the app version text and always
 * reports itself disabled.
 */
package com.nortanix.nortanix.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.config.AppInfo;
import com.ctrlplusz.anytextview.AnyTextView;

public class DrawerFooterView extends LinearLayout
{
    private final AnyTextView versionText;

    public DrawerFooterView(Context context)
    {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflating with this view as the root attaches the layout's children straight to this
        // LinearLayout, so the returned view is this view itself.
        View views = inflater.inflate(R.layout.drawer_footer_item, this);
        versionText = views.findViewById(R.id.drawer_item_text);

        // The version name fills the placeholder in the nortanix_version_text format string.
        versionText.setText(String.format(getResources().getString(R.string.nortanix_version_text),
                AppInfo.getVersionName()));
    }

    /**
     * Always returns false, ignoring any state stored by setEnabled.
     */
    @Override
    public boolean isEnabled()
    {
        return false;
    }
}
