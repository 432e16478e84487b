/*
 * Drives the GM tool and its IoClient against one server that start() launches once, after copying
 * the shipped server.xml and cmd.xml into a local conf directory. The tests run in @Order sequence
 * and share that server through the static port. Order 1 reads the copied files as shipped. Order
 * 2 then overwrites conf/server.xml to point at the live port and drives the Swing window. Order 3
 * talks to the server through IoClient directly. The helpers onEdt, field, pick and lastLine let
 * order 2 act on the event thread and read the tool's output area.
 */
package com.EvdaVio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.EvdaVio.domain.GMCommand;
import com.EvdaVio.domain.Server;
import com.jalrevo.mlf.exception.ServerConnectionException;
import com.jalrevo.mlf.net.java.IoClient;
import com.jalrevo.mlf.net.java.SyncMessage;
import com.jalrevo.test.TestSupport;

import io.netty.channel.EventLoopGroup;

import java.awt.Component;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The GM tool against the server started by main, whose GM side is the com.jalrevo.game stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GMToolTest {

	/**
	 * Set once in start() and reused by the window test and the direct IoClient test.
	 */
	static int port;

	@BeforeAll
	static void start() throws Exception {
		port = TestSupport.startServer();
		Files.createDirectories(Paths.get("conf"));
		for (String file : new String[] { "server.xml", "cmd.xml" }) {
			// Copies from two levels above the working directory; REPLACE_EXISTING lets reruns
			// overwrite a previous copy, including the server.xml that order 2 rewrites.
			Files.copy(Paths.get("../../conf", file), Paths.get("conf", file), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@Test
	@Order(1)
	void shippedFilesAreRead() {
		// Loads the files under conf into the static lists that getServerList and getGMCommondList
		// return; order 1 must run before order 2 replaces server.xml, or the first server would
		// not be the local entry on 9000.
		ReadFileUtil.main(new String[0]);
		Server server = ReadFileUtil.getServerList().get(0);
		assertEquals("local 127.0.0.1:9000", server.name + " " + server.ip + ":" + server.port);
		List<GMCommand> cmds = ReadFileUtil.getGMCommondList();
		// The expected list follows the command order in cmd.xml.
		assertEquals(List.of("addGold", "getGold"), cmds.stream().map(c -> c.cmd).toList());
		assertEquals("GMManager", cmds.get(0).serverName);
		// Index 1 is the second parameter of the first command; the window test shows playerId
		// ahead of amount.
		assertEquals("amount:int", cmds.get(0).paramsList.get(1).name + ":" + cmds.get(0).paramsList.get(1).type);
	}

	/**
	 * invokeAndWait blocks until the action has run on the Swing thread, so the assertions that
	 * follow see its effects; an exception inside comes back wrapped in InvocationTargetException.
	 */
	static void onEdt(Runnable action) throws Exception {
		SwingUtilities.invokeAndWait(action);
	}

	/**
	 * The tool names each parameter field after its parameter and fills it with that name, so
	 * fields are found by name in MID rather than by position; an unknown name fails the test with
	 * the name in the message.
	 */
	static JTextField field(SwingEvdaVio tool, String name) {
		for (Component c : tool.MID.getComponents()) {
			if (name.equals(c.getName())) {
				return (JTextField) c;
			}
		}
		throw new AssertionError("no field " + name);
	}

	@SuppressWarnings("unchecked")
	static void pick(JComboBox<String> combo, String item) throws Exception {
		onEdt(() -> {
			// When the item is already selected, the combo is first moved to another index so that
			// selecting the item again is still a change; for example, with addGold at index 0 it
			// moves to index 1 first, then back to addGold.
			if (item.equals(combo.getSelectedItem())) {
				combo.setSelectedIndex(combo.getSelectedIndex() == 0 ? 1 : 0);
			}
			combo.setSelectedItem(item);
		});
	}

	/**
	 * lastIndexOf returns -1 when there is no newline, so +1 gives 0 and the whole text is
	 * returned.
	 */
	static String lastLine(SwingEvdaVio tool) {
		String text = tool.down_context.getText();
		return text.substring(text.lastIndexOf('\n') + 1);
	}

	@Test
	@Order(2)
	@SuppressWarnings("unchecked")
	void toolConnectsSendsCommandsAndShowsAnswers() throws Exception {
		TestSupport.writeFile("conf/server.xml", "<servers><server name=\"local\" host=\"127.0.0.1\" port=\"" + port
				+ "\" userName=\"gm\" userPwd=\"gm\"/><server name=\"down\" host=\"127.0.0.1\" port=\"" + TestSupport.freePort()
				+ "\" userName=\"gm\" userPwd=\"gm\"/><server name=\"no port\"/></servers>");
		// A one-slot array lets the lambda hand back the window it builds on the Swing thread.
		SwingEvdaVio[] holder = new SwingEvdaVio[1];
		onEdt(() -> holder[0] = new SwingEvdaVio());
		SwingEvdaVio tool = holder[0];
		// Rows and controls are taken by index: UP child 0 is the server row and child 1 the
		// command row; in each row index 1 is the combo, and index 2 of the server row is the
		// connect button, so a layout change breaks these casts.
		JPanel serverRow = (JPanel) tool.UP.getComponent(0);
		JPanel cmdRow = (JPanel) tool.UP.getComponent(1);
		JComboBox<String> servers = (JComboBox<String>) serverRow.getComponent(1);
		onEdt(() -> {
			servers.setSelectedItem("local");
			((JButton) serverRow.getComponent(2)).doClick();
		});
		// Because invokeAndWait has returned, the connect result is already the last line of
		// down_context.
		assertEquals("connect....local...success", lastLine(tool));
		assertEquals(2, servers.getItemCount(), "servers before the broken entry");

		JComboBox<String> cmds = (JComboBox<String>) cmdRow.getComponent(1);
		assertEquals("cmd", cmds.getName());
		// Before any pick, the fields of the first command are shown, each holding its own name.
		assertEquals("playerId", field(tool, "playerId").getText(), "the first command's fields are shown");
		// addGold is already selected, so pick forces the reselect and the description updates.
		pick(cmds, "addGold");
		assertTrue(tool.desc.getText().endsWith("give a player gold, answers the new total"));
		assertEquals("playerId", field(tool, "playerId").getText());
		onEdt(() -> {
			field(tool, "playerId").setText("7");
			field(tool, "amount").setText("50");
			tool.send.doClick();
		});
		// The answer is player 7's new total after adding 50.
		assertEquals("50", lastLine(tool));

		pick(cmds, "getGold");
		// The playerId value typed for addGold is carried over when the fields for getGold are
		// built.
		assertEquals("7", field(tool, "playerId").getText());
		onEdt(() -> tool.send.doClick());
		assertEquals("50", lastLine(tool));

		pick(cmds, "addGold");
		onEdt(() -> {
			field(tool, "amount").setText("fifty");
			tool.send.doClick();
		});
		// A non-numeric int parameter shows the NumberFormatException text as the last line.
		assertEquals("java.lang.NumberFormatException: For input string: \"fifty\"", lastLine(tool));

		onEdt(() -> {
			servers.setSelectedItem("down");
			((JButton) serverRow.getComponent(2)).doClick();
		});
		// The failure message is passed as the assertion message so a mismatch shows the actual
		// line.
		assertTrue(lastLine(tool).startsWith("com.jalrevo.mlf.exception.ServerConnectionException"), lastLine(tool));
		pick(cmds, "getGold");
		onEdt(() -> tool.send.doClick());
		// Still 50: the earlier connection is kept after the failed connect, and the failed
		// addGold changed nothing.
		assertEquals("50", lastLine(tool), "the connected server is kept");
		onEdt(tool::dispose);
	}

	/**
	 * Reads the private eventGroup field by reflection, so renaming it breaks this helper; Netty's
	 * isShuttingDown turns true once shutdown has begun.
	 */
	static boolean released(IoClient client) throws Exception {
		Field group = IoClient.class.getDeclaredField("eventGroup");
		group.setAccessible(true);
		return ((EventLoopGroup) group.get(client)).isShuttingDown();
	}

	@Test
	@Order(3)
	void asyncCommandTakesEffectBeforeTheNextSyncOne() throws Exception {
		IoClient client = new IoClient("127.0.0.1", port);
		client.connection();
		// Player 8 gets 5 gold through an asynchronous send; the synchronous getGold on the same
		// connection then answers 5, showing the asynchronous command ran first.
		client.sendAynMsg(SyncMessage.buildMsg("GMManager", "addGold", new Object[] { 8L, 5 }, 8));
		assertEquals(5L, client.sendSynMsg(Long.class, SyncMessage.buildMsg("GMManager", "getGold", new Object[] { 8L }, 8)));
		// With the interrupt flag set, the next synchronous wait ends without an answer, and a
		// RuntimeException is expected rather than a null result.
		Thread.currentThread().interrupt();
		assertThrows(RuntimeException.class, () -> client.sendSynMsg(Long.class, SyncMessage.buildMsg("GMManager", "getGold", new Object[] { 8L }, 8)),
				"a wait that ends without an answer is not an empty answer");
		client.stop();
		// stop() must begin shutting down the client's event loop group.
		assertTrue(released(client));

		IoClient down = new IoClient("127.0.0.1", TestSupport.freePort());
		// A port with nothing listening fails with ServerConnectionException, and the group is
		// released even on that failure.
		assertThrows(ServerConnectionException.class, down::connection);
		assertTrue(released(down));
	}
}
