/*
 * Drives the live dashboard for one selected sensor device at a time. The fragment's onResume and
 * onPause call register and unregister, so the two @Subscribe methods get bus events only while
 * the screen is resumed. Each Elapsed tick redraws the selected device's tiles from
 * SensorBleService's latestSamples map and rebuilds the device spinner from that map's keys. The
 * spinner's listener redraws the tiles when the user picks a device. Weekly Reading events, posted
 * by GraphsPresenter.onLoaded, set the titles of the HR, steps and calories tiles.
 */
package com.nortanix.nortanix.fragments.dashboard;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.costumViews.DashboardDataView;
import com.nortanix.nortanix.costumViews.OTextView;
import com.nortanix.nortanix.databinding.DashboardBinding;
import com.nortanix.nortanix.model.Elapsed;
import com.nortanix.nortanix.model.Reading;
import com.nortanix.nortanix.services.sensors.ble.SensorBleService;
import com.nortanix.nortanix.support.WifiWatchdog;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class DashboardPresenter extends android.databinding.BaseObservable {
    private DashboardBinding binding;
    private Activity activity;
    /**
     * Maps each reading type that has a dashboard tile to its view. updateViews skips sample types
     * that have no entry here. The map is filled at the end of the constructor.
     */
    Map<Reading.ReadingType,DashboardDataView> viewsByType = null;
    private ArrayAdapter<String> adapter = null;

    /**
     * A sample counts as fresh while its timestamp plus these 10,000 ms is later than now. For
     * example, a sample stamped at 50,000 is fresh at 59,999 and stale at 60,000.
     */
    private static final long STALE_MILLIS = TimeUnit.SECONDS.toMillis(10);


    WifiWatchdog wifiWatchdog;
    /**
     * Latest weekly averages taken from Reading events, kept so the format methods can build the
     * tile titles.
     */
    private long lastHr, lastSteps, lastCalories;

    public DashboardPresenter(AppCompatActivity activity, final DashboardBinding binding) {
        this.activity = activity;
        this.binding = binding;
        // Fills wifiWatchdog; this must run before anything reads that field.
        App.getStaticAppComponent().inject(this);

        // Puts every tile in the inactive "--" state before any device is chosen.
        resetViews();

        // A manual pick clears all tiles first, so values from the previously selected device
        // don't linger, and then draws the new device's samples.
        binding.deviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position,
                                       long id) {
                resetViews();
                String addr = (String) adapterView.getItemAtPosition(position);
                updateViews(addr);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                resetViews();
            }
        });

       viewsByType =
                new HashMap<Reading.ReadingType,DashboardDataView>() {{
                    put(Reading.ReadingType.HR, binding.hrView);
                    put(Reading.ReadingType.BATTERY, binding.batteryView);
                    put(Reading.ReadingType.STEPS, binding.stepsView);
                    put(Reading.ReadingType.CALORIES, binding.caloriesView);
                }};
    }

    /**
     * Blanks all four tiles. It runs at startup, when the spinner has no selection, and when the
     * chosen device has no sample map.
     */
    private void resetViews() {
        binding.hrView.setActive(false);
        binding.hrView.setValue("--");
        binding.stepsView.setActive(false);
        binding.stepsView.setValue("--");
        binding.batteryView.setActive(false);
        binding.batteryView.setValue("--");
        binding.caloriesView.setActive(false);
        binding.caloriesView.setValue("--");
      }

    /**
     * Subscribes to the bus. On the first call only, it attaches an empty adapter to the spinner;
     * later resumes reuse the same adapter and its list. newTickerEvent uses this adapter, and
     * ticks reach the presenter only after registration.
     */
    public void register() {
        App.getInstance().getEventBus().register(this);
        if(adapter == null) {
            adapter = new ArrayAdapter<String>(activity,
                    android.R.layout.simple_list_item_1, new ArrayList<String>(1));
            binding.deviceSpinner.setAdapter(adapter);
        }
    }

    /**
     * Stops bus delivery. The adapter and tile contents are kept for the next register.
     */
    public void unregister() {
        App.getInstance().getEventBus().unregister(this);
    }

    @Subscribe
    public void newTickerEvent(Elapsed tick) {
        binding.tickerView.refresh();
        String selected = null;
        try {
            if (binding.deviceSpinner.getSelectedItem() != null) {
                // Keeps the address so the selection can be restored after the list is rebuilt.
                // The address, not the index, is restored.
                selected = (String) binding.deviceSpinner.getSelectedItem();
                updateViews(selected);
            }
        } catch (IndexOutOfBoundsException e) {
            // ignore
        }

        // Holds the map's lock while copying its keys, so the rebuilt list and the selection check
        // see one set of devices.
        synchronized (SensorBleService.getInstance().latestSamples) {
            Set<String> keySet = SensorBleService.getInstance().latestSamples.keySet();
            adapter.clear();
            adapter.addAll(keySet);
            // getPosition gives -1 when selected is null or its address is gone. Example: if "B"
            // was selected and the rebuilt list is [A, B], position 1 is chosen and B stays
            // selected. If B has vanished, index 0 is chosen instead. With no devices, nothing is
            // selected.
            int position = adapter.getPosition(selected);
            if(position != -1 /*selected still present */) {
                binding.deviceSpinner.setSelection(position);
            } else if(keySet.size() != 0) {
                binding.deviceSpinner.setSelection(0);
            }
            // With zero or one device the spinner is hidden. A single device is still selected at
            // index 0, so later ticks keep drawing it.
            if(keySet.size() < 2) {
                // only a single device, no need to show the
                // selector
                binding.deviceSpinner.setVisibility(View.GONE);
            } else {
                binding.deviceSpinner.setVisibility(View.VISIBLE);
            }
        }

    }

    @Subscribe
    public void newDisplayData(Reading reading) {
        switch (reading.getType()) {
            case NEW_WEEKLY_HR:
                lastHr = (long) reading.getValue();
                binding.hrView.setTitle(formatHr());
                break;
            case NEW_WEEKLY_STEPS:
                lastSteps = (long) reading.getValue();
                binding.stepsView.setTitle(formatSteps());
                break;
            case NEW_WEEKLY_CALORIES:
                lastCalories = (long) reading.getValue();
                binding.caloriesView.setTitle(formatCalories());
                break;
            case EMERGENCY:
                binding.statusLayout.emergencyIndicator.flicker(
                    false
                );
        }
    }

    /**
     * Synchronized on the presenter, so calls from the tick handler and the spinner listener don't
     * interleave. It draws one device address's tiles from that device's per-type sample map, and
     * resets every tile when the map is missing.
     */
    private synchronized void updateViews(String deviceAddress) {
        if (activity == null) {
            return;
        }

        synchronized (SensorBleService.getInstance().latestSamples) {
            Map<Reading.ReadingType, SensorBleService.CachedValue> samplesByType = App.getSensorBleService().latestSamples.get(deviceAddress);

            if (samplesByType == null) {
                resetViews();
                return;
            }

            long now = System.currentTimeMillis();
            // Only types present in the device's map are touched. Tiles whose type is absent keep
            // whatever they showed before.
            for (Reading.ReadingType type : samplesByType.keySet()) {
                DashboardDataView view = viewsByType.get(type);
                if (view == null) {
                    continue;
                }

                if (type == null) {
                    view.setValue("--");
                    view.setActive(false);
                } else {
                    SensorBleService.CachedValue cachedValue = samplesByType.get(type);
                    String oldValue = view.getValue();
                    // Freshness decides both the tile's active flag and whether HR pulses.
                    boolean isFresh = isFresh(cachedValue, now);
                    String newValue = "";
                    String unit = "";
                    if (cachedValue != null)
                        newValue = cachedValue.value.toString();

                    // HR: in multi-device mode the pulse is skipped but the value is still shown.
                    // Otherwise a fresh positive reading pulses for 1000 ms, a fresh zero reading
                    // gets a 0 ms pulse, and a stale reading doesn't pulse. BATTERY gets a percent
                    // sign, so a cached 85 shows as "85%".
                    switch (type) {
                        case HR:
                            if (App.getSensorBleService().multiDeviceMode) break;

                            int pulseDuration = 0;
                            if ((Integer) cachedValue.value > 0) pulseDuration = 1;

                            if (isFresh)
                                view.pulse((int) TimeUnit.SECONDS.toMillis(pulseDuration));
                            break;
                        case BATTERY:
                            unit = "%";
                            break;
                    }

                    newValue += unit;
                    view.setValue(newValue);
                    view.setActive(isFresh);
                }
            }
        }
    }

    /**
     * Reads cachedValue's timestamp directly, so cachedValue must be non-null.
     */
    private boolean isFresh(SensorBleService.CachedValue cachedValue, long now) {
        return cachedValue.timestamp + STALE_MILLIS > now;
    }


    /**
     * Each formatter returns an empty string for values below 1, so a week averaging 0 leaves the
     * title blank. An HR of 72 gives "72".
     */
    private String formatHr() {
        return lastHr < 1 ? "" : Long.toString(lastHr);

    }

    private String formatSteps() {
        // Steps of 1 or more use OTextView's friendly number format instead of plain digits.
        return lastSteps < 1 ? "" : OTextView.formatFriendlyNumber(lastSteps);
    }

    private String formatCalories() {
        return lastCalories < 1 ? "" : Long.toString(lastCalories);
    }

}
