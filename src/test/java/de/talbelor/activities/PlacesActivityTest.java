package de.talbelor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.db.VidemicDatabase;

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
public class PlacesActivityTest {

    private static void addSchool(PlacesActivity activity, ProposalFragment schools, String name) throws Exception {
        schools.searchView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_proposal_custom_value)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
    }

    @Test
    public void cityShowsItsSchoolsAddsOneAndStarsAProposal() throws Exception {
        PlacesActivity activity = Robolectric.buildActivity(PlacesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlacesActivity.class)).setup().get();
        activity.cityInput.setText("Berlin");
        PlacesActivity.selectCity(activity);
        ProposalFragment schools = (ProposalFragment) activity.getSupportFragmentManager().findFragmentById(R.id.places_universities);
        assertEquals(1, schools.proposals.size());
        assertTrue(schools.searchView.getHeight() > 0); // the add button shows

        addSchool(activity, schools, "");
        addSchool(activity, schools, "Tech Uni");
        assertEquals(2, schools.proposals.size());

        schools.proposals.get(0).performClick();
        assertTrue(schools.proposals.get(0).isSelected());
        assertEquals(2, new VidemicDatabase(activity).getActivePlaces().size()); // the added school starts active
    }
}
