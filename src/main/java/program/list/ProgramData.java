/*
 * Holds the ordered program groups that the pager turns into pages.
 */
package program.list;

import java.util.ArrayList;

public final class ProgramData {

    public final ArrayList<ProgramGroup> groups = new ArrayList<>();

}
