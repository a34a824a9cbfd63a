/*
 * Stand-in for android.net.http.AndroidHttpClient, which is gone from the SDK. Only the members
 * ZalneviaHttpRequest calls are here, and they hand the work to Apache httpclient 4.5. Only the
 * "http" scheme is registered: building the default https socket factory would load
 * org.apache.http.conn.ssl classes, and under Robolectric the android-all jar's older copies of
 * those win over httpclient's and break it.
 */
package android.net.http;

import android.util.Log;

import java.io.IOException;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

public final class AndroidHttpClient {

	private final CloseableHttpClient mClient;

	private AndroidHttpClient(String userAgent) {
		// The platform client also registers https; this one has no https factory, so an https
		// request gets no connection.
		Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.build();
		mClient = HttpClients.custom()
				.setUserAgent(userAgent)
				.setConnectionManager(new BasicHttpClientConnectionManager(registry))
				.build();
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler) throws IOException {
		return mClient.execute(request, responseHandler);
	}

	public void close() {
		try {
			mClient.close();
		} catch (IOException e) {
			Log.w("AndroidHttpClient", "close failed", e);
		}
	}
}
