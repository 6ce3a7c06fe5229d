/*
 * Gives subclasses a toolbar. Each setContentView inflates the layout, finds R.id.toolbar, styles
 * it, installs it as the support action bar and routes its navigation icon to onBackPressed.
 */
package com.nortanix.nortanix.activities.basic;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.util.ToolbarStyler;

public class ToolbarActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Inflates through the delegate first so the lookup below finds the new view. A layout
        // without R.id.toolbar leaves toolbar null, and the styling and navigation listener are
        // skipped.
        getDelegate().setContentView(layoutResID);
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            ToolbarStyler.apply(toolbar, this);
        }

        setSupportActionBar(toolbar);

        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(
                    view -> {
                        onBackPressed();
                    });
        }
    }
}
