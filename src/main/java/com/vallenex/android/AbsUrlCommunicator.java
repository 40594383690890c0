/*
 * Sends GET, POST and PUT requests through HttpURLConnection and wraps the status code, a chosen
 * response stream and the still-open connection in an HttpResponse. Each request method opens the
 * connection, lets the subclass adjust it in setupConnection, applies the header map, writes any
 * body, reads the status, then picks a stream with getStream. On an IOException the connection is
 * disconnected before the exception leaves the method. Building any instance installs one shared
 * CompositeCookieManager as the process-wide CookieHandler, so every communicator shares cookies,
 * kept apart by URL scheme.
 */
package com.vallenex.android;

import com.vallenex.android.interfaces.Communicator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 
 * Communicator implementation to work with/support Android API
 * 
 * @see HttpURLConnection 
 */
public abstract class AbsUrlCommunicator implements Communicator {

	private static final String TAG = AbsUrlCommunicator.class.getSimpleName();

    /**
     * Cookie manager instance, shared among all the ItvFusion communicator
     * implementations.
     */
    private static final CookieHandler COOKIE_MANAGER;
    static {
        // Created once in a static initializer, so every instance installs the same handler and
        // the same cookie stores.
        COOKIE_MANAGER = new CompositeCookieManager();
    }

    protected AbsUrlCommunicator(){
        // Runs on each construction, so any default CookieHandler installed elsewhere in the
        // meantime is replaced again by the shared one.
        CookieHandler.setDefault(COOKIE_MANAGER);
    }

	/**
	 * Default GET implementation. It is HIGHLY recommended that subclasses provide better implementation
	 */
	@Override
	public final HttpResponse get(URL url, Map<String, String> headers) throws IOException{
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) url.openConnection();
	        // Called before the method and headers are set, so a header from the map replaces any
	        // same-named request property the subclass sets here.
	        setupConnection(connection);
			connection.setRequestMethod("GET");
			setHeaders(connection, headers);
			connection.connect();
			int resultCode = connection.getResponseCode();
			
			InputStream stream = null;
			try{
			    // A failure while picking the stream is swallowed, so the response still carries
			    // the status code but a null stream.
			    stream = getStream(resultCode, connection);
			} catch(Exception e){ 
				// DO NOTHING
			}

