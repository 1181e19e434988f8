package com.ti.et.phoenix.license.utils;

import com.ti.et.phoenix.license.errors.LicenseErrorAction;
import com.ti.et.phoenix.license.errors.LicenseErrorCode;
import com.ti.et.phoenix.license.exceptions.TILicenseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Calls to the license server through HttpURLConnection, so the proxy settings apply
 */
public final class TIHttp {

	private TIHttp() {
	}

	/**
	 * Encodes name, value, name, value... as a form or query
	 */
	public static String form(String... pairs) {
		// Pairs must come in an even count, or pairs[i + 1] throws. Names are written as given,
		// and only values are encoded. For example, form("a", "x y", "b", null) gives "a=x+y&b=".
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			form.append((i == 0) ? "" : "&").append(pairs[i]).append('=')
					.append(URLEncoder.encode(Objects.toString(pairs[i + 1], ""), StandardCharsets.UTF_8));
		}
		return form.toString();
	}

	/**
	 * Reads one value of a form or query
	 * 
	 * @return the decoded value, or null when the name is missing
	 */
	public static String formValue(String form, String name) {
		// A null form is read as empty and gives null. The first pair whose raw name matches wins.
		for (String pair : Objects.toString(form, "").split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	/**
	 * Posts the form, or GETs without one, with the bearer token if any
	 * 
	 * @return the body of the 200 answer
	 * @throws TILicenseException refusedCode on a 4xx answer, else TI_NETWORKFAILURE
	 */
	public static String request(String url, String bearer, String form, LicenseErrorCode refusedCode)
			throws TILicenseException {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			if (bearer != null) {
				connection.setRequestProperty("Authorization", "Bearer " + bearer);
			}
			if (form != null) {
				// setDoOutput turns the request into a POST.
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(form.getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = connection.getResponseCode();
			String answer = "";
			// A non-200 body comes from getErrorStream, which may be null; answer then stays "".
			try (InputStream in = (status == HttpURLConnection.HTTP_OK) ? connection.getInputStream()
					: connection.getErrorStream()) {
				if (in != null) {
					answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
			if (status == HttpURLConnection.HTTP_OK) {
				return answer;
			}
			// A proxy asking for credentials is no answer of the license server
			if ((status >= 400) && (status < 500) && (status != HttpURLConnection.HTTP_PROXY_AUTH)) {
				// Only a refused authorization asks for sign-out; every other refusal closes.
				throw new TILicenseException(refusedCode, "Refused (HTTP " + status + "): " + answer,
						(refusedCode == LicenseErrorCode.TI_AUTHORIZATIONREFUSED) ? LicenseErrorAction.SIGNOUT_ACTION
								: LicenseErrorAction.CLOSE_ACTION);
			}
			// Caught just below, so 3xx, 407 and 5xx all become TI_NETWORKFAILURE with the status
			// in the message.
			throw new IOException("HTTP " + status + " " + answer);
		} catch (IOException e) {
			throw new TILicenseException(LicenseErrorCode.TI_NETWORKFAILURE, "No answer: " + e.getMessage(),
					LicenseErrorAction.CLOSE_ACTION);
		}
	}
}
