/*
 * Fills the video info screen from the database, using the "video_id" argument and the optional
 * "ad_id" and "ticket_url" arguments. onViewCreated loads the video and its channel, hides every
 * optional control and then picks one layout. It shows share info when there is no channel, ad
 * controls with a countdown when an ad video is given, and watch-on and ticket links otherwise.
 * The countdown runs on adTimer's thread through AdCountdownTask, which decrements adCountdown and
 * posts AdCounterUpdateRunnable or SkipAdRunnable back to the UI thread. The listener classes read
 * this fragment's public fields directly.
 */
package app.channels;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.db.VidemicDatabase;
import app.db.Venue;
import app.db.VideoService;
import app.helpers.AppPrefs;
import app.helpers.ConnectivityUtils;
import app.helpers.LanguageMapper;
import app.helpers.VideoHash;
import kotlin.text.StringsKt;
import kotlin.Pair;
import app.videos.Video;
import de.talbelor.R;
import de.talbelor.activities.ShareVideoActivity;
import program.list.ProgramData;
import program.list.ProgramEntry;
import program.list.ProgramGroup;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;

public class VideoInfoFragment extends Fragment implements View.OnClickListener {

    public static final int INITIAL_FLAG;

    /**
     * Created in onViewCreated and used later by resolveAdLink and AdVisitClickListener, so both
     * depend on onViewCreated having run.
     */
    public VidemicDatabase database;

    /**
     * The video named by "video_id". onClick uses it to check the cached file and to pass the
     * fingerprint for sharing.
     */
    public Video video;

    /**
     * Loaded only when the "ad_id" argument is present. While it is null, onViewCreated shows
     * watch-on and ticket links instead of ad controls.
     */
    public Video adVideo;

    /**
     * The channel matched by the video's tags. When it is null, the screen shows the hashtag line
     * and share info and skips every channel, ad and ticket control.
     */
    public Venue channel;

    /** Child views already looked up, keyed by view id. */
    public final LinkedHashMap viewCache = new LinkedHashMap<>();

    public final String logTag = "VideoInfoFragment";

    /**
     * Runs AdCountdownTask off the UI thread. It is created with the fragment and cancelled only
     * in onDestroy, not in onDestroyView.
     */
    public final Timer adTimer = new Timer();

    /**
     * Seconds left before the ad can be skipped. It starts at 5 to match the "0:05" label,
     * AdCountdownTask decrements it on the timer thread, and AdCounterUpdateRunnable reads it on
     * the UI thread.
     */
    public int adCountdown;

    static {
        INITIAL_FLAG = 0;
    }

    /**
     * Inflates fragment_video_info through the Fragment layout constructor. The countdown is set
     * only here, so each fragment instance counts down once.
     */
    public VideoInfoFragment() {
        super(R.layout.fragment_video_info);
        this.adCountdown = 5;
    }

    /**
     * Returns a view from the current hierarchy and caches each hit by id. It returns null when
     * there is no view yet or the id is absent; such misses are not cached, so a later call
     * searches again.
     */
    public final View findChildView(int id) {
        LinkedHashMap linkedHashMap = this.viewCache;
        View view = (View) linkedHashMap.get(Integer.valueOf(id));
        if (view == null) {
            View rootView = getView();
            if (rootView == null || (view = rootView.findViewById(id)) == null) {
                return null;
            }
            linkedHashMap.put(Integer.valueOf(id), view);
        }
        return view;
    }

    /** Reads the "service:uri" link stored in the video's url metadata. */
    public final Pair<Uri, VideoService> resolveAdLink(Video video) {
        // If the "url" key is absent, the result is (null, null). Splitting on ':' with a limit of
        // 2 keeps later colons in the link: "abc:def:ghi" gives service "abc" and uri "def:ghi". A
        // value with no colon gives one part and also returns (null, null).
        HashMap attributes = video.attributes;
        if (attributes.keySet().contains("url")) {
            String metadataValue = (String) attributes.get("url");
            List list = StringsKt.split(metadataValue, new char[]{':'}, false, 2);
            if (list.size() == 2) {
                String serviceName = (String) list.get(0);
                Uri uri = Uri.parse((String) list.get(1));
                VidemicDatabase videemicDatabase = this.database;
                // Callers show no link when either the service or the uri is null.
                VideoService videoService = videemicDatabase.getVideoService(serviceName);
                return new Pair<>(uri, videoService);
            }
        }
        return new Pair<>(null, null);
    }

