/*
 * Fetches a URL's body as bytes over HTTP or HTTPS, by GET or by form-encoded POST, and either
 * gunzips that body or returns it raw. Each of the four public methods holds a partial wake lock
 * and a Wi-Fi lock for the request, turns off keep-alive, and installs a fresh default TLS socket
 * factory. It then opens a connection with a 10 second connect timeout and throws
 * DidiomWebServiceException for any status other than 200. The two locks are shared static state,
 * built once when the class loads from a Context found through Lookup.
 */
package com.brivitix.network.webutils;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.zip.GZIPInputStream;

import javax.annotation.Nonnull;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.openide.util.Lookup;

@SuppressWarnings("deprecation")
public class HttpHelper {
	/**
	 * Resolved from the default Lookup when the class loads; used only by the static block below
	 * to reach the power and Wi-Fi services.
	 */
	@Nonnull
	private static final Context context = Lookup.getDefault().lookup(
			Context.class);
	/**
	 * Shared by every request method: acquired at the start of each call and released in its
	 * finally block.
	 */
	private static PowerManager.WakeLock wakeLock;
	private static WifiManager.WifiLock wifiLock;
	/**
	 * Connect timeout in milliseconds (10 seconds); no read timeout is set anywhere here.
	 */
	private final static int CONNECTIONTIMEOUT = 10000;

