/*
 * Sends a ticket link to an installed app, an information alert or the browser, and supplies the
 * fallback dialog for the app case. openLink checks the URL text. Links that contain a fixed word
 * open through the app whose package id is in a string resource. Two exact ticket-sale URLs show
 * an alert instead of navigating, and anything else opens with a plain view intent. When the
 * package check or the launch throws, openLink puts the URL in this fragment's arguments and shows
 * it, and onCreateDialog then builds a two-button dialog.
 */
package app.channels;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;

import de.talbelor.R;

import java.net.URL;

public class EventbriteDialogFragment extends DialogFragment {

    public static void openLink(URL url, FragmentActivity activity) {
        // Matching is case-insensitive over the whole URL string, so the word anywhere in the
        // host, path or query takes this branch.
        if (url.toString().toLowerCase().contains("eventbrite")) {
            // Open Eventbrite app or website
            PackageManager pm = activity.getPackageManager();
            try {
                // Throws NameNotFoundException when the package is absent, which skips the launch
                // and goes straight to the dialog. The returned package info is not used.
                pm.getPackageInfo(activity.getString(R.string.videmic_eventbrite_id), 0);
                // Open Eventbrite
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
                activity.startActivity(intent);
            } catch (Exception e) {
                // thrown if the package doesn't exist or the link can't be opened
                final String linkUrl = url.toString();
                EventbriteDialogFragment eventbriteDialogFragment = new EventbriteDialogFragment();
                Bundle arguments = new Bundle();
                // The URL travels in the fragment arguments under this key, which the fragment
                // framework keeps when the dialog is recreated, instead of in a field.
                arguments.putString("videmic_url", linkUrl);
                eventbriteDialogFragment.setArguments(arguments);
                eventbriteDialogFragment.show(activity.getSupportFragmentManager(), "dialog");
            }
        } else if (url.toString().equals("https://tickets.example/en/ticket-sale-closed/")) {
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle(R.string.videmic_ticket_sale_closed_title);
            alertDialog.setMessage(R.string.videmic_ticket_sale_closed_message);
            // A null listener means OK simply dismisses the alert.
            alertDialog.setPositiveButton(android.R.string.ok, null).show();
        } else if (url.toString().equals("https://tickets.example/en/ticket-sale-not-started/")) {
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle(R.string.videmic_ticket_sale_not_started_title);
            alertDialog.setMessage(R.string.videmic_ticket_sale_not_started_message);
            alertDialog.setPositiveButton(android.R.string.ok, null).show();
        } else {
            // Open browser with link
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
            activity.startActivity(intent);
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // The AlertDialog
        final View userEnterView = getActivity().getLayoutInflater().inflate(R.layout.dialog_eventbrite_app, null);
        // Inflating with a null root is needed because no dialog exists yet, and the inflated view
        // becomes the builder's whole content.
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity()).setView(userEnterView);
        final AlertDialog dialog = alertDialog.create();

        // open play store

        final ImageView playStoreImage = userEnterView.findViewById(R.id.to_play_store_image);
        final TextView playStoreText = userEnterView.findViewById(R.id.to_play_store);

        final MaterialButton openEventbriteButton = userEnterView.findViewById(R.id.to_play_store_button);
        // Each button listener is constructed with this fragment instance.
        openEventbriteButton.setOnClickListener(new OpenMarketClickListener(this));

        // open mobile site

        final ImageView mobileSiteImage = userEnterView.findViewById(R.id.to_mobile_site_image);
        final TextView mobileSiteText = userEnterView.findViewById(R.id.to_mobile_site);

        final MaterialButton openMobileSiteButton = userEnterView.findViewById(R.id.to_mobile_site_button);
        openMobileSiteButton.setOnClickListener(new OpenVidemicUrlClickListener(this));

        return dialog;
    }
}
