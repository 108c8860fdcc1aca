import javax.microedition.lcdui.Image;

/**
 * One image as ImageBank.get returns it: the image and its pixel size.
 */
public final class ImageEntry
{
  private final Image image;

  ImageEntry(Image image)
  {
    this.image = image;
  }

  public final int getWidth()
  {
    return image.getWidth();
  }

  public final int getHeight()
  {
    return image.getHeight();
  }

  public final Image getImage()
  {
    return image;
  }
}
