/*
 * Posts a notification saying a nearby event was found, then sends the "p2p_event" local
 * broadcast. run gets the notification service and routes a tap to MainActivity through an
 * immutable PendingIntent. It fills the builder with an icon, title, text and expanded text from
 * resources, lets NotificationHelper style it, and posts it under the fixed id 782, so each new
 * post replaces the earlier one.
 */
package app.rest;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.helpers.NotificationHelper;

import de.talbelor.R;
import de.talbelor.VidemicApplication;
import de.talbelor.activities.MainActivity;

public final class EventNotifier implements Runnable {

	public final Context context;
	public final P2pSyncManager owner;

	public EventNotifier(P2pSyncManager owner, VidemicApplication context) {
		this.owner = owner;
		this.context = context;
	}

	@Override
	public final void run() {
		Context appContext = context;
		NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(appContext, MainActivity.class);
		// Brings a running MainActivity to the front rather than stacking a new copy on top of it.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

		android.app.Notification.Builder notiBuilder = new android.app.Notification.Builder(appContext)
				.setSmallIcon(R.drawable.ic_videmic_white)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.setContentTitle(appContext.getString(R.string.videmic_event_found))
				.setContentText(appContext.getString(R.string.videmic_event_found_message))
				.setStyle(new android.app.Notification.BigTextStyle().bigText(appContext.getString(R.string.videmic_onboard_nearby)));

		NotificationHelper.applyStyle(notiBuilder, 1);

		// Builds the notification and issues it
		nm.notify(782, notiBuilder.build());

		MainActivity.sendLocalBroadcast(appContext, "p2p_event");
	}
}
