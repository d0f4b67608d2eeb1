package se.valranor.net;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;

import javax.crypto.Mac;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Posts signed forms to the score server and hands the XML reply to a Handler, element by
 * element.
 */
public class Backend {

	/**
	 * A form body, built in the order the fields are added.
	 */
	public static class Message {
		private final StringBuilder form = new StringBuilder();

		public Message put(String key, String value) {
			if (form.length() > 0) {
				form.append('&');
			}
			form.append(key).append('=').append(value);
			return this;
		}

		public Message putEncoded(String key, String value) {
			return put(key, URLEncoder.encode(value, StandardCharsets.UTF_8));
		}

		/**
		 * Adds the field signature: the hex HMAC-SHA1 of the form text so far.
		 */
		public Message sign(Key key) {
			try {
				Mac mac = Mac.getInstance("HmacSHA1");
				mac.init(key);
				byte[] digest = mac.doFinal(form.toString().getBytes(StandardCharsets.UTF_8));
				StringBuilder hex = new StringBuilder();
				for (byte b : digest) {
					hex.append(String.format("%02x", b & 0xff));
				}
				return put("signature", hex.toString());
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public String toString() {
			return form.toString();
		}
	}

	public interface Handler<T> {
		void begin();
		void process(String localName, Attributes attributes);
		T finish();
		T error(HttpResponse response);
		T exception(Exception exception);
	}

	/**
	 * POSTs the message as a form. On status 200 the reply is parsed and finish() returned;
	 * another status returns error(response), and any exception returns exception(e).
	 */
	public static <T> T runXML(URI uri, Message message, final Handler<T> handler) {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpPost post = new HttpPost(uri);
			StringEntity entity = new StringEntity(message.toString(), "UTF-8");
			entity.setContentType("application/x-www-form-urlencoded");
			post.setEntity(entity);
			HttpResponse response = client.execute(post);
			if (response.getStatusLine().getStatusCode() != 200) {
				return handler.error(response);
			}
			handler.begin();
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			InputStream content = response.getEntity().getContent();
			factory.newSAXParser().parse(content, new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName, String qName,
						Attributes attributes) {
					handler.process(localName, attributes);
				}
			});
			return handler.finish();
		} catch (Exception e) {
			return handler.exception(e);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
