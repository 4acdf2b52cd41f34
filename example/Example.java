/*
 * Runs three echoed messages over a loopback connection after MIIOAnalytics.initialize(), keeping
 * its own byte tally to compare against what MIIOAnalytics collected. The main thread is the
 * client and a second thread serves one connection, replying to each message. After the peer is
 * joined and both sockets are closed, it prints the local totals, each collected entry's rx and
 * tx, and the keys of the connected-socket map.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.MIIOAnalytics;
import java.net.ServerSocket;
import java.net.Socket;

/*
 * Counts the bytes of a short exchange with a loopback peer, then prints what MIIOAnalytics collected.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// Runs before any Socket is created, so the sockets below are built after MIIOAnalytics is
		// set up.
		MIIOAnalytics.initialize();
		long sent = 0, received = 0;
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The peer answers each message with "echo: " and the message.
			Thread peer = new Thread(() -> {
				try (Socket s = server.accept();
						DataInputStream in = new DataInputStream(s.getInputStream());
						DataOutputStream out = new DataOutputStream(s.getOutputStream())) {
					for (int i = 0; i < 3; i++) {
						out.writeUTF("echo: " + in.readUTF());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			peer.start();
			try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				DataInputStream in = new DataInputStream(socket.getInputStream());
				for (String message : new String[] { "hello", "how are you", "bye" }) {
					out.writeUTF(message);
					String answer = in.readUTF();
					// writeUTF sends a 2-byte length and then the bytes, one byte per ASCII
					// character: "hello" is 7 bytes and its answer "echo: hello" is 13, so the run
					// ends with sent 25 and received 43.
					sent += 2 + message.length();
					received += 2 + answer.length();
					System.out.println("sent \"" + message + "\", got \"" + answer + "\"");
				}
			}
			peer.join();
		}
		System.out.println("bytes sent " + sent + ", received " + received);
		for (Object entry : MIIOAnalytics.getMap().values()) {
			// getMap values are typed Object, so each entry is cast before its getters are used.
			MIIOAnalytics analytics = (MIIOAnalytics) entry;
			System.out.println(analytics.getDestination() + " rx=" + analytics.getRx() + " tx=" + analytics.getTx());
		}
		System.out.println("connected: " + MIIOAnalytics.getSocketMap().keySet());
	}
}
