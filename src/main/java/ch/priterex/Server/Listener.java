/*
 * Runs an accept loop on its own thread: each accepted socket becomes a Client through
 * createClient, gets an id from the ClientList, and only then has its connection started. stop
 * clears the running flag and closes the server socket, which unblocks the waiting accept so the
 * loop ends.
 */
package ch.priterex.Server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class Listener implements Runnable {

	private ClientList clientList;
	private ServerSocket listener;
	private volatile boolean running = false;
	private Thread thread;
	private Thread.UncaughtExceptionHandler handler = (t, e) -> onException((Exception) e);

	public Listener(ClientList clientList, ServerSocket listener) {
		this.clientList = clientList;
		this.listener = listener;
	}

	/**
	 * Start the listener
	 */
	public void start() {
		if(!running) {
			this.running = true;
			this.thread = new Thread(this);
			this.thread.setName("Listener");
			this.thread.setUncaughtExceptionHandler(handler);
			this.thread.start();
		}
	}
	
	/**
	 * Stop the listener
	 * @throws IOException
	 */
	public void stop() throws IOException {
		if(running) {
			running = false;
			listener.close();
		}
	}

	@Override
	public void run() {
		while(running) {
			accept();
		}
	}

	private void accept() {
		try {
			Socket s = listener.accept();
			Client c = createClient(s, clientList);
			// Adding first gives the client its id before its connection starts.
			clientList.add(c);
			c.connection.start();
		} catch(IOException e) {
			// The close done by stop ends quietly; any other failure propagates to the thread's
			// uncaught exception handler.
			if(!"socket closed".equalsIgnoreCase(e.getMessage())) throw new ServerRuntimeException("listening failed: "+e.getMessage(), e);
		}
	}

	public abstract Client createClient(Socket s, ClientList clientList) throws IOException;

	private void onException(Exception e) {
		e.printStackTrace();
	}
	
	public void setExceptionHandler(Thread.UncaughtExceptionHandler handler) {
		this.handler = handler;
		if(this.thread != null) this.thread.setUncaughtExceptionHandler(handler);
	}

}
