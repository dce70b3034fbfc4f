package unnamed;

/**
 * One traffic record: a section id and the colours of its two directions.
 */
public final class Range {
    public int roadId;
    public int forwardColor;
    public int backwardColor;
}
