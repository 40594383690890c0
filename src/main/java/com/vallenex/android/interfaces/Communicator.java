/*
 * Declares GET, POST and PUT requests that each return an HttpResponse holding the status code,
 * the response stream and the connection that produced it. The caller owns that response: calling
 * read once drains the stream into a cached string and then closes it, and a response that is
 * never read must be closed by the caller to release the stream and disconnect.
 */
package com.vallenex.android.interfaces;

import com.vallenex.android.utils.ItvLog;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Abstraction over HTTP requests made through {@link HttpURLConnection}
  */
public interface Communicator {

    HttpResponse get(URL url, Map<String,String> headers) throws IOException;

    HttpResponse post(URL url, Map<String,String> headers, String body) throws IOException;

    HttpResponse put(URL url, Map<String,String> headers, String body) throws IOException;

    class HttpResponse implements Closeable {
        public final int code;
        public final InputStream stream;
        private String body = null;
        private final HttpURLConnection connection;
        private boolean closed = false;

        public HttpResponse(int code, InputStream response, HttpURLConnection connection){
            this.code = code;
            this.stream = response;
            this.connection = connection;
        }

        /**
         * On the first call, drains the stream in chunks of up to 1024 chars using the platform
         * default charset and caches the text; later calls return the cache. A null stream or a
         * read error leaves the empty string.
         */
        public String read(){
            if (body == null){
                body = "";
                if (stream != null) {
                    try {
                        char[] temp = new char[1024];
                        StringBuilder builder = new StringBuilder();
                        InputStreamReader reader = new InputStreamReader(stream);
                        int n = reader.read(temp, 0, temp.length);
                        // The reader blocks until at least one char is available, so only the end
                        // of the stream (-1) stops this loop.
                        while (n > 0) {
                            builder.append(temp, 0, n);
                            n = reader.read(temp, 0, temp.length);
                        }

                        body = builder.toString();
                    } catch (IOException e) {
                        ItvLog.w(this.getClass().getSimpleName(), e.toString());
                    }finally {
                        // Runs whether or not reading failed, so every read releases the stream
                        // and connection; a close failure is only logged.
                        try{close();}catch (IOException e){ItvLog.w(this.getClass().getSimpleName(), "closing response failed " + e.toString());}
                    }
                }
            }

            return body;
        }

        /**
         * The body is null until read has run, so before that this prints "null" after the code.
         */
        @Override
        public String toString() {
            return "" + code + " :: " + body;
        }

        @Override
        public final void close() throws IOException {
            closed = true;
            IOException e = null;
            try{
                if (stream!=null){
                    stream.close();
                }
            }catch (IOException ex){
                e = ex;
            }

            if (connection!=null){
                connection.disconnect();
            }

            if (e!=null){
                throw e;
            }
        }

    }
}
