import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Screen size (240x320) and the image helpers of the splash and logo screens.
 */
public final class ScreenInfo
{
  public static short width = 240;
  public static short height = 320;

  /** The image resource at path, or null if it cannot be read. */
  public static final Image loadImage(String path)
  {
    try
    {
      return Image.createImage(path);
    }
    catch (IOException e)
    {
      return null;
    }
  }

  /** A copy of src with its alpha scaled to alphaPercent. */
  public static final Image withAlpha(Image src, int alphaPercent)
  {
    int w = src.getWidth();
    int h = src.getHeight();
    int[] rgb = new int[w * h];
    src.getRGB(rgb, 0, w, 0, 0, w, h);
    for (int i = 0; i < rgb.length; i++)
    {
      rgb[i] = (rgb[i] >>> 24) * alphaPercent / 100 << 24 | rgb[i] & 0xFFFFFF;
    }
    return Image.createRGBImage(rgb, w, h, true);
  }
}
