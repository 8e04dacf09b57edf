package ch.priterex.Connection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Text connection on a socket: one message a line, UTF-8.
 */
public class TCPConnection {
    private Socket socket;
    private BufferedReader reader;
    private PrintWriter writer;

    /**
     * Creates a new TCPConnection on a connected socket
     * @param socket The socket for the connection
     * @throws IOException
     */
    public TCPConnection(Socket socket) throws IOException {
        this.socket = socket;
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
    }

    /**
     * Sends a message as one line and flushes it
     * @param message The message
     */
    public void send(String message) {
        // PrintWriter writes and flushes the line under its own lock and keeps write errors to
        // itself, so a send on a closed connection is dropped.
        writer.println(message);
    }

    /**
     * Reads the next line
     * @return The line
     * @throws IOException "Connection reset" when the peer has ended the stream or this side has
     * closed the socket
     */
    String read() throws IOException {
        try {
            String line = reader.readLine();
            if (line != null) {
                return line;
            }
        } catch (IOException e) {
            if (!socket.isClosed()) {
                throw e;
            }
        }
        throw new IOException("Connection reset");
    }

    /**
     * Closes the socket
     * @throws IOException
     */
    void close() throws IOException {
        socket.close();
    }
}
