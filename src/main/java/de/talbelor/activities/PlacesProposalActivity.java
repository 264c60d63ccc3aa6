/*
 * Lets the user choose a city and then, in mode 1, attach places to it through three
 * ProposalFragment panels registered in the shared `fragments` map under "cities", "quarters" and
 * "universities". onCreate fills the city list from the database and selects the city stored under
 * "city" in the default shared preferences. In mode 1 it then flips the ViewFlipper to its second
 * child so places can be added. ProposalClickListener handles every tap: a search view opens an
 * input dialog whose buttons call back into the activity's onClick, and any other proposal view
 * goes to fromList. The listener sets proposalKey, proposalInput and cityId, and the dialog
 * handler reads them, so the dialog must be opened before onClick runs.
 */
package de.talbelor.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import app.db.City;
import app.db.VidemicDatabase;

import de.talbelor.R;
import de.talbelor.fragments.ProposalFragment;
import de.talbelor.view.ProposalTextView;

import app.helpers.PlaceHelper;

import app.places.ListItem;
import app.places.PlaceAdapter;
import app.places.PlaceManager;


import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class PlacesProposalActivity extends androidx.appcompat.app.AppCompatActivity implements DialogInterface.OnClickListener {

    /**
     * City-picking mode: tapping a city stores it, sets result 0 and finishes. The only other
     * value onCreate accepts is 1, the place-adding flow.
     */
    public static final int MODE_CITY = 0;

    public ActionBar actionBar;
    public PlaceManager placeManager;
    public AutoCompleteTextView proposalInput;
    public VidemicDatabase database;
    public final HashMap<String, ProposalFragment> fragments = new HashMap<>();
    /**
     * Defaults to 1; onCreate overwrites it only with 0 or 1 taken from the intent.
     */
    public int mode = 1;
    /**
     * Set from preferences by selectSavedCity, -1 when no city is saved, and switched by fromList
     * when another city is tapped in mode 1.
     */
    public int cityId;
    /**
     * Key of the search view tapped last. onClick reads it to decide between inserting a city and
     * adding a place.
     */
    public String proposalKey;
    public ViewFlipper flipper;

    /**
     * Rebuilds the proposals in the order returned by getCities, giving each one its own
     * ProposalClickListener. Must run before selectSavedCity, which walks this fragment's
     * proposals.
     */
    public final void populateCityList(ProposalFragment fragment) {
        fragment.clearProposals();
        List<City> cities = database.getCities();
        for (City city : cities) {
            ProposalTextView title = fragment.addProposal("cities", city.title);
            title.setOnClickListener(new ProposalClickListener());
        }
        fragment.refreshLastProposal();
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {

        // Hides the keyboard on every button, because ShowKeyboardTask forced it open when the
        // dialog appeared.
        View dialogView = ((AlertDialog) dialog).findViewById(R.id.dialog_proposal_custom_value);
        InputMethodManager imm = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
        imm.hideSoftInputFromWindow(dialogView.getWindowToken(), 0);

        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            String proposalValue = proposalInput.getText().toString();

            // Blank or whitespace-only input is ignored, so "   " adds nothing.
            if ("".equals(proposalValue.trim())) {
                return;
            }

            if (proposalKey.equals("cities")) {
                String key = PlaceHelper.toKey(proposalValue);
                ContentValues values = new ContentValues();
                values.put("key", key);
                values.put("title", proposalValue);
                // CONFLICT_FAIL makes the insert return -1 when a constraint rejects the row, and
                // the toast then reports it. The flow still continues, so an existing city with
                // that title is looked up and selected instead.
                if (database.helper.getWritableDatabase().insertWithOnConflict("cities", null, values,
                        SQLiteDatabase.CONFLICT_FAIL) == -1L) {
                    String message = proposalValue + " existiert bereits.";
                    Toast.makeText(database.context, message, Toast.LENGTH_LONG).show();
                }
                // Stores the city's id. selectSavedCity below reads the saved "city" preference to
                // pick the view to select.
                PlaceHelper.setCity(this, database.getCityByTitle(proposalValue).id);
                // The list is rebuilt first so that a newly inserted city has a view that can be
                // selected and clicked.
                populateCityList(fragments.get("cities"));
                ProposalTextView title = selectSavedCity();
                if (title != null) {
                    // The click goes through fromList: in MODE_CITY it finishes with result 0,
                    // otherwise it opens the place panels for this city.
                    title.callOnClick();
                }

            } else {
                // Any other key adds the typed value as a place of the current city and refreshes
                // every registered fragment.
                PlaceHelper.addPlace(this, database, cityId, proposalValue, proposalKey);
                PlaceHelper.refreshProposals(database, fragments, cityId, new ProposalClickListener());
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // The extra is taken only if it is 0 or 1. For example, an extra of 5 is ignored and mode
        // stays 1.
        if (null != intent && intent.hasExtra("mode")) {
            int tempMode = intent.getIntExtra("mode", 1);
            List<Integer> allowedModes = Arrays.asList(MODE_CITY, 1);
            if (allowedModes.contains(tempMode)) {
                mode = tempMode;
            }

        }
        setContentView(R.layout.activity_places_proposal);
        setTitle(mode == MODE_CITY ? R.string.places_selectcity : R.string.places_addplaces);
        // Default result 1. The Done menu item and a city pick in MODE_CITY change it to 0;
        // leaving with the up arrow or back keeps 1.
        setResult(1);
        ScrollView scroll = (ScrollView)findViewById(R.id.places_proposal_scrollView);

        flipper = (ViewFlipper) findViewById(R.id.places_proposal_viewFlipper);
        database = new VidemicDatabase(this);
        placeManager = new PlaceManager(this);
        actionBar = getSupportActionBar();

        FragmentManager fragmentManager =getSupportFragmentManager();

        // The cities panel gets a visible search view that opens the add-city dialog.
        ProposalFragment cityFragment = (ProposalFragment) fragmentManager.findFragmentById(R.id.places_proposal_cities);
        cityFragment.titleView.setText(getString(R.string.places_yourcity));
        cityFragment.fragmentKey = "cities";
        cityFragment.searchView.setKey("cities");
        cityFragment.searchView.setOnClickListener(new ProposalClickListener());
        cityFragment.searchView.setVisibility(View.VISIBLE);
        fragments.put("cities", cityFragment);

        populateCityList(cityFragment);

        // Quarters get no search view and no click listener on it, so no custom values can be
        // typed here.
        ProposalFragment quarterFragment =(ProposalFragment) fragmentManager.findFragmentById(R.id.places_proposal_quarters);
        quarterFragment.titleView.setText(getString(R.string.places_yourquarter));
        quarterFragment.fragmentKey = "quarters";
        quarterFragment.searchView.setKey("quarters");
        quarterFragment.searchView.setOnClickListener(null);
        quarterFragment.searchView.setVisibility(View.GONE);
        fragments.put("quarters", quarterFragment);

        ProposalFragment universityFragment = (ProposalFragment) fragmentManager.findFragmentById(R.id.places_proposal_universities);

        universityFragment.titleView.setText(getString(R.string.places_yourschool));
        universityFragment.fragmentKey = "universities";
        universityFragment.searchView.setKey("universities");
        universityFragment.searchView.setOnClickListener(new ProposalClickListener());
        universityFragment.searchView.setVisibility(View.VISIBLE);
        fragments.put("universities", universityFragment);

        // Marks the saved city as selected. In mode 1, clicking it runs fromList, which switches
        // to that city's panels.
        ProposalTextView title = selectSavedCity();
        if (title != null && mode == 1) title.callOnClick();

        // With a saved city in mode 1, the place panel (child 1) is shown at once, titled with the
        // city name and with the up arrow enabled. For example, a stored "city" of 7 shows city
        // 7's places.
        if (mode == 1 && cityId > -1) {

            City city = database.getCityById(cityId);

            PlaceHelper.refreshProposals(database, fragments, city.id, new ProposalClickListener());

            flipper.setDisplayedChild(1);
            setTitle(city.title);
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(true);
        }


    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // MODE_CITY shows no menu; mode 1 adds the tag_proposal menu with its Done item.
        if (mode == MODE_CITY) return super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.tag_proposal, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // Done is the only path in this method that changes the result, to 0, before
            // finishing.
            case R.id.menu_tag_proposal_done:
                setResult(0);
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads "city" (default -1) into cityId as a side effect. It compares the city's title with
     * each proposal's tag, selects the matches and deselects all others, then returns the last
     * match or null. The "cities" fragment must already be registered and populated.
     */
    public final ProposalTextView selectSavedCity() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        cityId = sp.getInt("city", -1);
        if (cityId == -1) return null;
        City city = database.getCityById(cityId);

        ProposalTextView selectedView = null;
        for (ProposalTextView c : fragments.get("cities").proposals) {
            if (city.title.equals(c.getTag().toString())) {
                c.setSelected(true);
                selectedView = c;
            } else {
                c.setSelected(false);
            }
        }
        return selectedView;
    }

    /**
     * One listener class serves both search views and ordinary proposals; the view id
     * R.id.proposal_search tells them apart.
     */
    public final class ProposalClickListener implements android.view.View.OnClickListener {

        private PlacesProposalActivity getActivity() {
            return PlacesProposalActivity.this;
        }

        @SuppressLint("InflateParams")
        @Override
        public final void onClick(View v) {

            // Every view given this listener must be a ProposalTextView, or this cast throws.
            final ProposalTextView textView = (ProposalTextView) v;

            if (v.getId() == R.id.proposal_search) {

                LayoutInflater inflater = PlacesProposalActivity.this.getLayoutInflater();
                final View dialogView = inflater.inflate(R.layout.dialog_proposal_custom, null);
                // Kept on the activity so that onClick can read the typed text and the key after
                // the dialog closes.
                proposalInput =  (AutoCompleteTextView) dialogView.findViewById(R.id.dialog_proposal_custom_value);
                proposalKey = textView.getKey();
                // Looked up with the current cityId; only the universities and hangouts adapters
                // use it.
                City city = database.getCityById(cityId);
                int title = getInputDialogTitle();
                AlertDialog.Builder builder = new AlertDialog.Builder(
                                PlacesProposalActivity.this).setView(dialogView);

                // Cities autocomplete from the place manager's "places" items. Universities and
                // hangouts use "citysights/" plus the city title with the title plus "_" as
                // prefix, so a city titled "X" gives "citysights/X" and "X_".
                switch (textView.getKey()) {
                    case "cities":
                        List<ListItem> items = placeManager.getItems("places");
                        proposalInput.setAdapter(new PlaceAdapter(placeManager.context, items, true));
                        break;
                    case "universities":
                        proposalInput.setAdapter(placeManager.createAdapter("citysights/" + city.title,
                                city.title + "_"));
                        break;

                    case "hangouts":
                        proposalInput.setAdapter(placeManager.createAdapter("citysights/" + city.title,
                                city.title + "_"));
                        break;
                    default:
                        break;
                }
                builder.setTitle(title);


                // Both buttons call the activity's onClick, which hides the keyboard and handles
                // only the positive button.
                builder.setPositiveButton(android.R.string.ok, PlacesProposalActivity.this)
                        .setNegativeButton(android.R.string.cancel, PlacesProposalActivity.this);

                Dialog dialog = builder.create();
                // Copies the dialog window's attributes with the width widened to match the
                // parent. They are applied after show().
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialog.show();
                dialog.getWindow().setAttributes(lp);

                View v1 = dialogView.findViewById(R.id.dialog_proposal_custom_value);
                // Opens the keyboard 300 ms after the dialog appears. Cancelling the timer on
                // dismiss keeps the task from running for a dialog closed sooner.
                final Timer timer = new Timer();
                timer.schedule(new ShowKeyboardTask(this, v1), 300);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        timer.cancel();
                    }
                });


            } else {

                // Every view that is not a search view is treated as a list proposal.
                fromList(v);

            }


        }

        /**
         * Maps proposalKey, which must be set before this call, to a title string; any other key,
         * such as "quarters", yields 0.
         */
        private int getInputDialogTitle() {
            switch (proposalKey) {
                case "cities":
                    return R.string.places_addcity;
                case "hangouts":
                    return R.string.places_addhangout;
                case "universities":
                    return R.string.places_addschool;
                default:
            }
            return 0;
        }

        @SuppressLint("InflateParams")
        public final void fromList(View view) {
            ProposalTextView textView = (ProposalTextView) view;
            String proposalValue = textView.getTag().toString();
            // This local shadows the activity field, so the field keeps the key of the last search
            // view.
            String proposalKey = textView.getKey();

            // In MODE_CITY only city taps act: store the city, set result 0 and finish. Taps with
            // other keys are ignored.
            if (mode == MODE_CITY) {
                if ("cities".equals(proposalKey)) {
                    City city = database.getCityByTitle(proposalValue);
                    PlaceHelper.setCity(PlacesProposalActivity.this, city.id);
                    PlacesProposalActivity.this.setResult(MODE_CITY);
                    PlacesProposalActivity.this.finish();
                }

            } else {
                if (!proposalKey.equals("cities")) {
                    // In mode 1, a non-city tap toggles that proposal for the current cityId.
                    PlaceHelper.toggleProposal(
                            database, view, cityId);
                } else {
                    // A city tap in mode 1 switches the current city, refreshes all panels for it
                    // and shows the place panel.
                    City city = database.getCityByTitle(proposalValue);
                    PlaceHelper.setCity(PlacesProposalActivity.this, city.id);
                    PlaceHelper.refreshProposals(database, fragments, city.id,
                            new ProposalClickListener());
                    flipper.setDisplayedChild(1);
                    setTitle(proposalValue);
                    cityId = city.id;
                    if (actionBar != null)
                        actionBar.setDisplayHomeAsUpEnabled(true);

                }
            }
        }

        /**
         * Runs on the Timer's background thread, so it posts its work to the UI thread, where
         * focus and input-method calls belong.
         */
        private class ShowKeyboardTask extends TimerTask {

            private final ProposalClickListener listener;
            private final View view;

            ShowKeyboardTask(ProposalClickListener listener, View view) {
                this.listener = listener;
                this.view = view;
            }

            @Override
            public void run() {
                listener.getActivity().runOnUiThread(new ShowKeyboardRunnable(this));
            }

            private class ShowKeyboardRunnable implements Runnable {

                private final ShowKeyboardTask task;

                ShowKeyboardRunnable(ShowKeyboardTask task) {
                    this.task = task;
                }

                @Override
                public void run() {
                    // The field takes focus first so that the forced soft input attaches to it.
                    task.view.requestFocus();
                    InputMethodManager mgr = ((InputMethodManager) task.listener.getActivity().
                            getSystemService(Context.INPUT_METHOD_SERVICE));
                    mgr.showSoftInput(task.view, InputMethodManager.SHOW_FORCED);
                }
            }

        }
    }


}