    /**
     * The featured flag picks the label: true shows unsubscribe with a fixed text color, and false
     * shows subscribe in the light_blue resource color.
     */
    public final void updateSubscribeButton(TextView textView, Venue venue) {
        if (venue.featured) {
            textView.setText(R.string.videmic_unsubscribe);
            textView.setTextColor(-7829368);
            return;
        }
        textView.setText(R.string.videmic_subscribe);
        Context context = requireContext();
        textView.setTextColor(ContextCompat.getColor(context, R.color.light_blue));
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Share button handler. Sharing starts only once the video's cached file exists and passes
        // its fingerprint hash as "VideoFingerprint"; until then a long toast reports that the
        // teaser is still downloading.
        if (this.video.getCacheVideoFile().exists()) {
            Intent intent = new Intent(getActivity(), ShareVideoActivity.class);
            Video video = this.video;
            intent.putExtra("VideoFingerprint", video.fingerprint.hash);
            startActivity(intent);
            return;
        }
        Toast.makeText(getActivity(), R.string.videmic_teaser_is_downloading, 1).show();
    }

    @Override // androidx.fragment.app.Fragment
    public final void onDestroyView() {
        super.onDestroyView();
        // The cached views belong to the destroyed hierarchy. They are dropped so that
        // findChildView looks up fresh views after the view is recreated.
        this.viewCache.clear();
    }

    @Override // androidx.fragment.app.Fragment
    public final void onDestroy() {
        super.onDestroy();
        // The countdown thread ends with the fragment.
        this.adTimer.cancel();
    }

