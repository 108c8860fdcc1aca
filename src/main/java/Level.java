import javax.microedition.lcdui.Graphics;

/**
 * A tile map (the battle board or a cartoon backdrop): one layer holding a grid of tile images.
 */
public final class Level
{
  public Layer layer;

  public Level(TileMapData d)
  {
    layer = new Layer();
    layer.grid = d;
    layer.pixelWidth = d.cells[0].length * d.cellWidth;
  }

  public final int getWidth()
  {
    return layer.pixelWidth;
  }

  /** Draws the tiles with the view's top-left at camX, camY in map pixels. */
  public final void paint(Graphics g, int camX, int camY)
  {
    TileMapData grid = layer.grid;
    for (int row = 0; row < grid.cells.length; row++)
    {
      for (int col = 0; col < grid.cells[row].length; col++)
      {
        if (grid.cells[row][col] > 0)
        {
          ImageBank.draw(g, grid.cells[row][col], col * grid.cellWidth - camX, row * grid.cellHeight - camY, 0);
        }
      }
    }
  }

  /** The map's layer: its width in pixels and its grid. */
  public static final class Layer
  {
    public int pixelWidth;
    public TileMapData grid;
  }
}
