package ch.priterex.Server;

import ch.priterex.Connection.MessageConnection;
import ch.priterex.Connection.MessageData;

import java.io.IOException;
import java.net.Socket;

/**
 * Subclasses register their message handlers in setEvents.
 */
public abstract class Client {
	public int id;
	
	public ClientList clientList;
	public MessageConnection connection;
	
	public Client(Socket socket, ClientList clientList) throws IOException {
		this.clientList = clientList;
		connection = new MessageConnection(socket);
		// Closing the connection removes this client from the list, which frees its id.
		connection.setOnCloseAfter(() -> {
			
			clientList.remove(this);
			
		});
		
		// This runs inside the constructor, before subclass fields are initialised and before
		// ClientList.add assigns an id.
		setEvents();
	}

	public abstract void setEvents();
	
	/**
	 * Write a message to the client.
	 * @param message
	 */
	public void write(MessageData message) {
		connection.send(message);
	}
	
	/**
	 * Request a shutdown of the client.
	 */
	public void kick() {
		connection.requestStop();
	}
	
	/**
	 * Force the client to close.
	 */
	public void forceKick() {
		connection.forceStop();
	}
}
