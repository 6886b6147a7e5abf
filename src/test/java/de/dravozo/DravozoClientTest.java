/*
 * Runs a DravozoClient over loopback socket streams against a DataBoxServer that holds user
 * "driver", password "secret" and two signals. connect passes capabilities, connection errors and
 * data through listeners into one shared queue, which the tests poll with timeouts. clientJobs
 * covers login, directory listing, reading, subscribing, a function call and unsubscribing.
 * authenticationAndLostConnection checks the error codes and the error reported after the server
 * closes. tearDown shuts the client down, so every test must call connect first.
 */
package de.dravozo;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.databox.DataBoxServer;

/** The client jobs as CargateHandler runs them: a DravozoClient over a socket's streams. */
public class DravozoClientTest {
	private DataBoxServer box;
	private DravozoClient client;
	/**
	 * Capabilities, exceptions and DataObjects all arrive in this one queue, so each poll casts to
	 * the kind it expects next.
	 */
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

	@Before
	public void setUp() throws Exception {
		Map<String, String> signals = new LinkedHashMap<>();
		signals.put("speed", "120");
		signals.put("rpm", "3000");
		// The client socket later connects to whatever box.getPort() reports.
		box = new DataBoxServer(0, "driver", "secret", signals);
	}

	@After
	public void tearDown() throws Exception {
		client.shutdown();
		box.close();
	}

	private void connect(boolean sha256) throws Exception {
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), box.getPort());
		ConnectionConfiguration config = new ConnectionConfiguration(socket.getInputStream(), socket.getOutputStream());
		config.setForceStrictXML(false);
		// clientJobs logs in with the flag off and authenticationAndLostConnection with it on.
		config.setForceAuthenticateUsingSHA256(sha256);
		client = new DravozoClient(config);
		client.addConnectionListener(new ConnectionAdapter() {
			public void onConnectionSuccessful(Capabilities capabilities) { events.add(capabilities); }
			public void onConnectionClosedOnError(Exception e) { events.add(e); }
		});
		client.addDataListener(events::add);
		client.connect();
		assertTrue(client.isConnected());
		// The first event must be Capabilities within 5 seconds. poll returns null on timeout,
		// which would fail here with a NullPointerException.
		assertEquals(3, ((Capabilities) events.poll(5, TimeUnit.SECONDS)).getProtocolMinorVersion());
	}

	private DataObject nextData() throws InterruptedException {
		// Yields null after 5 seconds with no event. An exception event instead fails the cast.
		return (DataObject) events.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void clientJobs() throws Exception {
		connect(false);
		client.authenticate("driver", "secret");
		client.alive();

		UrlList dir = client.getDir("*");
		// Three entries come back for two signals. The test fixes speed first with type 1 and the
		// third entry with type 0.
		assertEquals(3, dir.size());
		assertEquals("speed", dir.getElement(0).getName());
		assertEquals(1, dir.getElement(0).getType());
		assertEquals(0, dir.getElement(2).getType());
		assertEquals(1, client.getDir("*", 1, 1).size());

		assertEquals(120.0, client.getObject("speed").getElement("speed").getValueAsDouble(), 0);

		client.subscribeObject("rpm", 0);
		// Subscribing delivers the current value 3000 before any change, and box.set then pushes
		// 3500.
		assertEquals(3000.0, nextData().getElement(0).getValueAsDouble(), 0);
		box.set("rpm", "3500");
		assertEquals(3500.0, nextData().getElement(0).getValueAsDouble(), 0);

		DataObject parameter = new DataObject();
		parameter.addElement(new DataElement("rpm", 4000.0, 0));
		DataObject result = client.callFunction(DataBoxServer.SET_FUNCTION, parameter);
		assertEquals(4000.0, result.getElement("rpm").getValueAsDouble(), 0);
		// Setting rpm through the function both returns the new value and reaches the subscriber.
		assertEquals(4000.0, nextData().getElement(0).getValueAsDouble(), 0);

		client.unsubscribeObject("rpm");
		box.set("rpm", "5000");
		// After unsubscribing, a change must produce no event within one second.
		assertNull(events.poll(1, TimeUnit.SECONDS));
		client.disconnect();
		assertFalse(client.isConnected());
	}

	@Test
	public void authenticationAndLostConnection() throws Exception {
		connect(true);
		try {
			client.authenticate("driver", "wrong");
			fail();
		} catch (DravozoException e) {
			assertEquals(DravozoConstants.STATUS_AUTHENTICATIONFAILED, e.getErrorCode());
		}
		// After the failed login, a read is refused with STATUS_ACCESSVIOLATION.
		try {
			client.getObject("speed");
			fail();
		} catch (DravozoException e) {
			assertEquals(DravozoConstants.STATUS_ACCESSVIOLATION, e.getErrorCode());
		}
		client.authenticate("driver", "secret");
		try {
			client.getObject("nothing");
			fail();
		} catch (DravozoException e) {
			assertEquals(DravozoConstants.STATUS_NOMATCHINGURL, e.getErrorCode());
		}

		box.close();
		// Closing the server must reach onConnectionClosedOnError, which queues the exception.
		// tearDown then closes the box a second time.
		assertTrue(events.poll(5, TimeUnit.SECONDS) instanceof Exception);
		assertFalse(client.isConnected());
	}
}
