/*
 * Plain holder of six integer position and size fields, with no behavior.
 */
package app.backup;

public class Metrics {
    public int left;
    public int width;
    public int top;
    public int height;
    public int depth;
    public int right;
}
