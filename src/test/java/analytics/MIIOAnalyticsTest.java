/*
 * Tests MIIOAnalytics against a loopback echo peer that is started and closed around each test.
 * exchange() sends 8 bytes and reads 8 back, so each socket test asserts counts of 8 or 0.
 * Together the tests cover per-destination counts, the map and socket-map reads that empty them,
 * per-thread sinks, failed writes, and the entry-to-map round trip. The factory is installed once
 * for the whole class because it can only be set once.
 */
package analytics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MICallInterface;
import java.net.MIIOAnalytics;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MIIOAnalyticsTest {

	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	private ServerSocket peer;

	/** Socket takes the factory once per JVM, so all tests share this call. */
	@BeforeAll
	static void initialize() throws Exception {
		MIIOAnalytics.initialize();
		assertThrows(SocketException.class, MIIOAnalytics::initialize);
	}

	/** Starts a loopback peer that echoes each connection until the client shuts its output. */
	@BeforeEach
	void startPeer() throws Exception {
		// Port 0 takes any free port; a backlog of 50 lets the repeated connections in one test
		// queue up.
		peer = new ServerSocket(0, 50, LOOPBACK);
		Thread thread = new Thread(() -> {
			while (!peer.isClosed()) {
				try (Socket s = peer.accept()) {
					// transferTo echoes the input until the client shuts its output and the stream
					// ends.
					s.getInputStream().transferTo(s.getOutputStream());
				} catch (IOException e) {
					// the next connection, or the end of the test
				}
			}
		});
		// A daemon thread does not keep the JVM alive. Closing peer makes accept throw, and the
		// loop then ends.
		thread.setDaemon(true);
		thread.start();
		// Per getMapHandsCountsOutOnce, reading the maps empties them, so these calls drop entries
		// left by earlier tests.
		MIIOAnalytics.getMap();
		MIIOAnalytics.getSocketMap();
	}

	@AfterEach
	void stopPeer() throws IOException {
		peer.close();
	}

	/** Sends "hello" and "abc", reads the echo ("h" by read(), the rest in blocks) to the end. */
	private void exchange() throws IOException {
		try (Socket socket = new Socket(LOOPBACK, peer.getLocalPort())) {
			OutputStream out = socket.getOutputStream();
			InputStream in = socket.getInputStream();
			out.write("hello".getBytes());
			assertEquals('h', in.read());
			// read() takes 1 byte and readNBytes takes 4, then readAllBytes gets the 3 echoed
			// "abc" bytes, so 8 bytes come in for 8 sent.
			assertArrayEquals("ello".getBytes(), in.readNBytes(4));
			out.write("abc".getBytes());
			socket.shutdownOutput();
			assertArrayEquals("abc".getBytes(), in.readAllBytes());
		}
	}

	private MIIOAnalytics peerEntry() throws Exception {
		return (MIIOAnalytics) MIIOAnalytics.getMap().get("127.0.0.1:" + peer.getLocalPort());
	}

	@Test
	void countsBytesPerDestination() throws Exception {
		exchange();
		MIIOAnalytics entry = peerEntry();
		assertEquals(peer.getLocalPort(), entry.getPort());
		// tx is "hello" (5) plus "abc" (3), which is 8. rx is 1 + 4 + 3, also 8.
		assertEquals(8, entry.getTx().get());
		assertEquals(8, entry.getRx().get());
	}

	@Test
	void getMapHandsCountsOutOnce() throws Exception {
		// Port 1 is only a key here. Both RX calls hit the same destination, so they add up to 3 +
		// 4 = 7.
		MIIOAnalytics.addRX(LOOPBACK, 3, 1);
		MIIOAnalytics.addRX(LOOPBACK, 4, 1);
		MIIOAnalytics.addTX(LOOPBACK, 5, 1);
		Map map = MIIOAnalytics.getMap();
		assertEquals(Set.of("127.0.0.1:1"), map.keySet());
		MIIOAnalytics entry = (MIIOAnalytics) map.get("127.0.0.1:1");
		assertEquals(7, entry.getRx().get());
		assertEquals(5, entry.getTx().get());
		assertTrue(MIIOAnalytics.getMap().isEmpty());
	}

	@Test
	void socketMapListsEachDestinationOnce() throws Exception {
		exchange();
		exchange();
		// Two connections to the same destination give one key.
		assertEquals(Set.of("127.0.0.1:" + peer.getLocalPort()), MIIOAnalytics.getSocketMap().keySet());
		assertTrue(MIIOAnalytics.getSocketMap().isEmpty());
	}

	static class Sink implements MICallInterface {
		final AtomicLong tx = new AtomicLong();
		final AtomicLong rx = new AtomicLong();

		public void addTx(long length) {
			tx.addAndGet(length);
		}

		public void addRx(long length) {
			rx.addAndGet(length);
		}
	}

	@Test
	void threadSinksGetOnlyTheirThreadsBytes() throws Exception {
		// Only the exchange made on this thread while both sinks are set counts. The other
		// thread's exchange and the one after removal leave the sinks at 8 each.
		Sink call = new Sink(), request = new Sink();
		MIIOAnalytics.setThreadLocal(call);
		MIIOAnalytics.setReqThreadLocal(request);
		try {
			Thread other = new Thread(() -> {
				try {
					exchange();
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			});
			other.start();
			other.join();
			exchange();
		} finally {
			MIIOAnalytics.removeThreadLocal();
			MIIOAnalytics.removeReqThreadLocal();
		}
		exchange();
		for (Sink sink : new Sink[] { call, request }) {
			assertEquals(8, sink.tx.get());
			assertEquals(8, sink.rx.get());
		}
	}

	@Test
	void failedWriteCountsNothing() throws Exception {
		try (Socket socket = new Socket(LOOPBACK, peer.getLocalPort())) {
			OutputStream out = socket.getOutputStream();
			socket.shutdownOutput();
			// The write fails after the output is shut down, so no bytes reach the tx count
			// asserted below.
			assertThrows(SocketException.class, () -> out.write("abc".getBytes()));
		}
		assertEquals(0, peerEntry().getTx().get());
	}

	@Test
	void entryGoesToMapAndBack() throws Exception {
		MIIOAnalytics.addRX(LOOPBACK, 3, 1);
		MIIOAnalytics.addTX(LOOPBACK, 5, 1);
		MIIOAnalytics entry = (MIIOAnalytics) MIIOAnalytics.getMap().get("127.0.0.1:1");
		// asMap turns the entry into a map, and getObject rebuilds it with the same destination,
		// counts and time.
		MIIOAnalytics back = MIIOAnalytics.getObject(MIIOAnalytics.asMap(entry));
		assertEquals("127.0.0.1:1", back.getDestination());
		assertEquals(3, back.getRx().get());
		assertEquals(5, back.getTx().get());
		assertEquals(entry.getTime(), back.getTime());

		// An empty map gives an empty destination, zero counts and a time of 0.
		MIIOAnalytics empty = MIIOAnalytics.getObject(new HashMap<>());
		assertEquals("", empty.getDestination());
		assertEquals(0, empty.getRx().get());
		assertEquals(0, empty.getTx().get());
		assertEquals(0L, empty.getTime());

		Map<Integer, Object> counts = new HashMap<>();
		counts.put(1, 6); // RX as an Integer
		// The Integer 6 is read back as the long count 6.
		assertEquals(6L, MIIOAnalytics.getObject(counts).getRx().get());
	}
}
