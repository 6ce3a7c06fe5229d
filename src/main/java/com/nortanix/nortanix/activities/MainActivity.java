/*
 * Hosts the main screen with a navigation drawer whose entries open settings, licenses, login,
 * contact and emergency screens. onCreate binds views, builds the drawer and loads Preferences.
 * onResume closes the screen unless App.loggedIn is set or a Firebase user exists; otherwise it
 * rebuilds the drawer and asks to exempt the app from battery optimization. Drawer content depends
 * on App.isWifiEnabledSetting and Preferences.SHOW_LOGIN, and row clicks go through
 * DrawerItemClickListener to navigateTo.
 */
package com.nortanix.nortanix.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.activities.basic.EmergencyActivity;
import com.nortanix.nortanix.activities.basic.ToolbarActivity;
import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.drawer.DrawerAdapter;
import com.nortanix.nortanix.drawer.DrawerFooterView;
import com.nortanix.nortanix.drawer.DrawerHeaderView;
import com.nortanix.nortanix.drawer.DrawerItem;
import com.nortanix.nortanix.drawer.DrawerItemType;
import com.nortanix.nortanix.support.PermissionHelper;
import com.nortanix.nortanix.util.Preferences;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Drawer host screen. It handles drawer events itself and is registered with the event bus only
 * between onResume and onPause.
 */
public class MainActivity extends ToolbarActivity implements DrawerLayout.DrawerListener {

