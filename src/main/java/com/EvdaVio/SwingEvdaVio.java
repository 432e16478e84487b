package com.EvdaVio;

import com.EvdaVio.domain.GMCommand;
import com.EvdaVio.domain.Params;
import com.EvdaVio.domain.Server;
import com.jalrevo.mlf.net.java.IoClient;
import com.jalrevo.mlf.net.java.SyncMessage;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class SwingEvdaVio extends JFrame {

	private static final long serialVersionUID = 1L;
	/**
	 * Keyed by name, so a later server or command with a duplicate name replaces the earlier one.
	 */
	private Map<String,Server> serverPool = new HashMap<>();
	private Map<String,GMCommand> cmdPool = new HashMap<>();
    
	JPanel root = new JPanel();

	JPanel UP = new JPanel();

	JPanel MID = new JPanel();

	JPanel DOWN = new JPanel();

	JLabel desc = new JLabel();

	JButton send = new JButton("\u53d1\u9001");

	JTextArea down_context = new JTextArea(30, 45);

	LineBorder grayBorder = new LineBorder(new Color(0x7A8A99));

	IoClient client;
	
	String playerId = "playerId";
	
	public SwingEvdaVio() {
		// Both pools must be filled before init() runs, because addLftUp() builds the combo boxes
		// from them.
		ReadFileUtil.getServerList().forEach(server -> serverPool.put(server.name, server));
		ReadFileUtil.getGMCommondList ().forEach(cmd -> cmdPool.put(cmd.name, cmd));
		root.setLayout(new GridLayout(3, 1));
		MID.setLayout(new GridLayout(6, 1));
		send.addActionListener(event -> {
			if (event.getActionCommand().equals("\u53d1\u9001")) {
				// Collect the parameter values keyed by field name
				Component[] commArr = MID.getComponents();
				Map<String, String> params = new HashMap<>();
				for (Component component : commArr) {
					if (component instanceof JTextField) {
						String v = ((JTextField) component).getText();
						// Text fields are named after their parameter in context(), so this map is
						// keyed by parameter name.
						params.put(component.getName(), v);
					}
				}
				
				// Find the selected command
				Component[] methArr = ((JPanel) UP.getComponent(1)).getComponents();
				// UP's second child is jp2 from addLftUp(); the combo named "cmd" there holds the
				// chosen command, so reordering UP's rows breaks this lookup.
				String name = null;
				for (Component component : methArr) {
					if (component.getName() != null && component.getName().equals("cmd")) {
						name = ((JComboBox<String>) component).getSelectedItem().toString();
					}
				}
				sendMessage(name, params);
			}
		});
		DOWN.add(down_context);
		setContentPane(root);
		init();
	}

	/**
	 * Builds the command's arguments from the entered values, sends it to
	 * the connected server and writes the result to the output area.
	 */
	private void sendMessage(String name, Map<String, String> params) {
		Object returnv = "OK";
		try {
			GMCommand gmc = cmdPool.get(name);
			Object[] arr = new Object[gmc.paramsList.size()];
			// Stays -1 when the command has no playerId parameter; only positive ids are
			// remembered for later fields.
			long playerId = -1;
			for (int i = 0 ; i < gmc.paramsList.size(); i++) {
				Params param = gmc.paramsList.get(i);
				String v = params.get(param.name);
				Object o = EvdaVio.parseParam(param.type, v);
				arr[i] = o;
				// Matched case-insensitively, the same way context() does when it prefills the
				// field.
				if (param.name.equalsIgnoreCase("playerId")) {
					playerId = Long.parseLong(o.toString());
				}
			}
			if (playerId > 0) {
				this.playerId = playerId + "";
			}

			SyncMessage msg = SyncMessage.buildMsg(gmc.serverName == null ? "GMManager" : gmc.serverName, gmc.cmd, arr, playerId);
			// Any failure, including sending before a server is connected, lands in the catch and
			// is printed instead of a result.
			Object r = client.sendSynMsg(Object.class, msg);
			if(r != null) returnv = r.toString();
		} catch (Exception e) {
			returnv = e;
		}finally {
			// Always writes something: the result, "OK" when the reply is null, or the exception.
			writeContext(returnv);
		}
	}

	public void addLftUp() {
		UP.setBorder(new EmptyBorder(5, 5, 5, 5));
		UP.setLayout(new GridLayout(2, 1));
		JPanel jp1 = new JPanel();
		JPanel jp2 = new JPanel();
		UP.add(jp1);
		UP.add(jp2);
		
		
		JLabel label = new JLabel("\u670d\u52a1\u5668\u5217\u8868:");
		jp1.add(label);
		JComboBox<String> comboBox = new JComboBox<>();
		serverPool.keySet().forEach(name -> comboBox.addItem(name));
		jp1.add(comboBox);
		JButton jb = new JButton("\u8fde\u63a5\u5230\u670d\u52a1\u5668");
		jb.addActionListener(action -> {
			String c = comboBox.getSelectedItem().toString();
			connectServer(c);
		});
		jp1.add(jb);

		// Command selection row
		JLabel m = new JLabel("\u547d \u4ee4:");
		jp2.add(m);
		JComboBox<String> cds = new JComboBox<>();
		cds.setName("cmd");
		cmdPool.keySet().forEach(cmd -> cds.addItem(cmd));
		jp2.add(cds);
		// Fields are rebuilt when the selection changes; the first command's fields are built here.
		cds.addItemListener(event -> {
			String cmd = cds.getSelectedItem().toString();
			context(cmd);
		});
		if (cds.getSelectedItem() != null) {
			context(cds.getSelectedItem().toString());
		}
		jp2.add(send);
		jp2.add(desc);
	}

	/**
	 * Shows the description and rebuilds the parameter fields for the
	 * selected command.
	 * 
	 * @param cmd
	 */
	private void context(String cmd) {
		// Cleared first so fields from the previous command aren't collected on send.
		MID.removeAll();
		GMCommand gmcmd = cmdPool.get(cmd);
		desc.setText("\u8bf4\u660e\uff1a" + gmcmd.cmdDesc);
		gmcmd.paramsList.forEach(parm -> {
			JTextField textField = new JTextField("");
			textField.setName(parm.name);
			if (parm.name.equalsIgnoreCase("playerId")) {
				textField.setText(playerId);
			} else {
				// Other fields start with the parameter name as text, and that text is what gets
				// sent if it isn't edited.
				textField.setText(parm.name);
			}
			textField.setEnabled(true);
			textField.setBorder(grayBorder);
			MID.add(textField);
		});

		MID.updateUI();
	}

	public void init() {
		setTitle("Kingdoms Test Tool");
		setSize(500, 600);
		addLftUp();
		root.add(UP);
		root.add(MID);
		root.add(DOWN);
		setVisible(true);
	}

	private void connectServer(String serName) {
		try {
			Server server = serverPool.get(serName);
			IoClient client = new IoClient(server.ip, server.port);
			client.connection();
			// Only a connected client replaces the previous one, which is closed then
			if (this.client != null) {
				this.client.stop();
			}
			this.client = client;
			writeContext("connect...." + serName + "...success");
		} catch (Exception e) {
			writeContext("connect...." + serName + "...fail");
			writeContext(e);
		}
	}

	private void writeContext(Object o) {
		String text = down_context.getText();

		if (text != null && text.length() > 0) {
			String[] arr = text.split("\n");
			// Once the area holds 10 or more lines, it is cut twice. Each cut removes through the
			// first newline, keeping the log short.
			if (arr.length >= 10) {
				int index = text.indexOf("\n") + 1;
				text = text.substring(index);
				index = text.indexOf("\n") + 1;
				text = text.substring(index);
			}
		}
		
		// Null or Void results are shown as a success object.
		if (o == null || o.getClass() == Void.class) {// no result means success
			o = "{\"success\":true}";
		}
		down_context.setText(text + "\n" + o);
		down_context.updateUI();

	}

	public static void main(String[] args) {
		SwingEvdaVio tool = new SwingEvdaVio();

		// Both closing and closed end the process, so no background threads keep the tool alive.
		tool.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				System.exit(0);

			}

			@Override
			public void windowClosing(WindowEvent e) {
				System.exit(0);

			}
		});
	}

	private void exit() {
		System.exit(0);
	}
}
