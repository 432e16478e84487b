package com.EvdaVio;

import com.EvdaVio.domain.GMCommand;
import com.EvdaVio.domain.Params;
import com.EvdaVio.domain.Server;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReadFileUtil {

	/**
	 * Reads the server list from ./conf/server.xml.
	 * @return the servers read so far; empty if the file could not be read
	 */
	public static List<Server> getServerList(){

		List<Server> serverList = new ArrayList<>();
		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); 
			// Do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Relative to the process working directory, not to the class or jar location.
			String path ="./conf/server.xml";
			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document doc = builder.parse(new File(path));
			Element e = doc.getDocumentElement();
			NodeList list = e.getChildNodes();
			// Only element children become servers; whitespace text nodes between elements are
			// skipped.
			for(int i = 0 ; i < list.getLength() ; i ++){
				Node node = list.item(i);
				if(node == null || node.getNodeType() != Node.ELEMENT_NODE){
					continue;
				}
				Server server = new Server();
				// A missing attribute throws NullPointerException and a non-numeric port throws
				// NumberFormatException; either is caught below, and the servers read before it are
				// returned.
				server.name = node.getAttributes().getNamedItem("name").getNodeValue();
				server.ip = node.getAttributes().getNamedItem("host").getNodeValue();
				server.port = Integer.parseInt(node.getAttributes().getNamedItem("port").getNodeValue());
				server.usr = node.getAttributes().getNamedItem("userName").getNodeValue();
				server.pswd = node.getAttributes().getNamedItem("userPwd").getNodeValue();
				serverList.add(server);
			}
			
			return serverList;
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return serverList;
	}

	/**
	 * Reads the GM commands and their parameters from ./conf/cmd.xml.
	 * @return the commands read so far; empty if the file could not be read
	 */
	public static List<GMCommand> getGMCommondList() {

		List<GMCommand> gmList = new ArrayList<>();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			String path = "./conf/cmd.xml";
			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document doc = builder.parse(new File(path));
			Element e = doc.getDocumentElement();
			NodeList list = e.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				if (node == null || node.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				GMCommand cmd = new GMCommand();
				cmd.cmd = node.getAttributes().getNamedItem("cmd").getNodeValue();
				cmd.cmdDesc = node.getAttributes().getNamedItem("desc").getNodeValue();
				cmd.name = node.getAttributes().getNamedItem("name").getNodeValue();
				// Commands without a serverName attribute go to "GMManager".
				cmd.serverName = node.getAttributes().getNamedItem("serverName") == null ? "GMManager":node.getAttributes().getNamedItem("serverName").getNodeValue();
				cmd.paramsList = new ArrayList<>();
				NodeList nodeList = node.getChildNodes();
				// Parameters keep document order, which sets the argument positions when
				// SwingEvdaVio.sendMessage builds the call.
				for (int j = 0; j < nodeList.getLength(); j++) {
					Node paramNode = nodeList.item(j);
					if (paramNode == null || paramNode.getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}
					Params p = new Params();
					p.name = paramNode.getAttributes().getNamedItem("name").getNodeValue();
					p.type = paramNode.getAttributes().getNamedItem("type").getNodeValue();
					cmd.paramsList.add(p);
				}
				gmList.add(cmd);
			}

			return gmList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// After a parse error, the commands collected before the failing element are returned.
		return gmList;
	}
	
	public static void main(String[] args){
		getServerList();
		getGMCommondList();
	}
}
