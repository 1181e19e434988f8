package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for an authenticating proxy: a CONNECT proxy on a loopback port that answers 407 until
 * the right Basic credentials come, then tunnels to the named host, resolved in this JVM so the
 * hosts file setting applies
 */
public final class ProxyStandIn implements Closeable {

	private static final String AUTHORIZATION = "proxy-authorization:";

	private final ServerSocket serverSocket;
	private final String credentials;

	/**
	 * Starts the proxy for these credentials
	 */
	public ProxyStandIn(String userName, String password) throws IOException {
		credentials = "Basic " + Base64.getEncoder()
				.encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
		serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			try {
				while (true) {
					Socket client = serverSocket.accept();
					daemon(() -> serve(client));
				}
			} catch (IOException e) {
				// Closed
			}
		});
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
	}

	private void serve(Socket client) {
		try (client) {
			BufferedReader in = new BufferedReader(
					new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
			String[] request = in.readLine().split(" ");
			boolean authorized = false;
			for (String line = in.readLine(); (line != null) && !line.isEmpty(); line = in.readLine()) {
				authorized |= line.toLowerCase().startsWith(AUTHORIZATION)
						&& line.substring(AUTHORIZATION.length()).trim().equals(credentials);
			}
			if (!authorized) {
				client.getOutputStream().write(("HTTP/1.1 407 Proxy Authentication Required\r\n"
						+ "Proxy-Authenticate: Basic realm=\"proxy\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
						.getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			String[] target = request[1].split(":");
			try (Socket server = new Socket(InetAddress.getByName(target[0]), Integer.parseInt(target[1]))) {
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				daemon(() -> pipe(client, server));
				pipe(server, client);
			}
		} catch (IOException | RuntimeException e) {
			// The tunnel ends with either side
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// The other side closed
		}
	}

	private static void daemon(Runnable task) {
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
	}
}
