/*
 * Tests the server classes: a Listener on a loopback ServerSocket creates a ChatClient for each
 * accepted socket and adds it to the shared ClientList. Each test connects client-side
 * MessageConnections as Peers and checks relaying, single and broadcast writes, kicking, id reuse
 * and hook order. The ClientList hooks record their texts in hooks, and the after-add hook also
 * passes each Client to added, so that connect can pair a Peer with its server-side Client.
 * stopAll stops the listener, force-kicks every client and force-stops every Peer after each test.
 */
package ch.priterex.Server;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import ch.priterex.Connection.MessageConnection;
import ch.priterex.Connection.MessageData;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServerTest {
	/**
	 * Passes each "say" message on to the other clients.
	 */
	static class ChatClient extends Client {
		ChatClient(Socket socket, ClientList clientList) throws IOException {
			super(socket, clientList);
		}

		@Override
		public void setEvents() {
			connection.on("say", data -> clientList.writeToAllExceptSender(this, data));
		}
	}

	/**
	 * A user's end of a connection, with the server's Client for it.
	 */
	static class Peer {
		MessageConnection connection;
		BlockingQueue<MessageData> received = new LinkedBlockingQueue<>();
		CountDownLatch closed = new CountDownLatch(1);
		Client client;
	}

	private ClientList clientList = new ClientList();
	private ServerSocket serverSocket;
	private Listener listener;
	private IOException createFailure;
	private List<Peer> peers = new ArrayList<>();
	private BlockingQueue<Throwable> errors = new LinkedBlockingQueue<>();
	private BlockingQueue<String> hooks = new LinkedBlockingQueue<>();
	private BlockingQueue<Client> added = new LinkedBlockingQueue<>();

	@BeforeEach
	void startListener() throws IOException {
		clientList.setOnBeforeClientAdd(c -> hooks.add("before add " + c.id));
		clientList.setOnAfterClientAdd(c -> {
			hooks.add("after add " + c.id);
			added.add(c);
		});
		clientList.setOnBeforeClientRemove(c -> hooks.add("before remove " + c.id));
		clientList.setOnAfterClientRemove(c -> hooks.add("after remove " + c.id));
		serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		listener = new Listener(clientList, serverSocket) {
			@Override
			public Client createClient(Socket s, ClientList clientList) throws IOException {
				// When a test sets createFailure, createClient throws it, and the listener reports
				// it wrapped in a ServerRuntimeException with that exception as the cause.
				if(createFailure != null) throw createFailure;
				return new ChatClient(s, clientList);
			}
		};
		listener.setExceptionHandler((t, e) -> errors.add(e));
		listener.start();
	}

	@AfterEach
	void stopAll() throws IOException {
		listener.stop();
		clientList.forceKickAll();
		for(Peer p : peers) p.connection.forceStop();
	}

	private Peer connect() throws Exception {
		Peer p = new Peer();
		p.connection = new MessageConnection(new Socket(InetAddress.getLoopbackAddress(), serverSocket.getLocalPort()));
		// Handlers are set before start, because on() throws once the connection has started.
		for(String event : new String[] {"say", "note"}) p.connection.on(event, p.received::add);
		p.connection.setOnCloseAfter(p.closed::countDown);
		p.connection.start();
		// Waiting for the after-add hook means connect returns only once the server has added this
		// client; connects run one at a time, so the next added Client belongs to this Peer.
		p.client = next(added);
		peers.add(p);
		return p;
	}

	private static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
		T item = queue.poll(5, SECONDS);
		assertNotNull(item, "nothing arrived");
		return item;
	}

	/**
	 * Takes hook entries until each of the given ones has come.
	 */
	private void awaitHooks(String... wanted) throws InterruptedException {
		Set<String> left = new HashSet<>(Set.of(wanted));
		while(!left.isEmpty()) left.remove(next(hooks));
	}

	@Test
	void listenerStartsEachClientSoItsEventsReceiveMessages() throws Exception {
		Peer a = connect(), b = connect(), c = connect();
		// Ids start at 1 and follow the order of connecting.
		assertEquals(List.of(1, 2, 3), List.of(a.client.id, b.client.id, c.client.id));

		a.connection.send("say", "hello");
		assertEquals("hello", next(b.received).get("data"));
		assertEquals("hello", next(c.received).get("data"));
		// writeToAllExceptSender leaves out the sender, so nothing may be echoed to a within 300
		// ms.
		assertNull(a.received.poll(300, MILLISECONDS));

		listener.stop();
		assertNull(errors.poll(300, MILLISECONDS));
	}

	@Test
	void aListeningFailureReachesTheExceptionHandler() throws Exception {
		createFailure = new IOException("refused");
		// Connecting and closing at once is enough to make the listener accept and call the
		// failing createClient.
		new Socket(InetAddress.getLoopbackAddress(), serverSocket.getLocalPort()).close();
		Throwable e = next(errors);
		assertInstanceOf(ServerRuntimeException.class, e);
		assertSame(createFailure, e.getCause());
	}

	@Test
	void aClientThatClosesIsRemovedAndItsIdReused() throws Exception {
		Peer kicked = connect(), forced = connect(), gone = connect();
		kicked.client.write(new MessageData("note", "k", "v"));
		assertEquals("v", next(kicked.received).get("k"));

		// kick, forceKick and the user closing the connection each end in the client's removal,
		// which shows up as its after-remove hook.
		kicked.client.kick();
		assertTrue(kicked.closed.await(2, SECONDS));
		awaitHooks("after remove 1");
		forced.client.forceKick();
		assertTrue(forced.closed.await(2, SECONDS));
		awaitHooks("after remove 2");
		gone.connection.forceStop();
		awaitHooks("after remove 3");
		assertTrue(clientList.getClientsAsMap().isEmpty());

		// With every client gone, ids are handed out again from 1.
		assertEquals(1, connect().client.id);
		assertEquals(2, connect().client.id);
	}

	@Test
	void clientListWritesToAndKicksItsClients() throws Exception {
		Peer a = connect(), b = connect();
		// The before-add hook sees id 0, so a client's id is set between the before-add and
		// after-add hooks.
		assertEquals(List.of("before add 0", "after add 1", "before add 0", "after add 2"), List.of(next(hooks), next(hooks), next(hooks), next(hooks)));
		assertEquals(Map.of(1, a.client, 2, b.client), clientList.getClientsAsMap());
		assertEquals(Set.of(a.client, b.client), Set.of(clientList.getClientsAsArray()));

		clientList.writeTo(1, new MessageData("note", "to", "1"));
		clientList.writeTo(b.client, new MessageData("note", "to", "2"));
		clientList.writeToAll(new MessageData("note", "to", "all"));
		assertEquals(List.of("1", "all"), List.of(next(a.received).get("to"), next(a.received).get("to")));
		assertEquals(List.of("2", "all"), List.of(next(b.received).get("to"), next(b.received).get("to")));

		// A client's connection starts after it is added; a message from it shows it has started.
		a.connection.send("say", "from a");
		b.connection.send("say", "from b");
		assertEquals("from a", next(b.received).get("data"));
		assertEquals("from b", next(a.received).get("data"));
		clientList.forceKickAll();
		assertTrue(a.closed.await(2, SECONDS) && b.closed.await(2, SECONDS));
		// A set is used because the removal hooks of the two clients may come in either order.
		Set<String> removed = Set.of(next(hooks), next(hooks), next(hooks), next(hooks));
		assertEquals(Set.of("before remove 1", "after remove 1", "before remove 2", "after remove 2"), removed);

		Peer c = connect(), d = connect();
		clientList.kickAll();
		assertTrue(c.closed.await(2, SECONDS) && d.closed.await(2, SECONDS));
		awaitHooks("after remove 1", "after remove 2");
		assertTrue(clientList.getClientsAsMap().isEmpty());
	}

	@Test
	void clientListBroadcastsWhileClientsAreAddedAndRemoved() throws Exception {
		// A separate list with no listener; each ChatClient shares one socket, and none of them is
		// started.
		ClientList list = new ClientList();
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), serverSocket.getLocalPort());
		Runnable changes = () -> {
			try {
				for(int i = 0; i < 400; ++i) {
					Client c = new ChatClient(socket, list);
					list.add(c);
					// Each thread keeps the 200 clients with odd i, so 400 clients with distinct
					// ids must remain.
					if(i % 2 == 0) list.remove(c);
				}
			} catch(Exception e) {
				errors.add(e);
			}
		};
		Thread first = new Thread(changes), second = new Thread(changes);
		first.start();
		second.start();
		while(first.isAlive() || second.isAlive()) list.writeToAll(new MessageData("say", "k", "v"));
		socket.close();

		// Any exception in either thread lands in errors, and the set of 400 ids shows that no id
		// was handed out twice.
		assertNull(errors.poll());
		Set<Integer> ids = new HashSet<>();
		for(Client c : list.getClientsAsArray()) ids.add(c.id);
		assertEquals(400, ids.size());
	}
}
