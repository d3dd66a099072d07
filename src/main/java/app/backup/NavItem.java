/*
 * Data for one drawer row: two drawable resource ids and a label. The id argument is accepted but
 * not stored, and NavDrawerAdapter skips any icon whose resource id is negative.
 */
package app.backup;

public class NavItem {
    public int iconRes;
    public int iconResAlt;
    public String label;

    public NavItem(int id, int drawableResId, int drawableResIdAlt, String labelString) {
        this.iconRes = drawableResId;
        this.iconResAlt = drawableResIdAlt;
        this.label = labelString;
    }
}
