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

import strings.StringUtils;

import hashing.HashUtils;

import palette.ColorCutQuantizer;
import palette.Palette;
import palette.Target;

import arraymap.ArrayMap;
import arraymap.SimpleArrayMap;

import collectionutil.ArrayUtils;
import collectionutil.EmptyList;
import collectionutil.PlaylistUtils;

import program.list.ProgramData;
import program.list.ProgramEntry;
import program.list.ProgramGroup;

import text.TextUtils;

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

/**
 * equals and hashCode cover the constructor fields only. The links, the parsed program and the
 * three URLs are derived from those fields. featured, subscriptionCount, priority and note are
 * mutable and part of the hash, so changing them alters the hash code.
 */
public final class Venue {
    /**
     * A link whose label exactly equals one of these tags supplies primeUrl.
     */
    public static final String[] SPECIAL_TAGS = {"Amazon Prime"};
    public final String title;
    public final String tag;
    public final String category;
    public final List<String> languages;
    public final List<String> places;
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
    public final ArrayList links;
    public final boolean hasProgram;
    public final ProgramData programSections;
    public final URL ticketUrl;
    public final URL mapsUrl;
    public final URL primeUrl;

    public Venue(String title, String tag, String category, ArrayList languages, ArrayList places, boolean featured, int status, Date createdDate, String description, String socialLinks, boolean active, String program, int subscriptionCount, int videoCount, Date startTime, Date endTime, boolean sponsored, String promoTitle, String promoText, int priority, String adDisplayRules, String adListText, String note) {
        // Checked exceptions thrown here, such as a malformed link URL, are rethrown unchecked
        // through sneakyThrow. One bad URL in socialLinks therefore fails the whole construction.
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
            for (String link : (List<String>) TextUtils.split(socialLinks, new char[]{','}, 0, 6)) {
                List parts = TextUtils.split(link, new char[]{':'}, 2, 2);
                // Entries that split into fewer than two parts are dropped without error. The
                // second part must parse as a URL, for example in "Maps:<url>".
                if (parts.size() >= 2) {
                    linkList.add(new Pair(parts.get(0), new URL((String) parts.get(1))));
                }
            }
            this.links = linkList;
            // This is true for any non-empty program string, even one that fails to parse below.
            this.hasProgram = this.program.length() != 0;
            ProgramData programData = null;
            try {
                // If the string is not a JSON object, including the empty string, this throws
                // before programData is assigned, so programSections stays null.
                JSONObject jsonProgram = new JSONObject(this.program);
                programData = new ProgramData();
                if (jsonProgram.has("url")) {
                    jsonProgram.getString("url");
                }
                // "sections" is required. If it is missing, programSections is an empty
                // ProgramData rather than null.
                JSONArray jsonDates = jsonProgram.getJSONArray("sections");
                Intrinsics.checkNotNullExpressionValue("jsonProgram.getJSONArray(\"sections\")", jsonDates);
                int length = jsonDates.length();
                for (int i = 0; i < length; i++) {
                    JSONObject jsonDate = jsonDates.getJSONObject(i);
                    Intrinsics.checkNotNullExpressionValue("jsonDates.getJSONObject(i)", jsonDate);
                    // A group is added only after all its entries parse. When an entry fails, its
                    // group and all later groups are lost.
                    ProgramGroup programGroup = new ProgramGroup(jsonDate.getString("title"));
                    JSONArray jsonEntries = jsonDate.getJSONArray("entries");
                    Intrinsics.checkNotNullExpressionValue("jsonDate.getJSONArray(\"entries\")", jsonEntries);
                    int length2 = jsonEntries.length();
                    for (int j = 0; j < length2; j++) {
                        JSONObject jsonEntry = jsonEntries.getJSONObject(j);
                        Intrinsics.checkNotNullExpressionValue("jsonEntries.getJSONObject(j)", jsonEntry);
                        // "id" and "title" are required per entry; the keys checked with has()
                        // below are optional.
                        ProgramEntry programEntry = new ProgramEntry(jsonEntry.getString("id"), jsonEntry.getString("title"));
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
                        programGroup.entries.add(programEntry);
                    }
                    programData.sections.add(programGroup);
                }
            } catch (Throwable ignored) {
                // A malformed program keeps whatever was parsed before the error.
            }
            this.programSections = programData;
            URL url = null;
            // The loop does not break, so with duplicate labels the last matching link wins.
            for (Pair pair : (ArrayList<Pair>) this.links) {
                if (Intrinsics.areEqual(pair.getFirst(), "Buy Ticket")) {
                    url = (URL) pair.getSecond();
                }
            }
            // Only the ticket link has a fallback; mapsUrl and primeUrl stay null when no link
            // matches.
            this.ticketUrl = url == null ? new URL("https://app.example/en/ticket-sale-not-started/") : url;
            URL url2 = null;
            for (Pair pair2 : (ArrayList<Pair>) this.links) {
                if (((String) pair2.getFirst()).equals("Maps")) {
                    url2 = (URL) pair2.getSecond();
                }
            }
            this.mapsUrl = url2;
            URL url3 = null;
            for (Pair pair3 : (ArrayList<Pair>) this.links) {
                if (ArrayUtils.contains(SPECIAL_TAGS, pair3.getFirst())) {
                    url3 = (URL) pair3.getSecond();
                }
            }
            this.primeUrl = url3;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The ad text is split at commas and each piece trimmed, so "a, b" gives ["a", "b"]. An empty
     * string gives the shared empty list.
     */
    public final List<String> getAdTexts() {
        String adListText = this.adListText;
        if (adListText.length() > 0) {
            Iterable splitBy = TextUtils.splitBy(adListText, new String[]{","});
            ArrayList<String> arrayList = new ArrayList<>(PlaylistUtils.collectionSizeOrDefault(splitBy));
            for (String text : (Iterable<String>) splitBy) {
                arrayList.add(TextUtils.trim(text).toString());
            }
            return arrayList;
        }
        return EmptyList.INSTANCE;
    }

    // Picks the dark vibrant, then the dark muted, then the most populous swatch of the icon; black otherwise.
    public final int getDominantColor() {
        // If the icon file is missing or cannot be decoded, the method falls through to black.
        Bitmap decodeFile = BitmapFactory.decodeFile(getIconFile().getAbsolutePath());
        if (decodeFile != null) {
            ArrayList targets = new ArrayList();
            ArrayList filters = new ArrayList();
            // The quantizer reduces the image to at most 16 colours.
            int maxColors = 16;
            if (decodeFile.isRecycled()) {
                throw new IllegalArgumentException("Bitmap is not valid");
            }
            filters.add(Palette.DEFAULT_FILTER);
            targets.add(Target.LIGHT_VIBRANT);
            targets.add(Target.VIBRANT);
            targets.add(Target.DARK_VIBRANT);
            targets.add(Target.LIGHT_MUTED);
            targets.add(Target.MUTED);
            targets.add(Target.DARK_MUTED);
            int width = decodeFile.getWidth();
            int area = decodeFile.getHeight() * width;
            double scaleRatio;
            // Large bitmaps are scaled down to about 12544 pixels with the aspect ratio kept. For
            // example, 224×224 is 50176 pixels, so the ratio is sqrt(0.25) = 0.5 and the result is
            // 112×112. Sides are rounded up.
            if (area > 12544) {
                scaleRatio = Math.sqrt((double) 12544 / area);
            } else {
                scaleRatio = -1.0d;
            }
            Bitmap scaledBitmap;
            if (scaleRatio <= 0.0d) {
                scaledBitmap = decodeFile;
            } else {
                scaledBitmap = Bitmap.createScaledBitmap(decodeFile, (int) Math.ceil(decodeFile.getWidth() * scaleRatio), (int) Math.ceil(decodeFile.getHeight() * scaleRatio), false);
            }
            int scaledWidth = scaledBitmap.getWidth();
            int scaledHeight = scaledBitmap.getHeight();
            int[] pixels = new int[scaledWidth * scaledHeight];
            scaledBitmap.getPixels(pixels, 0, scaledWidth, 0, 0, scaledWidth, scaledHeight);
            Palette.Filter[] filterArr = filters.isEmpty() ? null : (Palette.Filter[]) filters.toArray(new Palette.Filter[filters.size()]);
            ColorCutQuantizer quantizer = new ColorCutQuantizer(pixels, maxColors, filterArr);
            // Only the scaled copy is recycled; the decoded original is left alone.
            if (scaledBitmap != decodeFile) {
                scaledBitmap.recycle();
            }
            ArrayList swatches = quantizer.quantizedColors;
            SparseBooleanArray usedColors = new SparseBooleanArray();
            SimpleArrayMap selectedSwatches = new ArrayMap();
            int size = swatches.size();
            // The dominant swatch has the largest population. On a tie, the earlier swatch is
            // kept.
            int maxPopulation = Integer.MIN_VALUE;
            Palette.Swatch dominantSwatch = null;
            for (int i = 0; i < size; i++) {
                Palette.Swatch swatch = (Palette.Swatch) swatches.get(i);
                int population = swatch.population;
                if (population > maxPopulation) {
                    dominantSwatch = swatch;
                    maxPopulation = population;
                }
            }
            int targetCount = targets.size();
            for (int i = 0; i < targetCount; i++) {
                Target target = (Target) targets.get(i);
                // Weights are normalised in place on the Target's own array, and only positive
                // ones count. For example, {1, 2, 1} becomes {0.25, 0.5, 0.25}. Repeating this
                // leaves them unchanged.
                float[] weights = target.weights;
                float weightSum = 0.0f;
                for (float weight : weights) {
                    if (weight > 0.0f) {
                        weightSum += weight;
                    }
                }
                if (weightSum != 0.0f) {
                    int length = weights.length;
                    for (int j = 0; j < length; j++) {
                        float weight = weights[j];
                        if (weight > 0.0f) {
                            weights[j] = weight / weightSum;
                        }
                    }
                }
                int swatchCount = swatches.size();
                float bestScore = 0.0f;
                Palette.Swatch bestSwatch = null;
                for (int j = 0; j < swatchCount; j++) {
                    Palette.Swatch swatch = (Palette.Swatch) swatches.get(j);
                    float[] hsl = swatch.getHsl();
                    float saturation = hsl[1];
                    float[] saturationTargets = target.saturationTargets;
                    float[] lightnessTargets = target.lightnessTargets;
                    float lightness;
                    // Indices 0 and 2 of each target array are the allowed min and max; index 1 is
                    // the ideal value used in scoring. Colours already taken by an exclusive
                    // target are excluded.
                    boolean matches = saturation >= saturationTargets[0] && saturation <= saturationTargets[2]
                            && (lightness = hsl[2]) >= lightnessTargets[0] && lightness <= lightnessTargets[2]
                            && !usedColors.get(swatch.rgb);
                    if (matches) {
                        float[] swatchHsl = swatch.getHsl();
                        int topPopulation;
                        if (dominantSwatch != null) {
                            topPopulation = dominantSwatch.population;
                        } else {
                            // A population of 1 avoids dividing by zero. It is reached only with
                            // no swatches, and then this loop does not run.
                            topPopulation = 1;
                        }
                        float[] targetWeights = target.weights;
                        float saturationWeight = targetWeights[0];
                        float saturationScore = saturationWeight > 0.0f ? (1.0f - Math.abs(swatchHsl[1] - saturationTargets[1])) * saturationWeight : 0.0f;
                        float lightnessWeight = targetWeights[1];
                        float lightnessScore = lightnessWeight > 0.0f ? (1.0f - Math.abs(swatchHsl[2] - lightnessTargets[1])) * lightnessWeight : 0.0f;
                        float populationWeight = targetWeights[2];
                        // Each part scores closeness to the ideal, times its weight. For example,
                        // saturation 0.6 against an ideal of 0.5 with weight 0.25 scores 0.9 ×
                        // 0.25 = 0.225. Population counts relative to the dominant swatch.
                        float score = saturationScore + lightnessScore + (populationWeight > 0.0f ? (float) swatch.population / topPopulation * populationWeight : 0.0f);
                        if (bestSwatch == null || score > bestScore) {
                            bestSwatch = swatch;
                            bestScore = score;
                        }
                    }
                }
                // An exclusive target reserves its colour, so targets later in the list cannot
                // pick it. The order in which targets are added therefore changes the result.
                if (bestSwatch != null && target.isExclusive) {
                    usedColors.append(bestSwatch.rgb, true);
                }
                selectedSwatches.put(target, bestSwatch);
            }
            usedColors.clear();
            Target darkVibrant = Target.DARK_VIBRANT;
            if (((Palette.Swatch) selectedSwatches.getOrDefault(darkVibrant, null)) != null) {
                Palette.Swatch orDefault = (Palette.Swatch) selectedSwatches.getOrDefault(darkVibrant, null);
                Intrinsics.checkNotNull(orDefault);
                return orDefault.rgb;
            }
            Target darkMuted = Target.DARK_MUTED;
            if (((Palette.Swatch) selectedSwatches.getOrDefault(darkMuted, null)) != null) {
                Palette.Swatch orDefault2 = (Palette.Swatch) selectedSwatches.getOrDefault(darkMuted, null);
                Intrinsics.checkNotNull(orDefault2);
                return orDefault2.rgb;
            }
            if (dominantSwatch != null) {
                return dominantSwatch.rgb;
            }
        }
        // Opaque black in ARGB, returned when decoding fails or no swatch exists.
        return -16777216;
    }

    /**
     * The file is named after the tag under the channels directory; its existence is not checked
     * here.
     */
    public final File getIconFile() {
        AppPrefs.INSTANCE.getClass();
        File channelsDir = AppPrefs.getChannelsDir(false);
        String fileName = StringUtils.concat(new StringBuilder(), this.tag, ".jpg");
        return new File(channelsDir, fileName);
    }

    public final String getSocialString(Context context, int type) {
        Intrinsics.checkNotNullParameter("context", context);
        StringBuilder socialString = new StringBuilder();
        // This reads as (count > 0 && type == 0) || type == 2. Type 2 shows the subscription count
        // even when it is zero.
        if (this.subscriptionCount > 0 && type == 0 || type == 2) {
            Resources resources = context.getResources();
            int count = this.subscriptionCount;
            socialString.append(resources.getQuantityString(R.plurals.subscriptions_count, count, Integer.valueOf(count)));
        }
        if (type == 0) {
            socialString.append(", ");
        }
        // Types 0 and 1 add views and likes; type 2 never does.
        if (type < 2) {
            VidemicDatabase videmicDatabase = new VidemicDatabase(context);
            String tag = this.tag;
            int tagViews = videmicDatabase.getTagViews(tag);
            // Sums the "likes" meta values of videos with this tag whose is_offline is 1 or 0. A
            // value that is not integer text makes parseInt throw.
            Cursor rawQuery = videmicDatabase.openHelper.getReadableDatabase().rawQuery("SELECT f.meta_value, v.fingerprint FROM videos_meta f, videos v, video_tags2 t WHERE f.video_id = v._id AND v._id = t.video_id AND t.tag=? AND f.meta_key=? AND (v.is_offline = ? OR v.is_offline = ?)", new String[]{tag, "likes", Integer.toString(1), Integer.toString(0)});
            int likes = 0;
            while (rawQuery.moveToNext()) {
                likes += Integer.parseInt(rawQuery.getString(0));
                rawQuery.getString(1).toUpperCase();
            }
            rawQuery.close();
            socialString.append(context.getResources().getQuantityString(R.plurals.views_count, tagViews, Integer.valueOf(tagViews)));
            socialString.append(", ");
            socialString.append(context.getString(R.string.likes_count, Integer.valueOf(likes)));
        }
        String result = socialString.toString();
        Intrinsics.checkNotNullExpressionValue("socialString.toString()", result);
        return result;
    }

    /**
     * Counts videos with this tag in offline states 1, 0 and 3, opening a new database object on
     * each call.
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
     * A venue is recent only when status is 1 and it was created within the last 14 days. A null
     * creation date counts as not recent.
     */
    public final boolean isRecent() {
        if (this.status == 1) {
            Calendar instance = Calendar.getInstance();
            instance.setTime(new Date());
            // Field 5 is Calendar.DAY_OF_MONTH, so this steps back 14 days, across month ends.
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
     * This appends to the list given to the constructor, which is stored without copying. Items
     * read before a JSON error stay added, and the error is rethrown unchecked.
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
     * Same rules as addLanguages: the constructor's list is appended to, and a failure keeps the
     * earlier items.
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

    @Override
    public final int hashCode() {
        // This must use the same fields as equals. A new field added to one needs adding to the
        // other.
        int result = this.title.hashCode() * 31;
        result = HashUtils.combine(this.tag, result, 31);
        result = HashUtils.combine(this.category, result, 31);
        result = (this.languages.hashCode() + result) * 31;
        result = (this.places.hashCode() + result) * 31;
        result = (result + (this.featured ? 1 : 0)) * 31;
        result = (Integer.hashCode(this.status) + result) * 31;
        Date date = this.createdDate;
        result = (result + (date == null ? 0 : date.hashCode())) * 31;
        result = HashUtils.combine(this.description, result, 31);
        result = HashUtils.combine(this.socialLinks, result, 31);
        result = (result + (this.active ? 1 : 0)) * 31;
        result = HashUtils.combine(this.program, result, 31);
        result = (Integer.hashCode(this.subscriptionCount) + result) * 31;
        result = (Integer.hashCode(this.videoCount) + result) * 31;
        Date date2 = this.startTime;
        result = (result + (date2 == null ? 0 : date2.hashCode())) * 31;
        Date date3 = this.endTime;
        result = (result + (date3 == null ? 0 : date3.hashCode())) * 31;
        result = (result + (this.sponsored ? 1 : 0)) * 31;
        result = HashUtils.combine(this.promoTitle, result, 31);
        result = HashUtils.combine(this.promoText, result, 31);
        result = (Integer.hashCode(this.priority) + result) * 31;
        result = HashUtils.combine(this.adDisplayRules, result, 31);
        result = HashUtils.combine(this.adListText, result, 31);
        String note = this.note;
        return result + (note != null ? note.hashCode() : 0);
    }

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
        // This calls getIconFile, so building the text depends on AppPrefs.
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

    public static final class CategoryFormatter {
        /**
         * Each comma-separated category is mapped through getCategoryName and joined with ", ". An
         * empty category string returns "" without any lookup.
         */
        public static String formatCategories(Context context, Venue venue) {
            Intrinsics.checkNotNullParameter("context", context);
            String categories = venue.category;
            if (categories.length() == 0) {
                return "";
            }
            List splitBy = TextUtils.splitBy(categories, new String[]{","});
            StringBuilder sb = new StringBuilder();
            for (String name : (List<String>) splitBy) {
                sb.append(ConnectivityUtils.getCategoryName(context, name));
                if (splitBy.isEmpty()) {
                    throw new NoSuchElementException("List is empty.");
                }
                if (!name.equals(splitBy.get(splitBy.size() - 1))) {
                    sb.append(", ");
                }
            }
            String result = sb.toString();
            Intrinsics.checkNotNullExpressionValue("sb.toString()", result);
            return result;
        }
    }
}
