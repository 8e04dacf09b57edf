/*
 * Argument-free callback that stop() runs before and after closing the socket.
 */
package ch.priterex.Connection;

public interface OnCloseEvent {
    void event();
}
