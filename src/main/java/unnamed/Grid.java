package unnamed;

/**
 * One junction group: its (road index, point index) pairs and the route search's visited flag.
 */
public final class Grid {
    public boolean visited;
    public int[][] links;
}
