// Stand-in for the library's three servers, which can't be had here: the data server
// (POST /v2/postSdkData), the config server (GET /getBlackSdkEvent) and the time server (GET /),
// on 127.0.0.1, port 443 with HTTPS and port 80 with HTTP. stubs/run-example.sh starts it:
//   java -cp <org.json> stubs/server/StubServer.java KEYSTORE PASSWORD BLACK_NAME...
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
    private static List<String> names;

    public static void main(String[] args) throws Exception {
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        names = Arrays.asList(args).subList(2, args.length);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer server : new HttpServer[] {https, http}) {
            server.createContext("/v2/postSdkData", StubServer::batch);
            server.createContext("/getBlackSdkEvent", StubServer::blackList);
            server.createContext("/", exchange -> answer(exchange, ""));
            server.start();
        }
        System.out.println("stub server: 127.0.0.1:443 (HTTPS) and :80, black list " + names);
    }

    private static void batch(HttpExchange exchange) throws IOException {
        try {
            printBatch(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            answer(exchange, "{\"code\":0}");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void printBatch(JSONObject batch) throws JSONException {
        StringBuilder text = new StringBuilder("data server: batch of " + batch.opt("eventsize")
                + " events, retrytimes " + batch.opt("retrytimes") + "\n  fields:");
        for (Iterator<String> keys = batch.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("events")) {
                text.append(' ').append(key).append('=').append(batch.get(key));
            }
        }
        JSONArray events = batch.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            text.append("\n  event ").append(events.get(i));
        }
        System.out.println(text);
    }

    private static void blackList(HttpExchange exchange) throws IOException {
        String value = exchange.getRequestURI().getRawQuery().replaceFirst("^value=", "");
        try {
            JSONObject fields = new JSONObject(new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8));
            System.out.println("config server: black list asked for " + fields);
            answer(exchange, new JSONObject().put("names", new JSONArray(names)).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
