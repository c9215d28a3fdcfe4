package com.draratro.drbd.android.http;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.HttpHost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.CoreConnectionPNames;

import com.draratro.drbd.android.http.ssl.socket.HttpsSocketFactory;

/**
 * A customized HttpClient.
 */
public final class ConfigurableHttpClient extends DefaultHttpClient {
    /**
     * InputStream for keystore
     */
    InputStream keyStream = null;

    /**
     * Default Constructor
     */
    public ConfigurableHttpClient() {
        super();
        addInterceptors(this);
    }

    /**
     * Set the specified keyStream's certificate for SSL HTTPS connection
     * @param keyStream BKS File InputStream
     */
    public ConfigurableHttpClient(InputStream keyStream) {
        super();
        this.keyStream = keyStream;
        addInterceptors(this);
    }

    /**
     * Specify the maximum wait time in milliseconds for the server to respond to the connection
     * request and to begin sending data.
     * 
     * @param msec Timeout period in milliseconds
     */
    public void setTimeout(long msec) {
        // msec is narrowed to int, so values beyond the int range do not keep their meaning. The
        // same value serves as both the connect timeout and the read timeout.
        getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, Integer.valueOf((int) msec));
        getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, Integer.valueOf((int) msec));
    }

    /**
     * Specify a proxy server.
     * 
     * @param proxyHost A proxy host name.
     * @param proxyPort A proxy port number.
     */
    public void setProxy(String proxyHost, int proxyPort) {
        HttpHost httpHost = new HttpHost(proxyHost, proxyPort);
        getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, httpHost);
    }

    /**
     * Always closes keyStream, even when loading fails. Any failure here becomes an
     * AssertionError, not a checked exception.
     */
    private HttpsSocketFactory createSslSocketFactory() {
        KeyStore keyStore;

        // Falls back to the platform's default keystore type when BKS is unavailable
        try {
            // A null result is routed to the fallback type.
            keyStore = KeyStore.getInstance("BKS");
            if (keyStore == null)
                throw new Exception();
        } catch (Exception e) {
            try {
                keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            } catch (Exception e1) {
                // Should Not Happen
                e1.printStackTrace();
                throw new AssertionError(e1);
            }
        }

        try {
            try {
                if (keyStream != null) {
                    keyStore.load(keyStream, "KEYSTORE_PASSWORD".toCharArray());
                }
            } finally {
                if (keyStream != null) {
                    keyStream.close();
                }
            }
            return new HttpsSocketFactory(keyStore);
        } catch (Exception e) {
            //Should Not Happen
            e.printStackTrace();
            throw new AssertionError(e);
        }
    }

    /**
     * The connection manager is built on first use, after a constructor has set keyStream, so the
     * https scheme sees the stream. SingleClientConnManager keeps one connection at a time.
     */
    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

        // Without a key stream the shared default factory is used; otherwise a factory is built
        // from the stream, which consumes and closes it.
        registry.register(new Scheme("https", keyStream == null
                ? HttpsSocketFactory.getSocketFactory() : createSslSocketFactory(), 443));

        return new SingleClientConnManager(getParams(), registry);
    }
    /**
     * Shared by both constructors, so every instance gets the same request and response
     * interceptors.
     */
    private static void addInterceptors(DefaultHttpClient httpClient) {
        httpClient.addRequestInterceptor(new RequestInterceptor());
        httpClient.addResponseInterceptor(new ResponseInterceptor());
    }
}
