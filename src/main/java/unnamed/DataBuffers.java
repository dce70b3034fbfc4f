package unnamed;

public final class DataBuffers {

  public int[][] pixelGrid = null;

  public byte[] pixelBytes = null;

  public byte[] indexBytes = null;

  public int[][] indexGrid = null;

}
