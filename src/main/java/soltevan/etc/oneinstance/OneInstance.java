package soltevan.etc.oneinstance;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;

import soltevan.calculator.util.Util;

/**
 * Keeps one running instance per main class. The first instance listens on a loopback port kept
 * in a file named after the main class in the settings folder; a later instance sends it its
 * working folder and arguments and learns that it is not the first.
 */
public class OneInstance {

	/** Called with the working folder and arguments of a later instance. */
	public interface Listener {
		boolean newActivation(File workingDir, String[] args);
	}

	private static final String HELLO = "soltevan.oneinstance";
	private static final int TIMEOUT = 2000;
	private static final OneInstance instance = new OneInstance();
	private final List<Listener> listeners = new CopyOnWriteArrayList<>();
	private ServerSocket server;
	private File portFile;

	public static OneInstance getInstance() {
		return instance;
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	/**
	 * Returns true when this is the first instance, which then listens for later ones; false when
	 * a running instance took the arguments. A port file whose instance does not answer is stale.
	 */
	public synchronized boolean register(Class<?> mainClass, String[] args) {
		portFile = new File(Util.getAppDataDir() + mainClass.getName() + ".port");
		if (args == null) {
			args = new String[0];
		}
		if (sendToRunningInstance(mainClass, args)) {
			return false;
		}
		try {
			server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
			Files.write(portFile.toPath(), ("" + server.getLocalPort()).getBytes(StandardCharsets.UTF_8));
			Thread thread = new Thread(() -> listen(mainClass), "OneInstance");
			thread.setDaemon(true);
			thread.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return true;
	}

	private boolean sendToRunningInstance(Class<?> mainClass, String[] args) {
		if (!portFile.exists()) {
			return false;
		}
		try (Socket socket = new Socket()) {
			int port = Integer.parseInt(new String(Files.readAllBytes(portFile.toPath()), StandardCharsets.UTF_8).trim());
			socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeUTF(HELLO + mainClass.getName());
			out.writeUTF(System.getProperty("user.dir"));
			out.writeInt(args.length);
			for (String arg : args) {
				out.writeUTF(arg);
			}
			out.flush();
			// the running instance answers with its own greeting
			return (HELLO + mainClass.getName()).equals(new DataInputStream(socket.getInputStream()).readUTF());
		} catch (Exception e) {
			System.out.println("No running instance found: " + e);
			return false;
		}
	}

	private void listen(Class<?> mainClass) {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				socket.setSoTimeout(TIMEOUT);
				DataInputStream in = new DataInputStream(socket.getInputStream());
				if (!(HELLO + mainClass.getName()).equals(in.readUTF())) {
					continue;
				}
				File workingDir = new File(in.readUTF());
				String[] args = new String[in.readInt()];
				for (int i = 0; i < args.length; i++) {
					args[i] = in.readUTF();
				}
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				out.writeUTF(HELLO + mainClass.getName());
				out.flush();
				activate(workingDir, args);
			} catch (Exception e) {
				if (!server.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Calls the listeners on the FX thread, or here when JavaFX is not running. */
	private void activate(File workingDir, String[] args) {
		Runnable call = () -> {
			for (Listener listener : listeners) {
				try {
					listener.newActivation(workingDir, args);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		try {
			Platform.runLater(call);
		} catch (IllegalStateException e) {
			call.run();
		}
	}

	/**
	 * Stops listening and removes the port file, so that a new process becomes the first
	 * instance.
	 */
	public synchronized void close() {
		try {
			if (server != null) {
				server.close();
				Files.deleteIfExists(portFile.toPath());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
