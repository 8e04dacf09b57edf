package ch.priterex.Server;

import ch.priterex.Connection.MessageData;

import java.util.HashMap;
import java.util.Map;

/**
 * Clients keyed by id. Ids come from IndexList and are reused after removal. Adding, removing
 * and taking a snapshot are synchronized, because the listener thread adds clients while each
 * client's reader thread removes its own.
 */
public class ClientList {
	private HashMap<Integer, Client> clients = new HashMap<>();
	private IndexList indizes = new IndexList();
	
	private ClientListEvent onBeforeClientAdd;
	private ClientListEvent onBeforeClientRemove;
	private ClientListEvent onAfterClientAdd;
	private ClientListEvent onAfterClientRemove;
	
	/**
	 * Adds the client to the list.
	 * @param c
	 */
	public synchronized void add(Client c) {
		// The hook runs before an id is assigned, so c.id is not yet meaningful.
		if(onBeforeClientAdd != null) onBeforeClientAdd.event(c);
		
		c.id = indizes.getNextIndex();
		clients.put(c.id, c);
		
		if(onAfterClientAdd != null) onAfterClientAdd.event(c);
	}
	
	/**
	 * Remove a client by index.
	 * @param id
	 */
	public synchronized void remove(int id) {
		// For an unknown id, both hooks receive null and the id is not freed, so it is never freed twice.
		Client c = clients.get(id);
		
		if(onBeforeClientRemove != null) onBeforeClientRemove.event(c);
		
		if(clients.remove(id) != null) indizes.freeIndex(id);
		
		if(onAfterClientRemove != null) onAfterClientRemove.event(c);
	}
	
	/**
	 * Remove a client by reference.
	 * @param c
	 */
	public synchronized void remove(Client c) {
		// Only while c holds its id, so a client removed twice does not remove the one that got its id.
		if(clients.get(c.id) == c) remove(c.id);
	}
	
	/**
	 * Return all clients as a Array.
	 * @return Array
	 */
	public synchronized Client[] getClientsAsArray() {
		// This is a snapshot, so loops over it are unaffected when a client is removed meanwhile.
		// The order follows the HashMap.
		Client[] clients = new Client[this.clients.size()];
		
		int i = 0;
		for(Map.Entry<Integer, Client> entry : this.clients.entrySet()) {			
			clients[i] = entry.getValue();
			++i;
		}
		
		return clients;
	}
	
	/**
	 * Return all clients as a Map.
	 * @return clients
	 */
	public HashMap<Integer, Client> getClientsAsMap() {
		// This returns the live map itself; changes to it change this list.
		return this.clients;
	}
	
	/**
	 * Send a message to a specific client.
	 * @param cID
	 * @param message
	 */
	public void writeTo(int cID, MessageData message) {
		// An unknown cID throws NullPointerException, and so does kick(int). forceKick(int)
		// ignores unknown ids.
		clients.get(cID).write(message);
	}
	
	/**
	 * Send a message to a specific client.
	 * @param c
	 * @param message
	 */
	public void writeTo(Client c, MessageData message) {
		c.write(message);
	}
	
	/**
	 * Send a message to all clients.
	 * @param message
	 */
	public void writeToAll(MessageData message) {
		// This iterates a snapshot, so clients added or removed meanwhile do not break the loop.
		for(Client c : getClientsAsArray()) {
			c.write(message);
		}
	}

	/**
	 * Send a message to all clients, except the client senderClient.
	 * @param senderClient
	 * @param message
	 */
	public void writeToAllExceptSender(Client senderClient, MessageData message) {
		for(Client c : getClientsAsArray()) {
			// Clients are compared by id, not by reference.
			if(senderClient.id != c.id) c.write(message);
		}
	}
	
	/**
	 * Request a shutdown of a specific client.
	 * @param id
	 */
	public void kick(int id) {
		clients.get(id).kick();
	}
	
	/**
	 * Request a shutdown of a specific client.
	 * @param c
	 */
	public void kick(Client c) {
		c.kick();
	}
	
	/**
	 * Request a shutdown of all clients.
	 */
	public void kickAll() {
		for(Client c : getClientsAsArray()) {
			c.kick();
		}
	}
	
	/**
	 * Force a specific client to close.
	 * @param id
	 */
	public void forceKick(int id) {
		if(clients.containsKey(id)) clients.get(id).forceKick();
	}
	
	/**
	 * Force a specific client to close.
	 * @param c
	 */
	public void forceKick(Client c) {
		c.forceKick();
	}
	
	/**
	 * Force all clients to close.
	 */
	public void forceKickAll() {
		for(Client c:getClientsAsArray()) {
			c.forceKick();
		}
	}
	
	
	
	
	public void setOnBeforeClientAdd(ClientListEvent event) {
		this.onBeforeClientAdd = event;
	}
	
	public void setOnAfterClientAdd(ClientListEvent event) {
		this.onAfterClientAdd = event;
	}
	
	public void setOnBeforeClientRemove(ClientListEvent event) {
		this.onBeforeClientRemove = event;
	}
	
	public void setOnAfterClientRemove(ClientListEvent event) {
		this.onAfterClientRemove = event;
	}
}
