/*
 * Callback given the raw message string, on receipt before parsing and around each send.
 */
package ch.priterex.Connection;

public interface OnReceivedEvent {
    void event(String message);
}
