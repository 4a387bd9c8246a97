/*
 * Stand-in for the app's backend and the other hosts the code names (www.server.example, attend.example,
 * api.example, dyg.example, the image hosts, ...). Not part of the app: one process that the JVM's
 * http(s).proxyHost settings send every such host to. Plain requests come in absolute form; after CONNECT
 * the tunnel's TLS ends here with a certificate made at build time (build/stub.sh). Replies come from the
 * in-memory Store, seeded from the seed folder's *.json files and changed by what the app sends.
 * Usage: java backend.StubServer <port> <keystore> <seed folder> <www folder>
 */
package backend;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class StubServer
{
    /** One route: answers a request, or returns null to pass it on. */
    public interface Route
    {
        Response handle(Request request) throws Exception;
    }

    public static class Request
    {
        public String method, host, path, query = "";
        public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public byte[] body = new byte[0];
        /** Query and form fields, decoded as a form server does ("+" is a space). */
        public final Map<String, String> params = new LinkedHashMap<>();

        public String param(String name)
        {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        public String bodyText()
        {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    public static class Response
    {
        public int status = 200;
        public String type;
        public byte[] body;

        public Response(int status, String type, byte[] body)
        {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        public static Response json(Object json)
        {
            return new Response(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public static Response bytes(String type, byte[] body)
        {
            return new Response(200, type, body);
        }
    }

    /** Routes by "host/path" ("*" for any host), in the order given; the first that answers wins. */
    static final List<Map.Entry<String, Route>> routes = new ArrayList<>();

    public static void route(String hostAndPath, Route route)
    {
        routes.add(new AbstractMap.SimpleEntry<>(hostAndPath, route));
    }

    public static void main(String[] args) throws Exception
    {
        int port = Integer.parseInt(args[0]);
        Store.load(args[2], args[3]);
        UpdateApi.register();
        StartWebApi.register();
        DygApi.register();
        IdCardApi.register();
        // Before AttendApi: the manager's clock-in for a worker is sent with type=worker and the manager's key.
        ManagerApi.register();
        AttendApi.register();
        FaceApi.register();
        // Lets a test or try change the store: the posted object's keys replace the store's.
        route("stub.control/store", request -> {
            org.json.JSONObject change = new org.json.JSONObject(request.bodyText());
            for (java.util.Iterator<String> keys = change.keys(); keys.hasNext(); )
            {
                String key = keys.next();
                Store.data.put(key, change.get(key));
            }
            return Response.json(Store.data);
        });

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1]))
        {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("stub backend listening on 127.0.0.1:" + port);
        while (true)
        {
            Socket socket = server.accept();
            new Thread(() -> serve(socket, tls)).start();
        }
    }

    private static void serve(Socket socket, SSLContext tls)
    {
        try (Socket plain = socket)
        {
            InputStream in = plain.getInputStream();
            String[] requestLine = readLine(in).split(" ");
            if (requestLine.length < 2)
                return;
            if (requestLine[0].equals("CONNECT"))
            {
                readHeaders(in, new TreeMap<>());
                OutputStream out = plain.getOutputStream();
                // Every CONNECT is answered 200 without any connection to the named host, so each
                // host and port reaches this process, and the tunnel's TLS is answered with the
                // stub's own certificate instead of the real host's.
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                String host = requestLine[1].split(":")[0];
                try (SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, host, plain.getPort(), true))
                {
                    secure.setUseClientMode(false);
                    InputStream sin = secure.getInputStream();
                    String[] line = readLine(sin).split(" ");
                    if (line.length >= 2)
                        answer(line, host, sin, secure.getOutputStream());
                }
            }
            else
            {
                answer(requestLine, null, in, plain.getOutputStream());
            }
        }
        catch (Exception e)
        {
            System.out.println("stub: " + e);
        }
    }

    private static void answer(String[] line, String tunnelHost, InputStream in, OutputStream out) throws Exception
    {
        Request request = new Request();
        request.method = line[0];
        String target = line[1];
        readHeaders(in, request.headers);
        if (target.startsWith("http://") || target.startsWith("https://"))
        {
            String rest = target.substring(target.indexOf("://") + 3);
            int slash = rest.indexOf('/');
            request.host = slash < 0 ? rest : rest.substring(0, slash);
            target = slash < 0 ? "/" : rest.substring(slash);
        }
        else
        {
            request.host = tunnelHost != null ? tunnelHost : request.headers.getOrDefault("Host", "");
        }
        request.host = request.host.split(":")[0].toLowerCase(Locale.ROOT);
        int q = target.indexOf('?');
        request.path = q < 0 ? target : target.substring(0, q);
        if (q >= 0)
        {
            request.query = target.substring(q + 1);
            parseForm(request.query, request.params);
        }
        request.body = readBody(in, request.headers);
        String type = request.headers.getOrDefault("Content-Type", "");
        if (type.startsWith("application/x-www-form-urlencoded"))
            parseForm(request.bodyText(), request.params);

        Response response = null;
        synchronized (Store.class)
        {
            for (Map.Entry<String, Route> entry : routes)
            {
                String key = entry.getKey();
                String host = key.substring(0, key.indexOf('/'));
                String path = key.substring(key.indexOf('/'));
                if ((host.equals("*") || host.equals(request.host)) && request.path.startsWith(path))
                {
                    response = entry.getValue().handle(request);
                    if (response != null)
                        break;
                }
            }
        }
        if (response == null)
            response = new Response(404, "text/plain", ("no stub for " + request.host + request.path).getBytes(StandardCharsets.UTF_8));
        System.out.println("stub: " + request.method + " " + request.host + request.path + (request.query.isEmpty() ? "" : "?" + request.query) + " -> " + response.status);
        // Each status other than 200 gets the reason phrase "Error" (a 404 goes out as "404
        // Error"), not the standard phrase such as "Not Found".
        String head = "HTTP/1.1 " + response.status + (response.status == 200 ? " OK" : " Error") + "\r\n"
                + "Content-Type: " + response.type + "\r\n"
                + "Content-Length: " + response.body.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        if (!request.method.equals("HEAD"))
            out.write(response.body);
        out.flush();
    }

    static void parseForm(String text, Map<String, String> into)
    {
        for (String pair : text.split("&"))
        {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            // A name such as attendance[CompanyID] stays one flat key with its brackets, where PHP
            // would build a nested array from it; a name given twice keeps its last value, as PHP
            // does for names without brackets.
            into.put(percentDecode(name.replace('+', ' ')), eq < 0 ? "" : percentDecode(pair.substring(eq + 1).replace('+', ' ')));
        }
    }

    static String percentDecode(String text)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '%' && i + 2 < text.length() && isHex(text.charAt(i + 1)) && isHex(text.charAt(i + 2)))
            {
                bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            }
            else
            {
                byte[] raw = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                bytes.write(raw, 0, raw.length);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c)
    {
        return Character.digit(c, 16) >= 0;
    }

    private static String readLine(InputStream in) throws IOException
    {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n')
            if (c != '\r')
                line.write(c);
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void readHeaders(InputStream in, Map<String, String> headers) throws IOException
    {
        String line;
        while (!(line = readLine(in)).isEmpty())
        {
            int colon = line.indexOf(':');
            if (colon > 0)
                headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("Transfer-Encoding")))
        {
            int size;
            while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0)
            {
                body.write(in.readNBytes(size));
                readLine(in);
            }
            readLine(in);
        }
        else if (headers.containsKey("Content-Length"))
        {
            body.write(in.readNBytes(Integer.parseInt(headers.get("Content-Length"))));
        }
        return body.toByteArray();
    }
}
