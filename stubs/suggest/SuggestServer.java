// Stand-in for the public search-suggest service that Suggestclient asks, out of reach here:
// a loopback HTTP server answering GET /?q=topic with ["topic",[the file's phrases that start
// with the topic, any case]].
package suggest;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class SuggestServer {
    public static void start(String phrasesFile) throws IOException {
        List<String> phrases = Files.readAllLines(Paths.get(phrasesFile), StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String q = URLDecoder.decode(exchange.getRequestURI().getRawQuery().replaceAll("^(.*&)?q=|&.*$", ""), StandardCharsets.UTF_8);
            JSONArray matches = new JSONArray();
            for (String phrase : phrases) {
                if (phrase.toLowerCase().startsWith(q.toLowerCase())) matches.put(phrase);
            }
            byte[] body = new JSONArray().put(q).put(matches).toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("suggest.url", "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/");
    }
}
