/*
 * Turns form fields and files into one multipart/form-data body held in memory, then sends it in a
 * single request and reads the answer back as text. A caller builds the utility, adds parts in the
 * order the server should see them, may set headers at any point, and calls finish once. finish
 * appends the closing boundary, so any part written after it falls outside the request.
 */
package fr.bramerel.id.idpro.webservices;

import android.content.Context;

import fr.bramerel.id.idpro.utils.APAppPreferences;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a multipart/form-data request and sends it over HttpURLConnection in finish(). Fields
 * and files are buffered until then, so headers may be added in any order. The JWT is sent as
 * "Authorization: Bearer ..." like the other calls; addHeaderField replaces a header of the same
 * name.
 */
public class APWebServicesMultipartUtility {

	/**
	 * Every part header line, and the blank line that ends a part's headers, must end in CRLF for
	 * the server to split the body.
	 */
	private static final String LINE_FEED = "\r\n";
	private final String boundary;
	private final String requestURL;
	private final String charset;
	private final String method;
	/**
	 * Insertion order is kept, and a later put under the same name replaces the earlier value,
	 * which is how addHeaderField can override Authorization.
	 */
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	/**
	 * The whole body stays in memory until finish, so each file part costs its full size in
	 * memory.
	 */
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();

	public APWebServicesMultipartUtility(String requestURL, String charset, String method, Context context) {
		this.requestURL = requestURL;
		this.charset = charset;
		this.method = method;
		// The boundary is "===", the current time in milliseconds, then "===". The server splits
		// the body on it, so it must not occur inside any value or file.
		this.boundary = "===" + System.currentTimeMillis() + "===";
		APAppPreferences lPref = new APAppPreferences(context);
		headers.put("Authorization", "Bearer " + lPref.jwt());
	}

	/**
	 * Names and values are written as given, with no escaping of quotes or CRLF.
	 */
	public void addFormField(String name, String value) throws IOException {
		write("--" + boundary + LINE_FEED);
		write("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED);
		write("Content-Type: text/plain; charset=" + charset + LINE_FEED);
		write(LINE_FEED);
		write(value + LINE_FEED);
	}

	public void addFilePart(String fieldName, File uploadFile) throws IOException {
		String fileName = uploadFile.getName();
		write("--" + boundary + LINE_FEED);
		write("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"" + LINE_FEED);
		// The type is guessed from the file name's extension alone, e.g. photo.jpg gives
		// image/jpeg.
		write("Content-Type: " + URLConnection.guessContentTypeFromName(fileName) + LINE_FEED);
		write("Content-Transfer-Encoding: binary" + LINE_FEED);
		write(LINE_FEED);
		// The file's raw bytes go straight into the body in 4096-byte chunks, bypassing the
		// charset encoding used by write.
		FileInputStream inputStream = new FileInputStream(uploadFile);
		byte[] buffer = new byte[4096];
		int bytesRead;
		while ((bytesRead = inputStream.read(buffer)) != -1) {
			body.write(buffer, 0, bytesRead);
		}
		inputStream.close();
		// The CRLF after the file content ends the part before the next boundary line.
		write(LINE_FEED);
	}

	public void addHeaderField(String name, String value) {
		headers.put(name, value);
	}

	/**
	 * Sends the request and returns the body of the answer, whatever its status (the error body
	 * for 4xx/5xx), or null when the server sent none. A failure to connect throws IOException.
	 */
	public String finish() throws IOException {
		// The closing boundary carries two trailing dashes; the server ignores anything after it.
		write("--" + boundary + "--" + LINE_FEED);

		HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
		conn.setReadTimeout(120000);
		conn.setConnectTimeout(120000);
		conn.setRequestMethod(method);
		conn.setUseCaches(false);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		// This uses the same boundary as the body. Caller headers are applied afterwards, so a
		// caller's Content-Type would replace this one.
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		conn.setRequestProperty("Accept", "application/json");
		for (Map.Entry<String, String> header : headers.entrySet()) {
			conn.setRequestProperty(header.getKey(), header.getValue());
		}

		// Opening the output stream commits the request line and headers, so every request
		// property must already be set by this point.
		OutputStream os = conn.getOutputStream();
		body.writeTo(os);
		os.flush();
		os.close();

		int responseCode = conn.getResponseCode();
		System.out.println("LOGCLEM [multipart] responseCode=" + responseCode);
		// For any status of 400 and above, getInputStream throws, so the error stream is read
		// instead. The error stream may be null, hence the check.
		InputStream in = (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) ? conn.getInputStream() : conn.getErrorStream();
		String response = null;
		if (in != null) {
			StringBuilder builder = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
			String line;
			while ((line = reader.readLine()) != null) {
				// readLine drops the line breaks, so a multi-line answer comes back joined with no
				// separator.
				builder.append(line);
			}
			reader.close();
			response = builder.toString();
		}
		conn.disconnect();
		return response;
	}

	/**
	 * The text is encoded in the same charset that the field headers announce.
	 */
	private void write(String text) throws IOException {
		body.write(text.getBytes(charset));
	}
}
