package unnamed;

public final class DataBuffers {

  public int[][] pixelGrid = (int[][])null;

  public byte[] pixelBytes = null;

  public byte[] indexBytes = null;

  public int[][] indexGrid = (int[][])null;

}
