/*
 * Stand-in for the CIH server that the app talks to (the real one is a server that can't be had).
 * It works on a folder: users.properties (user=password), roster/ (the files it offers),
 * uploads/ (what the app uploads) and acks.txt (the files the app acknowledged).
 * Start it with: java stubs/cihserver/CihServer.java <folder> [port]   (listens on 127.0.0.1)
 * and point the app's "CIH server address" setting (cih_server) at http://127.0.0.1:<port>.
 */
package cihserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CihServer {
    private final File folder;
    private final HttpServer server;

    public CihServer(File folder, int port) throws IOException {
        this.folder = folder;
        new File(folder, "roster").mkdirs();
        new File(folder, "uploads").mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        CihServer cih = new CihServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("CIH stand-in on http://127.0.0.1:" + cih.getPort() + " serving " + args[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String upload = exchange.getRequestHeaders().getFirst("Isl-Methodname");
            if (upload != null) {
                reply(exchange, upload(exchange, upload, body));
            } else if (exchange.getRequestURI().getPath().endsWith("logo.php")) {
                File logo = new File(folder, "logo.png");
                send(exchange, logo.isFile() ? 200 : 404, "image/png", logo.isFile() ? Files.readAllBytes(logo.toPath()) : new byte[0]);
            } else {
                call(exchange, new String(body, StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    /** An XML-RPC call: methodName and its string params. */
    private void call(HttpExchange exchange, String xml) throws IOException {
        Matcher method = Pattern.compile("<methodName>(.*?)</methodName>").matcher(xml);
        List<String> params = new ArrayList<>();
        Matcher param = Pattern.compile("<string>(.*?)</string>", Pattern.DOTALL).matcher(xml);
        while (param.find()) params.add(unescape(param.group(1)));
        if (!method.find() || params.size() < 2) {
            reply(exchange, "Error: bad request");
        } else if (!isUser(params.get(0), params.get(1))) {
            reply(exchange, "Error: wrong login or password");
        } else if (method.group(1).equals("iscanlist.getSettings")) {
            reply(exchange, "OK");
        } else if (method.group(1).equals("iscanlist.getFilesList")) {
            filesList(exchange);
        } else if (method.group(1).equals("iscanlist.getFile") && params.size() > 2) {
            File file = rosterFile(params.get(2));
            if (file == null) {
                reply(exchange, "Error: no such file");
            } else {
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            }
        } else if (method.group(1).equals("iscanlist.sendAck") && params.size() > 2 && rosterFile(params.get(2)) != null) {
            Files.write(new File(folder, "acks.txt").toPath(), (params.get(0) + " " + params.get(2) + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            reply(exchange, "OK");
        } else {
            reply(exchange, "Error: unknown method " + method.group(1));
        }
    }

    /** The roster folder's files, with the fields in the order the app reads them. */
    private void filesList(HttpExchange exchange) throws IOException {
        File[] files = new File(folder, "roster").listFiles(File::isFile);
        if (files == null || files.length == 0) {
            reply(exchange, "No files.");
            return;
        }
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><methodResponse><params><param><value><array><data>");
        for (File file : files) {
            sb.append("<value><struct>")
              .append(member("fileName", "string", escape(file.getName())))
              .append(member("fileSize", "int", String.valueOf(file.length())))
              .append(member("md5", "string", md5(file)))
              .append(member("changes", "int", "0"))
              .append(member("modificationDate", "string", date.format(new Date(file.lastModified()))))
              .append(member("active", "int", "1"))
              .append("</struct></value>");
        }
        sb.append("</data></array></value></param></params></methodResponse>");
        send(exchange, 200, "text/xml", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Stores an upload (its details in Isl-* headers, Base64 where the app encodes them). */
    private String upload(HttpExchange exchange, String method, byte[] body) throws IOException {
        String login = header(exchange, "Isl-Login");
        String password = header(exchange, "Isl-Password");
        if (!method.equals("iscanlist.uploadLog") && !isUser(login, password)) {
            return "Error: wrong login or password";
        }
        String name = method.equals("iscanlist.uploadLog") ? header(exchange, "Isl-Filename") : header(exchange, "Isl-Filename") + ".zip";
        File target = new File(new File(folder, "uploads"), new File(name).getName());
        Files.write(target.toPath(), body);
        return "OK";
    }

    private String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
    }

    private boolean isUser(String login, String password) throws IOException {
        Properties users = new Properties();
        File file = new File(folder, "users.properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                users.load(in);
            }
        }
        return password.equals(users.getProperty(login));
    }

    private File rosterFile(String name) {
        File file = new File(new File(folder, "roster"), new File(name).getName());
        return file.isFile() ? file : null;
    }

    private static String member(String name, String type, String value) {
        return "<member><name>" + name + "</name><value><" + type + ">" + value + "</" + type + "></value></member>";
    }

    private static void reply(HttpExchange exchange, String message) throws IOException {
        String xml = "<?xml version=\"1.0\"?><methodResponse><params><param><value><string>" + escape(message)
                + "</string></value></param></params></methodResponse>";
        send(exchange, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static String md5(File file) throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) sb.append(String.format("%02X", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }
}
