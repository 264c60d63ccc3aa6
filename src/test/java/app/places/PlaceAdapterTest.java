package app.places;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.db.City;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaceAdapterTest {
    private final List<ListItem> cities = Arrays.asList(
            new City(1, "berlin", "Berlin"), new City(2, "bern", "Bern"), new City(3, "hamburg", "Hamburg"));

    private static String shown(PlaceAdapter adapter, String typed) {
        AtomicBoolean done = new AtomicBoolean();
        adapter.getFilter().filter(typed, count -> done.set(true));
        long end = System.currentTimeMillis() + 5000;
        while (!done.get() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.append(adapter.getFilter().convertResultToString(adapter.getItem(i))).append(';');
        }
        return names.toString();
    }

    @Test
    public void cityInputMatchesPrefixesIgnoringCase() {
        PlaceAdapter adapter = new PlaceAdapter(RuntimeEnvironment.getApplication(), cities, false);
        assertEquals("Berlin;Bern;", shown(adapter, "BER"));
        assertEquals("", shown(adapter, "burg"));
        assertEquals("Berlin;Bern;Hamburg;", shown(adapter, ""));
    }

    @Test
    public void suggestionsMatchAnywhere() {
        PlaceAdapter adapter = new PlaceAdapter(RuntimeEnvironment.getApplication(), cities, true);
        assertEquals("Hamburg;", shown(adapter, "BURG"));
    }
}
