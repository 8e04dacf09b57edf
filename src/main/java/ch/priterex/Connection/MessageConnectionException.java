/*
 * Checked connection exception whose package-private constructors let only classes in this package
 * create it.
 */
package ch.priterex.Connection;

public class MessageConnectionException extends Exception {
    MessageConnectionException() { }

    MessageConnectionException(String message) {
        super(message);
    }

    MessageConnectionException(String message, Exception e) {
        super(message, e);
    }
}
