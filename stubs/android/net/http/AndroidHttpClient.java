/*
 * Stand-in for Android's legacy android.net.http.AndroidHttpClient, which android-all 15 no
 * longer holds. The work is handed on to Apache HttpClient 4.5, whose system client honours the
 * JVM's http.proxyHost and http.proxyPort.
 */
package android.net.http;

import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient extends SystemDefaultHttpClient {

    public static AndroidHttpClient newInstance(String userAgent) {
        AndroidHttpClient client = new AndroidHttpClient();
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
        return client;
    }
}
