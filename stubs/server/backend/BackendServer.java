// Stand-in for the app's backend server, which can't be had here: a small HTTP/1.1 server on this
// machine. It creates groups for POST /easemob/group/add and serves the files of one folder
// (update packages, contact books) for any other path. Each request is answered and closed.
// Run: java stubs/server/backend/BackendServer.java [port, 8080] [folder, .]
package backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer implements Runnable {
    private static final Pattern GROUP_NAME = Pattern.compile("\"groupName\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern MEMBERS = Pattern.compile("\"members\"\\s*:\\s*\\[([^\\]]*)\\]");

    private final ServerSocket serverSocket;
    private final File folder;
    /** The groups created, by id. */
    private final Map<String, String> groups = new ConcurrentHashMap<>();

    public BackendServer(int port, File folder) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "."));
        System.out.println("backend listening on 127.0.0.1:" + server.getPort() + ", serving " + server.folder.getAbsolutePath());
        server.run();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Serves on a background thread until the process ends. */
    public BackendServer start() {
        Thread thread = new Thread(this, "backend");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                handle(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void handle(InputStream in, OutputStream out) throws IOException {
        String[] requestLine = readLine(in).split(" ");
        int length = 0;
        boolean hasCookie = false;
        for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
            String name = header.substring(0, Math.max(header.indexOf(':'), 0)).trim();
            if (name.equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(header.substring(header.indexOf(':') + 1).trim());
            } else if (name.equalsIgnoreCase("Cookie")) {
                hasCookie = true;
            }
        }
        String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
        String path = requestLine.length > 1 ? requestLine[1] : "/";

        int status = 200;
        byte[] content;
        String type = "application/json; charset=utf-8";
        if (path.equals("/easemob/group/add")) {
            content = addGroup(body).getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(folder, path);
            if (file.isFile() && !path.contains("..")) {
                content = Files.readAllBytes(file.toPath());
                type = "application/octet-stream";
            } else {
                status = 404;
                content = "not found".getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            }
        }
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\n")
                .append("Content-Type: ").append(type).append("\r\n")
                .append("Content-Length: ").append(content.length).append("\r\n")
                .append("Connection: close\r\n");
        if (!hasCookie) {
            head.append("Set-Cookie: JSESSIONID=").append(UUID.randomUUID().toString().replace("-", "")).append("; Path=/\r\n");
        }
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        out.write(content);
        out.flush();
    }

    private String addGroup(String body) {
        Matcher name = GROUP_NAME.matcher(body);
        Matcher members = MEMBERS.matcher(body);
        if (!name.find() || name.group(1).trim().isEmpty()) {
            return "{\"success\":false,\"data\":\"群组名称为空\"}";
        }
        if (!members.find() || members.group(1).trim().isEmpty()) {
            return "{\"success\":false,\"data\":\"没有群成员\"}";
        }
        String id = UUID.randomUUID().toString();
        groups.put(id, body);
        return "{\"success\":true,\"data\":\"" + id + "\"}";
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
