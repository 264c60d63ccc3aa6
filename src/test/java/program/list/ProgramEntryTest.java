package program.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.db.Venue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgramEntryTest {

    private static ProgramData program(String json) {
        return new Venue("Fest", "fest", "music", new ArrayList(), new ArrayList(), false, 1, new Date(), "", "",
                false, json, 0, 0, new Date(), new Date(), false, "", "", 0, "", "", null).programSections;
    }

    @Test
    public void venueProgramFillsGroupsAndEntriesAndStopsAtAMalformedEntry() {
        ProgramData data = program("{\"sections\":[{\"title\":\"Friday\",\"entries\":["
                + "{\"id\":\"e1\",\"title\":\"Opening\",\"url\":\"https://fest.example/1\",\"live\":true,\"videos\":[\"h1\",\"h2\"]},"
                + "{\"id\":\"e2\",\"title\":\"Talk\",\"location\":\"Hall A\"}]},"
                + "{\"title\":\"Saturday\",\"entries\":[{\"title\":\"no id\"}]},"
                + "{\"title\":\"Sunday\",\"entries\":[]}]}");

        assertEquals(1, data.groups.size());
        ProgramGroup friday = data.groups.get(0);
        assertEquals("Friday", friday.title);
        ProgramEntry opening = friday.entries.get(0);
        assertEquals("e1", opening.entryId);
        assertEquals("https://fest.example/1", opening.url);
        assertTrue(opening.live);
        assertEquals(Arrays.asList("h1", "h2"), opening.videos);
        ProgramEntry talk = friday.entries.get(1);
        assertEquals("Hall A", talk.location);
        assertNull(talk.url);
        assertTrue(talk.videos.isEmpty());
        assertNull(program(""));
    }
}
