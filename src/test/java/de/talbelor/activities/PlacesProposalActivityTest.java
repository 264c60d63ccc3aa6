package de.talbelor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;

import de.talbelor.R;
import de.talbelor.Start;
import de.talbelor.fragments.ProposalFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlacesProposalActivityTest {

    private static PlacesProposalActivity start(int mode) {
        return Robolectric.buildActivity(PlacesProposalActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                PlacesProposalActivity.class).putExtra("mode", mode)).setup().get();
    }

    @Test
    public void pickingACityOpensItsPlacesAfterABlankNameIsIgnored() throws Exception {
        PlacesProposalActivity activity = start(1);
        ProposalFragment cities = activity.fragments.get("cities");
        assertEquals(2, cities.proposals.size());

        cities.searchView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_proposal_custom_value)).setText("  ");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
        assertEquals(2, cities.proposals.size());

        cities.proposals.get(0).performClick();
        assertEquals(1, ((ViewFlipper) activity.findViewById(R.id.places_proposal_viewFlipper)).getDisplayedChild());
        assertEquals("Berlin", activity.getTitle().toString());
        assertEquals("Central Library", activity.fragments.get("universities").proposals.get(0).getTag());
    }

    @Test
    public void cityModeStoresTheCityAndCloses() {
        PlacesProposalActivity activity = start(PlacesProposalActivity.MODE_CITY);
        activity.fragments.get("cities").proposals.get(1).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("city", -1));
    }
}
