/*
 * JUnit tests that start TCPUpperCaseServer through its main method on a free port, then talk to
 * it over UTF-8, line-based sockets. They check that lines are upper-cased, that one thread serves
 * only one client at a time, that a fourth argument of "0" drops every line, and that too few
 * arguments print usage. The first three tests expect main to return, so the client can connect
 * afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class TCPUpperCaseServerTest {
	/**
	 * Binding port 0 lets the system pick an unused port, which is closed again before the server
	 * binds it.
	 */
	private static String freePort() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			return Integer.toString(free.getLocalPort());
		}
	}

	private static class Client {
		final Socket socket;
		final PrintWriter out;
		final BufferedReader in;

		Client(String port) throws Exception {
			socket = new Socket("localhost", Integer.parseInt(port));
			// A five-second read timeout makes a missing reply fail the test instead of hanging
			// it.
			socket.setSoTimeout(5000);
			// Autoflush makes each println send its line at once, which ask relies on.
			out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		}

		String ask(String line) throws Exception {
			out.println(line);
			return in.readLine();
		}
	}

	@Test
	public void answersEachLineInUpperCase() throws Exception {
		String port = freePort();
		TCPUpperCaseServer.main(new String[] { "2", port, "UTF-8" });
		Client client = new Client(port);
		assertEquals("HELLO", client.ask("hello"));
		assertEquals("ÉTÉ ÇA", client.ask("été ça"));
		client.socket.close();
	}

	@Test
	public void servesAtMostNbThreadsClientsAtOnce() throws Exception {
		String port = freePort();
		TCPUpperCaseServer.main(new String[] { "1", port, "UTF-8" });
		Client first = new Client(port);
		assertEquals("A", first.ask("a"));
		Client second = new Client(port);
		// While the only thread serves the first client, "b" should get no reply, so a
		// SocketTimeoutException is the expected outcome.
		second.socket.setSoTimeout(500);
		try {
			second.ask("b");
			throw new AssertionError("second client answered while the only thread serves the first");
		}
		catch (SocketTimeoutException expected) {}
		first.socket.close();
		second.socket.setSoTimeout(5000);
		// Once the first client closes, the already sent "b" should be answered without being sent
		// again.
		assertEquals("B", second.in.readLine());
		second.socket.close();
	}

	@Test
	public void dropsEveryLineWithFiabilityZero() throws Exception {
		String port = freePort();
		TCPUpperCaseServer.main(new String[] { "1", port, "UTF-8", "0" });
		Client client = new Client(port);
		client.out.println("hello");
		client.out.println("world");
		// Ending the output stream makes readLine return null only if the server closes without
		// having answered either line.
		client.socket.shutdownOutput();
		assertNull(client.in.readLine());
		client.socket.close();
	}

	@Test
	public void printsUsageAndExitsWithFewerThanThreeArguments() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The test runs a separate JVM with the same classpath, because the usage path is expected
		// to exit the process.
		Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "TCPUpperCaseServer", "1", freePort())
				.redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor());
		assertTrue(output, output.startsWith("java -jar TCPUpperCaseServer <nbThreads> <serverPort> <charsetName>"));
	}
}
