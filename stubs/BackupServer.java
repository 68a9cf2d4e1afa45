/*
 * A stand-in for the app's account-and-backup server, which can't be had here (a sign-in service
 * that texts a code to a phone and keeps one backup per account). It does the real work of the
 * calls that ir.brilebex.app.net.Api makes, in memory, on the loopback address: a code "sent" by
 * text is printed on this program's output instead. Nothing is kept when it stops.
 *
 * Run: java stubs/BackupServer.java [port]   (port 0 or none: a free one). Its first line is
 * "listening on http://<address>:<port>"; point the app at that with -Dbrilebex.api=<it>.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BackupServer {
    static final int COOLDOWN_SECONDS = 60;
    static final int MAX_TRIES = 5;
    static final SecureRandom random = new SecureRandom();

    static class Code { String code; long sentAt; int wrong; }
    static class User { String name = ""; String backup; long updatedAt; }

    static final Map<String, Code> codes = new HashMap<>();    // phone -> last code sent
    static final Map<String, User> users = new HashMap<>();    // phone -> account
    static final Map<String, String> tokens = new HashMap<>(); // token -> phone

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", BackupServer::handle);
        server.start();
        InetSocketAddress a = server.getAddress();
        System.out.println("listening on http://" + a.getAddress().getHostAddress() + ":" + a.getPort());
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> in = body.isBlank() ? Map.of() : new Parser(body).object();
            reply = route(ex.getRequestMethod() + " " + ex.getRequestURI().getPath(), in, ex);
        } catch (Fail f) {
            status = f.status;
            reply = "{\"error\":" + quote(f.error) + (f.retryAfter != null ? ",\"retryAfter\":" + f.retryAfter : "") + "}";
        } catch (RuntimeException e) {
            status = 400;
            reply = "{\"error\":\"bad_request\"}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    static String route(String call, Map<String, String> in, HttpExchange ex) {
        switch (call) {
            case "POST /v1/otp/send": {
                String phone = in.getOrDefault("phone", "");
                if (!phone.matches("09\\d{9}")) throw new Fail(400, "invalid_phone");
                long now = System.currentTimeMillis();
                Code last = codes.get(phone);
                // The cooldown holds while the last code is unused; a used or locked one may be
                // followed by a new code at once.
                long waited = last == null || last.code == null ? Long.MAX_VALUE : (now - last.sentAt) / 1000;
                if (waited < COOLDOWN_SECONDS) throw new Fail(429, "cooldown", (int) (COOLDOWN_SECONDS - waited));
                Code c = new Code();
                c.code = String.format("%05d", random.nextInt(100_000));
                c.sentAt = now;
                codes.put(phone, c);
                // Stands in for the text message.
                System.out.println("code for " + phone + ": " + c.code);
                return "{\"retryAfter\":" + COOLDOWN_SECONDS + "}";
            }
            case "POST /v1/otp/verify": {
                String phone = in.getOrDefault("phone", "");
                Code c = codes.get(phone);
                if (c == null || c.code == null) throw new Fail(400, "code_expired");
                if (!c.code.equals(in.get("code"))) {
                    // Too many wrong tries spend the code: a new one must be asked for.
                    if (++c.wrong >= MAX_TRIES) { c.code = null; throw new Fail(400, "code_locked"); }
                    throw new Fail(400, "invalid_code");
                }
                c.code = null;
                User u = users.computeIfAbsent(phone, p -> new User());
                String token = UUID.randomUUID().toString();
                tokens.put(token, phone);
                return "{\"token\":" + quote(token) + ",\"user\":{\"phone\":" + quote(phone) + ",\"name\":" + quote(u.name) + "}}";
            }
            case "PUT /v1/me": {
                String name = in.getOrDefault("name", "").trim();
                User u = users.get(phoneOf(ex));
                if (name.isEmpty()) throw new Fail(400, "invalid_name");
                u.name = name;
                return "{}";
            }
            case "DELETE /v1/me": {
                String phone = phoneOf(ex);
                users.remove(phone);
                tokens.values().removeIf(phone::equals);
                return "{}";
            }
            case "GET /v1/backup": {
                User u = users.get(phoneOf(ex));
                if (u.backup == null) throw new Fail(404, "no_backup");
                return "{\"data\":" + quote(u.backup) + ",\"updatedAt\":" + u.updatedAt + "}";
            }
            case "PUT /v1/backup": {
                User u = users.get(phoneOf(ex));
                String data = in.get("data");
                if (data == null) throw new Fail(400, "bad_request");
                u.backup = data;
                u.updatedAt = System.currentTimeMillis();
                return "{\"updatedAt\":" + u.updatedAt + "}";
            }
            default:
                throw new Fail(404, "not_found");
        }
    }

    /** The phone of the bearer token's account; 401 unauthorized when there is none. */
    static String phoneOf(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String phone = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (phone == null || !users.containsKey(phone)) throw new Fail(401, "unauthorized");
        return phone;
    }

    static class Fail extends RuntimeException {
        final int status; final String error; final Integer retryAfter;
        Fail(int status, String error) { this(status, error, null); }
        Fail(int status, String error, Integer retryAfter) {
            super(error); this.status = status; this.error = error; this.retryAfter = retryAfter;
        }
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch)); else b.append(ch);
            }
        }
        return b.append('"').toString();
    }

    /** Reads one flat JSON object; its values are kept as text (strings unescaped). */
    static class Parser {
        final String s; int i;
        Parser(String s) { this.s = s; }

        Map<String, String> object() {
            Map<String, String> m = new HashMap<>();
            expect('{');
            if (peek() == '}') { i++; return m; }
            do {
                String key = string();
                expect(':');
                m.put(key, value());
            } while (next() == ',');
            i--;
            expect('}');
            return m;
        }

        String value() {
            if (peek() == '"') return string();
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            if (start == i) throw new IllegalArgumentException("value expected at " + i);
            String v = s.substring(start, i);
            return v.equals("null") ? null : v;
        }

        String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char ch = s.charAt(i++);
                if (ch == '"') return b.toString();
                if (ch != '\\') { b.append(ch); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e); // \" \\ \/
                }
            }
        }

        char peek() { while (Character.isWhitespace(s.charAt(i))) i++; return s.charAt(i); }
        char next() { char c = peek(); i++; return c; }
        void expect(char c) { if (next() != c) throw new IllegalArgumentException(c + " expected at " + (i - 1)); }
    }
}
