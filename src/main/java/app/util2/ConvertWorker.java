/*
 * Serves one folder over plain HTTP/1.1. start binds the port and runs an accept loop on its own
 * daemon thread, and the loop hands each connection to a cached thread pool. handle reads the
 * request line and headers, maps the path onto the folder through resolve, and answers with an
 * HTML listing, a file download or a stored upload, then closes the connection. The running flag
 * and the serverSocket and workers fields are shared between the caller's thread and the accept
 * thread; start sets them and stop clears them.
 */
package app.util2;

import app.base.AppContextHolder;
import app.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Wi-Fi transfer: a small HTTP server on the local network that serves one folder to a browser.
 * GET on a folder shows its files with an upload button, GET on a file downloads it, and POST on a
 * folder with ?name=x stores the request body there as file x. Paths outside the folder are refused.
 */
public class ConvertWorker {

    /**
     * Used here only for the app name shown as the listing's title.
     */
    private final AppContextHolder appContext;
    private final int port;
    private final File rootDir;

    /**
     * Set only after a successful bind; stop closes it and sets it back to null.
     */
    private ServerSocket serverSocket = null;
    private ExecutorService workers = null;
    /**
     * Volatile so the accept thread sees stop's write without further locking.
     */
    private volatile boolean running = false;

    public ConvertWorker(AppContextHolder appContext, int port, File rootDir) {
        this.appContext = appContext;
        this.port = port;
        this.rootDir = rootDir;
    }

