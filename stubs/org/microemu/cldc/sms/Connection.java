package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the phone's SMS service. MicroEmulator 2.0.4's Connector.open looks up the class
 * org.microemu.cldc.&lt;scheme&gt;.Connection for a scheme it does not serve itself, so "sms://"
 * connections come here. The service answers unpaid: every send fails with an IOException. Only a
 * test can make a send go through, by putting its own delivery in {@link #delivery}.
 */
public final class Connection implements ConnectionImplementation, MessageConnection, TextMessage
{
  /**
   * The delivery a test puts in to let messages through; null (always, outside tests) = unpaid.
   */
  public static MessageConnection delivery;

  public final javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
  {
    return this;
  }

  public final Message newMessage(String type)
  {
    return this;
  }

  public final void setPayloadText(String data)
  {
  }

  public final void send(Message msg) throws IOException
  {
    if (delivery == null)
    {
      throw new IOException("SMS service: unpaid, message not sent");
    }
    delivery.send(msg);
  }

  public final void close()
  {
  }
}
