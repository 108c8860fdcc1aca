/**
 * A tile grid as ImageBank.loadBackgroundData reads it: cells[row][col] holds the image id drawn
 * in that cell (0 = none); every cell is cellWidth x cellHeight pixels.
 */
public final class TileMapData
{
  public int[][] cells;
  public int cellWidth;
  public int cellHeight;
}
