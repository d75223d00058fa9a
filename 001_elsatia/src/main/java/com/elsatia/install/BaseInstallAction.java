/*
 * Shared HTTP and XML plumbing for the installer actions that talk to the platform. A caller opens
 * a request with processConnection and checks the response code itself. A 2xx body is then parsed
 * with parseResponse; a failed connection goes to processError, which turns the error body into a
 * message for the log and the user. logException gives every action the same form of error log
 * line. No method keeps state between calls, so one instance can make several requests in a row.
 */
package com.elsatia.install;

import com.elsatia.util.StreamUtil;
import com.install4j.api.Util;
import com.install4j.api.actions.AbstractInstallAction;
import com.install4j.api.actions.UninstallAction;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of every installer action: sends requests to the platform with a token's credentials and
 * shows the platform's error replies.
 */
public abstract class BaseInstallAction extends AbstractInstallAction implements UninstallAction {

	/**
	 * Opens a connection to the platform, authenticated with HTTP basic credentials made of the
	 * token id and secret (the sign-in passes the user name and password instead). A message is
	 * posted with the given content type; a null message makes a GET.
	 *
	 * @return the connection, with the request sent; the caller reads the response code.
	 */
	protected HttpURLConnection processConnection(String url, String tokenId, String tokenSecret, String message, String contentType) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// The id and secret are joined by a colon and Base64-encoded from UTF-8 bytes, the basic
		// scheme's form; for example id u and secret p send Basic dTpw.
		String credentials = tokenId + ":" + tokenSecret;
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));
		// Writing the body sends the request here; for a GET nothing goes out until the caller
		// first asks for the response code or a stream.
		if (message != null) {
			// The body is encoded with the same charset the Content-Type header announces.
			byte[] body = message.getBytes("UTF-8");
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
			OutputStream outputStream = connection.getOutputStream();
			try {
				outputStream.write(body);
				outputStream.flush();
			} finally {
				outputStream.close();
			}
		}
		return connection;
	}

	/**
	 * Reads the error reply of a request that did not succeed and shows it to the user. The platform
	 * answers errors with a UserMessage element holding the text; any other reply is shown as it
	 * is, and an empty one as the HTTP status.
	 */
	protected void processError(HttpURLConnection connection) throws IOException {
		// This default, e.g. "The platform answered 404 Not Found.", is what the user sees when
		// the error body is absent or blank.
		String message = String.format("The platform answered %d %s.", connection.getResponseCode(), connection.getResponseMessage());
		// getErrorStream returns null when the server sent no body, which keeps the status text.
		InputStream errorStream = connection.getErrorStream();
		if (errorStream != null) {
			String reply;
			try {
				reply = StreamUtil.toString(errorStream, "UTF-8").trim();
			} finally {
				errorStream.close();
			}
			if (reply.length() > 0) {
				message = reply;
				// The trimmed reply has already replaced the status text, so a body that is not
				// XML, or XML with another root, is shown verbatim; only a UserMessage root is
				// narrowed to its text content.
				try {
					Element root = parseResponse(new ByteArrayInputStream(reply.getBytes("UTF-8"))).getDocumentElement();
					if (root.getNodeName().equals("UserMessage")) {
						message = root.getTextContent();
					}
				} catch (Exception e) {
					// not XML: the reply is shown as text
				}
			}
		}
		Util.logInfo(this, message);
		Util.showErrorMessage(message);
	}

	/**
	 * Parses a platform reply; the reply is not trusted to resolve external entities.
	 */
	protected Document parseResponse(InputStream is) throws Exception {
		// A new factory is made per call; setFeature throws ParserConfigurationException if the
		// JAXP implementation does not know a feature, and that propagates to the caller's catch.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder parser = factory.newDocumentBuilder();
		return parser.parse(is);
	}

	/**
	 * Writes the exception to the installer log, naming the action it came from.
	 */
	protected void logException(Object source, Exception exception) {
		// The log line is the action's class name followed by the exception's toString, e.g.
		// com.elsatia.install.ContainerDownloadAction: java.io.IOException: ...; the exception
		// itself is passed along for its stack trace.
		Util.logError(exception, source.getClass().getName() + ": " + exception);
	}

}
