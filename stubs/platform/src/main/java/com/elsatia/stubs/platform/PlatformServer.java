/*
 * Stand-in for the platform server that the installer actions talk to: a small HTTP server on
 * 127.0.0.1 that signs users in, lists their accounts, registers containers, builds account
 * keystores and truststores, and serves update files from a folder. Not the real platform.
 *
 * Requests (every one but the sign-in authenticated with HTTP basic tokenId:tokenSecret):
 *   POST /token                        basic user:password, form application=NAME   -> <Token id="" secret=""/>
 *   GET  /account?filter=NAME                                                       -> <Accounts><Account id="" name=""/>...</Accounts>
 *   POST /account/ID/container         <AddContainer><Container name="" .../></AddContainer> -> <ContainerId>ID</ContainerId>
 *   POST /account/ID/keystore          form password=...                             -> PKCS12 store
 *   POST /account/ID/truststore        form password=...                             -> JKS store
 *   GET  /update/FILE                  the file from the update folder; FILE.md5 is computed when the folder has none
 * Errors answer a 4xx status with <UserMessage><message>text</message></UserMessage>.
 */
package com.elsatia.stubs.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class PlatformServer {

    private static final String CA_NAME = "Platform stand-in CA";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final File updateDirectory;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final KeyPair caKeys;
    private final X509Certificate caCertificate;
    private HttpServer server;
    private ExecutorService executor;

    /**
     * @param updateDirectory the folder whose files GET /update/FILE serves.
     */
    public PlatformServer(File updateDirectory) throws GeneralSecurityException {
        this.updateDirectory = updateDirectory;
        caKeys = Certificates.newKeyPair();
        caCertificate = Certificates.issue(CA_NAME, caKeys.getPublic(), CA_NAME, caKeys.getPrivate(), true);
    }

    /**
     * Adds an account of the user (the user is created with the password on first use).
     *
     * @param applications the applications the account may run, such as Atom or Molecule.
     * @return the account id the server generated.
     */
    public synchronized String addAccount(String username, String password, String accountName, String... applications) {
        String known = passwords.putIfAbsent(username, password);
        if (known != null && !known.equals(password)) {
            throw new IllegalArgumentException("User " + username + " already has another password");
        }
        String id;
        do {
            id = accountName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-") + "-" + randomHex(3);
        } while (accounts.containsKey(id));
        Set<String> allowed = new HashSet<>();
        for (String application : applications) {
            allowed.add(application.trim().toLowerCase(Locale.ROOT));
        }
        accounts.put(id, new Account(id, accountName, username, allowed));
        return id;
    }

    /**
     * Starts serving on 127.0.0.1.
     *
     * @param port the port, or 0 for a free one.
     * @return the port it listens on.
     */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return getPort();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL to set as the installer's platformURL. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String[] parts = path.substring(1).split("/");
            if (path.equals("/token")) {
                expect(method, "POST");
                status = signIn(exchange, body);
            } else if (path.equals("/account")) {
                expect(method, "GET");
                status = listAccounts(exchange);
            } else if (parts.length == 3 && parts[0].equals("account") && parts[2].equals("container")) {
                expect(method, "POST");
                status = addContainer(exchange, parts[1], body);
            } else if (parts.length == 3 && parts[0].equals("account") && (parts[2].equals("keystore") || parts[2].equals("truststore"))) {
                expect(method, "POST");
                status = sendStore(exchange, parts[1], parts[2].equals("keystore"), body);
            } else if (parts.length == 2 && parts[0].equals("update")) {
                expect(method, "GET");
                status = sendUpdate(exchange, parts[1]);
            } else {
                throw new Refusal(404, "No such resource: " + path);
            }
        } catch (Refusal r) {
            status = r.status;
            if (status == 401) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"platform\"");
            }
            sendMessage(exchange, status, r.getMessage());
        } catch (Exception e) {
            status = 500;
            sendMessage(exchange, status, "Internal error: " + e);
        }
        System.out.println(method + " " + exchange.getRequestURI() + " -> " + status);
        exchange.close();
    }

    private int signIn(HttpExchange exchange, byte[] body) throws Exception {
        String[] credentials = credentials(exchange);
        String password = passwords.get(credentials[0]);
        if (password == null || !MessageDigest.isEqual(password.getBytes(StandardCharsets.UTF_8), credentials[1].getBytes(StandardCharsets.UTF_8))) {
            throw new Refusal(401, "Sign-in refused: wrong user name or password.");
        }
        String application = form(body).get("application");
        if (application == null || application.trim().isEmpty()) {
            throw new Refusal(400, "The sign-in names no application.");
        }
        Token token = new Token(credentials[0], application.trim(), randomHex(16));
        String id = UUID.randomUUID().toString();
        tokens.put(id, token);
        return sendXml(exchange, "<Token id=\"" + escape(id) + "\" secret=\"" + escape(token.secret) + "\"/>");
    }

    private int listAccounts(HttpExchange exchange) throws Exception {
        Token token = token(exchange);
        String filter = form(rawBytes(exchange.getRequestURI().getRawQuery())).get("filter");
        StringBuilder xml = new StringBuilder("<Accounts>");
        synchronized (this) {
            for (Account account : accounts.values()) {
                if (account.user.equals(token.user) && account.mayRun(token.application) && (filter == null || account.mayRun(filter))) {
                    xml.append("<Account id=\"").append(escape(account.id)).append("\" name=\"").append(escape(account.name)).append("\"/>");
                }
            }
        }
        return sendXml(exchange, xml.append("</Accounts>").toString());
    }

    private int addContainer(HttpExchange exchange, String accountId, byte[] body) throws Exception {
        Account account = account(token(exchange), accountId);
        Element container;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
            container = root.getNodeName().equals("AddContainer") ? (Element) root.getElementsByTagName("Container").item(0) : null;
        } catch (Exception e) {
            throw new Refusal(400, "The request is not well-formed XML: " + e.getMessage());
        }
        if (container == null || container.getAttribute("name").trim().isEmpty()) {
            throw new Refusal(400, "The request names no container: <AddContainer><Container name=\"...\"/></AddContainer> expected.");
        }
        if (container.getAttribute("molecule").equals("true") && !account.mayRun("molecule")) {
            // a refusal of what the user chose, answered as a user message in a 200 reply
            return sendXml(exchange, userMessage("Account " + account.name + " may not run Molecule."));
        }
        String id = UUID.randomUUID().toString();
        System.out.println("container " + id + " (" + container.getAttribute("name") + ") registered in account " + account.id);
        return sendXml(exchange, "<ContainerId>" + id + "</ContainerId>");
    }

    private int sendStore(HttpExchange exchange, String accountId, boolean keystore, byte[] body) throws Exception {
        Account account = account(token(exchange), accountId);
        String password = form(body).get("password");
        if (password == null || password.isEmpty()) {
            throw new Refusal(400, "The request gives no store password.");
        }
        char[] passwordChars = password.toCharArray();
        KeyStore store;
        if (keystore) {
            // the account's own key, certified by the platform CA
            KeyPair keys = Certificates.newKeyPair();
            X509Certificate certificate = Certificates.issue(account.id, keys.getPublic(), CA_NAME, caKeys.getPrivate(), false);
            store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setKeyEntry(account.id, keys.getPrivate(), passwordChars, new Certificate[] {certificate, caCertificate});
        } else {
            store = KeyStore.getInstance("JKS");
            store.load(null, null);
            store.setCertificateEntry("platform", caCertificate);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, passwordChars);
        return send(exchange, 200, keystore ? "application/x-pkcs12" : "application/octet-stream", out.toByteArray());
    }

    private int sendUpdate(HttpExchange exchange, String name) throws Exception {
        token(exchange);
        if (!name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*")) {
            throw new Refusal(400, "Not an update file name: " + name);
        }
        File file = new File(updateDirectory, name);
        if (file.isFile()) {
            return send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        }
        File updateFile = new File(updateDirectory, name.replaceFirst("\\.md5$", ""));
        if (name.endsWith(".md5") && updateFile.isFile()) {
            byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(updateFile.toPath()));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return send(exchange, 200, "text/plain", (hex + "  " + updateFile.getName() + "\n").getBytes(StandardCharsets.US_ASCII));
        }
        throw new Refusal(404, "No update file " + name + ".");
    }

    private void expect(String method, String expected) throws Refusal {
        if (!method.equals(expected)) {
            throw new Refusal(405, method + " is not allowed here; use " + expected + ".");
        }
    }

    /** The user (or token id) and password (or token secret) of the basic Authorization header. */
    private static String[] credentials(HttpExchange exchange) throws Refusal {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Basic ")) {
            try {
                String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
                int colon = decoded.indexOf(':');
                if (colon >= 0) {
                    return new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
                }
            } catch (IllegalArgumentException e) {
                // not Base64: no credentials
            }
        }
        throw new Refusal(401, "The request carries no credentials.");
    }

    private Token token(HttpExchange exchange) throws Refusal {
        String[] credentials = credentials(exchange);
        Token token = tokens.get(credentials[0]);
        if (token == null || !MessageDigest.isEqual(token.secret.getBytes(StandardCharsets.UTF_8), credentials[1].getBytes(StandardCharsets.UTF_8))) {
            throw new Refusal(401, "The token is not valid; sign in again.");
        }
        return token;
    }

    /** The account, if the token's user holds it and it may run the token's application. */
    private synchronized Account account(Token token, String accountId) throws Refusal {
        Account account = accounts.get(accountId);
        if (account == null || !account.user.equals(token.user)) {
            throw new Refusal(404, "No account " + accountId + ".");
        }
        if (!account.mayRun(token.application)) {
            throw new Refusal(403, "Account " + account.name + " may not run " + token.application + ".");
        }
        return account;
    }

    private static Map<String, String> form(byte[] body) throws UnsupportedEncodingException {
        Map<String, String> values = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return values;
    }

    private static byte[] rawBytes(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    private static String userMessage(String text) {
        // no whitespace between the elements: the text is the first child of the first child
        return "<UserMessage><message>" + escape(text) + "</message></UserMessage>";
    }

    private static void sendMessage(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "application/xml", userMessage(text).getBytes(StandardCharsets.UTF_8));
    }

    private static int sendXml(HttpExchange exchange, String xml) throws IOException {
        return send(exchange, 200, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
        return status;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String randomHex(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        StringBuilder hex = new StringBuilder();
        for (byte b : random) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Starts the server: {@code PlatformServer PORT ACCOUNTS_FILE UPDATE_FOLDER}. Each line of the
     * accounts file that is neither blank nor a # comment is one account:
     * {@code user|password|account name|Application,Application}.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: PlatformServer PORT ACCOUNTS_FILE UPDATE_FOLDER");
            System.err.println("  ACCOUNTS_FILE lines: user|password|account name|Atom,Molecule");
            System.exit(2);
        }
        PlatformServer platform = new PlatformServer(new File(args[2]));
        List<String> lines = Files.readAllLines(new File(args[1]).toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\\|", -1);
            if (fields.length != 4) {
                throw new IllegalArgumentException("Not user|password|account name|applications: " + line);
            }
            String id = platform.addAccount(fields[0].trim(), fields[1], fields[2].trim(), fields[3].split(","));
            System.out.println("account " + id + " (" + fields[2].trim() + ") of " + fields[0].trim() + " may run " + fields[3].trim());
        }
        platform.start(Integer.parseInt(args[0]));
        System.out.println("platform stand-in at " + platform.getUrl() + ", update files from " + new File(args[2]).getAbsolutePath());
    }

    private static final class Account {
        final String id;
        final String name;
        final String user;
        final Set<String> applications;

        Account(String id, String name, String user, Set<String> applications) {
            this.id = id;
            this.name = name;
            this.user = user;
            this.applications = applications;
        }

        boolean mayRun(String application) {
            return applications.contains(application.toLowerCase(Locale.ROOT));
        }
    }

    private static final class Token {
        final String user;
        final String application;
        final String secret;

        Token(String user, String application, String secret) {
            this.user = user;
            this.application = application;
            this.secret = secret;
        }
    }

    /** A request the platform refuses, answered with the status and a UserMessage. */
    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
