/*
 * Stand-in for the app's Webrun server, which can't be had here: it answers the flows that
 * WebrunConnector and JavascriptBridge call, the call-me request and the zones' hotspot login, from
 * its data file (stubs/webrun-data.txt: the access tokens it accepts and the zones it serves), read
 * on every request. It prints one line for each request it accepts.
 *
 * Run: java stubs/server/webrun/WebrunServer.java [port, 8099] [data file, stubs/webrun-data.txt]
 */
package webrun;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class WebrunServer {

    /** The fields that each request must carry, not empty; "@name" is an uploaded file part. */
    private static final Map<String, List<String>> REQUIRED = new HashMap<>();
    static {
        REQUIRED.put("WSSacAnuncios", Arrays.asList("token", "sys"));
        REQUIRED.put("WSMobileGcmConfirma", Arrays.asList("token", "sys", "cd_evento"));
        REQUIRED.put("WSSacAnunciosDivulgado", Arrays.asList("token", "sys", "cod", "operacao"));
        REQUIRED.put("WSSacAssociaFace", Arrays.asList("token", "sys", "nome_facebook", "token_facebook", "path_url_img", "id_face", "email"));
        REQUIRED.put("WSSacContratosAceite3", Arrays.asList("token", "sys", "contrato", "assinatura", "@assinatura"));
        REQUIRED.put("WSSacContratosAceiteSelfie", Arrays.asList("token", "contrato", "local_aceite", "@selfie"));
        REQUIRED.put("ura_inicia_ligacao_ligue_me_agora", Arrays.asList("dst", "sys", "ordem_solicitacao"));
        REQUIRED.put("login", Arrays.asList("token"));
    }

    private final HttpServer server;
    private final Path dataFile;
    /** The lines printed for the requests accepted so far. */
    public final List<String> accepted = Collections.synchronizedList(new ArrayList<String>());

    private WebrunServer(int port, Path dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static WebrunServer start(int port, Path dataFile) throws IOException {
        return new WebrunServer(port, dataFile);
    }

    public static void main(String[] args) throws IOException {
        WebrunServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099,
                Paths.get(args.length > 1 ? args[1] : "stubs/webrun-data.txt"));
        System.out.println("Webrun stand-in at http://localhost:" + s.port() + "/webrun/ with " + s.dataFile);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.rule$", "");
            Map<String, String> fields = new TreeMap<>();
            Map<String, byte[]> files = new TreeMap<>();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) {
                readMultipart(body, type.substring(type.indexOf("boundary=") + 9), fields, files);
            } else {
                readForm(body, fields);
            }
            List<String> required = REQUIRED.get(name);
            if (required == null) {
                answer(ex, 404, error("Fluxo desconhecido: " + name));
                return;
            }
            Data data = new Data(dataFile);
            Set<String> tokens = name.equals("login") ? data.hotspotTokens : data.tokens;
            if (required.contains("token") && !tokens.contains(fields.get("token"))) {
                answer(ex, 403, error("Token inválido."));
                return;
            }
            for (String field : required) {
                if (field.startsWith("@") ? !files.containsKey(field.substring(1)) : fields.getOrDefault(field, "").isEmpty()) {
                    answer(ex, 200, error("Campo obrigatório ausente: " + field.replace("@", "")));
                    return;
                }
            }
            print(name, fields, files);
            answer(ex, 200, name.equals("WSSacAnuncios") ? data.zonesJson() : "{\"status\":\"sucesso\"}");
        } catch (RuntimeException e) {
            answer(ex, 500, error(String.valueOf(e)));
        }
    }

    private void print(String name, Map<String, String> fields, Map<String, byte[]> files) throws IOException {
        StringBuilder line = new StringBuilder(name);
        for (Map.Entry<String, String> f : fields.entrySet()) {
            String v = f.getValue();
            line.append(' ').append(f.getKey()).append('=').append(v.length() > 40 ? v.substring(0, 40) + "..." : v);
        }
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(f.getValue()));
            line.append(" [").append(f.getKey()).append(": ").append(f.getValue().length).append(" bytes")
                    .append(image == null ? "" : ", " + image.getWidth() + "x" + image.getHeight()).append(']');
        }
        accepted.add(line.toString());
        System.out.println(line);
    }

    private static void readForm(String body, Map<String, String> fields) throws IOException {
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "ISO-8859-1"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
            }
        }
    }

    private static void readMultipart(String body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        Pattern namePattern = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = namePattern.matcher(part);
            if (headerEnd < 0 || !name.find() || name.start() > headerEnd) {
                continue;
            }
            String content = part.substring(headerEnd + 4).replaceFirst("\r\n$", "");
            if (part.substring(0, headerEnd).contains("filename=")) {
                files.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                fields.put(name.group(1), content);
            }
        }
    }

    private static String error(String message) {
        return "{\"status\":\"erro\",\"mensagem\":" + quote(message) + "}";
    }

    private static String quote(String s) {
        StringBuilder q = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            q.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return q.append('"').toString();
    }

    private static void answer(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The data file: "token=<access token>" and "zone=<field>=<value>|<field>=<value>|..." lines. */
    private static class Data {
        final Set<String> tokens = new HashSet<>();
        final Set<String> hotspotTokens = new HashSet<>();
        final List<Map<String, String>> zones = new ArrayList<>();

        Data(Path file) throws IOException {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line.startsWith("token=")) {
                    tokens.add(line.substring(6).trim());
                } else if (line.startsWith("zone=")) {
                    Map<String, String> zone = new LinkedHashMap<>();
                    for (String field : line.substring(5).split("\\|")) {
                        zone.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1).trim());
                    }
                    zones.add(zone);
                    if (zone.containsKey("token_hotspot")) {
                        hotspotTokens.add(zone.get("token_hotspot"));
                    }
                }
            }
        }

        String zonesJson() {
            List<String> items = new ArrayList<>();
            for (Map<String, String> zone : zones) {
                List<String> members = new ArrayList<>();
                for (Map.Entry<String, String> f : zone.entrySet()) {
                    members.add(quote(f.getKey()) + ":" + quote(f.getValue()));
                }
                items.add("{" + String.join(",", members) + "}");
            }
            return "[" + String.join(",", items) + "]";
        }
    }
}