	static {
		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);

		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"Snap Music network communication");
		// With reference counting off, one release frees the lock however many acquire calls came
		// before it, so overlapping requests share a single hold.
		wakeLock.setReferenceCounted(false);

		WifiManager wman = ((WifiManager) context
				.getSystemService(Context.WIFI_SERVICE));

		wifiLock = wman.createWifiLock("Snap Music network communication");

		wifiLock.setReferenceCounted(false);
	}

	/**
	 * GET request whose 200 response body is expected to be gzip data; returns the decompressed
	 * bytes.
	 */
	public static byte[] getWebpageUnZipContent(String webUrl) throws Exception {
		HttpURLConnection conn = null;
		GZIPInputStream gzipIn = null;
		ByteArrayOutputStream bytesOut = null;
		try {
			// Keeps the CPU and Wi-Fi awake for the transfer; the finally block releases both
			// locks even when the request fails.
			wakeLock.acquire();
			wifiLock.acquire();

			// JVM-wide property: connections opened after this point are not kept alive for reuse.
			System.setProperty("http.keepAlive", "false");

			// Replaces the default HTTPS socket factory on every call, which affects every
			// HttpsURLConnection opened afterwards in the process.
			setSSLProperties();

			URL url = new URL(webUrl);
			// The prefix check is case-sensitive; both branches yield an HttpURLConnection, so the
			// rest of the method is the same for either scheme.
			if (webUrl.startsWith("https")) {
				conn = (HttpsURLConnection) url.openConnection();
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setConnectTimeout(CONNECTIONTIMEOUT);

			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				// A body that is not valid gzip makes GZIPInputStream throw an IOException, which
				// reaches the caller.
				gzipIn = new GZIPInputStream(conn.getInputStream());
				bytesOut = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				while (true) {
					int count = gzipIn.read(buffer, 0, 4096);
					if (count <= 0) {
						break;
					}
					bytesOut.write(buffer, 0, count);
				}
				return bytesOut.toByteArray();
			} else {
				// Any status other than 200, including other 2xx codes such as 204, lands here.
				// For example, 404 gives "HttpConnectionError : 404", which
				// DidiomWebServiceException.getMessage returns unchanged because it holds none of
				// that method's keywords.
				throw new DidiomWebServiceException("HttpConnectionError : "
						+ responseCode);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (gzipIn != null)
				try {
					gzipIn.close();
				} catch (Exception e2) {
					throw e2;
				}
			if (conn != null)
				try {
					conn.disconnect();
				} catch (Exception e2) {
					throw e2;
				}
			if (bytesOut != null)
				try {
					bytesOut.close();
				} catch (Exception e2) {
					throw e2;
				}
			// Release failures are swallowed, so they do not replace the method's result or its
			// exception.
			try {
				wakeLock.release();
				wifiLock.release();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Same as the GET variant, but first sends poststr as a UTF-8, form-encoded POST body, then
	 * reads the gzip response.
	 */
	public static byte[] getWebpageUnZipContent(String webUrl, String poststr)
			throws Exception {
		HttpURLConnection conn = null;
		GZIPInputStream gzipIn = null;
		ByteArrayOutputStream bytesOut = null;
		try {
			wakeLock.acquire();
			wifiLock.acquire();

			System.setProperty("http.keepAlive", "false");

			setSSLProperties();

			URL url = new URL(webUrl);
			if (webUrl.startsWith("https")) {
				conn = (HttpsURLConnection) url.openConnection();
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setConnectTimeout(CONNECTIONTIMEOUT);
			// Must be set before getOutputStream, which refuses to open an output stream
			// otherwise.
			conn.setDoOutput(true);
			conn.setRequestProperty("Accept-Charset", "UTF-8");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");

			conn.setRequestMethod("POST");
			OutputStream oStream = conn.getOutputStream();
			// poststr is sent as given, so callers must URL-encode the field names and values
			// themselves.
			oStream.write(poststr.getBytes("UTF-8"));
			oStream.flush();
			// Completes the request body and blocks until the status line arrives.
			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				gzipIn = new GZIPInputStream(conn.getInputStream());
				bytesOut = new ByteArrayOutputStream();

				byte[] buffer = new byte[4096];
				while (true) {
					int count = gzipIn.read(buffer, 0, buffer.length);
					if (count <= 0) {
						break;
					}
					bytesOut.write(buffer, 0, count);
				}
				return bytesOut.toByteArray();
			} else {
				throw new DidiomWebServiceException("HttpConnectionError : "
						+ responseCode);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (gzipIn != null)
				try {
					gzipIn.close();
				} catch (Exception e2) {
					throw e2;
				}
			if (conn != null)
				try {
					conn.disconnect();
				} catch (Exception e2) {
					throw e2;
				}
			if (bytesOut != null)
				try {
					bytesOut.close();
				} catch (Exception e2) {
					throw e2;
				}
			try {
				wakeLock.release();
				wifiLock.release();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * GET variant that returns the body bytes unchanged, without decompression.
	 */
	public static byte[] getWebpageNoZipContent(String webUrl) throws Exception {
		HttpURLConnection conn = null;
		DataInputStream dataIn = null;
		ByteArrayOutputStream bytesOut = null;
		try {
			wakeLock.acquire();
			wifiLock.acquire();
			System.setProperty("http.keepAlive", "false");

			setSSLProperties();

			URL url = new URL(webUrl);
			if (webUrl.startsWith("https")) {
				conn = (HttpsURLConnection) url.openConnection();
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setConnectTimeout(CONNECTIONTIMEOUT);

			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				dataIn = new DataInputStream(conn.getInputStream());
				// Returns -1 when the server sends no Content-Length; the body is then read in
				// 4096-byte chunks until the stream ends.
				int contentLength = conn.getContentLength();
				if (contentLength != -1) {
					byte[] body = new byte[contentLength];
					// readFully blocks until exactly contentLength bytes arrive and throws
					// EOFException if the stream ends first; a Content-Length of 0 yields an empty
					// array.
					dataIn.readFully(body);
					return body;
				}
				bytesOut = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				while (true) {
					int count = dataIn.read(buffer, 0, buffer.length);
					if (count <= 0) {
						break;
					}
					bytesOut.write(buffer, 0, count);
				}
				return bytesOut.toByteArray();
			} else {
				throw new DidiomWebServiceException("HttpConnectionError : "
						+ responseCode);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (dataIn != null)
				try {
					dataIn.close();
				} catch (Exception e2) {
					throw e2;
				}
			if (conn != null)
				try {
					conn.disconnect();
				} catch (Exception e2) {
					throw e2;
				}
			if (bytesOut != null)
				try {
					bytesOut.close();
				} catch (Exception e2) {
					throw e2;
				}
			try {
				wakeLock.release();
				wifiLock.release();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Builds a TLS context whose init gets null key and trust managers, so the platform defaults
	 * are used, plus a new SecureRandom. Its socket factory then becomes the process-wide HTTPS
	 * default.
	 */
	private static void setSSLProperties() throws NoSuchAlgorithmException,
			KeyManagementException {
		SSLContext sc;
		sc = SSLContext.getInstance("TLS");
		sc.init(null, null, new java.security.SecureRandom());
		HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}

	/**
	 * POST variant that returns the raw body; unlike the GET variant, a Content-Length of 0 takes
	 * the chunked path, which also yields an empty array.
	 */
	public static byte[] getWebpageNoZipContent(String webUrl, String postStr)
			throws Exception {
		HttpURLConnection conn = null;
		DataInputStream dataIn = null;
		ByteArrayOutputStream bytesOut = null;

		try {
			wakeLock.acquire();
			wifiLock.acquire();
			System.setProperty("http.keepAlive", "false");

			setSSLProperties();

			URL url = new URL(webUrl);
			if (webUrl.startsWith("https")) {
				conn = (HttpsURLConnection) url.openConnection();
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setConnectTimeout(CONNECTIONTIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Accept-Charset", "UTF-8");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");

			OutputStream oStream = conn.getOutputStream();
			oStream.write(postStr.getBytes("UTF-8"));
			oStream.flush();
			int responseCode = conn.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				dataIn = new DataInputStream(conn.getInputStream());
				int contentLength = conn.getContentLength();
				int remaining;
				if (contentLength > 0) {
					byte[] body = new byte[contentLength];
					int bytesRead = 0;
					int bytesOffset = bytesRead;
					remaining = contentLength - bytesRead;
					// Keep reading until the buffer is full or the stream ends.
					while ((bytesRead = dataIn.read(body, bytesOffset,
							remaining)) != contentLength && bytesRead > 0) {
						// Example: for Content-Length 100, a first read of 60 moves the offset to
						// 60 and remaining to 40. A read of 40 moves them to 100 and 0, and the
						// next read asks for 0 bytes and returns 0, ending the loop. A single read
						// that returns all 100 bytes ends it at once.
						bytesOffset = bytesRead + bytesOffset;
						remaining = contentLength - bytesOffset;
					}
					// A stream that ends before Content-Length bytes arrived fails, as readFully does.
					if (bytesRead < 0) {
						throw new EOFException("HttpConnectionError : body ends before Content-Length");
					}
					return body;
				}
				bytesOut = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				while (true) {
					// remaining is reused here as the number of bytes each chunk read returned.
					remaining = dataIn.read(buffer, 0, buffer.length);
					if (remaining <= 0) {
						break;
					}
					bytesOut.write(buffer, 0, remaining);
				}
				return bytesOut.toByteArray();
			} else {
				throw new DidiomWebServiceException("HttpConnectionError : "
						+ responseCode);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (dataIn != null)
				try {
					dataIn.close();
				} catch (Exception e2) {
					throw e2;
				}
			if (conn != null)
				try {
					conn.disconnect();
				} catch (Exception e2) {
					throw e2;
				}
			if (bytesOut != null)
				try {
					bytesOut.close();
				} catch (Exception e2) {
					throw e2;
				}
			try {
				wakeLock.release();
				wifiLock.release();
			} catch (Exception e) {
			}
		}
	}
}
