/*
 * Lets an object supply its own MessageData so send(Sendable) can transmit it.
 */
package ch.priterex.Connection;

public interface Sendable {
    MessageData toMessageData();
}
