/*
 * Holds one venue's listing data and derives from it parsed social links, ticket, map and
 * special-tag URLs, and a program schedule, all computed once in the constructor from the
 * socialLinks and program strings. The other methods read this state on demand: ad texts come from
 * a comma list, a colour from the cached icon file, and view, like and video counts from
 * VidemicDatabase queries run on every call. Four fields (featured, subscriptionCount, priority,
 * note) stay mutable and take part in equals and hashCode. addLanguages and addPlaces append into
 * the lists handed to the constructor. A nested formatter turns the comma-separated category
 * string into display names.
 */
package app.db;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseBooleanArray;

import de.talbelor.R;
import de.talbelor.VidemicApplication;

import app.helpers.AppPrefs;
import app.helpers.ConnectivityUtils;



import androidx.palette.graphics.Palette;


import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import program.list.ProgramData;
import program.list.ProgramEntry;
import program.list.ProgramGroup;

import kotlin.text.StringsKt;

import app.collections.Intrinsics;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Pair;

public final class Venue {
    /**
     * Link labels listed here feed primeUrl: a social link whose label equals an entry exactly
     * becomes that URL.
     */
    public static final String[] SPECIAL_TAGS = {"Amazon Prime"};
    public final String title;
    public final String tag;
    public final String category;
    public final List<String> languages;
    public final List<String> places;
    /**
     * Unlike most fields, featured, subscriptionCount, priority and note are not final and can
     * change after construction, and all four are part of equals and hashCode.
     */
    public boolean featured;
    public final int status;
    public final Date createdDate;
    public final String description;
    public final String socialLinks;
    public final boolean active;
    public final String program;
    public int subscriptionCount;
    public final int videoCount;
    public final Date startTime;
    public final Date endTime;
    public final boolean sponsored;
    public final String promoTitle;
    public final String promoText;
    public int priority;
    public final String adDisplayRules;
    public final String adListText;
    public String note;
    /**
     * Raw list of kotlin Pair values, each holding a label String and a parsed URL. It is built
     * from socialLinks in the constructor and then scanned for the ticket, map and special-tag
     * links.
     */
    public final ArrayList links;
    /**
     * True whenever program is non-empty, even when it fails to parse, so it can be true while
     * programSections is null.
     */
    public final boolean hasProgram;
    /**
     * Null when program is not a JSON object; otherwise it holds the groups parsed up to the first
     * error.
     */
    public final ProgramData programSections;
    /**
     * Never null: it falls back to a fixed ticket-sale page when no link is labelled Buy Ticket.
     */
    public final URL ticketUrl;
    /**
     * mapsUrl and primeUrl stay null when no link has a matching label.
     */
    public final URL mapsUrl;
    public final URL primeUrl;