    /**
     * Binds the port and returns; requests are answered on background threads until stop. An
     * IOException means the port could not be opened.
     */
    public void start() throws IOException {
        if (!rootDir.exists()) {
            rootDir.mkdirs();
        }
        ServerSocket socket = new ServerSocket();
        // Must be set before bind; it lets the port be bound again right after a stop while old
        // connections are still in TIME_WAIT.
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(port));
        serverSocket = socket;
        workers = Executors.newCachedThreadPool();
        running = true;
        // The loop gets the socket as an argument rather than reading the field, because stop
        // nulls the field while the loop may still be running.
        Thread acceptThread = new Thread(() -> acceptLoop(socket), "ConvertWorker-" + port);
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    /**
     * Closes the port and drops the connections still open.
     */
    public void stop() {
        // Cleared before the close so the accept loop, which is woken by an exception, sees it and
        // exits without printing that exception.
        running = false;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            serverSocket = null;
        }
        if (workers != null) {
            // shutdownNow interrupts handlers that are running and discards any that have not
            // started.
            workers.shutdownNow();
            workers = null;
        }
    }

    private void acceptLoop(ServerSocket socket) {
        // Local copy, because stop sets workers to null. After a shutdown, execute throws, and the
        // catch below closes the client.
        ExecutorService pool = workers;
        while (running && !socket.isClosed()) {
            Socket client = null;
            try {
                client = socket.accept();
                if (!running) {
                    // accepted while stop was closing the port
                    client.close();
                    break;
                }
                // A 60 s read timeout, so a client that stalls in its headers or upload frees its
                // thread with a timeout exception.
                client.setSoTimeout(60000);
                Socket accepted = client;
                pool.execute(() -> handle(accepted));
            } catch (Exception e) {
                if (client != null) {
                    try {
                        client.close();
                    } catch (IOException ignored) {
                    }
                }
                // accept fails once the socket is closed by stop
                if (running) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void handle(Socket client) {
        // try-with-resources closes the socket after one response, which matches the Connection:
        // close header that writeHead always sends.
        try (Socket s = client) {
            InputStream in = s.getInputStream();
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            Map<String, String> headers = new HashMap<>();
            String line;
            // Headers run until the blank line. Names are lower-cased so later lookups such as
            // "content-length" match any case; a repeated header keeps its last value.
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            // For example, "GET /docs/a%20b.txt?x=1 HTTP/1.1" gives the method "GET" and the
            // target "/docs/a%20b.txt", with "x=1" split off below as the query.
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) {
                sendText(out, 400, "Bad Request", "Bad request");
                return;
            }
            String method = parts[0].toUpperCase(Locale.ROOT);
            String target = parts[1];
            String query = "";
            int q = target.indexOf('?');
            if (q >= 0) {
                query = target.substring(q + 1);
                target = target.substring(0, q);
            }
            // URLDecoder turns '+' into a space, but in a path '+' is literal, so it is protected
            // first: "/a+b.txt" becomes "/a%2Bb.txt" and decodes back to "/a+b.txt".
            File file = resolve(decode(target.replace("+", "%2B")));
            if (file == null) {
                sendText(out, 403, "Forbidden", "Forbidden");
                return;
            }
            if ("GET".equals(method)) {
                if (file.isDirectory()) {
                    sendListing(out, file);
                } else if (file.isFile()) {
                    sendFile(out, file);
                } else {
                    sendText(out, 404, "Not Found", "Not found");
                }
            } else if ("POST".equals(method) && file.isDirectory()) {
                // Uploads are taken only onto an existing folder. The name comes from the query,
                // and the raw Content-Length value may be null, which receiveFile answers with
                // 411.
                receiveFile(in, out, file, queryParam(query, "name"), headers.get("content-length"));
            } else {
                sendText(out, 405, "Method Not Allowed", "Method not allowed");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a request path onto the folder. Null when it leads outside it.
     */
    private File resolve(String path) throws IOException {
        File root = rootDir.getCanonicalFile();
        File file = new File(root, path).getCanonicalFile();
        // Canonical forms remove ".." and follow links. The separator is added so that a sibling
        // such as "/data/share2" does not pass as inside the root "/data/share".
        if (file.equals(root) || file.getPath().startsWith(root.getPath() + File.separator)) {
            return file;
        }
        return null;
    }

    private String relativePath(File file) throws IOException {
        String root = rootDir.getCanonicalPath();
        // Cuts the root off the canonical path. For the root "/data/share" and the folder
        // "/data/share/docs" the result is "/docs"; the root itself gives "" and so "/".
        String path = file.getCanonicalPath().substring(root.length()).replace(File.separatorChar, '/');
        return path.isEmpty() ? "/" : path;
    }

    private void sendListing(OutputStream out, File dir) throws IOException {
        String relative = relativePath(dir);
        // Links are built from the server root, so "/docs" gives links like "/docs/a.txt".
        String base = relative.endsWith("/") ? relative : relative + "/";
        File[] files = dir.listFiles();
        if (files == null) {
            files = new File[0];
        }
        // Folders come before files, and each group is ordered by name ignoring case.
        Arrays.sort(files, (a, b) -> {
            if (a.isDirectory() != b.isDirectory()) {
                return a.isDirectory() ? -1 : 1;
            }
            return a.getName().compareToIgnoreCase(b.getName());
        });
        String title = escape(appContext.getAppName());
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">")
                .append("<title>").append(title).append("</title>")
                .append("<style>body{font-family:sans-serif;margin:16px}td{padding:4px 12px 4px 0}</style></head><body>")
                .append("<h2>").append(title).append(": ").append(escape(relative)).append("</h2>")
                .append("<p><input type=\"file\" id=\"files\" multiple> <button onclick=\"upload()\">Upload</button> ")
                .append("<span id=\"status\"></span></p><table>");
        // A ".." link is shown only below the root; at the root there is nowhere above to go.
        if (!"/".equals(relative)) {
            html.append("<tr><td><a href=\"..\">..</a></td><td></td></tr>");
        }
        for (File f : files) {
            // The name is URL-encoded for the link and then HTML-escaped for the attribute; a
            // folder link gets a trailing slash so relative links resolve inside it.
            String href = base + encode(f.getName()) + (f.isDirectory() ? "/" : "");
            html.append("<tr><td><a href=\"").append(escape(href)).append("\"");
            if (f.isFile()) {
                html.append(" download");
            }
            html.append(">").append(escape(f.getName())).append(f.isDirectory() ? "/" : "").append("</a></td><td>")
                    .append(f.isFile() ? FileUtils.formatFileSize(f.length()) : "").append("</td></tr>");
        }
        // The page script POSTs each chosen file as a raw body to "?name=" on the current folder
        // URL, one file at a time. It stops at the first response that is not OK and reloads the
        // page after the last file.
        html.append("</table><script>")
                .append("async function upload(){var fs=document.getElementById('files').files;")
                .append("var st=document.getElementById('status');")
                .append("for(var i=0;i<fs.length;i++){st.textContent='Uploading '+(i+1)+'/'+fs.length;")
                .append("var r=await fetch('?name='+encodeURIComponent(fs[i].name),{method:'POST',body:fs[i]});")
                .append("if(!r.ok){st.textContent='Upload failed: '+fs[i].name;return;}}")
                .append("location.reload();}")
                .append("</script></body></html>");
        byte[] body = html.toString().getBytes(StandardCharsets.UTF_8);
        // Content-Length is the count of UTF-8 bytes, not of characters.
        writeHead(out, 200, "OK", "text/html; charset=utf-8", body.length, null);
        out.write(body);
        out.flush();
    }

    private void sendFile(OutputStream out, File file) throws IOException {
        String type = URLConnection.guessContentTypeFromName(file.getName());
        if (type == null) {
            type = "application/octet-stream";
        }
        // The filename* form carries names that are not ASCII. encode gives %20 for spaces,
        // because '+' would not be read back as a space here.
        String disposition = "attachment; filename*=UTF-8''" + encode(file.getName());
        writeHead(out, 200, "OK", type, file.length(), disposition);
        try (InputStream is = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            // read returns -1 at the end of the file, which ends the copy.
            while ((n = is.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        out.flush();
    }

    /**
     * Stores exactly Content-Length bytes under name in dir. A name that exists already gets a
     * counter before its extension: "a.jpg", then "a_1.jpg", "a_2.jpg".
     */
    private void receiveFile(InputStream in, OutputStream out, File dir, String name, String contentLength) throws IOException {
        if (name != null) {
            // Keeps only what follows the last '/' or '\', so "../x\a.jpg" becomes "a.jpg" and the
            // file lands in dir.
            name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1).trim();
        }
        if (name == null || name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            sendText(out, 400, "Bad Request", "Missing file name");
            return;
        }
        long length;
        try {
            // A missing header makes parseLong(null) throw, which leads to 411 like any value that
            // is not a number.
            length = Long.parseLong(contentLength);
        } catch (Exception e) {
            sendText(out, 411, "Length Required", "Length required");
            return;
        }
        // dot > 0 so a name starting with a dot keeps its whole name as prefix: ".profile" becomes
        // ".profile_1".
        int dot = name.lastIndexOf('.');
        String prefix = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        File target = new File(dir, name);
        int counter = 1;
        // With "a.jpg" and "a_1.jpg" already present, the loop tries "a_1.jpg" and then settles on
        // "a_2.jpg".
        while (target.exists()) {
            target = new File(dir, prefix + "_" + counter + ext);
            counter++;
        }
        long remaining = length;
        try (OutputStream os = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            while (remaining > 0) {
                // Never asks for more than the bytes left, so nothing after the body is read. The
                // min is at most 65536, so the cast to int fits.
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                if (n < 0) {
                    break;
                }
                os.write(buffer, 0, n);
                remaining -= n;
            }
        }
        // No response is written in this case; handle closes the socket.
        if (remaining > 0) {
            // the browser went away before the whole file arrived
            target.delete();
            return;
        }
        sendText(out, 200, "OK", target.getName());
    }

    private void sendText(OutputStream out, int code, String reason, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        writeHead(out, code, reason, "text/plain; charset=utf-8", body.length, null);
        out.write(body);
        out.flush();
    }

    private void writeHead(OutputStream out, int code, String reason, String type, long length, String disposition) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(code).append(' ').append(reason).append("\r\n")
                .append("Content-Type: ").append(type).append("\r\n")
                .append("Content-Length: ").append(length).append("\r\n");
        if (disposition != null) {
            head.append("Content-Disposition: ").append(disposition).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * One CRLF- or LF-terminated header line, read byte by byte so that a request body after the
     * headers stays in the stream. Null at the end of the stream.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
            // Caps a header line at 16 KiB so a client cannot grow the buffer without end.
            if (line.size() > 16 * 1024) {
                throw new IOException("header line too long");
            }
        }
        // Null only when the stream ends before any byte; a last line without a terminator is
        // still returned.
        if (c < 0 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String queryParam(String query, String key) throws UnsupportedEncodingException {
        // The first pair with the key wins. An empty query splits to [""], which matches nothing,
        // so the result is null. The value is decoded, so '+' becomes a space here.
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static String decode(String s) throws UnsupportedEncodingException {
        return URLDecoder.decode(s, "UTF-8");
    }

    private static String encode(String s) throws UnsupportedEncodingException {
        // URLEncoder writes spaces as '+' (form style); paths and filename* need %20.
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    }

    private static String escape(String s) {
        if (s == null) {
            return "";
        }
        // '&' is replaced first so the entities added by the later replacements are not escaped a
        // second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
