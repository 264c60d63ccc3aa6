/*
 * Shows an image with an optional message, an optional "show more" link and an optional action
 * caption, and handles swipe-to-refresh. Image, message, category and tint come from the argument
 * bundle. The listeners, texts and the refreshing flag are public fields that a caller sets on the
 * instance, and they are read only when the view is built. A refresh either resets the app's
 * shared service or fetches videos by tag on a background task, then stops the spinner and
 * broadcasts "videos_updated".
 */
package app.channels;

import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.tracking.TrackingController;
import de.norlalor.VidemicService;
import de.talbelor.R;
import de.talbelor.VidemicApplication;
import de.talbelor.activities.MainActivity;

public class CategoryOnboardingFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Read from the arguments in onCreate, and decides which refresh path onRefresh takes.
     */
    public String category;
    public View.OnClickListener actionListener;
    public View.OnClickListener showMoreListener;
    public String actionText;
    public String showMoreText;
    /**
     * Lets a caller ask for the spinner before the view exists; it is applied once in onCreateView
     * and not tracked afterwards.
     */
    public boolean refreshing = false;
    public SwipeRefreshLayout refreshLayout;

    /**
     * Every instance built here stores category "advertiser_videos" and no tint. onCreate reads the
     * category back from the arguments under the same key.
     */
    public static CategoryOnboardingFragment newInstance(int imageId, String message) {
        CategoryOnboardingFragment fragment = new CategoryOnboardingFragment();
        Bundle args = new Bundle();
        args.putInt("image", imageId);
        args.putString("message", message);
        args.putString("category", "advertiser_videos");
        args.putBoolean("tint", false);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        category = requireArguments().getString("category");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a root, so nothing is attached here; the returned view is placed by the
        // fragment framework.
        View view = inflater.inflate(R.layout.fragment_category_onboarding, null);
        ImageView channelImage = (ImageView) view.findViewById(R.id.onboardingImage);
        TextView channelMessage = (TextView) view.findViewById(R.id.message);
        TextView showMore = (TextView) view.findViewById(R.id.showMore);
        TextView actionTextView = (TextView) view.findViewById(R.id.onboardingImageActionText);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        channelImage.setImageResource(requireArguments().getInt("image"));
        String message = requireArguments().getString("message");
        // A missing message hides the text view entirely instead of leaving an empty line.
        if (message != null) {
            channelMessage.setText(message);
            channelMessage.setVisibility(View.VISIBLE);
        }
        else {
            channelMessage.setVisibility(View.GONE);
        }

        refreshLayout.setOnRefreshListener(this);
        Handler handler = new Handler();

        // Instances from newInstance store false, so the tint applies only when other code builds
        // the bundle.
        if (requireArguments().getBoolean("tint")) {
            channelImage.setColorFilter(getContext().getResources()
                    .getColor(R.color.light_blue),
                    PorterDuff.Mode.SRC_IN);
        }

        // Without a listener the link is made invisible, not gone, so it still takes up its space
        // in the layout.
        if (showMoreListener != null) {
            showMore.setOnClickListener(showMoreListener);
            showMore.setVisibility(View.VISIBLE);
            if (showMoreText != null) {
                showMore.setText(showMoreText);
            }
        }
        else {
            showMore.setVisibility(View.INVISIBLE);
        }

        // These two keys are optional and read only when present; the size is taken in scaled
        // pixels, so 14 means 14sp.
        if (requireArguments().containsKey("show_more_text_color")) {
            showMore.setTextColor(requireArguments().getInt("show_more_text_color"));
        }

        if (requireArguments().containsKey("show_more_size")) {
            showMore.setTextSize(TypedValue.COMPLEX_UNIT_SP, requireArguments().getInt("show_more_size"));
        }

        // The image always gets the action listener when one is set; the caption is shown and made
        // clickable only when actionText is also set.
        if (actionListener != null) {
            channelImage.setOnClickListener(actionListener);
            if (actionText != null) {
                actionTextView.setText(actionText);
                actionTextView.setVisibility(View.VISIBLE);
                actionTextView.setOnClickListener(actionListener);
            }
            else {
                actionTextView.setVisibility(View.GONE);
            }
        }
        else {
            actionTextView.setVisibility(View.GONE);
        }

        if (refreshing) {
            refreshLayout.setRefreshing(true);
        }

        return view;
    }

    @Override
    public final void onRefresh() {
        // Fragments from newInstance have category "advertiser_videos" and always take this
        // branch. For the other branch category must not be null, since startsWith is called on
        // it.
        if ("advertiser_videos".equals(category) || category.startsWith("p2p_videos")) {
            VidemicService service = VidemicApplication.instance.service;
            if (service != null) {
                service.resetState();
            }
        } else {
            // The fetch runs off the main thread; onPostExecute runs back on the main thread,
            // where it stops the spinner and tells the rest of the app through a local broadcast.
            new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... params) {
                    new TrackingController(getContext()).fetchVideosByTag();
                    return null;
                }

                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    refreshLayout.setRefreshing(false);
                    refreshLayout.clearAnimation();
                    MainActivity.sendLocalBroadcast(getContext(), "videos_updated");
                }
            }.execute();
        }
    }
}
