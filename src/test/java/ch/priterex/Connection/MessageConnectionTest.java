/*
 * Tests MessageConnection over real loopback socket pairs: each send overload, the send and
 * receive hooks, stopping by request or by force, heartbeats, and a peer that closes or resets.
 * Tests build sockets with socketPair and connections with connection(), which record them so
 * closeAll can end them after each test. Exceptions from reader threads go into the shared errors
 * queue, and tests poll it to show that nothing went wrong. Messages and hook texts are gathered
 * in blocking queues and taken with next, which fails after five seconds instead of hanging.
 */
package ch.priterex.Connection;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MessageConnectionTest {
    private final List<Socket> sockets = new ArrayList<>();
    private final List<MessageConnection> connections = new ArrayList<>();
    private final BlockingQueue<Throwable> errors = new LinkedBlockingQueue<>();

    @AfterEach
    void closeAll() throws IOException {
        // Connections are force-stopped first so their threads end, and then every socket is
        // closed, including accepted ends that no connection wraps, such as the silent peer.
        for (MessageConnection connection : connections) {
            connection.forceStop();
        }
        for (Socket socket : sockets) {
            socket.close();
        }
    }

    /** Two sockets connected over 127.0.0.1. */
    private Socket[] socketPair() throws IOException {
        // Port 0 lets the system pick a free port, and the backlog of 1 queues the client's
        // connect until accept takes it; the try closes only the listening socket, and both
        // connected sockets stay open.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            Socket accepted = server.accept();
            sockets.add(client);
            sockets.add(accepted);
            return new Socket[] {client, accepted};
        }
    }

    /** A connection whose reader-thread exceptions go to errors. */
    private MessageConnection connection(Socket socket) throws IOException {
        MessageConnection connection = new MessageConnection(socket);
        // Tests that end with an empty errors poll rely on this handler to show that no reader
        // thread failed.
        connection.setExceptionHandler((thread, e) -> errors.add(e));
        connections.add(connection);
        return connection;
    }

    private static CountDownLatch closed(MessageConnection connection) {
        CountDownLatch latch = new CountDownLatch(1);
        connection.setOnCloseAfter(latch::countDown);
        return latch;
    }

    /** A hook that keeps every text but the heartbeats. */
    private static OnReceivedEvent into(BlockingQueue<String> texts) {
        return text -> {
            // Each text is parsed to read its event, because connections send heartbeats on their
            // own and those would break the expected order of the queue.
            if (!MessageParser.parse(text).getEvent().equals("%heartbeat%")) {
                texts.add(text);
            }
        };
    }

    private static <T> T next(BlockingQueue<T> queue) throws InterruptedException {
        // poll returns null on timeout, and the assertion turns that null into a failure.
        T item = queue.poll(5, SECONDS);
        assertNotNull(item, "nothing arrived");
        return item;
    }

    @Test
    void sendReachesThePeersHandlerWithTheSameEntries() throws Exception {
        Socket[] pair = socketPair();
        MessageConnection a = connection(pair[0]), b = connection(pair[1]);
        BlockingQueue<MessageData> received = new LinkedBlockingQueue<>();
        // Handlers are registered before start; a later test shows that on() after start throws.
        for (String event : new String[] {"plain", "value", "typed", "first", "second", "sendable"}) {
            b.on(event, received::add);
        }
        a.start();
        b.start();

        a.send("plain");
        // The value holds the delimiter and escape characters of the wire format, and it must come
        // back unchanged under the "data" key.
        a.send("value", "v;1,\\");
        // Each typed value travels as text and must be read back by the matching typed getter.
        a.send(new MessageData("typed").set("i", -42).set("l", 1L << 40).set("b", (byte) 7)
                .set("f", 1.5f).set("d", 0.25).set("z", true));
        // The array is sent as two separate messages, which arrive in array order.
        a.send(new MessageData[] {new MessageData("first", "k", "1"), new MessageData("second", "k", "2")});
        // The lambda is used as a sendable that supplies its MessageData.
        a.send(() -> new MessageData("sendable", "k", "3"));

        MessageData plain = next(received);
        assertEquals("plain", plain.getEvent());
        assertEquals(0, plain.getDataCount());
        assertEquals(Map.of("data", "v;1,\\"), next(received).getData());
        MessageData typed = next(received);
        assertEquals("typed", typed.getEvent());
        assertEquals(-42, typed.getInt("i"));
        assertEquals(1L << 40, typed.getLong("l"));
        assertEquals((byte) 7, typed.getByte("b"));
        assertEquals(1.5f, typed.getFloat("f"));
        assertEquals(0.25, typed.getDouble("d"));
        assertTrue(typed.getBoolean("z"));
        assertEquals("1", next(received).get("k"));
        assertEquals("2", next(received).get("k"));
        MessageData sendable = next(received);
        assertEquals("sendable", sendable.getEvent());
        assertEquals(Map.of("k", "3"), sendable.getData());
    }

    @Test
    void messageDataConstructorsPairTheirStringsAndPrintTheWireText() {
        // Keys and values are paired by position, so the key "c" with no value is dropped and the
        // result is {a=1, b=2}.
        MessageData pairs = new MessageData("e", new String[] {"a", "b", "c"}, new String[] {"1", "2"});
        // The odd trailing "c" has no value and is dropped, which gives the same two entries as
        // pairs.
        MessageData odd = new MessageData("e", "a", "1", "b", "2", "c");
        assertEquals(Map.of("a", "1", "b", "2"), pairs.getData());
        assertEquals(pairs.getData(), odd.getData());
        assertEquals(2, odd.getDataCount());

        // toString gives the wire text, and MessageParser.parse reads it back into the same event
        // and entries.
        MessageData back = MessageParser.parse(odd.toString());
        assertEquals("e", back.getEvent());
        assertEquals(odd.getData(), back.getData());
    }

    @Test
    void hooksSeeTheTextAndAnUnhandledEventReachesTheExceptionHandler() throws Exception {
        Socket[] pair = socketPair();
        MessageConnection a = connection(pair[0]), b = connection(pair[1]);
        BlockingQueue<String> beforeSend = new LinkedBlockingQueue<>();
        BlockingQueue<String> afterSend = new LinkedBlockingQueue<>();
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        a.setOnBeforeSend(into(beforeSend));
        a.setOnAfterSend(into(afterSend));
        b.setOnReceived(into(received));
        a.start();
        b.start();
        // Registering a handler once the connection has started throws.
        assertThrows(MessageConnectionRuntimeException.class, () -> b.on("late", data -> { }));

        MessageData data = new MessageData("unhandled", "k", "v");
        // b has no handler for "unhandled", so its received hook still sees the text, while the
        // reader thread reports a MessageConnectionRuntimeException to the handler.
        a.send(data);
        assertEquals(data.toString(), next(beforeSend));
        assertEquals(data.toString(), next(afterSend));
        assertEquals(data.toString(), next(received));
        assertInstanceOf(MessageConnectionRuntimeException.class, next(errors));
    }

    @Test
    void requestStopIsConfirmedAndClosesBothSidesAtOnce() throws Exception {
        Socket[] pair = socketPair();
        MessageConnection a = connection(pair[0]), b = connection(pair[1]);
        // Four counts: the before-close and after-close hooks on each of the two connections.
        CountDownLatch hooks = new CountDownLatch(4);
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        a.setOnReceived(into(received));
        for (MessageConnection connection : List.of(a, b)) {
            connection.setOnCloseBefore(hooks::countDown);
            connection.setOnCloseAfter(hooks::countDown);
            connection.start();
        }

        // b answers the stop request with a stop confirmation, which reaches a's received hook,
        // and both sides then close well before the timeout seen in the next test.
        a.requestStop();
        assertTrue(hooks.await(2, SECONDS));
        assertEquals("%stopconfirmation%", MessageParser.parse(next(received)).getEvent());
        assertTrue(pair[0].isClosed() && pair[1].isClosed());
        assertNull(errors.poll(300, MILLISECONDS));
    }

    @Test
    void forceStopClosesAtOnceAndAnUnansweredRequestStopAfterTheTimeout() throws Exception {
        // Only one end of each pair is wrapped, and the other socket never answers, so the stop
        // request below gets no confirmation.
        MessageConnection forced = connection(socketPair()[0]);
        MessageConnection unanswered = connection(socketPair()[0]);
        CountDownLatch forcedClosed = closed(forced), unansweredClosed = closed(unanswered);
        forced.start();
        unanswered.start();

        forced.forceStop();
        // forceStop has run the after-close hook by the time it returns.
        assertEquals(0, forcedClosed.getCount());
        unanswered.requestStop();
        // The connection is still open after 3 seconds but closed within 6 in all, so the stop
        // timeout falls between those bounds.
        assertFalse(unansweredClosed.await(3, SECONDS));
        assertTrue(unansweredClosed.await(3, SECONDS));
        assertNull(errors.poll(500, MILLISECONDS));
    }

    @Test
    void heartbeatsKeepLiveConnectionsOpenAndASilentPeerIsAskedToStop() throws Exception {
        // c's peer is a raw socket read by the test, which never sends heartbeats or replies.
        Socket[] live = socketPair(), silent = socketPair();
        MessageConnection a = connection(live[0]), b = connection(live[1]), c = connection(silent[0]);
        CountDownLatch aClosed = closed(a), bClosed = closed(b), cClosed = closed(c);
        long start = System.nanoTime();
        a.start();
        b.start();
        c.start();

        BufferedReader peer = new BufferedReader(new InputStreamReader(silent[1].getInputStream(), StandardCharsets.UTF_8));
        // The read timeout makes readLine fail instead of hanging if c stops sending.
        silent[1].setSoTimeout(10000);
        int heartbeats = 0;
        String event;
        // Each raw line must be a heartbeat until c gives up and sends a stop request, which must
        // take at least 3 heartbeats and 3.5 seconds.
        while (!(event = MessageParser.parse(peer.readLine()).getEvent()).equals("%stoprequest%")) {
            assertEquals("%heartbeat%", event);
            heartbeats++;
        }
        assertTrue(heartbeats >= 3 && System.nanoTime() - start >= 3_500_000_000L);
        // The stop request is never confirmed, so c closes through its timeout; a and b keep
        // exchanging heartbeats and stay open.
        assertTrue(cClosed.await(6, SECONDS));
        assertEquals(1, aClosed.getCount());
        assertEquals(1, bClosed.getCount());
    }

    @Test
    void aPeerThatClosesOrResetsEndsTheConnectionQuietly() throws Exception {
        for (boolean reset : new boolean[] {false, true}) {
            Socket[] pair = socketPair();
            MessageConnection connection = connection(pair[0]);
            CountDownLatch closed = closed(connection);
            connection.start();
            if (reset) {
                // Linger with a zero timeout makes close send a reset instead of a normal end of
                // stream, so both the reset path and the end-of-stream path are covered.
                pair[1].setSoLinger(true, 0);
            }
            pair[1].close();
            assertTrue(closed.await(2, SECONDS));
        }
        // Neither way of losing the peer may report an exception.
        assertNull(errors.poll(500, MILLISECONDS));
    }
}
