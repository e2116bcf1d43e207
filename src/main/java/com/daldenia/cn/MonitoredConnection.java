/*
 * Wraps an HttpURLConnection so callers use it as a normal connection while it records traffic,
 * status and errors for NetworkMonitor. Request setup and header calls are forwarded to the
 * delegate, and the input, error and output streams are wrapped with byte counters. open registers
 * a monitor event when the wrapper is built. Only disconnect reports that event, once, with the
 * status, last error and traffic seen through the wrapper up to then.
 */
package com.daldenia.cn;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** 包装 HttpURLConnection，把流量、状态码和错误交给 NetworkMonitor；对上层暴露同一个 HttpURLConnection，业务协议零感知。 */
final class MonitoredConnection extends HttpURLConnection {
    private final HttpURLConnection delegate;
    /**
     * Handle returned by requestStarted; requestFinished uses it to close the same entry.
     */
    private final long event;
    /**
     * Running totals of bytes written and read through the wrapped streams.
     */
    private final AtomicLong sent = new AtomicLong();
    private final AtomicLong received = new AtomicLong();
    /**
     * Stays -1 until getResponseCode succeeds and is reported as -1 if it never does.
     */
    private int status = -1;
    /**
     * An empty string means no failure so far. It holds the latest IOException text or an "HTTP
     * nnn" marker.
     */
    private String error = "";
    /**
     * Limits the report to one per connection, even though disconnect may be called repeatedly.
     */
    private boolean finished;

    private MonitoredConnection(HttpURLConnection delegate) {
        // super keeps the original URL in the inherited url field; disconnect compares it later to
        // spot redirects.
        super(delegate.getURL());
        this.delegate = delegate;
        this.event = NetworkMonitor.requestStarted(delegate.getURL().toExternalForm());
    }

    static HttpURLConnection open(URL url) throws IOException {
        // The cast needs an http or https URL; other schemes fail with ClassCastException before
        // any event is registered.
        return new MonitoredConnection((HttpURLConnection) url.openConnection());
    }

    /**
     * Records the message and returns the same exception, so call sites can write throw failed(e).
     */
    private IOException failed(IOException e) {
        error = e.toString();
        return e;
    }

    @Override public void connect() throws IOException {
        try { delegate.connect(); } catch (IOException e) { throw failed(e); }
    }

    @Override public int getResponseCode() throws IOException {
        try {
            status = delegate.getResponseCode();
            // A status of 400 or more marks the request as failed even without an exception; for
            // example, 404 becomes "HTTP 404".
            if (status >= 400) error = "HTTP " + status;
            return status;
        } catch (IOException e) { throw failed(e); }
    }

    @Override public String getResponseMessage() throws IOException {
        // getResponseCode runs first so the status is recorded even when the caller only reads the
        // message.
        try { getResponseCode(); return delegate.getResponseMessage(); } catch (IOException e) { throw failed(e); }
    }

    @Override public InputStream getInputStream() throws IOException {
        // getResponseCode runs first so the status is recorded when the caller only reads the
        // body.
        try { getResponseCode(); return input(delegate.getInputStream()); }
        catch (IOException e) { throw failed(e); }
    }

    private InputStream input(InputStream in) {
        // A null stream passes through unchanged, so callers' null checks still work.
        return in == null ? null : new FilterInputStream(in) {
            @Override public int read() throws IOException {
                try { int b = super.read(); if (b >= 0) received.incrementAndGet(); return b; }
                catch (IOException e) { throw failed(e); }
            }
            @Override public int read(byte[] b, int off, int len) throws IOException {
                // Only positive counts are added, because -1 marks the end of the stream.
                try { int n = in.read(b, off, len); if (n > 0) received.addAndGet(n); return n; }
                catch (IOException e) { throw failed(e); }
            }
            @Override public void close() throws IOException {
                try { super.close(); } catch (IOException e) { throw failed(e); }
            }
        };
    }

    /**
     * The error body is counted like the normal body, but the status is not fetched here.
     */
    @Override public InputStream getErrorStream() { return input(delegate.getErrorStream()); }

