/*
 * Turns the channel's program groups into swipeable pages, one ProgramListFragment each, with a
 * favorites page first whenever any entry is marked favorite. rebuildPages reads favorites from
 * the database, fills pages and the shared favorites group, then notifies the pager.
 * getItemPosition lets the pager drop fragments whose group is no longer in pages.
 */
package program.list;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.db.Venue;
import app.db.VidemicDatabase;
import de.talbelor.R;

import java.util.ArrayList;

public final class ProgramPagerAdapter extends FragmentStatePagerAdapter {

    public final Venue source;
    public final FragmentActivity fragment;

    public final ProgramData programData;
    public final ProgramGroup favorites;

    public final ArrayList pages = new ArrayList();

    public ProgramPagerAdapter(Venue source, ProgramData programData, FragmentActivity fragment) {
        super(fragment.getSupportFragmentManager());

        this.fragment = fragment;
        this.source = source;
        this.programData = programData;

        // One favorites group is reused across rebuilds, so its identity stays stable for
        // getItemPosition.
        favorites = new ProgramGroup(fragment.getString(R.string.videmic_program_favorites));

        rebuildPages();
    }

    @Override
    public final int getCount() {
        return pages == null ? 0 : pages.size();
    }

    /**
     * A list page for the group at this position, showing the group's own entries.
     */
    @Override
    public final Fragment getItem(int position) {
        ProgramListFragment page = new ProgramListFragment();
        // These fields skip the database lookup in onCreate; the arguments below cover
        // re-creation.
        page.group = (ProgramGroup) pages.get(position);
        page.source = source;
        // Android re-creates a page from its arguments alone, without the two fields above.
        Bundle arguments = new Bundle();
        arguments.putString("extra_channel", source.tag);
        arguments.putInt("page", position);
        page.setArguments(arguments);
        return page;
    }

    @Override
    public final int getItemPosition(Object object) {
        ProgramListFragment f = (ProgramListFragment) object;
        // ProgramGroup does not override equals, so this matches by identity. POSITION_NONE makes
        // the pager remove that page.
        int position = pages.indexOf(f.group);
        return position == -1 ? POSITION_NONE : position;
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        return ((ProgramGroup) pages.get(position)).title;
    }

    public final void rebuildPages() {
        pages.clear();
        // Both lists are cleared first so repeated rebuilds do not duplicate pages or favorites.
        favorites.entries.clear();

        VidemicDatabase db = new VidemicDatabase(fragment);

        for (ProgramGroup group : (ArrayList<ProgramGroup>) programData.groups) {
            pages.add(group);

            for (ProgramEntry entry : (ArrayList<ProgramEntry>) group.entries) {
                // A favorite entry stays on its own group's page as well as the favorites page.
                if (db.isProgramFavorite(entry.entryId))
                    favorites.entries.add(entry);
            }
        }

        // For example, three groups and one favorite give four pages: favorites at 0, and the
        // first group at 1.
        if (favorites.entries.size() > 0)
            pages.add(0, favorites);

        notifyDataSetChanged();
    }

}
