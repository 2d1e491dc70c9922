/*
 * Serves HTTP/1.1 over a plain ServerSocket. start binds the port and runs an acceptor thread that
 * gives each accepted socket its own thread running handle. handle reads the request line, the
 * headers (lower-cased) and a body sized by Content-Length, and wraps them in a Session for the
 * subclass's serve. It then writes the returned Response and repeats while keep-alive holds. The
 * set of open sockets is shared between the connection threads and stop, which closes the listener
 * first and then every socket still tracked.
 */
package com.valdator.rdservice;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small HTTP/1.1 server for the RD service's local interface. Besides the standard methods it
 * takes the RD methods CAPTURE, DEVICEINFO and RDSERVICE. Each connection gets its own thread,
 * which calls serve for every request on it (keep-alive until the client closes or asks to).
 */
public abstract class NanoHTTPD {

    public enum Method {
        GET, PUT, POST, DELETE, HEAD, OPTIONS, TRACE, CONNECT, PATCH, CAPTURE, DEVICEINFO, RDSERVICE;

        /**
         * Matches names without regard to case, so "capture" and "CAPTURE" both give CAPTURE; an
         * unknown name gives null instead of the exception valueOf would throw.
         */
        static Method lookup(String name) {
            for (Method m : values()) {
                if (m.name().equalsIgnoreCase(name)) {
                    return m;
                }
            }
            return null;
        }
    }

    public interface IHTTPSession {
        String getUri();

        /** null for a method not in Method. */
        Method getMethod();

        /** The request's headers, names in lower case. */
        Map<String, String> getHeaders();

        /** Puts a non-empty request body, as text, under "PID_OPTIONS". */
        void parseBody(Map<String, String> files) throws IOException;
    }

    public static class Response {

        /**
         * code and description form the status line, e.g. BAD_REQUEST gives "HTTP/1.1 400 Bad
         * Request".
         */
        public enum Status {
            OK(200, "OK"), BAD_REQUEST(400, "Bad Request");

            private final int code;
            private final String description;

            Status(int code, String description) {
                this.code = code;
                this.description = description;
            }
        }

        private final Status status;
        private final String mimeType;
        private final byte[] data;
        /**
         * A LinkedHashMap, so extra headers are written in the order they were added.
         */
        private final Map<String, String> headers = new LinkedHashMap<>();

        Response(Status status, String mimeType, byte[] data) {
            this.status = status;
            this.mimeType = mimeType;
            this.data = data;
        }

        public void addHeader(String name, String value) {
            headers.put(name, value);
        }

        /** Bodies always go with a Content-Length: every caller turns chunking off. */
        public void setChunkedTransfer(boolean chunked) {
        }

