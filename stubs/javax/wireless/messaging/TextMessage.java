package javax.wireless.messaging;

/**
 * Stand-in for the phone's messaging API (WMA, JSR 120), javax.wireless.messaging.TextMessage: a
 * message whose payload is text. Called members only.
 */
public interface TextMessage extends Message
{
  void setPayloadText(String data);
}
