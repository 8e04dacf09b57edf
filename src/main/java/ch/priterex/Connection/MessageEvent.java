/*
 * Callback registered through on(), run with each parsed message whose event name matches.
 */
package ch.priterex.Connection;

public interface MessageEvent {
    public void event(MessageData data);
}
