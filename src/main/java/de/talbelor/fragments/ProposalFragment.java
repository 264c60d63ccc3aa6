/*
 * Shows a title, a hidden search button and a row of proposal chips in a FlowLayout. onCreateView
 * must run first, because it binds proposalsLayout, which addProposal and refreshLastProposal use.
 * addProposal builds each ProposalTextView, stamps it with fragmentKey and keeps it in proposals.
 * clearProposals later uses that list to detach every chip from its parent and then starts an
 * empty list.
 */
package de.talbelor.fragments;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.talbelor.R;
import de.talbelor.view.ProposalTextView;

import java.util.LinkedList;

import playback.analytics.PatternPartNames;

import org.apmem.tools.layouts.FlowLayout;

public class ProposalFragment extends Fragment {

    public String fragmentKey;
    public TextView titleView;
    public ProposalTextView searchView;
    public FlowLayout proposalsLayout;

    public LinkedList<ProposalTextView> proposals = new LinkedList<>();

    /**
     * Returns the new chip; keyString becomes its key, while tagString is both its tag and its
     * visible label.
     */
    public final ProposalTextView addProposal(String keyString, String tagString) {
        ProposalTextView proposal = new ProposalTextView(requireActivity());
        proposal.setTextAppearance(requireActivity(), R.style.proposal_button);
        proposal.setPadding(10, 2, 10, 2);
        proposal.setKey(keyString);
        proposal.setTag(tagString);
        proposal.setTextColor(getResources().getColor(R.color.firststart_textColor));
        proposal.setCustom(false);
        proposal.setFragmentKey(fragmentKey);
        this.proposals.add(proposal);
        proposalsLayout.addView(proposal);
        // The label is the tag plus three spaces, and the separator image replaces the last space:
        // for "rock" the text is "rock   " and the span covers index 6 to 7.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(tagString);
        builder.append("   ");
        ImageSpan myImageSpan = new ImageSpan(getContext(), R.drawable.proposal_seperator);
        builder.setSpan(myImageSpan, tagString.length() + 2,
                tagString.length() + 3, 0);
        proposal.setText(builder);
        return proposal;
    }

    public final void clearProposals() {
        for (ProposalTextView tv : this.proposals) {
            ViewManager parent = (ViewManager) tv.getParent();
            parent.removeView(tv);
        }
        this.proposals = new LinkedList<>();

    }

    public final void refreshLastProposal() {
        // With no children the index is -1 and getChildAt returns null, so an empty layout is
        // skipped.
        TextView proposal = (TextView) proposalsLayout.getChildAt(proposalsLayout.getChildCount() - 1);
        if (proposal != null) {
            // Setting a plain String drops the separator image span that addProposal attached.
            proposal.setText(PatternPartNames.newBuilder("").append(proposal.getTag().toString()).toString());
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_proposal, container, false);
        titleView = layout.findViewById(R.id.proposal_title);
        View separator = layout.findViewById(R.id.proposal_title_separator);

        searchView = layout.findViewById(R.id.proposal_search);
        proposalsLayout = layout.findViewById(R.id.proposals);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(" ");
        // The single space is replaced by the add icon, so the search view shows only that icon.
        ImageSpan myImageSpan = new ImageSpan(requireActivity(), R.drawable.ic_proposal_add);
        builder.setSpan(myImageSpan, 0, 1,
                0);
        searchView.setText(builder);
        searchView.setOnClickListener(null);
        searchView.setVisibility(View.GONE);
        return layout;
    }
}
