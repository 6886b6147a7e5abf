/*
 * Stand-in for the car data box (a device): a plain server on loopback that speaks the data-box
 * protocol as de.dravozo's client writes and reads it. It holds named signals given at start
 * (name=value) that can be changed at run time, answers Protocol, Capabilities, Authenticate
 * (MD5 or SHA-256 digest), Alive, Heartbeat, Dir, Get, Subscribe, Unsubscribe, Call and Bye,
 * and pushes a <Dat> to each subscriber when a value changes and, where the Subscribe gave an
 * interval (ival, in ms), every ival ms while it stays the same. The one function, "SetSignals",
 * sets the signals named by its parameters and returns their new values.
 *
 * Start: mvn -q compile, then mvn -q exec:java -Dexec.classpathScope=compile
 *          -Dexec.mainClass=stubs.databox.DataBoxServer -Dexec.args="17001 speed=120 rpm=3000"
 * An argument --auth=user:password makes the box ask for authentication.
 */
package stubs.databox;

import de.dravozo.DataElement;
import de.dravozo.DataObject;
import de.dravozo.extra.MD5;
import de.dravozo.extra.SHA256;
import de.dravozo.markup.DataElementFactory;
import de.dravozo.markup.DataObjectFactory;
import de.dravozo.markup.DravozoML;
import de.dravozo.markup.StatusFactory;
import de.dravozo.xml.Base64;
import de.dravozo.xml.XMLParser;
import de.dravozo.xml.XMLWriter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DataBoxServer {

	public static final String SET_FUNCTION = "SetSignals";

	private final ServerSocket serverSocket;
	private final Map<String, String> signals = new LinkedHashMap<>();
	private final List<Session> sessions = new CopyOnWriteArrayList<>();
	private final String user;
	private final String password;
	private final SecureRandom random = new SecureRandom();

	/** Listens on 127.0.0.1:port; user null means no authentication is asked. */
	public DataBoxServer(int port, String user, String password, Map<String, String> initialSignals) throws IOException {
		this.user = user;
		this.password = password;
		signals.putAll(initialSignals);
		serverSocket = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::accept, "DataBoxServer acceptor");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Sets a signal and pushes the new value to its subscribers. */
	public void set(String name, String value) {
		synchronized (signals) {
			signals.put(name, value);
		}
		for (Session session : sessions)
			session.push(name);
	}

	/** Closes the box; connected clients get no Bye, as when the box loses power. */
	public void close() throws IOException {
		serverSocket.close();
		for (Session session : sessions)
			session.close();
	}

	private void accept() {
		try {
			while (true) {
				Session session = new Session(serverSocket.accept());
				sessions.add(session);
				new Thread(session, "DataBoxServer session").start();
			}
		}
		catch (IOException e) {
			// server closed
		}
	}

	/**
	 * The signal as a data object: Absolute for numbers (a whole number as Integer or Long, else
	 * Double), Activity for true/false, else Text.
	 */
	private DataObject toDataObject(String name) {
		String value;
		synchronized (signals) {
			value = signals.get(name);
		}
		if (value == null)
			return null;
		DataObject dataObject = new DataObject(name);
		if (value.equals("true") || value.equals("false"))
			dataObject.addElement(new DataElement(name, Boolean.valueOf(value), 1));
		else {
			try {
				dataObject.addElement(new DataElement(name, DataElementFactory.wholeNumber(value), 0));
			}
			catch (NumberFormatException notWhole) {
				try {
					dataObject.addElement(new DataElement(name, Double.valueOf(value), 0));
				}
				catch (NumberFormatException e) {
					dataObject.addElement(new DataElement(name, value, 8));
				}
			}
		}
		dataObject.setTimeStamp();
		return dataObject;
	}

	private interface Body {
		void write(XMLWriter writer) throws IOException;
	}

	private class Session implements Runnable {
		private final Socket socket;
		private final XMLWriter writer;
		/** Subscribed url -> {timeStamp, content} */
		private final Map<String, boolean[]> subscriptions = new HashMap<>();
		/** Subscribed url -> its pushes every ival ms */
		private final Map<String, ScheduledFuture<?>> intervals = new HashMap<>();
		private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "DataBoxServer interval");
			thread.setDaemon(true);
			return thread;
		});
		private boolean authenticated = (user == null);
		private byte[] nonce;
		private Thread heartbeat;
		/** The hash chosen in the challenge phase. */
		private String hashInUse;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			this.writer = new XMLWriter(socket.getOutputStream(), XMLWriter.ENVELOPE_PLAIN);
		}

		public void run() {
			try {
				sendStatus(1);
				XMLParser xmlp = new XMLParser();
				xmlp.setInput(socket.getInputStream());
				int event;
				while ((event = xmlp.next()) != XMLParser.END_DOCUMENT) {
					if (event == XMLParser.START_TAG && xmlp.getName().equals(DravozoML.REQ_ELEMENT)) {
						String id = xmlp.getAttribute(DravozoML.REQ_ATTRIBUTE_ID);
						xmlp.nextTag();
						boolean bye = xmlp.getName().equals(DravozoML.BYE_CMD_ELEMENT);
						handle(xmlp, id);
						while (!xmlp.isEndTagEventAndNameEquals(DravozoML.REQ_ELEMENT))
							xmlp.next();
						if (bye)
							break;
					}
				}
			}
			catch (Exception e) {
				// connection lost or closed
			}
			close();
		}

		private void handle(XMLParser xmlp, String id) throws Exception {
			String command = xmlp.getName();
			String url = xmlp.getAttribute("url");
			if (!authenticated && !Arrays.asList(DravozoML.PROTOCOL_CMD_ELEMENT, DravozoML.CAPABILITIES_CMD_ELEMENT,
					DravozoML.AUTHENTICATE_CMD_ELEMENT, DravozoML.ALIVE_CMD_ELEMENT, DravozoML.HEARTBEAT_CMD_ELEMENT,
					DravozoML.BYE_CMD_ELEMENT).contains(command)) {
				respond(id, DravozoML.STATUS_MSG_ACCESSVIOLATION, "Not authenticated", null);
				return;
			}
			switch (command) {
				case DravozoML.PROTOCOL_CMD_ELEMENT:
					if (!"1".equals(xmlp.getAttribute(DravozoML.PROTOCOL_CMD_ATTRIBUTE_VERSION)))
						respond(id, DravozoML.STATUS_MSG_VERSIONNOTSUPPORTED, null, null);
					else
						respond(id, DravozoML.STATUS_MSG_OK, null, "true".equals(xmlp.getAttribute(DravozoML.PROTOCOL_CMD_ATTRIBUTE_RETURN_CAPABILITIES)) ? this::writeCapabilities : null);
					break;
				case DravozoML.CAPABILITIES_CMD_ELEMENT:
					respond(id, DravozoML.STATUS_MSG_OK, null, this::writeCapabilities);
					break;
				case DravozoML.AUTHENTICATE_CMD_ELEMENT:
					authenticate(xmlp, id);
					break;
				case DravozoML.ALIVE_CMD_ELEMENT:
				case DravozoML.BYE_CMD_ELEMENT:
					respond(id, DravozoML.STATUS_MSG_OK, null, null);
					break;
				case DravozoML.HEARTBEAT_CMD_ELEMENT:
					startHeartbeat(xmlp.getAttributeAsInt(DravozoML.HEARTBEAT_CMD_ATTRIBUTE_IVAL));
					respond(id, DravozoML.STATUS_MSG_OK, null, null);
					break;
				case DravozoML.DIR_CMD_ELEMENT:
					dir(xmlp, id);
					break;
				case DravozoML.GET_CMD_ELEMENT: {
					DataObject dataObject = toDataObject(url);
					if (dataObject == null)
						respond(id, DravozoML.STATUS_MSG_NOMATCHINGURL, url, null);
					else
						respond(id, DravozoML.STATUS_MSG_OK, null, w -> DataObjectFactory.writeXML(w, dataObject, true, 0, url));
					break;
				}
				case DravozoML.SUBSCRIBE_CMD_ELEMENT:
					if (toDataObject(url) == null)
						respond(id, DravozoML.STATUS_MSG_NOMATCHINGURL, url, null);
					else {
						synchronized (subscriptions) {
							subscriptions.put(url, new boolean[] {"true".equals(xmlp.getAttribute(DravozoML.SUBSCRIBE_CMD_ATTRIBUTE_TIMESTAMP))
									|| DravozoML.SUBSCRIBE_CMD_ATTRIBUTE_TIMESTAMP_ENABLED_DEPRECATED.equals(xmlp.getAttribute(DravozoML.SUBSCRIBE_CMD_ATTRIBUTE_TIMESTAMP)),
									!DravozoML.SUBSCRIBE_CMD_ATTRIBUTE_CONTENT_FALSE.equals(xmlp.getAttribute(DravozoML.SUBSCRIBE_CMD_ATTRIBUTE_CONTENT))});
							int ival = xmlp.isAttributeThere(DravozoML.SUBSCRIBE_CMD_ATTRIBUTE_IVAL) ? xmlp.getAttributeAsInt(DravozoML.SUBSCRIBE_CMD_ATTRIBUTE_IVAL) : 0;
							ScheduledFuture<?> previous = intervals.remove(url);
							if (previous != null)
								previous.cancel(false);
							if (ival > 0)
								intervals.put(url, ticker.scheduleAtFixedRate(() -> push(url), ival, ival, TimeUnit.MILLISECONDS));
						}
						respond(id, DravozoML.STATUS_MSG_OK, null, null);
						push(url);
					}
					break;
				case DravozoML.UNSUBSCRIBE_CMD_ELEMENT: {
					boolean removed;
					synchronized (subscriptions) {
						removed = subscriptions.remove(url) != null;
						ScheduledFuture<?> interval = intervals.remove(url);
						if (interval != null)
							interval.cancel(false);
					}
					respond(id, removed ? DravozoML.STATUS_MSG_OK : (toDataObject(url) == null ? DravozoML.STATUS_MSG_NOMATCHINGURL : DravozoML.STATUS_MSG_NOSUBSCRIPTION), null, null);
					break;
				}
				case DravozoML.CALL_CMD_ELEMENT:
					call(xmlp, id, url);
					break;
				default:
					respond(id, DravozoML.STATUS_MSG_NOTIMPLEMENTED, command, null);
			}
		}

		private void authenticate(XMLParser xmlp, String id) throws Exception {
			String hash = xmlp.getAttribute(DravozoML.AUTHENTICATE_CMD_ATTRIBUTE_USEHASH);
			if (DravozoML.AUTHENTICATE_CMD_ATTRIBUTE_PHASE_CHALLENGE.equals(xmlp.getAttribute(DravozoML.AUTHENTICATE_CMD_ATTRIBUTE_PHASE))) {
				nonce = new byte[16];
				random.nextBytes(nonce);
				String usingHash = DravozoML.AUTHENTICATE_CMD_ATTRIBUTE_HASH_SHA256.equals(hash) ? hash : DravozoML.AUTHENTICATE_CMD_ATTRIBUTE_HASH_MD5;
				hashInUse = usingHash;
				respond(id, DravozoML.STATUS_MSG_OK, null, w -> {
					w.appendOpenElement(DravozoML.AUTHENTICATE_CHALLENGE_ELEMENT);
					w.appendAttribute(DravozoML.AUTHENTICATE_CHALLENGE_ATTRIBUTE_USINGHASH, usingHash);
					w.appendAttribute(DravozoML.AUTHENTICATE_CHALLENGE_ATTRIBUTE_NONCE, Base64.byteArrayToBase64(nonce));
					w.appendCloseElement();
				});
				return;
			}
			String name = xmlp.getAttribute(DravozoML.AUTHENTICATE_CMD_ATTRIBUTE_USER);
			byte[] cnonce = xmlp.getAttributeAsByteArray(DravozoML.AUTHENTICATE_CMD_ATTRIBUTE_CNONCE);
			byte[] digest = xmlp.getAttributeAsByteArray(DravozoML.AUTHENTICATE_CMD_ATTRIBUTE_DIGEST);
			boolean ok = false;
			if (nonce != null && user != null && user.equals(name)
					&& Arrays.equals(nonce, xmlp.getAttributeAsByteArray(DravozoML.AUTHENTICATE_CMD_ATTRIBUTE_NONCE))) {
				byte[] expected = DravozoML.AUTHENTICATE_CMD_ATTRIBUTE_HASH_SHA256.equals(hashInUse)
						? SHA256.calculateDigest(user, password, nonce, cnonce) : MD5.calculateDigest(user, password, nonce, cnonce);
				ok = Arrays.equals(expected, digest);
			}
			nonce = null;
			authenticated = ok || user == null;
			respond(id, ok ? DravozoML.STATUS_MSG_OK : DravozoML.STATUS_MSG_AUTHENTICATIONFAILED, null, null);
		}

		private void dir(XMLParser xmlp, String id) throws Exception {
			String pattern = xmlp.getAttribute(DravozoML.DIR_CMD_ATTRIBUTE_URLPATTERN);
			int from = xmlp.isAttributeThere(DravozoML.DIR_CMD_ATTRIBUTE_FROMENTRY) ? xmlp.getAttributeAsInt(DravozoML.DIR_CMD_ATTRIBUTE_FROMENTRY) : 0;
			int count = xmlp.isAttributeThere(DravozoML.DIR_CMD_ATTRIBUTE_NUMOFENTRIES) ? xmlp.getAttributeAsInt(DravozoML.DIR_CMD_ATTRIBUTE_NUMOFENTRIES) : Integer.MAX_VALUE;
			String regex = (pattern == null ? "*" : pattern).replace(".", "\\.").replace("?", ".").replace("*", ".*");
			List<String[]> matches = new CopyOnWriteArrayList<>();
			synchronized (signals) {
				for (String name : signals.keySet())
					matches.add(new String[] {name, "object"});
			}
			matches.add(new String[] {SET_FUNCTION, "function"});
			matches.removeIf(m -> !m[0].matches(regex));
			List<String[]> page = matches.subList(Math.min(from, matches.size()), (int) Math.min((long) from + count, matches.size()));
			respond(id, DravozoML.STATUS_MSG_OK, null, w -> {
				w.appendOpenElement("UrlList");
				for (String[] match : page) {
					w.appendOpenElement("Match");
					w.appendAttributeProtected("url", match[0]);
					w.appendAttribute("type", match[1]);
					synchronized (subscriptions) {
						w.appendAttribute("isSubscribed", Boolean.toString(subscriptions.containsKey(match[0])));
					}
					w.appendCloseElement();
				}
				w.appendCloseElement();
			});
		}

		private void call(XMLParser xmlp, String id, String url) throws Exception {
			if (!SET_FUNCTION.equals(url)) {
				respond(id, DravozoML.STATUS_MSG_NOMATCHINGURL, url, null);
				return;
			}
			DataObject result = new DataObject(url);
			xmlp.nextTag();
			while (xmlp.isStartTagEvent()) {
				DataElement parameter = DataElementFactory.createDataElement(xmlp);
				if (parameter.hasValue()) {
					set(parameter.getName(), parameter.getValueAsString());
					result.addElement(toDataObject(parameter.getName()).getElement(0));
				}
				xmlp.nextTag();
			}
			respond(id, DravozoML.STATUS_MSG_OK, null, w -> {
				w.appendOpenElement(DravozoML.CALL_CMD_RESULT_ELEMENT);
				w.appendAttributeProtected("url", url);
				DataObjectFactory.writeXML(w, result);
				w.appendCloseElement();
			});
		}

		private void writeCapabilities(XMLWriter w) throws IOException {
			w.appendOpenElement(DravozoML.CAPABILITIES_CMD_ELEMENT);
			w.appendAttribute("description", "Car data box stand-in");
			w.appendAttribute("service", "DataBox");
			w.appendAttribute(DravozoML.PROTOCOL_CMD_ATTRIBUTE_VERSION, "1.0");
			w.appendOpenElement(DravozoML.PROTOCOL_CMD_ELEMENT);
			w.appendAttribute(DravozoML.PROTOCOL_CMD_ATTRIBUTE_VERSION, "1.3");
			w.appendAttribute("interface", "false");
			w.appendAttribute("authenticate", "true");
			w.appendAttribute("timeStamp", "true");
			w.appendAttribute("heartbeat", "true");
			w.appendCloseElement();
			w.appendCloseElement();
		}

		private void startHeartbeat(int ivalSec) {
			if (heartbeat != null)
				heartbeat.interrupt();
			heartbeat = new Thread(() -> {
				try {
					while (!socket.isClosed()) {
						Thread.sleep(ivalSec * 1000L);
						sendStatus(3);
					}
				}
				catch (Exception e) {
					// stopped
				}
			}, "DataBoxServer heartbeat");
			heartbeat.setDaemon(true);
			heartbeat.start();
		}

		/** Sends the signal's current value if this session subscribed it. */
		void push(String name) {
			boolean[] flags;
			synchronized (subscriptions) {
				flags = subscriptions.get(name);
			}
			DataObject dataObject = toDataObject(name);
			if (flags == null || dataObject == null)
				return;
			try {
				synchronized (writer) {
					DataObjectFactory.writeXML(writer, flags[1] ? dataObject : new DataObject(name), flags[0], 0, name);
				}
			}
			catch (IOException e) {
				close();
			}
		}

		private void sendStatus(int status) throws IOException {
			synchronized (writer) {
				writer.appendOpenElement(DravozoML.STATUS_ELEMENT);
				writer.appendOpenElement(StatusFactory.STATUS_CHILD_ELEMENT[status]);
				writer.appendCloseElement();
				writer.appendCloseElement();
			}
		}

		private void respond(String id, String status, String msg, Body body) throws IOException {
			synchronized (writer) {
				writer.appendOpenElement(DravozoML.RSP_ELEMENT);
				writer.appendAttribute(DravozoML.RSP_ATTRIBUTE_ID, id);
				writer.appendAttribute(DravozoML.RSP_ATTRIBUTE_STATUS, status);
				if (msg != null)
					writer.appendAttributeProtected(DravozoML.RSP_ATTRIBUTE_MSG, msg);
				if (body != null)
					body.write(writer);
				writer.appendCloseElement();
			}
		}

		void close() {
			sessions.remove(this);
			ticker.shutdownNow();
			if (heartbeat != null)
				heartbeat.interrupt();
			try {
				socket.close();
			}
			catch (IOException e) {
				// already closed
			}
		}
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> initial = new LinkedHashMap<>();
		String user = null;
		String password = null;
		for (int cnt = 1; cnt < args.length; cnt++) {
			if (args[cnt].startsWith("--auth=")) {
				String[] credentials = args[cnt].substring(7).split(":", 2);
				user = credentials[0];
				password = credentials.length > 1 ? credentials[1] : "";
			}
			else if (args[cnt].indexOf('=') > 0)
				initial.put(args[cnt].substring(0, args[cnt].indexOf('=')), args[cnt].substring(args[cnt].indexOf('=') + 1));
		}
		DataBoxServer server = new DataBoxServer(Integer.parseInt(args[0]), user, password, initial);
		System.out.println("Data box stand-in listening on 127.0.0.1:" + server.getPort() + " with " + initial);
		Thread.currentThread().join();
	}
}
