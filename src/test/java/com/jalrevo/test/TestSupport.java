package com.jalrevo.test;

import com.jalrevo.mlf.net.netty.server.NioServerNetty;
import com.jalrevo.mlf.net.packet.dispatcher.DefaultPacketDispatcher;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Tests run in target/test-run (surefire's working directory), each class in its own JVM, so a
 * test writes the config/config.properties that ConfigUtil reads before the classes that read
 * it at load time are used.
 */
public class TestSupport {

	public static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static Path writeFile(String path, String... lines) {
		try {
			Path file = Paths.get(path);
			if (file.getParent() != null) {
				Files.createDirectories(file.getParent());
			}
			return Files.write(file, String.join("\n", lines).getBytes("UTF-8"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Writes the main config with a free server port and the given extra lines, then starts the
	 * server through NioServerNetty.main. Returns the port.
	 */
	public static int startServer(String... extra) {
		int port = freePort();
		String[] lines = new String[extra.length + 4];
		lines[0] = "server.host=127.0.0.1";
		lines[1] = "server.port=" + port;
		lines[2] = "base.package=com.jalrevo";
		lines[3] = "hotfile.open=false";
		System.arraycopy(extra, 0, lines, 4, extra.length);
		writeFile("config/config.properties", lines);
		NioServerNetty.main(new String[0]);
		return port;
	}

	/**
	 * A second server, on the given port, beside the one that main started.
	 */
	public static NioServerNetty startServerOn(int port) {
		NioServerNetty server = new NioServerNetty();
		server.setPacketDispatcher(new DefaultPacketDispatcher());
		server.init();
		server.getServerInfo().setPort(port);
		server.start();
		return server;
	}

	public static void await(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in " + millis + " ms");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
