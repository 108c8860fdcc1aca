import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one text by SMS on its own thread, through the phone's messaging API. busy stays true
 * until result is set: 0 sent, 1 not sent (no service, refused or failed), 2 not permitted. The
 * game lets the player try again after 1 or 2.
 */
public final class MenuPanel implements Runnable
{
  public volatile boolean busy;
  public volatile int result;
  private final String number;
  private final String content;
  private final int count;

  /**
   * count is the number of times the text is sent.
   */
  public MenuPanel(String number, String content, int count)
  {
    this.number = number;
    this.content = content;
    this.count = count;
  }

  public final void send()
  {
    busy = true;
    new Thread(this).start();
  }

  public final void run()
  {
    MessageConnection connection = null;
    try
    {
      connection = (MessageConnection) Connector.open("sms://" + number);
      TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
      message.setPayloadText(content);
      for (int i = 0; i < count; i++)
      {
        connection.send(message);
      }
      result = 0;
    }
    catch (SecurityException e)
    {
      result = 2;
    }
    catch (Exception e)
    {
      result = 1;
    }
    if (connection != null)
    {
      try
      {
        connection.close();
      }
      catch (Exception e)
      {
      }
    }
    busy = false;
  }
}
