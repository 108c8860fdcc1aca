package javax.wireless.messaging;

/**
 * Stand-in for the phone's messaging API (WMA, JSR 120), javax.wireless.messaging.Message: one
 * message to send. No registry serves the API, so only the members the game calls are here.
 */
public interface Message
{
}
