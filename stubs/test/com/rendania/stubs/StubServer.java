package com.rendania.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Stand-in for the app's server (the baseurl resource), which can't be had: a small HTTP server on
 * 127.0.0.1 answering the addresses the app calls, from a data folder: promo/APPID.html holds the
 * promo message of an app id, accounts.properties the users' passwords, images/ the images served.
 * Registered devices are kept in a properties file, so a known device gets its id again.
 */
public class StubServer {

    public final List<String> requests = new CopyOnWriteArrayList<String>();
    public final List<String> facebookTokens = new CopyOnWriteArrayList<String>();
    private final File data;
    private final File devicesFile;
    private final Properties devices = new Properties();
    private final HttpServer server;

    public StubServer(int port, File data, File devicesFile) throws IOException {
        this.data = data;
        this.devicesFile = devicesFile;
        if (devicesFile.exists()) {
            try (FileInputStream in = new FileInputStream(devicesFile)) {
                devices.load(in);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                form.put(URLDecoder.decode(field[0], "UTF-8"), URLDecoder.decode(field[1], "UTF-8"));
            }
        }

        int status = 200;
        byte[] body = null;
        JSONObject answer = new JSONObject();
        try {
            if (path.startsWith("/images/")) {
                File image = new File(data, path.substring(1));
                body = Files.readAllBytes(image.toPath());
                answer.put("image", image.getName());
            } else if (path.startsWith("/promo/")) {
                File message = new File(data, path.substring(1) + ".html");
                answer.put("message", message.exists() ? new String(Files.readAllBytes(message.toPath()), StandardCharsets.UTF_8).trim() : "");
            } else if (path.equals("/device/register")) {
                String device = form.get("device");
                if (!devices.containsKey(device)) {
                    devices.setProperty(device, String.valueOf(devices.size() + 1));
                    try (FileOutputStream out = new FileOutputStream(devicesFile)) {
                        devices.store(out, "devices registered with the stub server");
                    }
                }
                answer.put("id", devices.getProperty(device));
            } else if (path.equals("/login")) {
                Properties accounts = new Properties();
                try (FileInputStream in = new FileInputStream(new File(data, "accounts.properties"))) {
                    accounts.load(in);
                }
                String password = accounts.getProperty(String.valueOf(form.get("username")));
                boolean success = password != null && password.equals(form.get("password"));
                answer.put("success", success);
                if (!success) {
                    answer.put("message", "Wrong username or password");
                }
            } else if (path.equals("/logout")) {
                answer.put("success", true);
            } else if (path.equals("/facebook/register") && form.containsKey("access_token")) {
                facebookTokens.add(form.get("access_token"));
                answer.put("success", true);
            } else {
                throw new IOException("unknown request");
            }
        } catch (Exception e) {
            status = 404;
            answer = new JSONObject();
            body = null;
        }
        if (body == null) {
            body = answer.toString().getBytes(StandardCharsets.UTF_8);
        }

        requests.add(path);
        System.out.println("stub server: " + exchange.getRequestMethod() + " " + path + " " + form + " -> " + status + " " + answer);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
