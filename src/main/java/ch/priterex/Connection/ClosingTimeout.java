package ch.priterex.Connection;

/**
 * Forces the connection closed about 4000 ms after creation unless abort() is called first. The
 * countdown starts in the constructor on its own thread.
 */
public class ClosingTimeout {
    private static final int TIME_OUT = 4000;
    private static final int INTERVAL = 1000;

    private int current_time = 0;

    private boolean aborted = false;

    private MessageConnection connection;

    /**
     * Creates a new Timeot and starts it
     * @param connection The connection that should be closed
     */
    public ClosingTimeout(MessageConnection connection) {
        this.connection = connection;

        Thread thread = new Thread(this::run);
        thread.setName("ClosingTimeOut");
        thread.start();
    }

    /**
     * Runs in the new thread
     */
    private void run() {
        while (current_time < TIME_OUT) {
            try {
                Thread.sleep(INTERVAL);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // An interrupted sleep still counts as a full interval, so an interrupt shortens the
            // wait rather than ending it.
            current_time += INTERVAL;

            if (aborted) {
                break;
            }

            if (current_time >= TIME_OUT) {
                connection.forceStop();
            }
        }
    }

    /**
     * Call this to abort the timer
     */
    public void abort() {
        aborted = true;
    }
}
