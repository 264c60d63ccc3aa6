/*
 * Reads an XML places configuration into three lists: cities, categories and places. The parser
 * walks start tags in document order and dispatches on the tag name. The only state shared across
 * tags is the most recent category, which each following place adopts as its categoryId. Each call
 * appends to the existing lists, so repeated parses accumulate entries.
 */
package app.db;

import android.content.res.XmlResourceParser;

import app.helpers.PlaceHelper;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public final class PlacesConfigParser {
    public final ArrayList<Category> categories;
    public final ArrayList<City> cities;
    public final ArrayList<Place> places;

    public PlacesConfigParser() {
        super();
        this.cities = new ArrayList<>();
        this.categories = new ArrayList<>();
        this.places = new ArrayList<>();
    }

    public final void parse(XmlResourceParser parser) throws IOException, XmlPullParserException {
        // 2 is XmlPullParser.START_TAG. The parser must already be on the places-config start tag,
        // or an XmlPullParserException is thrown.
        parser.require(2, null, "places-config");
        int eventType = parser.getEventType();
        // Places are assigned to the most recently parsed category
        Category category = null;
        // Loops until END_DOCUMENT (1) and reacts only to START_TAG (2) events. Unknown tag names
        // fall through to default and are skipped.
        while(eventType != 1) {
            if(eventType == 2) {
                switch(parser.getName()) {
                    case "city": {
                        // A missing or non-numeric id makes Integer.parseInt throw a
                        // NumberFormatException. nextText consumes the element's text and leaves
                        // the parser on its end tag.
                        this.cities.add(new City(Integer.parseInt(parser.getAttributeValue(null, "id")), parser.getAttributeValue(null, "key"), parser.nextText()));
                        break;
                    }
                    case "category": {
                        int id = Integer.parseInt(parser.getAttributeValue(null, "id"));
                        String key = parser.getAttributeValue(null, "key");
                        String title = parser.getAttributeValue(null, "title");
                        int extendable = Integer.parseInt(parser.getAttributeValue(null, "extendable"));
                        category = new Category(id, extendable, key, title);
                        this.categories.add(category);
                        break;
                    }
                    case "place": {
                        // Placeholder values; active stays false and id stays -1 for every parsed
                        // place.
                        Place place = new Place(-1, -1, null, null, null, false);
                        place.cityId = Integer.parseInt(parser.getAttributeValue(null, "city_id"));
                        // A place tag that appears before any category tag leaves category null,
                        // so this line throws a NullPointerException.
                        place.categoryId = category.id;
                        place.title = parser.nextText();
                        // Key and hashtag both come from the title through the same
                        // PlaceHelper.toKey call, so they are always equal here.
                        place.key = PlaceHelper.toKey(place.title);
                        place.hashtag = PlaceHelper.toKey(place.title);
                        this.places.add(place);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }

            eventType = parser.next();
        }
    }
}
