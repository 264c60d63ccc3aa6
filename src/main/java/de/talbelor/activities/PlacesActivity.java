/*
 * Lets the user choose a city and then pick or add quarters and universities for it. The city
 * field offers the stored cities, and entering or picking one runs selectCity, which adds a city
 * it does not know, then refills both proposal boxes. The search entry of the university box opens
 * an add dialog; the dialog's buttons come back to the onClick that takes a DialogInterface, which
 * uses dialogInput and proposalKey from the dialog that was opened last. Clicks on any other view
 * toggle a proposal for selectedCityId.
 */
package de.talbelor.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import androidx.core.app.NavUtils;
import app.db.City;
import app.db.VidemicDatabase;
import app.helpers.PlaceHelper;
import app.places.ListItem;
import app.places.PlaceAdapter;
import app.places.PlaceManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import de.talbelor.R;
import de.talbelor.fragments.ProposalFragment;
import de.talbelor.view.ProposalTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Displays the "Your City" chooser, quarter selection and places of interest selection.
 */
public class PlacesActivity
        extends AppCompatActivity
        implements DialogInterface.OnClickListener, View.OnClickListener {

    public VidemicDatabase database;
    /**
     * Keyed by "quarters" and "universities"; the whole map is passed to
     * PlaceHelper.refreshProposals to refill every box.
     */
    public HashMap<String, ProposalFragment> proposalFragments;
    public PlaceManager proposalSource;

    public AutoCompleteTextView cityInput;
    /**
     * Set each time the add dialog opens, and read later when its OK button is pressed.
     */
    public AutoCompleteTextView dialogInput;

    /**
     * Remains 0 until a stored city is loaded or selectCity runs, so toggles and additions made
     * before that use 0.
     */
    public int selectedCityId;
    public String proposalKey;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hide-on-scroll of the action bar below works only in overlay mode.
        supportRequestWindowFeature(android.view.Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_places);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHideOnContentScrollEnabled(true);
        }

        database = new VidemicDatabase(this);
        proposalFragments = new HashMap<>();
        proposalSource = new PlaceManager(this);

        /*
         * Add existing cities to our city input
         * + initialize suggestion adapter
         */
        cityInput = (AutoCompleteTextView) findViewById(R.id.places_city);

        List<ListItem> items = new ArrayList<>();

        for (City city : database.getCities()) {
            items.add(city);
        }

        cityInput.setAdapter(new PlaceAdapter(this, items, false));
        // All three listeners return false, so the widget's own handling of the key or action
        // still runs after selectCity.
        cityInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    selectCity(PlacesActivity.this);
                }
                return false;
            }
        });
        cityInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectCity(PlacesActivity.this);
            }
        });
        cityInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The action is not checked, so one Enter press runs selectCity on both key down
                // and key up. The second call finds the city the first one inserted, so it is not
                // added twice.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    selectCity(PlacesActivity.this);
                }
                return false;
            }
        });

        /*
         * Initialize quarter + school "boxes"
         */
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Both boxes are fragments inside the layout, so their views can be used right after
        // setContentView. The quarter box hides its search entry and has no click listener.
        ProposalFragment quarterFragment = (ProposalFragment) fragmentManager.findFragmentById(R.id.places_quarters);
        quarterFragment.titleView.setText(getString(R.string.places_yourquarter));
        quarterFragment.fragmentKey = "quarters";
        quarterFragment.searchView.setKey("quarters");
        quarterFragment.searchView.setOnClickListener(null);
        quarterFragment.searchView.setVisibility(View.GONE);

        proposalFragments.put("quarters", quarterFragment);

        ProposalFragment schoolFragment = (ProposalFragment) fragmentManager.findFragmentById(R.id.places_universities);
        schoolFragment.titleView.setText(getString(R.string.places_yourschool));
        schoolFragment.fragmentKey = "universities";
        schoolFragment.searchView.setKey("universities");
        // Only the university box opens the add dialog, through onClick(View), which checks for
        // the R.id.proposal_search id.
        schoolFragment.searchView.setOnClickListener(this);
        schoolFragment.searchView.setVisibility(View.VISIBLE);

        proposalFragments.put("universities", schoolFragment);

        /*
         * Set selected city (taken from the preferences) and fill in quarters from database
         */
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // -1 means no stored city. A stored id whose city is gone also leaves the field empty and
        // selectedCityId at 0.
        int storedCityId = preferences.getInt("city", -1);

        if (storedCityId != -1) {
            City selectedCity = database.getCityById(storedCityId);
            if (selectedCity != null) {
                cityInput.setText(selectedCity.title);
                selectedCityId = selectedCity.id;
                PlaceHelper.refreshProposals(database, proposalFragments, selectedCity.id, this);
            }
        }

        cityInput.clearFocus();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Called when user clicked on a list item (quarters/universities)
     * Toggles the selection state of the quarter, or displays add dialog
     */
    @Override
    public void onClick(View view) {

        // Builds the add dialog for the key of the clicked search view; any other view toggles a
        // proposal instead.
        if (view.getId() == R.id.proposal_search) {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.dialog_proposal_custom, null);
            dialogInput = (AutoCompleteTextView) layout.findViewById(R.id.dialog_proposal_custom_value);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            City city = database.getCityById(selectedCityId);
            if (city != null) {
                // Suggestions come from "citysights/<title>" with a "<title>_" prefix argument.
                // The "hangouts" case below replaces this adapter with hangout items.
                dialogInput.setAdapter(proposalSource.createSuggestionAdapter("citysights/" + city.title, city.title + "_"));
            }

            proposalKey = ((ProposalTextView)view).getKey();

            // For a key other than the two cases, titleResource stays 0.
            int titleResource = 0;
            switch (proposalKey) {
                case "hangouts":
                    titleResource = R.string.places_addhangout;
                    dialogInput.setAdapter(new PlaceAdapter(proposalSource.context,
                            proposalSource.loadItems("hangouts"), true));
                    break;
                case "universities":
                    titleResource = R.string.places_addschool;
                    break;
            }
            builder.setTitle(titleResource);

            builder.setView(layout)
                    .setPositiveButton(android.R.string.ok, this)
                    .setNegativeButton(android.R.string.cancel, this);

            AlertDialog addDialog = builder.create();

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(addDialog.getWindow().getAttributes());
            // The copied attributes get full width and wrapped height, and are applied after
            // show() to the dialog's window.
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

            addDialog.show();
            addDialog.getWindow().setAttributes(lp);

            View dialogInput = layout.findViewById(R.id.dialog_proposal_custom_value);
            // After 300 ms the FocusDelayTask focuses the input and shows the keyboard on the UI
            // thread. The timer is then cancelled, which ends its thread after this single run.
            final Timer timer = new Timer();
            final TimerTask focusTask = new FocusDelayTask(this, dialogInput);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    focusTask.run();
                    timer.cancel();
                }
            }, 300);
        }
        else {
            PlaceHelper.toggleProposal(database, view, selectedCityId);
        }

    }

    /**
     * When the user clicked an add dialog button, add new place to database
     */
    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        AlertDialog alert = (AlertDialog) dialog;
        View view = alert.findViewById(R.id.dialog_proposal_custom_value);

        // The keyboard is hidden for both buttons, before the button is checked.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        switch(whichButton) {
            case AlertDialog.BUTTON_POSITIVE:
                String name = this.dialogInput.getText().toString();
                // An empty name adds nothing and returns without a refresh.
                if ("".equals(name)) {
                    return;
                }
                // The place is added under the key of the dialog that was opened last, and the
                // boxes are refilled for the current city.
                PlaceHelper.addPlace(this, database, selectedCityId, name, this.proposalKey);
                PlaceHelper.refreshProposals(database, this.proposalFragments, this.selectedCityId, this);
                break;
            case AlertDialog.BUTTON_NEGATIVE:
                /* Nothing to do here */
                break;
        }
    }

    /**
     * Called when the user enters a new city,
     * or selects an existing city.
     */
    public static void selectCity(PlacesActivity context) {
        String cityTitle = context.cityInput.getText().toString();
        // Looks the city up by its exact title; an unknown title adds a city with id -1 and a key
        // made by PlaceHelper.toKey, then reads it back to get the id the database gave it.
        City city = context.database.getCityByTitle(cityTitle);
        if (city == null) {
            city = new City(-1, PlaceHelper.toKey(cityTitle), cityTitle);
            context.database.insertCity(city);
            city = context.database.getCityByTitle(city.title);
        }

        // The city is stored, both boxes are refilled, and only then is selectedCityId updated.
        PlaceHelper.setCity(context, city.id);
        PlaceHelper.refreshProposals(context.database, context.proposalFragments, city.id, context);
        context.selectedCityId = city.id;
    }

}
