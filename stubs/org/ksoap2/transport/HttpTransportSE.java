// Replacement of ksoap2's HttpTransportSE (not served here), written from WebServiceUtils' calls: posts a SOAP 1.1 envelope over HttpURLConnection and reads the reply into it.
package org.ksoap2.transport;

import android.util.Xml;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {

	protected static final int TimeoutMillis = 20000;

	protected final String url;
	/** When set, the last request and reply are kept in requestDump and responseDump. */
	public boolean debug;
	public String requestDump;
	public String responseDump;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
		ByteArrayOutputStream requestBytes = new ByteArrayOutputStream();
		XmlSerializer xml = Xml.newSerializer();
		xml.setOutput(requestBytes, "UTF-8");
		envelope.write(xml);
		xml.flush();
		byte[] request = requestBytes.toByteArray();
		if (debug) {
			requestDump = new String(request, "UTF-8");
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TimeoutMillis);
			connection.setReadTimeout(TimeoutMillis);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			connection.setFixedLengthStreamingMode(request.length);
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();

			int status = connection.getResponseCode();
			// A SOAP 1.1 fault comes with status 500 and an envelope in the error stream.
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			if (in == null) {
				throw new IOException("HTTP " + status);
			}
			byte[] reply = ReadAll(in);
			if (debug) {
				responseDump = new String(reply, "UTF-8");
			}
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new ByteArrayInputStream(reply), null);
			try {
				envelope.parse(parser);
			} catch (XmlPullParserException e) {
				if (status >= 400) {
					throw new IOException("HTTP " + status);
				}
				throw e;
			}
		} finally {
			connection.disconnect();
		}
	}

	protected static byte[] ReadAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}
}
