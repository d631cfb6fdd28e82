/*
 * Sends a multipart/form-data request. The constructor opens the connection and its output stream,
 * addField and addFile each write one part, and finish writes the closing boundary, reads the
 * reply and disconnects. Calls must come in that order, and finish only once, since it closes the
 * writer. The result is a Bundle with the HTTP status under code and the reply body under
 * response.
 */
package com.velvovik.library.util;

import android.os.Bundle;

import com.velvovik.library.net.HttpUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class MultipartUploader {
	private PrintWriter writer;
	private HttpURLConnection connection;
	private String charset;
	private final String boundary;
	private OutputStream outputStream;

	public MultipartUploader(String requestURL, String charset) throws IOException {
		this.charset = charset;
		// The boundary comes from the current time in milliseconds and separates every part.
		boundary = "===" + System.currentTimeMillis() + "===";

		URL url = new URL(requestURL);
		connection = (HttpURLConnection) url.openConnection();
		connection.setUseCaches(false);
		// Turning on output makes HttpURLConnection send a POST.
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		connection.setRequestProperty("User-Agent", HttpUtils.userAgent);
		outputStream = connection.getOutputStream();
		// The writer autoflushes only on println, so every method that uses append flushes by
		// hand.
		writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
	}

	public void addField(String name, String value) {
		writer.append("--" + boundary).append("\r\n");
		writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append("\r\n");
		writer.append("Content-Type: text/plain; charset=" + charset).append("\r\n");
		writer.append("\r\n");
		writer.append(value).append("\r\n");
		writer.flush();
	}

	public void addFile(String fieldName, InputStream inputStream, String fileName) throws IOException {
		writer.append("--" + boundary).append("\r\n");
		writer.append(
				"Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"")
				.append("\r\n");
		writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append("\r\n");
		writer.append("Content-Transfer-Encoding: binary").append("\r\n");
		writer.append("\r\n");
		// The headers must be flushed through the writer before the file bytes go straight to
		// outputStream, or they would land after the data.
		writer.flush();

		byte[] buffer = new byte[4096];
		int bytesRead = -1;
		while ((bytesRead = inputStream.read(buffer)) != -1) {
			outputStream.write(buffer, 0, bytesRead);
		}
		outputStream.flush();
		// The caller's stream is closed here once it has been copied.
		inputStream.close();

		writer.append("\r\n");
		writer.flush();
	}

	public Bundle finish() {
		List<String> responseString = new ArrayList<String>();
		writer.append("--" + boundary + "--").append("\r\n");
		writer.close();
		int httpCode = 0;
		try {
			try {
				httpCode = connection.getResponseCode();
				// For a status of 400 or more getInputStream throws, and the body is then read
				// from the error stream instead; e.g. a 500 reply returns code 500 with the error
				// page text.
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String line = null;
				while ((line = reader.readLine()) != null) {
					responseString.add(line);
				}
				reader.close();
			} catch (IOException ex) {
				try {
					httpCode = connection.getResponseCode();
					InputStream errorStream = connection.getErrorStream();
					if (errorStream != null) {
						BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
						String line = null;
						while ((line = reader.readLine()) != null) {
							responseString.add(line);
						}
						reader.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} finally {
			connection.disconnect();
		}

		// Lines are joined without separators; httpCode stays 0 if no status could be read.
		String response = "";
		for (String tmp : responseString) {
			response += tmp;
		}

		Bundle bundle = new Bundle();
		bundle.putInt("code", httpCode);
		bundle.putString("response", response);

		return bundle;
	}
}
