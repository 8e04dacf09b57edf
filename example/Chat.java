import ch.priterex.Connection.MessageConnection;
import ch.priterex.Connection.MessageData;
import ch.priterex.Server.Client;
import ch.priterex.Server.ClientList;
import ch.priterex.Server.Listener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

/**
 * A chat on the library. "server PORT" passes each "chat" message on to the other clients;
 * "client HOST PORT NAME" sends each line of its input and prints what the others send.
 */
public class Chat {
	/**
	 * The server's end of one chat client.
	 */
	static class ChatClient extends Client {
		ChatClient(Socket socket, ClientList clientList) throws IOException {
			super(socket, clientList);
		}

		@Override
		public void setEvents() {
			connection.on("chat", data -> clientList.writeToAllExceptSender(this, data));
		}
	}

	public static void main(String[] args) throws Exception {
		if(args[0].equals("server")) {
			ClientList clientList = new ClientList();
			clientList.setOnAfterClientAdd(c -> System.out.println("client " + c.id + " joined"));
			clientList.setOnAfterClientRemove(c -> System.out.println("client " + c.id + " left"));
			new Listener(clientList, new ServerSocket(Integer.parseInt(args[1]))) {
				@Override
				public Client createClient(Socket s, ClientList clientList) throws IOException {
					return new ChatClient(s, clientList);
				}
			}.start();
		} else {
			MessageConnection connection = new MessageConnection(new Socket(args[1], Integer.parseInt(args[2])));
			CountDownLatch closed = new CountDownLatch(1);
			connection.on("chat", data -> System.out.println(data.get("name") + ": " + data.get("text")));
			connection.setOnCloseAfter(closed::countDown);
			connection.start();

			BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while((line = input.readLine()) != null) {
				connection.send(new MessageData("chat", "name", args[3], "text", line));
			}
			connection.requestStop();
			closed.await();
			// The ClosingTimeout thread would keep the program running for a few seconds more.
			System.exit(0);
		}
	}
}
