/*
 * A titled list of program entries, shown as one pager page.
 */
package program.list;

import java.util.ArrayList;

public final class ProgramGroup {

    public final String title;
    public final ArrayList<ProgramEntry> entries = new ArrayList<>();

    public ProgramGroup(String title) {
        this.title = title;
    }

}