        /**
         * A HEAD reply (withBody false) still states the Content-Length of the full body, as HTTP
         * expects, but sends no body bytes.
         */
        void send(OutputStream out, boolean withBody, boolean keepAlive) throws IOException {
            StringBuilder head = new StringBuilder("HTTP/1.1 " + status.code + " " + status.description + "\r\n");
            head.append("Content-Type: ").append(mimeType).append("\r\n");
            head.append("Content-Length: ").append(data.length).append("\r\n");
            // The default Connection header is left out when a header of that name was added, in
            // any case, so two Connection lines are never sent.
            if (!containsHeader("Connection")) {
                head.append("Connection: ").append(keepAlive ? "keep-alive" : "close").append("\r\n");
            }
            for (Map.Entry<String, String> h : headers.entrySet()) {
                head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
            head.append("\r\n");
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            if (withBody) {
                out.write(data);
            }
            out.flush();
        }

        private boolean containsHeader(String name) {
            for (String key : headers.keySet()) {
                if (key.equalsIgnoreCase(name)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Idle time after which a kept-alive connection is closed. */
    private static final int SOCKET_READ_TIMEOUT = 30000;

    private final String hostname;
    private final int port;
    private ServerSocket serverSocket;
    /**
     * A concurrent set, because connection threads remove their own sockets while stop may be
     * iterating over it.
     */
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();

    public NanoHTTPD(int port) {
        this(null, port);
    }

    /** A null hostname listens on every address. */
    public NanoHTTPD(String hostname, int port) {
        this.hostname = hostname;
        this.port = port;
    }

    public abstract Response serve(IHTTPSession session);

    /** The port the server listens on; -1 before start. */
    public final int getListeningPort() {
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    /**
     * The text is encoded as UTF-8 whatever mimeType says, and Content-Length counts bytes, so "é"
     * counts as 2.
     */
    public static Response newFixedLengthResponse(Response.Status status, String mimeType, String txt) {
        return new Response(status, mimeType, txt.getBytes(StandardCharsets.UTF_8));
    }

    /** Binds the port now and accepts connections on a daemon thread. */
    public void start() throws IOException {
        final ServerSocket ss = new ServerSocket();
        // Set before bind so a restart can bind the port again while connections from the last run
        // are still closing.
        ss.setReuseAddress(true);
        // Binding happens here rather than on the acceptor thread, so a port already in use is
        // thrown to the caller of start.
        ss.bind(hostname != null ? new InetSocketAddress(hostname, port) : new InetSocketAddress(port));
        serverSocket = ss;
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends only after stop closes ss: accept then throws, the exception is
                // swallowed, and isClosed is true.
                while (!ss.isClosed()) {
                    try {
                        final Socket socket = ss.accept();
                        // Tracked before the thread starts, so a stop that comes at once can still
                        // close this socket.
                        open.add(socket);
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handle(socket);
                            }
                        }, "NanoHTTPD connection");
                        // Daemon threads do not keep the process's VM running.
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "NanoHTTPD listener");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (Socket s : open) {
            close(s);
        }
    }

    private void handle(Socket socket) {
        try {
            // A read that blocks longer than this throws SocketTimeoutException, which ends the
            // loop and closes the socket.
            socket.setSoTimeout(SOCKET_READ_TIMEOUT);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            boolean keepAlive = true;
            while (keepAlive) {
                String requestLine = readLine(in);
                if (requestLine == null) {
                    break;
                }
                // Blank lines before a request line are skipped instead of being parsed as a
                // request.
                if (requestLine.isEmpty()) {
                    continue;
                }
                // "GET /rd/info HTTP/1.1" splits into three parts; a line with no space gets a 400
                // and the connection is closed.
                String[] parts = requestLine.split(" ");
                if (parts.length < 2) {
                    newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Bad request line").send(out, true, false);
                    break;
                }
                Map<String, String> headers = new LinkedHashMap<>();
                String line;
                // Reading stops at the blank line or at the end of the stream. Lines with no
                // colon, or with the colon first, are dropped, and a repeated header keeps its
                // last value.
                while ((line = readLine(in)) != null && !line.isEmpty()) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                    }
                }
                // A request line without a version is treated as HTTP/1.0.
                String version = parts.length > 2 ? parts[2] : "HTTP/1.0";
                String connection = headers.containsKey("connection") ? headers.get("connection").toLowerCase(Locale.ROOT) : "";
                // HTTP/1.1 stays open unless the client sends "close"; any other version stays
                // open only on "keep-alive", so a plain HTTP/1.0 request is closed after its
                // reply.
                keepAlive = version.equals("HTTP/1.1") ? !connection.equals("close") : connection.equals("keep-alive");

                // The body must be read in full before the next request line, or its bytes would
                // be parsed as the next request.
                byte[] body = readBody(in, headers);
                Session session = new Session(parts[0], parts[1], headers, body);
                Response r = serve(session);
                r.send(out, session.method != Method.HEAD, keepAlive);
            }
        } catch (SocketException | SocketTimeoutException e) {
            // closed by the client or by stop(), or idle too long
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit, so the socket also leaves the open set.
            close(socket);
        }
    }

    private void close(Socket socket) {
        open.remove(socket);
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Without Content-Length the body is empty; a non-numeric value throws
        // NumberFormatException, which is not caught above, but the finally block still closes the
        // socket.
        if (headers.containsKey("content-length")) {
            copy(in, body, Integer.parseInt(headers.get("content-length")));
        }
        return body.toByteArray();
    }

    private static void copy(InputStream in, ByteArrayOutputStream to, int length) throws IOException {
        byte[] buf = new byte[8192];
        while (length > 0) {
            // Never asks for more than the bytes still owed, so bytes of a pipelined next request
            // are not consumed; e.g. 10000 is read as 8192 and then 1808.
            int n = in.read(buf, 0, Math.min(buf.length, length));
            if (n < 0) {
                throw new IOException("Connection closed inside the request body");
            }
            to.write(buf, 0, n);
            length -= n;
        }
    }

    /** One header line without its CRLF (or LF); null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            // A CR is dropped wherever it appears, so CRLF and bare LF endings give the same line.
            if (c != '\r') {
                line.write(c);
            }
        }
        // A last line that ends without LF is still returned; null comes only when the stream ends
        // before any byte.
        if (c == -1 && line.size() == 0) {
            return null;
        }
        // ISO-8859-1 maps each byte to one char, so no byte sequence can fail to decode.
        return line.toString("ISO-8859-1");
    }

    private static class Session implements IHTTPSession {
        private final Method method;
        private final String uri;
        private final Map<String, String> headers;
        private final byte[] body;

        Session(String method, String target, Map<String, String> headers, byte[] body) {
            this.method = Method.lookup(method);
            // The query string is cut off, e.g. "/rd/capture?x=1" gives "/rd/capture".
            int q = target.indexOf('?');
            this.uri = q >= 0 ? target.substring(0, q) : target;
            this.headers = headers;
            this.body = body;
        }

        @Override
        public String getUri() {
            return uri;
        }

        @Override
        public Method getMethod() {
            return method;
        }

        @Override
        public Map<String, String> getHeaders() {
            return headers;
        }

        @Override
        public void parseBody(Map<String, String> files) {
            if (body.length > 0) {
                files.put("PID_OPTIONS", new String(body, StandardCharsets.UTF_8));
            }
        }
    }
}
