/*
 * Handles the start button of the business-mode screen. It reads the location chosen in the
 * spinner and rejects a missing or placeholder choice with a toast. Otherwise it records
 * advertiser consent, the location and ad mode in preferences, and tells the running service about
 * the new status. It then launches background preparation through PrepareApplianceModeJob and
 * replaces the whole task with AdvertiserActivity.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;

import app.collections.Intrinsics;
import app.db.LocationInfo;
import app.helpers.AppPrefs;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.GlobalScope;

import de.norlalor.VidemicService;
import de.talbelor.R;
import de.talbelor.VidemicApplication;
import de.talbelor.activities.AdvertiserActivity;
import de.talbelor.activities.BusinessModeNicknameActivity;

/**
 * Starts advertiser mode for the selected location, or asks for a location when none is chosen.
 */
public final class AdvertiserStartListener implements View.OnClickListener {

    /**
     * The activity.
     */
    public final BusinessModeNicknameActivity activity;

    /**
     * Instantiates a new advertiser start listener.
     *
     * @param activity the activity
     */
    public AdvertiserStartListener(BusinessModeNicknameActivity activity) {
        this.activity = activity;
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        int i = BusinessModeNicknameActivity.UNUSED_INDEX;
        // check if location is valid
        BusinessModeNicknameActivity activity = this.activity;
        ArrayAdapter<LocationInfo> adapter = activity.locationsAdapter;
        // Without an adapter the click ends in an exception; both lines throw, so nothing below
        // runs.
        if (adapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("locationsAdapter");
            throw null;
        }
        // The spinner's selected position indexes the adapter, and getItem returns the
        // LocationInfo at that slot.
        LocationInfo info = adapter.getItem(((AppCompatSpinner) activity.findCachedView(R.id.location_selection)).getSelectedItemPosition());
        String str = (info != null ? info.locationId : null);
        // A null entry and the "no_location" placeholder id both count as no location, so nothing
        // is stored and the screen stays open.
        if (info == null || Intrinsics.areEqual(str, "no_location")) {
            Toast.makeText(activity, R.string.videmic_location_required, Toast.LENGTH_LONG).show();
            return;
        }

        AppPrefs.INSTANCE.getClass();
        AppPrefs.setAdvertiserConsent(true);

        // A null id leaves any earlier stored location unchanged.
        if (str != null) {
            AppPrefs.editPrefs().putString("videmic_advertiser_location", str).apply();
        }
        AppPrefs.editPrefs().putString("videmic_advertiser_user_id", str).apply();

        // The service may not be running, and then no status update is sent.
        VidemicService service = VidemicApplication.instance.service;
        if (service != null) {
            service.sendStatusUpdate();
        }

        AppPrefs.setAdMode(true);

        // prepare appliance mode in the background
        BuildersKt.launch(GlobalScope.INSTANCE, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new PrepareApplianceModeJob(activity, null));

        Intent intent = new Intent(activity, AdvertiserActivity.class);
        // NEW_TASK together with CLEAR_TASK drops every activity in the current task, so back
        // cannot return to this setup screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
        activity.finish();
    }
}
