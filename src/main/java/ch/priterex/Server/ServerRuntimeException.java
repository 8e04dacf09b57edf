/*
 * Unchecked exception Listener throws when accepting fails; only this package can create it.
 */
package ch.priterex.Server;

public class ServerRuntimeException extends RuntimeException {
	ServerRuntimeException() {}
	ServerRuntimeException(String message) {
		super(message);
	}
	ServerRuntimeException(String message, Exception e) {
		super(message, e);
	}
}
