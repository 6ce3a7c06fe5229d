/*
 * Builds a static drawer header that inflates its layout into itself and always reports itself
 * disabled.
 */
package com.nortanix.nortanix.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.nortanix.nortanix.box.R;

public class DrawerHeaderView extends FrameLayout
{
    public DrawerHeaderView(Context context)
    {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);

        inflater.inflate(R.layout.drawer_header_item, this);
    }

    /**
     * Ignores any setEnabled call, so the header stays disabled.
     */
    @Override
    public boolean isEnabled()
    {
        return false;
    }
}
