/*
 * Immutable value record for a channel sponsor, identified by title, url, type and channel tag.
 * Equality, hashing and toString all use those four fields together. Its one derived value is the
 * local path of the sponsor's image.
 */
package app.db;

import app.collections.Intrinsics;



import app.helpers.AppPrefs;

import java.io.File;

public final class ChannelSponsor {
    public final String title;
    public final String url;
    public final String type;
    public final String channelTag;

    /**
     * Builds the path from the base directory, a channel_sponsors subfolder and the name
     * channelTag_title.jpg. For example, tag "news" and title "Acme" give
     * <base>/channel_sponsors/news_Acme.jpg. The file is not checked for existence.
     */
    public final File getImageFile() {
        File file = new File(new File(AppPrefs.getBaseDir(false), "channel_sponsors"), this.channelTag + '_' + this.title + ".jpg");
        return file;
    }

    public ChannelSponsor(String title, String url, String type, String channelTag) {
        super();
        // All four values are required non-null, so hashCode and equals can call methods on them
        // without null checks.
        Intrinsics.checkNotNullParameter("title", title);
        Intrinsics.checkNotNullParameter("url", url);
        Intrinsics.checkNotNullParameter("type", type);
        Intrinsics.checkNotNullParameter("channelTag", channelTag);
        this.title = title;
        this.url = url;
        this.type = type;
        this.channelTag = channelTag;
    }

    public int hashCode() {
        // 0x1F is 31, so this computes ((title*31 + url)*31 + type)*31 + channelTag. That covers
        // the same four fields equals compares.
        int hash = ((this.title.hashCode() * 0x1F + this.url.hashCode()) * 0x1F + this.type.hashCode()) * 0x1F;
        return hash + this.channelTag.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }

        if(!(other instanceof ChannelSponsor)) {
            return false;
        }

        ChannelSponsor sponsor = (ChannelSponsor) other;
        if(!Intrinsics.areEqual(this.title, sponsor.title)) {
            return false;
        }

        if(!Intrinsics.areEqual(this.url, sponsor.url)) {
            return false;
        }

        if(!Intrinsics.areEqual(this.type, sponsor.type)) {
            return false;
        }

        return Intrinsics.areEqual(this.channelTag, sponsor.channelTag);
    }

    @Override
    public String toString() {
        return "ChannelSponsor(title=" + this.title + ", url=" + this.url + ", type=" + this.type + ", channelTag=" +
                this.channelTag + ')';
    }
}
