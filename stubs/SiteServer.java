// Stand-in for the TV service's site, which can't be had here; JDK only.
// GET serves the files under stubs/site/. A multipart/form-data POST is answered with a screen whose
// text lists each field with its value and each file with its name and byte count.
// Run from the project's root: java stubs/SiteServer.java [port]   (8080 by default)
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class SiteServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8080), 0);
        server.createContext("/", x -> {
            byte[] out = new byte[0];
            int code = 200;
            Path file = Path.of("stubs/site" + x.getRequestURI().getPath());
            if (x.getRequestMethod().equals("POST")) {
                out = answer(x.getRequestHeaders().getFirst("Content-Type"), x.getRequestBody().readAllBytes()).getBytes(UTF_8);
            } else if (Files.isRegularFile(file)) {
                out = Files.readAllBytes(file);
            } else {
                code = 404;
            }
            x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        server.start();
    }

    /** The screen that answers a form: one line a part, "name: value" or "name: file (n bytes)". */
    static String answer(String type, byte[] body) {
        String all = new String(body, ISO_8859_1);
        StringBuilder text = new StringBuilder();
        for (String part : all.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            String data = part.substring(head + 4, part.length() - 2), file = param(part, head, "filename");
            text.append(param(part, head, "name")).append(": ")
                .append(file == null ? new String(data.getBytes(ISO_8859_1), UTF_8) : file + " (" + data.length() + " bytes)").append('\n');
        }
        return "{\"title\": \"Received\", \"text\": " + quote(text.toString().trim()) + "}";
    }

    static String param(String part, int head, String key) {
        Matcher m = Pattern.compile("; " + key + "=\"([^\"]*)\"").matcher(part.substring(0, head));
        return m.find() ? new String(m.group(1).getBytes(ISO_8859_1), UTF_8) : null;
    }

    static String quote(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t") + '"';
    }
}