    @Override public OutputStream getOutputStream() throws IOException {
        try {
            OutputStream out = delegate.getOutputStream();
            return new FilterOutputStream(out) {
                @Override public void write(int b) throws IOException {
                    // Bytes are counted only after the write succeeds, so a failed write adds
                    // nothing.
                    try { out.write(b); sent.incrementAndGet(); } catch (IOException e) { throw failed(e); }
                }
                @Override public void write(byte[] b, int off, int len) throws IOException {
                    // FilterOutputStream's default block write goes byte by byte; overriding it
                    // forwards the whole block in one call.
                    try { out.write(b, off, len); sent.addAndGet(len); } catch (IOException e) { throw failed(e); }
                }
                @Override public void flush() throws IOException {
                    try { out.flush(); } catch (IOException e) { throw failed(e); }
                }
                @Override public void close() throws IOException {
                    // FilterOutputStream.close flushes through the overridden flush before closing
                    // out.
                    try { super.close(); } catch (IOException e) { throw failed(e); }
                }
            };
        } catch (IOException e) { throw failed(e); }
    }

    @Override public void disconnect() {
        // The delegate is disconnected on every call, but the report is sent only the first time.
        delegate.disconnect();
        if (finished) return;
        finished = true;
        // After redirects, getURL can differ from the original URL; when it does, the final
        // address is appended to the traffic line.
        String finalUrl = delegate.getURL().toExternalForm();
        String traffic = "上传 " + ChatApi.formatBytes(sent.get())
                + " · 下载 " + ChatApi.formatBytes(received.get());
        NetworkMonitor.requestFinished(event, status, error,
                traffic + (finalUrl.equals(url.toExternalForm()) ? "" : "\n最终地址：" + finalUrl));
    }

    @Override public boolean usingProxy() { return delegate.usingProxy(); }
    /**
     * Returns the delegate's URL, which can reflect a followed redirect, rather than the inherited
     * url field.
     */
    @Override public URL getURL() { return delegate.getURL(); }
    @Override public void setRequestMethod(String method) throws ProtocolException {
        delegate.setRequestMethod(method);
    }
    @Override public String getRequestMethod() { return delegate.getRequestMethod(); }
    @Override public void setRequestProperty(String key, String value) {
        delegate.setRequestProperty(key, value);
    }
    @Override public void addRequestProperty(String key, String value) {
        delegate.addRequestProperty(key, value);
    }
    @Override public String getRequestProperty(String key) { return delegate.getRequestProperty(key); }
    @Override public Map<String, List<String>> getRequestProperties() {
        return delegate.getRequestProperties();
    }
    @Override public String getHeaderField(String key) { return delegate.getHeaderField(key); }
    @Override public String getHeaderField(int index) { return delegate.getHeaderField(index); }
    @Override public String getHeaderFieldKey(int index) { return delegate.getHeaderFieldKey(index); }
    @Override public Map<String, List<String>> getHeaderFields() { return delegate.getHeaderFields(); }
    @Override public void setConnectTimeout(int timeoutMillis) { delegate.setConnectTimeout(timeoutMillis); }
    @Override public int getConnectTimeout() { return delegate.getConnectTimeout(); }
    @Override public void setReadTimeout(int timeoutMillis) { delegate.setReadTimeout(timeoutMillis); }
    @Override public int getReadTimeout() { return delegate.getReadTimeout(); }
    @Override public void setDoInput(boolean input) { delegate.setDoInput(input); }
    @Override public boolean getDoInput() { return delegate.getDoInput(); }
    @Override public void setDoOutput(boolean output) { delegate.setDoOutput(output); }
    @Override public boolean getDoOutput() { return delegate.getDoOutput(); }
    @Override public void setUseCaches(boolean caches) { delegate.setUseCaches(caches); }
    @Override public boolean getUseCaches() { return delegate.getUseCaches(); }
    @Override public void setInstanceFollowRedirects(boolean followRedirects) {
        delegate.setInstanceFollowRedirects(followRedirects);
    }
    @Override public boolean getInstanceFollowRedirects() { return delegate.getInstanceFollowRedirects(); }
    @Override public void setFixedLengthStreamingMode(int contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }
    @Override public void setFixedLengthStreamingMode(long contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }
    @Override public void setChunkedStreamingMode(int chunkLength) {
        delegate.setChunkedStreamingMode(chunkLength);
    }
}
