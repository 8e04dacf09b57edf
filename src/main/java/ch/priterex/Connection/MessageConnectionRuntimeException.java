/*
 * Unchecked error MessageConnection throws for failed reads or closes, unknown events, and on()
 * calls after start().
 */
package ch.priterex.Connection;

public class MessageConnectionRuntimeException extends RuntimeException {
    MessageConnectionRuntimeException() { }

    MessageConnectionRuntimeException(String message) {
        super(message);
    }

    MessageConnectionRuntimeException(String message, Exception e) {
        super(message, e);
    }
}
