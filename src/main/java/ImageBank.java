import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Images by numeric id, their drawing, and the loaders of animations and background data. The art
 * is not shipped: every id gets a blank placeholder, a black box outlined in grey, of the size /sizes.txt gives it.
 */
public final class ImageBank
{
  /** The cached image of id, made anew after a release. */
  public static final ImageEntry get(int id)
  {
    Integer key = new Integer(id);
    ImageEntry entry = (ImageEntry) AssetCache.images.get(key);
    if (entry == null)
    {
      int[] size = (int[]) AssetCache.sizes.get(AssetCache.sizes.containsKey(key) ? key : new Integer(-1));
      int[] pixels = new int[size[1] * size[2]];
      for (int i = 0; i < pixels.length; i++) {
        // a black box with a grey outline stands where the missing picture goes
        pixels[i] = i < size[1] || i >= pixels.length - size[1] || i % size[1] == 0 || i % size[1] == size[1] - 1 ? 0xFF808080 : 0xFF000000;
      }
      entry = new ImageEntry(Image.createRGBImage(pixels, size[1], size[2], true));
      AssetCache.images.put(key, entry);
    }
    return entry;
  }

  /** Draws image id with its top-left at x, y; transform 0 none, 2 mirror, 1 vertical flip. */
  public static final void draw(Graphics g, int id, int x, int y, int transform)
  {
    Image image = get(id).getImage();
    g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /** Graphics.drawRegion that draws nothing for an empty region. */
  public static final void drawRegion(Graphics g, Image src, int sx, int sy, int w, int h, int transform, int dx, int dy, int anchor)
  {
    if (w > 0 && h > 0)
    {
      g.drawRegion(src, sx, sy, w, h, transform, dx, dy, anchor);
    }
  }

  /** The one shared Animation of id, made anew after a release. */
  public static final Animation loadAnimation(int id)
  {
    Integer key = new Integer(id);
    Animation animation = (Animation) AssetCache.animations.get(key);
    if (animation == null)
    {
      animation = new Animation(id, (int[]) AssetCache.actions.get(AssetCache.actions.containsKey(key) ? key : new Integer(-1)));
      AssetCache.animations.put(key, animation);
    }
    return animation;
  }

  /** Background id of /backgrounds.txt: a line "id rows cellWidth cellHeight", then its rows. */
  public static final TileMapData loadBackgroundData(int id)
  {
    int[][] lines = readLines("/backgrounds.txt");
    int i = 0;
    while (lines[i][0] != id)
    {
      i += 1 + lines[i][1];
    }
    TileMapData data = new TileMapData();
    data.cellWidth = lines[i][2];
    data.cellHeight = lines[i][3];
    data.cells = new int[lines[i][1]][];
    for (int row = 0; row < data.cells.length; row++)
    {
      data.cells[row] = lines[i + 1 + row];
    }
    return data;
  }

  /** The numbers of a text resource, one array per non-empty line; '#' starts a comment. */
  static final int[][] readLines(String path)
  {
    Vector lines = new Vector();
    Vector row = new Vector();
    StringBuffer token = new StringBuffer();
    try
    {
      InputStream in = ImageBank.class.getResourceAsStream(path);
      boolean comment = false;
      for (int c = 0; c >= 0;)
      {
        c = in.read();
        if (c == '#')
        {
          comment = true;
        }
        else if (c > ' ' && !comment)
        {
          token.append((char) c);
        }
        else if (token.length() > 0)
        {
          row.addElement(new Integer(Integer.parseInt(token.toString())));
          token.setLength(0);
        }
        if ((c == '\n' || c < 0) && row.size() > 0)
        {
          int[] line = new int[row.size()];
          for (int i = 0; i < line.length; i++)
          {
            line[i] = ((Integer) row.elementAt(i)).intValue();
          }
          lines.addElement(line);
          row.removeAllElements();
        }
        if (c == '\n')
        {
          comment = false;
        }
      }
      in.close();
    }
    catch (IOException e)
    {
    }
    int[][] result = new int[lines.size()][];
    lines.copyInto(result);
    return result;
  }
}
