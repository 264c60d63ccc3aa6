package de.talbelor;

import static org.junit.Assert.assertEquals;

import app.db.City;
import app.db.VidemicDatabase;
import app.helpers.LanguageMapper;
import app.helpers.PlaceHelper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushTopicsTest.ShadowFirebaseMessaging.class)
public class PushTopicsTest {

    /** Notes the topics the app subscribes to; the push server that would confirm them is not rebuilt. */
    @Implements(FirebaseMessaging.class)
    public static class ShadowFirebaseMessaging {
        static final List<String> subscribed = new ArrayList<>();

        @Implementation
        protected Task<Void> subscribeToTopic(String topic) {
            subscribed.add(topic);
            return Tasks.forResult(null);
        }

        @Resetter
        public static void reset() {
            subscribed.clear();
        }
    }

    @Test
    public void startSubscribesToTheLanguageTopicAndSettingACityToItsTopic() {
        assertEquals(Arrays.asList(LanguageMapper.getLanguageCode()), ShadowFirebaseMessaging.subscribed);

        VidemicDatabase database = new VidemicDatabase(VidemicApplication.instance);
        database.insertCity(new City(0, "Hafen Städtle", "Hafen Städtle"));
        PlaceHelper.setCity(VidemicApplication.instance, database.getCityByTitle("Hafen Städtle").id);

        assertEquals(Arrays.asList(LanguageMapper.getLanguageCode(), "HafenStadtle"), ShadowFirebaseMessaging.subscribed);
    }
}
