package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for the phone's messaging API (WMA, JSR 120), javax.wireless.messaging.MessageConnection:
 * what Connector.open("sms://" + number) returns. Called members only.
 */
public interface MessageConnection extends Connection
{
  String TEXT_MESSAGE = "text";

  Message newMessage(String type);

  void send(Message msg) throws IOException;
}
