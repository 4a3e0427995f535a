/*
 * Stand-in for the two outside services the app calls by host name, which can't be reached here;
 * stubs/hosts points those names at 127.0.0.1, where this listens on port 80.
 * - Translation: GET /translate_a/t with the word in q. A listed word gets one line holding its
 *   part of speech and its translations in the layout TranslationTask's patterns read.
 * - Transcription: form POST /phon.php with the word in intext. A listed word gets a page with its
 *   transcription in the font tag TranscriptionTask's pattern reads, then a second font tag.
 * The words come from stubs/words.tsv (word, gtype, translations joined by |, transcription); any
 * other word gets an answer with nothing to match, and an empty q an empty body.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class ServiceStub {

    private final Map<String, String[]> words = new HashMap<>();
    private final HttpServer server;

    public ServiceStub() throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/words.tsv"), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#")) {
                String[] fields = line.split("\t");
                words.put(fields[0], fields);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/translate_a/t", exchange ->
                answer(exchange, translation(field(exchange.getRequestURI().getRawQuery(), "q"))));
        server.createContext("/phon.php", exchange -> answer(exchange, transcription(field(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "intext"))));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private String translation(String word) {
        String[] entry = words.get(word);
        if (word.isEmpty()) {
            return "";
        }
        if (entry == null) {
            return "[[[\"" + word + "\",\"" + word + "\"]],,\"en\"]";
        }
        String[] translations = entry[2].split("\\|");
        String back = "[\"" + word.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "") + "\"]";
        StringBuilder line = new StringBuilder("[[[\"" + translations[0] + "\",\"" + word + "\"]],[[\""
                + entry[1] + "\",[");
        for (int i = 0; i < translations.length; i++) {
            line.append(i == 0 ? "" : ",").append("[\"").append(translations[i]).append("\",").append(back)
                    .append(",,").append(String.format(Locale.ROOT, "%.2f", 0.9 / (i + 1))).append("]");
        }
        return line.append("]]],\"en\"]").toString();
    }

    private String transcription(String word) {
        String[] entry = words.get(word);
        String body = entry == null ? "<p>" + word + "</p>"
                : "<font color=\"Black\">" + entry[3] + "</font>\n<font size=\"1\">" + word + "</font>";
        return "<html>\n<body>\n" + body + "\n</body>\n</html>\n";
    }

    private static String field(String form, String name) {
        for (String pair : form.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
