/*
 * Opens PopupsActivity with a PopUpType extra. It checks that the three choice views act as a
 * single selection, where selected means the top compound drawable was created from
 * custom_icon_selection. It also checks that only the energy popup has a dismiss button and that
 * recreating the activity leaves one fragment. launch() returns the controller so the rotation
 * test can call recreate(), and start() returns just the activity.
 */
package com.nortanix.nortanix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.config.AppInfo.PopUpTypes.PopUpType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PopupsActivityTest {

    private static ActivityController<PopupsActivity> launch(PopUpType type) {
        return Robolectric.buildActivity(PopupsActivity.class, new Intent(RuntimeEnvironment.getApplication(), PopupsActivity.class)
                .putExtra("warning_pop_up_type", type)).setup();
    }

    private static PopupsActivity start(PopUpType type) {
        return launch(type).get();
    }

    /** The choices shown with the selection icon. */
    private static String selected(PopupsActivity activity) {
        StringBuilder selected = new StringBuilder();
        for (int id : new int[]{R.id.im_ok, R.id.im_soso, R.id.im_not_ok}) {
            TextView choice = activity.findViewById(id);
            // getCompoundDrawables returns left, top, right and bottom, so index 1 is the icon
            // above the text. The labels of all marked choices are concatenated, so two marked
            // choices would give "OKSo-so" and fail a single-label comparison.
            if (shadowOf(choice.getCompoundDrawables()[1]).getCreatedFromResId() == R.drawable.custom_icon_selection) {
                selected.append(choice.getText());
            }
        }
        return selected.toString();
    }

    @Test
    public void energyPopupSelectsOneChoiceAndDismissCloses() {
        PopupsActivity activity = start(PopUpType.ENERGY_POP_UP);
        // An empty string means nothing is selected when the popup opens.
        assertEquals("", selected(activity));
        activity.findViewById(R.id.im_soso).performClick();
        assertEquals("So-so", selected(activity));
        activity.findViewById(R.id.im_ok).performClick();
        // Tapping another choice moves the mark: only OK remains selected.
        assertEquals("OK", selected(activity));
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.dismiss_energy_popup_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fallAlertPopupSelectsOneChoice() {
        PopupsActivity activity = start(PopUpType.FALL_ALERT_POP_UP);
        // The fall-alert layout has no dismiss button.
        assertNull(activity.findViewById(R.id.dismiss_energy_popup_button));
        activity.findViewById(R.id.im_not_ok).performClick();
        assertEquals("Not OK", selected(activity));
        activity.findViewById(R.id.im_soso).performClick();
        assertEquals("So-so", selected(activity));
    }

    @Test
    public void rotationKeepsOnePopup() {
        // recreate() destroys and rebuilds the activity as a rotation does. Exactly one fragment
        // afterwards means the popup was restored, not added again beside the restored one.
        ActivityController<PopupsActivity> controller = launch(PopUpType.FALL_ALERT_POP_UP).recreate();
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
    }
}
