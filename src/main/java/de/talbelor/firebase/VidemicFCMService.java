/*
 * Handles Firebase Cloud Messaging callbacks. A new token sets the "fcm_token_upgrade_required"
 * preference and then has a TrackingController upgrade the token. An incoming message is handled
 * in two independent steps. Its data map is passed as JSON to the running VidemicService, but only
 * when ConnectivityHelper returns 1 and a service exists. Its notification part is shown as a
 * system notification that opens MainActivity.
 */
package de.talbelor.firebase;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.db.VidemicDatabase;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.norlalor.VidemicService;
import de.talbelor.R;
import de.talbelor.VidemicApplication;
import de.talbelor.activities.MainActivity;

import app.tracking.TrackingController;

import java.util.Map;

import app.helpers.AppPrefs;
import app.helpers.NotificationHelper;

import app.rest.ConnectivityHelper;

import org.json.JSONException;
import org.json.JSONObject;


import android.icu.text.Transliterator;

public class VidemicFCMService extends FirebaseMessagingService {

	/**
	 * Transliterates the string to Latin without accents and removes every character
	 * other than letters, digits, '-' and '_'.
	 */
	public static String sanitize(String string) {
		// The chain decomposes characters, drops combining accents, converts any script to Latin
		// and recomposes, so "Café" becomes "Cafe".
		Transliterator transliterator = Transliterator.getInstance("NFD; [:Nonspacing Mark:] Remove; Any-Latin; NFC");
		String text = transliterator.transliterate(string);
		// Only ASCII letters, digits, '-' and '_' remain, so "Café au lait!" ends as "Cafeaulait".
		// A letter that still carries an accent after transliteration is dropped whole.
		string = text.replaceAll("[^a-zA-Z0-9\\-\\_]", "");
		return string;
	}

	@Override
	public final void onNewToken(String token) {
		TrackingController trackingController = new TrackingController(VidemicApplication.instance);
		// apply() writes the flag asynchronously, and the flag is set before upgradeFcmToken is
		// called.
		AppPrefs.editPrefs().putBoolean("fcm_token_upgrade_required", true).apply();
		trackingController.upgradeFcmToken();
	}

	@Override
	public final void onMessageReceived(RemoteMessage message) {
		if (message.getData() != null) {
			// check connectivity requirements to decide if we process (and possibly download) or not
			Context ctx = this;
			VidemicDatabase db = new VidemicDatabase(ctx);
			int downloadState = ConnectivityHelper.checkDownloadState(db, true);
			if (downloadState == 1) {
				VidemicService service = VidemicApplication.instance.service;
				if (service != null) {
					try {
						// convert from android-bundle-like data format to JSON for use in VidemicService
						JSONObject json = new JSONObject();
						// Each data pair becomes a string-valued JSON field; map keys are unique,
						// so no field is overwritten.
						for (Map.Entry<String, String> entry : message.getData().entrySet()) {
							json.put(entry.getKey(), entry.getValue());
						}
						service.handleCloudMessage(json);
					} catch (JSONException ignore) {
					}
				}
			}
		}
		// This is checked separately from the data part, so a message that carries both is
		// forwarded and also displayed.
		if (message.getNotification() != null) {
			Context ctx = this;

			// display notification
			PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, new Intent(ctx, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
			Notification.Builder builder = new Notification.Builder(ctx).setContentTitle(message.getNotification().getTitle()).setContentText(message.getNotification().getBody())
					.setSmallIcon(R.drawable.ic_videmic_white).setContentIntent(contentIntent).setAutoCancel(true)
					.setStyle(new Notification.BigTextStyle().bigText(message.getNotification().getBody()));
			// The notification is posted under one fixed id, so each new notification replaces the
			// one still showing instead of stacking.
			NotificationHelper.applyStyle(builder, 1);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(72530, builder.build());
		}
	}
}
