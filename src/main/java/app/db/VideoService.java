/*
 * Describes a video service by name, with a default URL and optional per-language URLs. It
 * resolves the URL for a locale code and locates the service's icon file under the base directory.
 */
package app.db;


import app.helpers.AppPrefs;

import java.io.File;

public final class VideoService {
    public final String defaultUrl;
    public final String deUrl;
    public final String esUrl;
    public final String frUrl;
    public final String name;
    public final String ruUrl;

    public VideoService(String name, String defaultUrl, String deUrl, String ruUrl, String frUrl, String esUrl) {
        super();
        this.name = name;
        this.deUrl = deUrl;
        this.defaultUrl = defaultUrl;
        this.ruUrl = ruUrl;
        this.frUrl = frUrl;
        this.esUrl = esUrl;
    }

    public final File getIconFile() {
        // For example, the name "tube" gives <base>/video_services/tube.jpg.
        return new File(new File(AppPrefs.getBaseDir(false), "video_services"), name + ".jpg");
    }

    // Falls back to the default URL when no non-empty URL exists for the locale
    public final String getUrlForLocale(String locale) {
        // locale must be non-null, since its hashCode is taken first.
        String url;
        int hashCode = locale.hashCode();
        // Each hash code is matched and then confirmed with equals against "de", "es", "eu", "fr"
        // or "ru", giving an index from 0 to 4. Any other string gives -1.
        hashCode = hashCode != 3201 ? hashCode != 3246 ? hashCode != 3248 ? hashCode != 3276 ? hashCode != 3651 ? -1 : locale.equals("ru") ? 4 : -1 : locale.equals("fr") ? 3 : -1 : locale.equals("eu") ? 2 : -1 : locale.equals("es") ? 1 : -1 : locale.equals("de") ? 0 : -1;
        String defaultUrl = this.defaultUrl;
        // Both "es" (1) and "eu" (2) select esUrl, and -1 selects defaultUrl. For example, "fr"
        // with an empty frUrl still falls back to defaultUrl on the next line.
        url = hashCode != 0 ? hashCode != 1 && hashCode != 2 ? hashCode != 3 ? hashCode != 4 ? defaultUrl : this.ruUrl : this.frUrl : this.esUrl : this.deUrl;
        return url != null && !url.isEmpty() ? url : defaultUrl;
    }
}
