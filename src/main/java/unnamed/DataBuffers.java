/*
 * Holds four public arrays and no logic; other classes fill and read them.
 */
package unnamed;

public final class DataBuffers {

  public int[][] nameGlyphs = null;

  public byte[] nameLengths = null;

  public byte[] roadLevels = null;

  public int[][] roadPoints = null;

}
