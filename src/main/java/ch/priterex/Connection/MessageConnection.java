package ch.priterex.Connection;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;

/**
 * Reads messages on its own thread and dispatches each one by event name to the handlers
 * registered with on(). Handlers must be registered before start().
 */
public class MessageConnection extends TCPConnection implements Runnable{

    private OnCloseEvent onCloseBefore, onCloseAfter;
    private OnReceivedEvent onReceived, onBeforeSend , onAfterSend;
    private HashMap<String, MessageEvent> events = new HashMap<>();
    private volatile boolean running = false;
    private Thread thread;
    /**
     * Default handler for the reader thread, which only prints the exception. It can be replaced
     * through setExceptionHandler.
     */
    private Thread.UncaughtExceptionHandler handler = (t, e)-> onException((Exception) e);
    private HeartBeat heartBeat = new HeartBeat(this);

    /**
     * This function creates a new MessageConnection
     * @param socket The socket for the connection
     * @throws IOException
     */
    public MessageConnection(Socket socket) throws IOException {
        super(socket);

        defaultEvents();
    }

    /**
     * Defines a Callback that runs before closing the connection
     * @param event The Event
     */
    public void setOnCloseBefore(OnCloseEvent event) {
        onCloseBefore = event;
    }

    /**
     * Defines a Callback that runs after closing the connection
     * @param event THe Event
     */
    public void setOnCloseAfter(OnCloseEvent event) { onCloseAfter = event;}

    /**
     * Defines a Callback that runs when something is received
     * @param event The Event
     */
    public void setOnReceived(OnReceivedEvent event) {
        onReceived = event;
    }

    public void setOnBeforeSend(OnReceivedEvent onBeforeSend) {
        this.onBeforeSend = onBeforeSend;
    }

    public void setOnAfterSend(OnReceivedEvent onAfterSend){
        this.onAfterSend = onAfterSend;
    }

    /**
     * Creates the default events for the Connection:
     * - %stoprequest%: Stops the Connection
     * - %stopconfirmation%: Stops the Connection after the stoprequest is confirmed
     * - %heartbeat%: Resets the heartbeat timer
     */
    private void defaultEvents() {
        // Confirm first, then close, so the %stopconfirmation% handler on the peer closes its side
        // too.
        on("%stoprequest%", data -> {
            send("%stopconfirmation%");
            stop();
        });

        on("%stopconfirmation%", data -> stop());

        // Both sides send heartbeats, so each side measures the silence of the other.
        on("%heartbeat%", data -> {
            heartBeat.resetTimer();
        });
    }

    /**
     * Defines an Event that should run when an specific event is received
     * @param name Then event
     * @param event The event Callback-Function
     */
    public void on(String name, MessageEvent event) {
        // The reader thread reads events, which is a plain HashMap. Refusing changes once running
        // keeps the map from being modified while it is read.
        if(!running) {
            events.put(name, event);
        } else {
            throw new MessageConnectionRuntimeException("The Connection is already running");
        }
    }

    /**
     * Executes an Event
     * @param data The MessageData-Object that has been received
     */
    private void executeEvent(MessageData data) {
        // An unregistered event name throws on the reader thread. This ends run() and goes to the
        // uncaught exception handler.
        MessageEvent mEvent = events.get(data.getEvent());
        if (mEvent != null) {
            mEvent.event(data);
        } else {
            throw new MessageConnectionRuntimeException("Undefined OnCloseEvent");
        }
    }

    public void send(Sendable data) {
        send(data.toMessageData());
    }

    /**
     * Sends a MessageData-Object
     * @param data The Data-Object that should be send
     */
    public void send(MessageData data) {
        // The hooks receive the serialized string, once before the write and once after it.
        String string = MessageParser.dataToString(data);

        if (onBeforeSend != null) {
            onBeforeSend.event(string);
        }

        super.send(string);

        if (onAfterSend != null) {
            onAfterSend.event(string);
        }
    }

    /**
     * Sends a Array of MessageData-Objects
     * @param data The array of MessageData-Objects
     */
    public void send(MessageData[] data) {
        for (MessageData d : data) {
            send(d);
        }
    }

    /**
     * Sends an event with a value
     * @param event The Event that should be send
     * @param data The Data that is associated with the event
     */
    public void send(String event, String data) {
        // The value is stored under the fixed key "data".
        send(new MessageData(event, "data", data));
    }

    /**
     * Sends an event without data
     * @param event The Event that should be send
     */
    @Override
    public void send(String event) {
        // Only the event name is sent; the data map stays empty.
        MessageData data = new MessageData();
        data.setEvent(event);
        send(data);
    }

    /**
     * Runs in the new thread
     */
    @Override
    public void run() {
        while(running) {
            readMessage();
        }
    }

    /**
     * This fuction reads a the Message from the stream, parses it and executes the event
     */
    private void readMessage() {
        try {
            // onReceived sees the raw text before parsing, even if parsing or dispatch then
            // throws.
            String string = read();
            if (onReceived != null) {
                onReceived.event(string);
            }

            MessageData data = MessageParser.parse(string);
            executeEvent(data);
        } catch (IOException e) {
            // A peer reset ends the connection quietly. Any other I/O error escapes to the
            // handler.
            if("Connection reset".equals(e.getMessage())) {
                stop();
            } else {
                throw new MessageConnectionRuntimeException("Reading from stream failed: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Runs the code
     */
    public void start() {
        if (!running) {
            // The heartbeat starts before running is set, so a stop() never finds it unstarted.
            heartBeat.start();
            // This is set before the thread starts so that run() does not exit at once.
            running = true;
            thread = new Thread(this);
            thread.setName("MessageConnection");
            thread.setUncaughtExceptionHandler(handler);
            thread.start();
        }
    }

    /**
     * Requests a Stopping of the connection, this calls the onCloseBefore and onCloseAfter functions while the connection is closed
     */
    public void requestStop() {
        // The peer answers with %stopconfirmation%, which calls stop(). ClosingTimeout forces
        // stop() after about 4000 ms if no answer arrives.
        send("%stoprequest%");
        new ClosingTimeout(this);
    }

    /**
     * Stops the connection
     */
    private synchronized void stop() {
        // stop() can be reached from the reader thread, the heartbeat, ClosingTimeout and
        // forceStop() at once. It runs for one caller at a time, so the running check makes later
        // calls do nothing.
        if (running) {
            heartBeat.stop();
            if (onCloseBefore != null) {
                onCloseBefore.event();
            }

            // Cleared before close() so run() does not loop again once the pending read returns.
            running = false;

            try {
                close();
            } catch (IOException e) {
                throw new MessageConnectionRuntimeException("Closing the connection failed: " + e.getMessage(), e);
            }

            if (onCloseAfter != null) { onCloseAfter.event(); }
        }
    }

    /**
     * Public entry point for ClosingTimeout, because stop() is private.
     */
    public void forceStop() {
        stop();
    }

    /**
     * This Method is executed when an exeption occurs in any thread
     * @param e The Exception
     */
    private void onException(Exception e) {
        e.printStackTrace();
    }

    public void setExceptionHandler(Thread.UncaughtExceptionHandler handler) {
        this.handler = handler;

        // Also applies to a thread that has already started. Before start(), the handler is picked
        // up when the thread is created.
        if(thread != null) {
            thread.setUncaughtExceptionHandler(handler);
        }
    }
}
