/*
 * Checks Backend through ScoreSubmitter against a JDK HttpServer on the loopback address, which
 * records the request body and answers with the status and reply each test sets. The static
 * PinballConfig key and URIs point at that server from setUp and are put back in tearDown.
 */
package se.valranor.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.Key;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.valranor.config.PinballConfig;
import se.valranor.pinball.lib.ScoreSubmitter;

/**
 * The signed form and the reply branches, against a server that answers what each test sets.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
	private HttpServer server;
	private int status = 200;
	private String reply = "";
	private String received;
	/**
	 * JUnit builds the test instance before setUp runs, so these keep the config's values from
	 * before a test changes them.
	 */
	private final Key key = PinballConfig.nenaSigKey;
	private final URI toplistUri = PinballConfig.nena_toplist_uri;
	private final URI submitUri = PinballConfig.nena_submit_uri;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, read back through getAddress to build the URI.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		URI uri = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/");
		PinballConfig.nena_toplist_uri = uri;
		PinballConfig.nena_submit_uri = uri;
	}

	@After
	public void tearDown() {
		server.stop(0);
		PinballConfig.nenaSigKey = key;
		PinballConfig.nena_toplist_uri = toplistUri;
		PinballConfig.nena_submit_uri = submitUri;
	}

	@Test
	public void submitSendsTheEncodedNameAndItsSignature() throws Exception {
		PinballConfig.nenaSigKey = new SecretKeySpec(new byte[] { 7, 8, 9 }, "HMAC-SHA1");
		reply = "<submitted identifier=\"7\"/>";
		ScoreSubmitter.SubmitResult result = new ScoreSubmitter("xmas", "android")
				.submit(null, "Jöns Jul", "42");
		assertEquals(Integer.valueOf(7), result.identifier);

		// The expected body: fields in the order they are added, the name URL-encoded as UTF-8 (ö
		// as %C3%B6, the space as +), then the HMAC-SHA1 of that text as lowercase hex, computed
		// here on its own.
		String text = "score=42&name=J%C3%B6ns+Jul&game=xmas&client=android";
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(new byte[] { 7, 8, 9 }, "HmacSHA1"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b & 0xff));
		}
		assertEquals(text + "&signature=" + hex, received);
	}

	private ScoreSubmitter.Toplist toplist() {
		return new ScoreSubmitter("xmas", "android").toplist(null);
	}

	@Test
	public void toplistRepliesThatFail() {
		// This reply is expected to fail, with maxSize -1 and an error text naming
		// NumberFormatException.
		reply = "<toplist><entry name=\"a\" score=\"1\" identifier=\"1\"/></toplist>";
		ScoreSubmitter.Toplist noSize = toplist();
		assertEquals(-1, noSize.maxSize);
		assertTrue(noSize.error, noSize.error.contains("NumberFormatException"));

		// An unknown root element gives the fixed error text <server error>.
		reply = "<invalid/>";
		ScoreSubmitter.Toplist invalid = toplist();
		assertEquals(-1, invalid.maxSize);
		assertEquals("<server error>", invalid.error);

		// A status other than 200 takes runXML's error branch, whose error text is the status
		// line.
		status = 500;
		assertEquals("HTTP/1.1 500 Internal Server Error", toplist().error);
	}
}
