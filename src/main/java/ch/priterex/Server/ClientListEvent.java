/*
 * Callback that ClientList calls with the added or removed client, possibly null.
 */
package ch.priterex.Server;

public interface ClientListEvent {
	public void event(Client c);
}
