// Stand-in for the dictionary service that Dict calls (not the real service): GET /lookup?q=
// looks the word up in a small table, both ways between English and Chinese; an unknown word
// answers 404 with ok false and a message.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import org.json.JSONObject;

public final class DictStub {

    private static final String[][] WORDS = {
            {"apple", "苹果"}, {"book", "书"}, {"hello", "你好"}, {"water", "水"}, {"weather", "天气"},
    };

    private DictStub() {}

    public static String start() throws IOException {
        return Http.start(DictStub::handle);
    }

    private static void handle(HttpExchange ex) throws Exception {
        String word = Http.query(ex).getOrDefault("q", "").trim();
        for (String[] w : WORDS) {
            String lower = word.toLowerCase();
            if (lower.equals(w[0]) || word.equals(w[1])) {
                Http.send(ex, 200, new JSONObject().put("ok", true).put("word", word)
                        .put("translation", lower.equals(w[0]) ? w[1] : w[0]).toString());
                return;
            }
        }
        Http.send(ex, 404, new JSONObject().put("ok", false)
                .put("message", "词典里没有「" + word + "」").toString());
    }
}