    /**
     * Only the ten String arguments checked below must be non-null; languages, places, the three
     * dates and note are not checked. Failures from the null checks or from building a URL leave
     * through the outer catch unchanged, by way of sneakyThrow. The two lists are stored by
     * reference, so addLanguages and addPlaces later write into the caller's lists.
     */
    public Venue(String title, String tag, String category, ArrayList languages, ArrayList places, boolean featured, int status, Date createdDate, String description, String socialLinks, boolean active, String program, int subscriptionCount, int videoCount, Date startTime, Date endTime, boolean sponsored, String promoTitle, String promoText, int priority, String adDisplayRules, String adListText, String note) {
        try {
            Intrinsics.checkNotNullParameter("title", title);
            Intrinsics.checkNotNullParameter("tag", tag);
            Intrinsics.checkNotNullParameter("category", category);
            Intrinsics.checkNotNullParameter("description", description);
            Intrinsics.checkNotNullParameter("socialLinks", socialLinks);
            Intrinsics.checkNotNullParameter("program", program);
            Intrinsics.checkNotNullParameter("promoTitle", promoTitle);
            Intrinsics.checkNotNullParameter("promoText", promoText);
            Intrinsics.checkNotNullParameter("adDisplayRules", adDisplayRules);
            Intrinsics.checkNotNullParameter("adListText", adListText);
            this.title = title;
            this.tag = tag;
            this.category = category;
            this.languages = languages;
            this.places = places;
            this.featured = featured;
            this.status = status;
            this.createdDate = createdDate;
            this.description = description;
            this.socialLinks = socialLinks;
            this.active = active;
            this.program = program;
            this.subscriptionCount = subscriptionCount;
            this.videoCount = videoCount;
            this.startTime = startTime;
            this.endTime = endTime;
            this.sponsored = sponsored;
            this.promoTitle = promoTitle;
            this.promoText = promoText;
            this.priority = priority;
            this.adDisplayRules = adDisplayRules;
            this.adListText = adListText;
            this.note = note;
            // Social links come as "label:url" entries separated by commas.
            ArrayList linkList = new ArrayList();
            // Pieces come from every comma with no trimming, so a label written after ", " keeps
            // its leading space and no longer matches an exact label such as Maps. Each piece is
            // split only at its first colon (limit 2), so the URL part keeps its own scheme colon.
            for (String link : (List<String>) StringsKt.split(socialLinks, new char[]{','}, false, 0)) {
                List parts = StringsKt.split(link, new char[]{':'}, false, 2);
                // A piece without a colon is skipped, and so is the single empty piece that an
                // empty socialLinks produces.
                if (parts.size() >= 2) {
                    // new URL throws MalformedURLException for an invalid URL part, which aborts
                    // the whole constructor through the outer catch.
                    linkList.add(new Pair(parts.get(0), new URL((String) parts.get(1))));
                }
            }
            this.links = linkList;
            this.hasProgram = this.program.length() != 0;
            ProgramData programData = null;
            // new JSONObject throws for an empty or non-object program before programData is
            // assigned, which leaves programSections null.
            try {
                JSONObject jsonProgram = new JSONObject(this.program);
                programData = new ProgramData();
                if (jsonProgram.has("url")) {
                    jsonProgram.getString("url");
                }
                // sections is required, and so are each section's title and entries and each
                // entry's id and title. A missing one throws and ends parsing at that point.
                JSONArray jsonDates = jsonProgram.getJSONArray("sections");
                Intrinsics.checkNotNullExpressionValue("jsonProgram.getJSONArray(\"sections\")", jsonDates);
                int length = jsonDates.length();
                for (int i = 0; i < length; i++) {
                    JSONObject jsonDate = jsonDates.getJSONObject(i);
                    Intrinsics.checkNotNullExpressionValue("jsonDates.getJSONObject(i)", jsonDate);
                    ProgramGroup programGroup = new ProgramGroup(jsonDate.getString("title"));
                    JSONArray jsonEntries = jsonDate.getJSONArray("entries");
                    Intrinsics.checkNotNullExpressionValue("jsonDate.getJSONArray(\"entries\")", jsonEntries);
                    int length2 = jsonEntries.length();
                    for (int j = 0; j < length2; j++) {
                        JSONObject jsonEntry = jsonEntries.getJSONObject(j);
                        Intrinsics.checkNotNullExpressionValue("jsonEntries.getJSONObject(j)", jsonEntry);
                        ProgramEntry programEntry = new ProgramEntry(jsonEntry.getString("id"), jsonEntry.getString("title"));
                        // The remaining entry fields are optional and are set only when their key
                        // exists, so otherwise ProgramEntry keeps its own defaults.
                        if (jsonEntry.has("top")) {
                            programEntry.top = jsonEntry.getString("top");
                        }
                        if (jsonEntry.has("description")) {
                            programEntry.description = jsonEntry.getString("description");
                        }
                        if (jsonEntry.has("url")) {
                            programEntry.url = jsonEntry.getString("url");
                        }
                        if (jsonEntry.has("location")) {
                            programEntry.location = jsonEntry.getString("location");
                        }
                        if (jsonEntry.has("live")) {
                            programEntry.live = jsonEntry.getBoolean("live");
                        }
                        if (jsonEntry.has("videos")) {
                            JSONArray jsonVideos = jsonEntry.getJSONArray("videos");
                            Intrinsics.checkNotNullExpressionValue("jsonEntry.getJSONArray(\"videos\")", jsonVideos);
                            int length3 = jsonVideos.length();
                            for (int k = 0; k < length3; k++) {
                                String string = jsonVideos.getString(k);
                                programEntry.videos.add(string);
                            }
                        }
                        // An entry is added only after all its fields are read, and a group only
                        // after all its entries are read. An error inside a section therefore
                        // drops that whole section, not just the entry being read.
                        programGroup.entries.add(programEntry);
                    }
                    programData.groups.add(programGroup);
                }
            } catch (Throwable ignored) {
                // A malformed program keeps whatever was parsed before the error.
            }
            this.programSections = programData;
            URL url = null;
            // None of these loops stops at its first match, so when a label appears more than once
            // the last matching link wins. Label comparison is exact and case-sensitive.
            for (Pair pair : (ArrayList<Pair>) this.links) {
                if (Intrinsics.areEqual(pair.getFirst(), "Buy Ticket")) {
                    url = (URL) pair.getSecond();
                }
            }
            this.ticketUrl = url == null ? new URL("https://tickets.example/en/ticket-sale-not-started/") : url;
            URL url2 = null;
            for (Pair pair2 : (ArrayList<Pair>) this.links) {
                if (((String) pair2.getFirst()).equals("Maps")) {
                    url2 = (URL) pair2.getSecond();
                }
            }
            this.mapsUrl = url2;
            URL url3 = null;
            for (Pair pair3 : (ArrayList<Pair>) this.links) {
                // ArraysKt.contains compares the label with equals against each SPECIAL_TAGS
                // entry.
                if (ArraysKt.contains(SPECIAL_TAGS, pair3.getFirst())) {
                    url3 = (URL) pair3.getSecond();
                }
            }
            this.primeUrl = url3;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Splits adListText on commas and trims each piece: " A , B" gives [A, B], while "A,,B" keeps
     * an empty middle entry. An empty adListText returns an empty list rather than a list holding
     * one empty string.
     */
    public final List<String> getAdTexts() {
        String adListText = this.adListText;
        if (adListText.length() > 0) {
            Iterable splitBy = StringsKt.split(adListText, new String[]{","}, false, 0);
            // collectionSizeOrDefault uses the split list's size as the initial capacity; 10
            // applies only to an Iterable that is not a Collection.
            ArrayList<String> arrayList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(splitBy, 10));
            for (String text : (Iterable<String>) splitBy) {
                arrayList.add(StringsKt.trim((CharSequence) text).toString());
            }
            return arrayList;
        }
        return CollectionsKt.emptyList();
    }

    // Picks the dark vibrant, then the dark muted, then the most populous swatch of the icon; black otherwise.
    public final int getDominantColor() {
        // decodeFile returns null when the icon file is absent or is not a decodable image, which
        // leads to the fallback colour. Palette generation runs synchronously on the calling
        // thread.
        Bitmap decodeFile = BitmapFactory.decodeFile(getIconFile().getAbsolutePath());
        if (decodeFile != null) {
            // Palette's defaults: the icon scaled to about 112x112 pixels, at most 16 colours.
            Palette palette = Palette.from(decodeFile).generate();
            Palette.Swatch swatch = palette.getDarkVibrantSwatch();
            if (swatch == null) {
                swatch = palette.getDarkMutedSwatch();
            }
            if (swatch == null) {
                swatch = palette.getDominantSwatch();
            }
            if (swatch != null) {
                return swatch.getRgb();
            }
        }
        // -16777216 is 0xFF000000 as an ARGB int.
        return -16777216;
    }

    /**
     * The path depends only on tag and the channels directory, so a tag of news gives news.jpg in
     * that directory. Building it does not check that the file exists.
     */
    public final File getIconFile() {
        AppPrefs.INSTANCE.getClass();
        File channelsDir = AppPrefs.getChannelsDir(false);
        String fileName = this.tag + ".jpg";
        return new File(channelsDir, fileName);
    }

    /**
     * type selects the parts of the result. Type 0 gives subscriptions (only when
     * subscriptionCount > 0), then views and likes; type 1 gives views and likes only; type 2
     * gives subscriptions even at zero and nothing else; 3 and above give an empty string. For
     * type 0 with 3 subscriptions, 10 views and 5 likes, the result is the subscription plural, ",
     * ", the views plural, ", " and the likes string, worded by the string resources.
     */
    public final String getSocialString(Context context, int type) {
        Intrinsics.checkNotNullParameter("context", context);
        StringBuilder socialString = new StringBuilder();
        // && binds tighter than ||, so this reads (subscriptionCount > 0 && type == 0) || type ==
        // 2.
        if (this.subscriptionCount > 0 && type == 0 || type == 2) {
            Resources resources = context.getResources();
            int count = this.subscriptionCount;
            socialString.append(resources.getQuantityString(R.plurals.subscriptions_count, count, Integer.valueOf(count)));
        }
        if (type == 0 && this.subscriptionCount > 0) {
            socialString.append(", ");
        }
        if (type < 2) {
            // Each call opens a new VidemicDatabase and runs both lookups on the calling thread.
            VidemicDatabase videmicDatabase = new VidemicDatabase(context);
            String tag = this.tag;
            int tagViews = videmicDatabase.getTagViews(tag);
            // Sums the likes meta values of every video carrying this tag whose is_offline is 1 or
            // 0. Integer.parseInt throws NumberFormatException if a stored value is not a decimal
            // integer.
            Cursor rawQuery = videmicDatabase.helper.getReadableDatabase().rawQuery("SELECT f.meta_value, v.fingerprint FROM videos_meta f, videos v, video_tags2 t WHERE f.video_id = v._id AND v._id = t.video_id AND t.tag=? AND f.meta_key=? AND (v.is_offline = ? OR v.is_offline = ?)", new String[]{tag, "likes", Integer.toString(1), Integer.toString(0)});
            int likes = 0;
            try {
                while (rawQuery.moveToNext()) {
                    likes += Integer.parseInt(rawQuery.getString(0));
                    rawQuery.getString(1).toUpperCase();
                }
            } finally {
                // The finally block closes the cursor even when parsing throws.
                rawQuery.close();
            }
            socialString.append(context.getResources().getQuantityString(R.plurals.views_count, tagViews, Integer.valueOf(tagViews)));
            socialString.append(", ");
            // Likes use a plain formatted string, while views use a plural resource.
            socialString.append(context.getString(R.string.likes_count, Integer.valueOf(likes)));
        }
        String result = socialString.toString();
        Intrinsics.checkNotNullExpressionValue("socialString.toString()", result);
        return result;
    }

    /**
     * Sums the row counts of three separate queries for this tag, one for each offline state 1, 0
     * and 3; rows in any other state are not counted. The loop bound 3 must match the length of
     * offlineStates. It uses the application-wide instance instead of a passed Context, and each
     * cursor is closed right after it is counted.
     */
    public final int countVideos() {
        VidemicDatabase videmicDatabase = new VidemicDatabase(VidemicApplication.instance);
        Integer[] offlineStates = {1, 0, 3};
        int count = 0;
        for (int i = 0; i < 3; i++) {
            Cursor queryVideosByTagAndOffline = videmicDatabase.queryVideosByTagAndOffline(offlineStates[i], this.tag);
            count += queryVideosByTagAndOffline.getCount();
            queryVideosByTagAndOffline.close();
        }
        return count;
    }

    /**
     * True only for status 1 with a createdDate strictly after the moment 14 days before now;
     * field 5 is Calendar.DATE. A venue created 13 days ago is recent and one created 15 days ago
     * is not. A null createdDate or any other status gives false.
     */
    public final boolean isRecent() {
        if (this.status == 1) {
            Calendar instance = Calendar.getInstance();
            instance.setTime(new Date());
            instance.add(5, -14);
            Date date = this.createdDate;
            if (date != null) {
                return date.after(instance.getTime());
            }
            return false;
        }
        return false;
    }

    /**
     * Appends each element, in order and without removing duplicates, to the languages list given
     * to the constructor, so that list must be non-null and mutable. A JSONException from
     * getString is rethrown unchecked, and elements added before it stay in the list.
     */
    public final void addLanguages(JSONArray jsonLanguages) {
        try {
            int length = jsonLanguages.length();
            for (int i = 0; i < length; i++) {
                String string = jsonLanguages.getString(i);
                Intrinsics.checkNotNullExpressionValue("it.getString(i)", string);
                this.languages.add(string);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Works like addLanguages, but appends to the places list given to the constructor.
     */
    public final void addPlaces(JSONArray jsonPlaces) {
        try {
            int length = jsonPlaces.length();
            for (int i = 0; i < length; i++) {
                String string = jsonPlaces.getString(i);
                Intrinsics.checkNotNullExpressionValue("jsonPlaces.getString(i)", string);
                this.places.add(string);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Uses the same fields as equals, folded in declaration order with the factor 31. The derived
     * links, programSections and URL fields are left out because they follow from socialLinks and
     * program. Changing featured, subscriptionCount, priority or note changes the hash, so a Venue
     * must not be changed while it is a key in a hash-based collection.
     */
    @Override
    public final int hashCode() {
        int result = this.title.hashCode() * 31;
        result = (result + this.tag.hashCode()) * 31;
        result = (result + this.category.hashCode()) * 31;
        result = (this.languages.hashCode() + result) * 31;
        result = (this.places.hashCode() + result) * 31;
        result = (result + (this.featured ? 1 : 0)) * 31;
        result = (Integer.hashCode(this.status) + result) * 31;
        Date date = this.createdDate;
        result = (result + (date == null ? 0 : date.hashCode())) * 31;
        result = (result + this.description.hashCode()) * 31;
        result = (result + this.socialLinks.hashCode()) * 31;
        result = (result + (this.active ? 1 : 0)) * 31;
        result = (result + this.program.hashCode()) * 31;
        result = (Integer.hashCode(this.subscriptionCount) + result) * 31;
        result = (Integer.hashCode(this.videoCount) + result) * 31;
        Date date2 = this.startTime;
        result = (result + (date2 == null ? 0 : date2.hashCode())) * 31;
        Date date3 = this.endTime;
        result = (result + (date3 == null ? 0 : date3.hashCode())) * 31;
        result = (result + (this.sponsored ? 1 : 0)) * 31;
        result = (result + this.promoTitle.hashCode()) * 31;
        result = (result + this.promoText.hashCode()) * 31;
        result = (Integer.hashCode(this.priority) + result) * 31;
        result = (result + this.adDisplayRules.hashCode()) * 31;
        result = (result + this.adListText.hashCode()) * 31;
        String note = this.note;
        return result + (note != null ? note.hashCode() : 0);
    }

    /**
     * Two venues are equal only when every field set from the constructor matches. Lists are
     * compared by content through their own equals, and the nullable dates and note are compared
     * null-safely. When the titles differ, control falls to the final return false.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Venue)) {
            return false;
        }
        Venue venue = (Venue) obj;
        if (Intrinsics.areEqual(this.title, venue.title)) {
            if (!Intrinsics.areEqual(this.tag, venue.tag)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.category, venue.category)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.languages, venue.languages)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.places, venue.places)) {
                return false;
            }
            if (this.featured != venue.featured) {
                return false;
            }
            if (this.status != venue.status) {
                return false;
            }
            if (!Intrinsics.areEqual(this.createdDate, venue.createdDate)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.description, venue.description)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.socialLinks, venue.socialLinks)) {
                return false;
            }
            if (this.active != venue.active) {
                return false;
            }
            if (!Intrinsics.areEqual(this.program, venue.program)) {
                return false;
            }
            if (this.subscriptionCount != venue.subscriptionCount) {
                return false;
            }
            if (this.videoCount != venue.videoCount) {
                return false;
            }
            if (!Intrinsics.areEqual(this.startTime, venue.startTime)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.endTime, venue.endTime)) {
                return false;
            }
            if (this.sponsored != venue.sponsored) {
                return false;
            }
            if (!Intrinsics.areEqual(this.promoTitle, venue.promoTitle)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.promoText, venue.promoText)) {
                return false;
            }
            if (this.priority != venue.priority) {
                return false;
            }
            if (!Intrinsics.areEqual(this.adDisplayRules, venue.adDisplayRules)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.adListText, venue.adListText)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.note, venue.note)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Shows only title, tag, category, icon path, places and languages. Building the icon path
     * calls AppPrefs on every call.
     */
    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{ title: '");
        builder.append(this.title);
        builder.append("', tag: '");
        builder.append(this.tag);
        builder.append("', category: '");
        builder.append(this.category);
        builder.append("', iconFile: '");
        builder.append(getIconFile());
        builder.append("', places: ");
        builder.append(this.places);
        builder.append(", languages: ");
        builder.append(this.languages);
        builder.append(" }");
        return builder.toString();
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Joins the display name of each comma-separated category entry with ", " and puts no
     * separator after the last. For "a,b", index 0 < 1 adds the separator and index 1 < 1 does
     * not. Entries are passed to getCategoryName untrimmed, and an empty category returns ""
     * before any split.
     */
    public static final class CategoryFormatter {
        public static String formatCategories(Context context, Venue venue) {
            Intrinsics.checkNotNullParameter("context", context);
            String categories = venue.category;
            if (categories.length() == 0) {
                return "";
            }
            List splitBy = StringsKt.split(categories, new String[]{","}, false, 0);
            StringBuilder sb = new StringBuilder();
            int index = 0;
            for (String name : (List<String>) splitBy) {
                sb.append(ConnectivityUtils.getCategoryName(context, name));
                if (splitBy.isEmpty()) {
                    throw new NoSuchElementException("List is empty.");
                }
                if (index++ < splitBy.size() - 1) {
                    sb.append(", ");
                }
            }
            String result = sb.toString();
            Intrinsics.checkNotNullExpressionValue("sb.toString()", result);
            return result;
        }
    }
}
