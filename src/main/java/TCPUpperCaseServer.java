/*
 * Runs a multi-threaded TCP server that answers each line a client sends with that line in upper
 * case. The constructor binds the listening socket, then launch starts a fixed number of worker
 * threads that share it. Each worker takes turns accepting one client, serves it until the client
 * disconnects, closes it and accepts again. A reply is sent only when a random draw passes the
 * fiability threshold, so some lines may get no answer.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Random;

public class TCPUpperCaseServer {
	/**
	 * Shared by every worker thread and also used as the lock that serializes accept calls.
	 */
	private final ServerSocket serverSocket;
	private final Charset charset;
	private final int nbThreads;
	/**
	 * A line is answered when a draw in [0,1) is at most this value, so 1.0 answers every line and
	 * 0.5 about half.
	 */
	private final double fiability;

	public TCPUpperCaseServer(int port, Charset charset, int nbThreads, double fiability) throws IOException {
		serverSocket = new ServerSocket(port);
		this.charset = charset;
		this.nbThreads = nbThreads;
		this.fiability = fiability;
	}

	/**
	 * Starts the worker threads: each one accepts clients in turn and answers
	 * every received line in upper case, randomly dropping some lines
	 * according to the fiability.
	 * 
	 * @throws IOException
	 */
	public void launch() throws IOException {
    
        // Each thread serves one connection at a time, so this count caps the number of clients
        // served at once.
        for (int i = 0; i < nbThreads; i++) {
            Thread thread = new Thread(new Runnable() {
            
                private final Random rand = new Random(System.currentTimeMillis());

                @Override
                public void run() {
                    for (;;) {
                        Socket socket = null;
                        // Only one thread waits in accept at a time. The lock is released before
                        // serving, so another thread can accept meanwhile.
                        synchronized(serverSocket) {
                            try {
                                socket = serverSocket.accept();
                            }
                            catch (IOException e) {
                                e.printStackTrace(System.err);
                                // A failed accept ends this worker for good.
                                return;
                            }
                        }
                        try {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), charset));
                            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), charset));
                            String line = null;
                            // loop while the client is still connected
                            while ( (line = reader.readLine()) != null) {
                                // A dropped line gets no reply, and the client is not told.
                                if (rand.nextDouble() <= fiability) {
                                    writer.write(line.toUpperCase());
                                    writer.newLine();
                                    // Flushing each reply sends it at once instead of when the
                                    // buffer fills.
                                    writer.flush();
                                }
                            }
                        }
                        catch(IOException ioe) {
                            ioe.printStackTrace(System.err);
                        }
                        finally {
                            try {
                                // Runs whether the client disconnected or I/O failed, before the
                                // loop accepts the next client.
                                socket.close();
                            }
                            catch (IOException e) {}
                        }                        
                    }
                }
            });
            
            thread.start();
        }        
    }

	public static void usage() {
		System.out.println("java -jar TCPUpperCaseServer <nbThreads> <serverPort> <charsetName> [<fiability>]");
		System.out.println("\t where <nbThreads> is the maximum number of client being served simultaneously");
		System.out.println("\t where <serverPort> is the listenig port of the server");
		System.out.println("\t where <charsetName> is the charset used for encoding characters");
        System.out.println("\t where <fiability> is in [0.0 .. 1.0]; default is 1, but this server can drop some (line) requests");
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			usage();
			System.exit(0);
		}
		
        int nbThreads = Integer.parseInt(args[0]);
		int port = Integer.parseInt(args[1]);
		Charset charset = Charset.forName(args[2]);
		// Used when the optional fourth argument is absent, so every line is answered.
		double fiability = 1.0;
		if (args.length > 3) {
		    fiability = Double.parseDouble(args[3]);
		}

		TCPUpperCaseServer server = new TCPUpperCaseServer(port, charset, nbThreads, fiability);
		// Returns right after starting the threads, and those non-daemon threads keep the JVM
		// running.
		server.launch();
	}
}
