package soltevan.etc.oneinstance;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import soltevan.FxTestSupport;
import soltevan.calculator.util.Util;

/** A later start hands its working folder and arguments to the running one. */
class OneInstanceTest {

	@Test
	void laterStartHandsItsArgumentsToTheFirst() throws Exception {
		FxTestSupport.initApp();
		OneInstance oneInstance = OneInstance.getInstance();
		CompletableFuture<String[]> received = new CompletableFuture<>();
		oneInstance.addListener((workingDir, args) -> {
			assertEquals(new File(System.getProperty("user.dir")), workingDir);
			return received.complete(args);
		});
		// the port file of an instance that no longer runs is stale: this start becomes the first
		File portFile = new File(Util.getAppDataDir() + OneInstanceTest.class.getName() + ".port");
		try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Files.writeString(portFile.toPath(), "" + gone.getLocalPort());
		}
		try {
			assertTrue(oneInstance.register(OneInstanceTest.class, new String[0]));
			assertFalse(oneInstance.register(OneInstanceTest.class, new String[] { "-open", "/tmp/other.gc3" }));
			assertArrayEquals(new String[] { "-open", "/tmp/other.gc3" }, received.get(10, TimeUnit.SECONDS));
		} finally {
			oneInstance.close();
		}
		assertFalse(portFile.exists());
	}
}
