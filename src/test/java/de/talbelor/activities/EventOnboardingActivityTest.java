package de.talbelor.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.db.ChannelSponsor;
import app.db.VidemicDatabase;

import de.talbelor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventOnboardingActivityTest {

    @Test
    public void eventWithoutPromoTextShowsDefaultsAndSponsorsAndOpensTheChannel() {
        VidemicDatabase database = new VidemicDatabase(RuntimeEnvironment.getApplication());
        database.saveChannel(ChannelActivityTest.channel("harbour", ""));
        database.insertChannelSponsor(new ChannelSponsor("Brewery", "https://brewery.example", "main", "harbour"));
        database.insertChannelSponsor(new ChannelSponsor("Radio", "https://radio.example", "media", "harbour"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventOnboardingActivity.class).putExtra("videmic_extra_tag", "harbour");
        EventOnboardingActivity activity = Robolectric.buildActivity(EventOnboardingActivity.class, intent).setup().get();

        assertEquals(activity.getString(R.string.videmic_video_recommendation_to_you), ((TextView) activity.findViewById(R.id.onboarding_title)).getText().toString());
        assertEquals(activity.getString(R.string.videmic_onboarding_live_recordings, "Harbour Fest"),
                ((TextView) activity.findViewById(R.id.attend_event_message)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sponsor_title).getVisibility());
        assertTrue(activity.findViewById(R.id.close_button).getHeight() > 0); // can be tapped

        activity.findViewById(R.id.next_button).performClick();
        Intent channel = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChannelActivity.class.getName(), channel.getComponent().getClassName());
        assertEquals("harbour", channel.getStringExtra("extra_channel"));
    }
}