    public static void launch(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    protected DrawerItemClickListener drawerClickListener;
    /**
     * Type whose row findSelectedPosition looks for; when no row has this type, -1 is used as the
     * checked position.
     */
    public DrawerItemType selectedItem;
    public DrawerAdapter drawerAdapter;
    /**
     * Mirrors the drawer's state from onDrawerStateChanged so closeDrawerIfNeeded can skip closing
     * while the drawer is being dragged or settling.
     */
    public int drawerState = DrawerLayout.STATE_IDLE;
    public ListView drawerList;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private View fragmentContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        App.getStaticAppComponent().inject(this);

        // Storage permission is required; if it is refused, the activity finishes.
        PermissionHelper.getInstance().requestStorage(granted -> {
            if (!granted) {
                finish();
            }
        });

        drawerClickListener = new DrawerItemClickListener();
        bindViews();
        setupDrawer();
        Preferences.init();

        setTitle(R.string.app_name);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after restore makes the toggle icon match whether the drawer is open.
        drawerToggle.syncState();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1234) { // Settings.ACTION_MANAGE_OVERLAY_PERMISSION
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // On Marshmallow and newer, a refused overlay permission is only logged to
                // Crashlytics as a non-fatal exception; the screen carries on.
                if (!Settings.canDrawOverlays(this)) {
                    com.crashlytics.android.Crashlytics.getInstance().core.logException(new Exception("SYSTEM_ALERT_WINDOW permission not granted..."));
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        App.getInstance().getEventBus().unregister(this);
        // Closing the drawers here means the screen comes back with the drawer shut.
        drawerLayout.closeDrawers();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // The extra, keyed by a string resource, holds a DrawerItemType constant name;
            // DrawerItemType.valueOf throws IllegalArgumentException for a name that matches no
            // constant.
            String navItem = intent.getStringExtra(getString(R.string.drawer_item_type_key));
            if (!TextUtils.isEmpty(navItem)) {
                DrawerItemType type = DrawerItemType.valueOf(navItem);
                navigateTo(type);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Either App.loggedIn or a Firebase user keeps the screen open.
        if (!App.loggedIn) {
            if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                finish();
                return;
            }
        }

        App.getInstance().getEventBus().register(this);
        // The drawer is rebuilt on each resume so a changed Wi-Fi setting or SHOW_LOGIN flag shows
        // up after returning from Settings.
        setupDrawer();
        populateDrawer(App.isWifiEnabledSetting());
        drawerList.setItemChecked(findSelectedPosition(), true);
        drawerList.invalidate();


        // On Marshmallow and newer, each resume while the app is still subject to battery
        // optimization opens the system request for this package. If no activity handles that
        // request, a toast asks the user to do it by hand and the general optimization list opens
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) App.getInstance().getSystemService(Context.POWER_SERVICE);
            if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
                try {
                    Intent intent = new Intent(
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "Please add AcmeCare to the battery optimization white list", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                }

            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // shut.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps repeated calls from stacking duplicate care_receiver items.
        menu.clear();
        getMenuInflater().inflate(R.menu.care_receiver, menu);
        super.onCreateOptionsMenu(menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_sos:

                // With a stored emergency number, ACTION_DIAL opens the dialer prefilled with it
                // and does not place the call. Without one, a non-cancelable alert explains that
                // the number is missing, and its OK button dismisses it.
                String phone = Preferences.EMERGENCY_NUMBER.get();

                if (!TextUtils.isEmpty(phone)) {
                    startActivity(new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + phone)));
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.emergency_call_number_not_set_message))
                            .setTitle(getString(R.string.emergency_call_number_not_set_title))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok_button),
                                    (di, i) -> di.cancel());
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    private void bindViews() {
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.left_drawer);
        fragmentContainer = findViewById(R.id.main_fragment);


    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // setDrawerListener(this) makes this activity the drawer's listener in place of the
        // toggle, so the close event is forwarded to the toggle by hand; the other drawer
        // callbacks do nothing.
        drawerToggle.onDrawerClosed(drawerView);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        drawerState = newState;
    }

    /**
     * Header and footer are added only when the list has no header yet, so the repeated calls from
     * onResume do not stack them. A new toggle is created on every call.
     */
    public void setupDrawer() {

        if (drawerList.getHeaderViewsCount() == 0) {
            DrawerHeaderView header = new DrawerHeaderView(this);
            drawerList.addHeaderView(header, null, false);

            DrawerFooterView footer = new DrawerFooterView(this);
            drawerList.addFooterView(footer, null, false);
        }

        populateDrawer(App.isWifiEnabledSetting());
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.setDrawerListener(this);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);


    }

    /**
     * Closes the drawer only when it is idle, leaving a drawer that is mid-drag or settling alone.
     */
    public synchronized void closeDrawerIfNeeded(Fragment fragment) {
        if (drawerLayout != null && drawerState == DrawerLayout.STATE_IDLE)
            drawerLayout.closeDrawer(drawerList);
    }

    /**
     * LOGIN finishes this screen before starting the login screen, and DASHBOARD falls through
     * with no action.
     */
    public void navigateTo(DrawerItemType type) {

        if (drawerLayout != null) {
            drawerLayout.invalidate();
        }

        switch (type) {
            case SETTINGS:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case LICENSES:
                startActivity(new Intent(this, OssLicensesMenuActivity.class));
                break;
            case LOGIN:
                finish();
                PhoneLoginActivity.start(this);
                break;
            case CONTACT:
                ContactUsActivity.launch(this);
                break;
            case SOS:
                EmergencyActivity.start(this);
                break;
            case DASHBOARD:
        }
    }

    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    /**
     * Builds a fresh adapter every call. With the Wi-Fi setting on and SHOW_LOGIN off, the rows
     * are DASHBOARD, SETTINGS, SOS, CONTACT, LICENSES; with the setting off they are SETTINGS,
     * CONTACT, LICENSES. INVISIBLE hides the fragment container but keeps its layout space.
     */
    public void populateDrawer(boolean isWifiSettings) {

        drawerAdapter = new DrawerAdapter(App.getInstance(), -1);

        fragmentContainer.setVisibility(isWifiSettings ? View.VISIBLE : View.INVISIBLE);

        if (isWifiSettings) {
            drawerAdapter.add(new DrawerItem(App.getInstance().getString(R.string.drawer_dash_board_button), R.drawable.selector_icon_realtime, DrawerItemType.DASHBOARD));
        }

        drawerAdapter.add(new DrawerItem(App.getInstance().getString(R.string.drawer_settings_button), R.drawable.selector_icon_settings, DrawerItemType.SETTINGS));

        if (isWifiSettings) {
            drawerAdapter.add(new DrawerItem(App.getInstance().getString(R.string.sos_button), R.drawable.ic_action_refresh, DrawerItemType.SOS));
        }

        drawerAdapter.add(new DrawerItem(App.getInstance().getString(R.string.contact_us), R.drawable.ic_email_black_24dp, DrawerItemType.CONTACT));

        if (Preferences.SHOW_LOGIN.get()) {
            drawerAdapter.add(new DrawerItem(App.getInstance().getString(R.string.title_activity_login), R.drawable.ic_email_black_24dp, DrawerItemType.LOGIN));
        }

        drawerAdapter.add(new DrawerItem(App.getInstance().getString(R.string.drawer_dependencies_button), R.drawable.selector_icon_info, DrawerItemType.LICENSES));

        drawerList.setAdapter(drawerAdapter);
        drawerList.setSelector(R.drawable.selector_menu_main);
        drawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        drawerList.setOnItemClickListener(drawerClickListener);
        // The checked state is applied only when the Wi-Fi setting is on; otherwise the found
        // position is unchecked.
        drawerList.setItemChecked(findSelectedPosition(), App.isWifiEnabledSetting());
        drawerList.invalidate();
    }

    /**
     * ListView positions count the header rows, so the header count is added; e.g. SETTINGS at
     * adapter index 1 with one header gives 2. Returns -1 when no row has selectedItem's type.
     */
    private int findSelectedPosition() {
        for (int i = 0; i < drawerAdapter.getCount(); i++) {
            final DrawerItem item = drawerAdapter.getItem(i);
            if (item.getType() == selectedItem) {
                return i + drawerList.getHeaderViewsCount();
            }
        }
        return -1;
    }

    /**
     * The given title is shown as the toolbar subtitle and the main title is blanked.
     */
    @Override
    public void setTitle(CharSequence title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(title);
            getSupportActionBar().setTitle("");
        }
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // setupDrawer adds exactly one header, so list position 1 maps to adapter item 0.
            // Header and footer were added as non-selectable, so clicks on them do not reach this
            // listener.
            DrawerItem item = drawerAdapter.getItem(position - 1);
            DrawerItemType type = item.getType();
            navigateTo(type);
            closeDrawerIfNeeded(null);
        }
    }
}
