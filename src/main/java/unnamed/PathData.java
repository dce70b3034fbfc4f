/*
 * Public fields only, with no behaviour; other code fills them.
 */
package unnamed;

public final class PathData {
    public int[] nameChars;
    public int nameLength;
    public int[][] points;
}