    @Override // androidx.fragment.app.Fragment
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        // A new database object is created each time the view is created and kept in the field for
        // resolveAdLink and the listeners.
        VidemicDatabase videemicDatabase = this.database = new VidemicDatabase(activity);
        // The fragment must carry arguments with "video_id", since requireArguments throws without
        // them.
        String videoId = requireArguments().getString("video_id");
        Video video = videemicDatabase.getVideo(new VideoHash(videoId), null);
        this.video = video;
        VidemicDatabase videemicDatabase2 = this.database;
        this.channel = videemicDatabase2.getChannelByTag(video.tags);
        // The ad video is looked up only when "ad_id" is present, and its presence later selects
        // the ad layout.
        if (requireArguments().containsKey("ad_id")) {
            VidemicDatabase videemicDatabase3 = this.database;
            String adId = requireArguments().getString("ad_id");
            this.adVideo = videemicDatabase3.getVideo(new VideoHash(adId), null);
        }
        TextView textView = (TextView) findChildView(R.id.video_title);
        Video video2 = this.video;
        textView.setText(video2.title);
        TextView textView2 = (TextView) findChildView(R.id.tags);
        String tagsText;
        // Without a channel the line is the hashtag plus the category text, e.g. tag "jazz" gives
        // "#jazz · " followed by the category. With a channel it is the channel title plus its
        // formatted categories.
        if (this.channel == null) {
            StringBuilder sb2 = new StringBuilder();
            Video video3 = this.video;
            String tag = video3.tags;
            StringBuilder sb3 = sb2.append("#".concat(tag)).append(" \u00b7 ");
            FragmentActivity activity2 = getActivity();
            Video video4 = this.video;
            tagsText = sb3.append(ConnectivityUtils.getCategoryText(activity2, video4.category)).toString();
        } else {
            StringBuilder sb4 = new StringBuilder();
            Venue venue2 = this.channel;
            StringBuilder sb5 = sb4.append(venue2 != null ? venue2.title : null).append(" \u00b7 ");
            FragmentActivity activity3 = requireActivity();
            Venue venue3 = this.channel;
            tagsText = sb5.append(Venue.CategoryFormatter.formatCategories(activity3, venue3)).toString();
        }
        textView2.setText(tagsText);
        ((TextView) findChildView(R.id.ad_control)).setVisibility(8);
        ((ImageView) findChildView(R.id.ad_control_skip)).setVisibility(8);
        ((TextView) findChildView(R.id.ad_counter)).setVisibility(8);
        ((TextView) findChildView(R.id.ad_visit_page)).setVisibility(8);
        ((ImageView) findChildView(R.id.ad_visit_page_next)).setVisibility(8);
        ((TextView) findChildView(R.id.watch_on)).setVisibility(8);
        ((ImageView) findChildView(R.id.watch_on_next)).setVisibility(8);
        ((TextView) findChildView(R.id.buy_ticket)).setVisibility(8);
        ((ImageView) findChildView(R.id.buy_ticket_next)).setVisibility(8);
        ((CardView) findChildView(R.id.channel_image_card)).setVisibility(8);
        ((TextView) findChildView(R.id.subscribe)).setVisibility(8);
        ((TextView) findChildView(R.id.share_info)).setVisibility(8);
        // Every optional control was hidden just above, so each branch below turns on only the
        // controls it uses.
        if (this.channel == null) {
            ((TextView) findChildView(R.id.share_info)).setVisibility(0);
            TextView textView3 = (TextView) findChildView(R.id.share_info);
            Object[] objArr2 = new Object[2];
            Video video5 = this.video;
            objArr2[0] = video5.owner;
            objArr2[1] = video5.getSharingLabel(false, getActivity());
            textView3.setText(getResources().getString(R.string.video_info_first_line, objArr2));
        } else {
            ((CardView) findChildView(R.id.channel_image_card)).setVisibility(0);
            ImageView imageView = (ImageView) findChildView(R.id.channel_image);
            Venue venue4 = this.channel;
            imageView.setImageURI(Uri.fromFile(venue4.getIconFile()));
            ((ImageView) findChildView(R.id.channel_image)).setOnClickListener(new OpenChannelClickListener(this));
            ((TextView) findChildView(R.id.subscribe)).setVisibility(0);
            TextView textView4 = (TextView) findChildView(R.id.subscribe);
            Venue venue5 = this.channel;
            updateSubscribeButton(textView4, venue5);
            ((TextView) findChildView(R.id.subscribe)).setOnClickListener(new ActivateChannelClickListener(this));
            // An ad video takes priority: its own url metadata drives the visit link, and the
            // watch-on and ticket controls stay hidden.
            Video video7 = this.adVideo;
            if (video7 != null) {
                Pair<Uri, VideoService> resolveAdLink = resolveAdLink(video7);
                Uri uri = resolveAdLink.getFirst();
                VideoService videoService = resolveAdLink.getSecond();
                ((TextView) findChildView(R.id.ad_control)).setVisibility(0);
                ((TextView) findChildView(R.id.ad_control)).setText(getString(R.string.videmic_advertisement));
                ((TextView) findChildView(R.id.ad_control)).setOnClickListener(new PlayerClickListener(this));
                ((TextView) findChildView(R.id.ad_counter)).setVisibility(0);
                ((TextView) findChildView(R.id.ad_counter)).setText("0:05");
                // The visit link appears only when both the service and the uri resolved. Its
                // label is the service's URL for the current language code, and its background is
                // the channel's dominant color.
                if (videoService != null && uri != null) {
                    ((TextView) findChildView(R.id.ad_visit_page)).setVisibility(0);
                    ((ImageView) findChildView(R.id.ad_visit_page_next)).setVisibility(0);
                    TextView textView5 = (TextView) findChildView(R.id.ad_visit_page);
                    Venue venue6 = this.channel;
                    textView5.setBackground(new ColorDrawable(venue6.getDominantColor()));
                    ((TextView) findChildView(R.id.ad_visit_page)).setText(videoService.getUrlForLocale(LanguageMapper.getLanguageCode()));
                    ((TextView) findChildView(R.id.ad_visit_page)).setOnClickListener(new AdVisitClickListener(uri, this));
                }
                // The first tick comes after one second and then one every second. adCountdown
                // goes 4, 3, 2, 1, 0, so the label runs from "0:04" to "0:01" and the fifth tick,
                // about five seconds in, switches to the skip control.
                this.adTimer.schedule(new AdCountdownTask(this), 1000L, 1000L);
            } else {
                // Without an ad, the video's own url metadata decides whether the watch-on link
                // appears.
                Video video8 = this.video;
                Pair<Uri, VideoService> resolveAdLink2 = resolveAdLink(video8);
                Uri uri2 = resolveAdLink2.getFirst();
                VideoService videoService2 = resolveAdLink2.getSecond();
                if (videoService2 != null && uri2 != null) {
                    ((TextView) findChildView(R.id.watch_on)).setVisibility(0);
                    ((ImageView) findChildView(R.id.watch_on_next)).setVisibility(0);
                    ((TextView) findChildView(R.id.watch_on)).setText(videoService2.getUrlForLocale(LanguageMapper.getLanguageCode()));
                    ((TextView) findChildView(R.id.watch_on)).setOnClickListener(new WatchOnClickListener(uri2, this));
                }
                Venue venue7 = this.channel;
                // Ticket links are considered only when the channel's status is 1.
                if (venue7.status == 1) {
                    BaseBundle bundle = getArguments();
                    String ticketUrl = null;
                    if (bundle != null) {
                        ticketUrl = bundle.getString("ticket_url");
                    }
                    URL url = null;
                    // A "ticket_url" argument wins outright. The program and channel fallbacks are
                    // skipped even when it fails to parse, which leaves no ticket button.
                    if (ticketUrl != null) {
                        try {
                            url = new URL(ticketUrl);
                        } catch (Exception ignored) {
                        }
                    } else {
                        Venue venue8 = this.channel;
                        // Otherwise the program is searched. Every entry in every group whose
                        // videos list holds this video's fingerprint hash is collected, and the
                        // first match's url is used; an unparsable url leaves url null.
                        ProgramData programSections = venue8.programSections;
                        if (programSections != null) {
                            Video video9 = this.video;
                            ArrayList arrayList = new ArrayList<>();
                            Iterator iterator = programSections.groups.iterator();
                            while (iterator.hasNext()) {
                                for (ProgramEntry programEntry : (ArrayList<ProgramEntry>) ((ProgramGroup) iterator.next()).entries) {
                                    if (programEntry.videos.contains(video9.fingerprint.hash)) {
                                        arrayList.add(programEntry);
                                    }
                                }
                            }
                            if (!arrayList.isEmpty()) {
                                try {
                                    url = new URL(((ProgramEntry) arrayList.get(0)).url);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                        // The channel's own ticketUrl is the last fallback, used when no program
                        // entry produced a valid URL.
                        if (url == null) {
                            Venue venue9 = this.channel;
                            if (venue9.ticketUrl != null) {
                                Venue venue10 = this.channel;
                                url = venue10.ticketUrl;
                            }
                        }
                    }
                    // The ticket button appears only outside ad mode and only when some source
                    // produced a URL; it takes the channel's dominant color.
                    if (!AppPrefs.isAdMode() && url != null) {
                        ((TextView) findChildView(R.id.buy_ticket)).setVisibility(0);
                        ((ImageView) findChildView(R.id.buy_ticket_next)).setVisibility(0);
                        ((TextView) findChildView(R.id.buy_ticket)).setOnClickListener(new BuyTicketClickListener(this, url));
                        TextView textView6 = (TextView) findChildView(R.id.buy_ticket);
                        Venue venue11 = this.channel;
                        textView6.setBackground(new ColorDrawable(venue11.getDominantColor()));
                    }
                }
            }
        }
        TextView textView7 = (TextView) findChildView(R.id.social_stats);
        Video video10 = this.video;
        textView7.setText(video10.getStatsText(getActivity()));
        Video video11 = this.video;
        getActivity();
        // File size in whole megabytes, never below 1. For example, 3,500,000 bytes gives 3.34 and
        // is cast to 3, while 200,000 bytes gives 0.19 and is raised to 1.
        int max = (int) Math.max(1.0f, video11.getFileSize() / 1024.0f / 1024.0f);
        TextView textView8 = (TextView) findChildView(R.id.stats);
        Object[] objArr3 = {String.valueOf(max)};
        textView8.setText(getResources().getString(R.string.video_size, objArr3));
        ((ImageView) findChildView(R.id.share_video)).setOnClickListener(this);
        ((ImageView) findChildView(R.id.share_video)).setVisibility(0);
    }
}