			// The connection is not disconnected on success, because the returned stream is read
			// from it.
			return new HttpResponse(resultCode, stream, connection);
		} catch(IOException f){
			if(connection != null){
				connection.disconnect();
			}
			throw f;
		}
	}
	
	/**
	 * Default POST implementation. It is HIGHLY recommended that subclasses provide better implementation
	 */
	@Override
	public final HttpResponse post(URL url, Map<String, String> headers, String body) throws IOException{
        HttpResponse result;
		HttpURLConnection connection = null;
		try{
			connection = (HttpURLConnection) url.openConnection();
	        setupConnection(connection);
			connection.setRequestMethod("POST");
			setHeaders(connection, headers);
	        connection.setDoOutput(true);
            connection.setDoInput(true);
	        // The fixed streaming length is the UTF-8 byte count, not the character count, so a
	        // body of "é" declares 2 bytes.
	        byte[] data = body.getBytes("UTF-8");
	        connection.setFixedLengthStreamingMode(data.length);
	        // Asks the server to close the connection after replying instead of keeping it alive
	        // for reuse.
	        connection.setRequestProperty("Connection","close");
	        
	        OutputStream os = connection.getOutputStream();
	        os.write(data);
	        os.flush();

			// Reading the status code after the body is flushed completes the request and waits
			// for the reply.
			int resultCode = connection.getResponseCode();
			
			InputStream stream = null;
			try{
			    stream = getStream(resultCode, connection);
			} catch(Exception e){ 
				// DO NOTHING
			}

			result = new HttpResponse(resultCode, stream, connection);
		} catch(IOException f) {
			if(connection != null){
				connection.disconnect();
			}
			String msg = f.getMessage();
            // Authentication failures surface only as an exception message, so map them to 401
			if(msg != null && msg.contains("authentication")){
				// The connection is already disconnected at this point, so this synthetic response
				// has neither a stream nor a connection.
				result = new HttpResponse(401, null, null);
			} else {
				throw f;
			}
		}
		return result;
	}

	/**
	 * Default PUT implementation. It is HIGHLY recommended that subclasses provide better implementation
	 */
	@Override
    public final HttpResponse put(URL url, Map<String, String> headers, String body) throws IOException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) url.openConnection();
	        setupConnection(connection);
			connection.setRequestMethod("PUT");
			setHeaders(connection, headers);
	        connection.setDoOutput(true);
            connection.setDoInput(true);
	        byte[] data = body.getBytes("UTF-8");
	        connection.setFixedLengthStreamingMode(data.length);
	        connection.setRequestProperty("Connection","close");

	        OutputStream os = connection.getOutputStream();
	        os.write(data);
	        os.flush();
			int resultCode = connection.getResponseCode();
			
			InputStream stream = null;
			try{
			    stream = getStream(resultCode, connection);
			} catch(Exception e){ 
				// DO NOTHING
			}
			
			return new HttpResponse(resultCode, stream, connection);
		} catch(IOException f){
			if(connection != null){
				connection.disconnect();
			}
			throw f;
		}
	}
	
	/**
	 * Utility method which applies headers from given map to provided connection object
	 */
	protected final void setHeaders(HttpURLConnection connection, Map<String, String> headers){
		// A null map adds no headers, and the request goes out with only the properties set so
		// far.
		if(headers != null){
			Set<String> keys = headers.keySet();
			for(String key : keys){
				connection.setRequestProperty(key, headers.get(key));
			}
		}
	}

    private InputStream getStream(int httpCode, HttpURLConnection connection) throws IOException {
        InputStream stream;
        // For 2xx and 3xx codes the normal input stream is tried first, with the error stream as a
        // fallback. For codes of 400 and above, such as 404, the error stream is tried first. The
        // error stream is null when there is no body, and the input stream then usually throws;
        // the callers swallow that exception.
        if(httpCode >= HttpURLConnection.HTTP_OK && httpCode < HttpURLConnection.HTTP_BAD_REQUEST){
            stream = connection.getInputStream();
            if(stream == null){
                stream = connection.getErrorStream();
            }
        } else {
            stream = connection.getErrorStream();
            if(stream == null){
                stream = connection.getInputStream();
            }
        }
        return stream;
    }

    /**
     * Called everytime new connection is established
     *
     * @param connection Connection to be set up
     */
    protected abstract void setupConnection(HttpURLConnection connection);

    /**
     * CookieManager that transparently delegates to two different
     * CookieManagers, one for https connections and one for non-SSL ones.
     */
    public static class CompositeCookieManager extends CookieHandler {
        private static final String TAG = "CompositeCookieManager";

        /**
         * Uses two separate managers, so cookies stored from an http response are never sent on an
         * https request, and cookies from https are never sent on http.
         */
        private final CookieManager https = new CookieManager();
        private final CookieManager nonHttps = new CookieManager();

        private CookieHandler getStore(URI uri) {
            String scheme = uri.getScheme();
            // Any scheme starting with "https" selects the secure store, and every other scheme,
            // such as "http", selects the other one.
            return scheme.startsWith("https") ? https : nonHttps;
        }

        @Override
        public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
            CookieHandler selected = getStore(uri);
            return selected.get(uri, requestHeaders);
        }

        @Override
        public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
            CookieHandler selected = getStore(uri);
            selected.put(uri, responseHeaders);
        }

        /**
         * Empties both stores. This method is not part of CookieHandler, so a caller needs the
         * concrete type to use it.
         */
        public void removeAllCookies() {
            https.getCookieStore().removeAll();
            nonHttps.getCookieStore().removeAll();
        }
    }
}
