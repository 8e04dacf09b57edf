package ch.priterex.Connection;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends a heartbeat every interval and counts the time since the peer's last heartbeat. After
 * maxTime without one, it asks the peer to stop.
 */
public class HeartBeat {
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> beeperHandle;
    private MessageConnection connection;

    // Reset on the reader thread and counted up on the scheduler thread.
    private final AtomicInteger timeSinceLastResponse = new AtomicInteger();

    // When to send an ping (in milliseconds)
    private int interval = 1000;
    // When to close the connection (in milliseconds)
    private int maxTime = 4000;

    /**
     * Creates a new Heartbeat for an Connection
     * @param connection The connection to send the heartbeat
     */
    public HeartBeat(MessageConnection connection) {
        this.connection = connection;
    }

    /**
     * Starts the Process
     */
    public void start() {

        scheduler = Executors.newScheduledThreadPool(1);

        // Each tick adds one interval. With 1000 and 4000, the fourth tick without a resetTimer()
        // call triggers abort().
        Runnable beeper = () -> {
            respond();
            if(timeSinceLastResponse.addAndGet(interval) >= maxTime){
                abort();
            }
        };

        beeperHandle = scheduler.scheduleAtFixedRate(beeper, interval, interval, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the Process
     */
    public void stop() {
        // Only valid after start(), because both fields stay null until then.
        beeperHandle.cancel(true);
        scheduler.shutdown();
    }

    /**
     * This function resets the timeout
     */
    public void resetTimer() {
        timeSinceLastResponse.set(0);
    }

    /**
     * Sends a heartbeat message
     */
    public void respond() {
        connection.send(new MessageData("%heartbeat%"));
    }

    /**
     * Is called to Abort the connection if no response is received
     */
    public void abort() {
        stop();
        connection.requestStop();
    }
}
