/*
 * Runs one loopback HTTP server on a free port with daemon worker threads; start() creates it once
 * per process and reuses it on later calls. handle routes each request by path prefix, first
 * resolving the user from the token's claims for the three backend prefixes, and closes the
 * exchange even when a handler throws (a 500). Credit and owned packs live in per-user concurrent
 * maps. A pack's download key is issued by sfx and checked by serveZip. Speech, voice lists and
 * translation run espeak-ng, oggenc and apertium as child processes through run. The voice list
 * and the language pairs are each built on first use and then cached.
 */
package localbackend;

import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;
import com.android.billingclient.api.BillingClient;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Local replacement of the app's own backend (its three API Gateway APIs) and of Polly's
 * DescribeVoices, which can't be reached here. A loopback HTTP server; start() sets the system
 * property that the API Gateway stand-in and the Polly client read, so every endpoint comes here:
 * <ul>
 * <li>/purchase-api.example/prod/purchase/playstore: POST registers a Play purchase of voice
 * credit (N_polly, N_neural_polly, N_neural_azure: N characters) once Play confirms it; GET
 * answers the user's credit and use per kind.</li>
 * <li>/sfx-api.example/: GET lists the sound packs and which the user owns; POST registers a
 * purchase of sound_pack_ID; GET ID answers a download URL of the owned pack's zip, which this
 * server serves under /files/.</li>
 * <li>/speak-api.example/prod/speak/polly and /azure: POST synthesizes with espeak-ng and Ogg
 * Vorbis through oggenc, deducting the characters from the user's credit (403 without enough);
 * GET /azure lists the voices.</li>
 * <li>/speak-api.example/prod/translate/amazon: POST translates with apertium for the installed
 * pairs; another pair gets 400.</li>
 * <li>/polly/v1/voices: Polly's DescribeVoices, answering espeak-ng's voices.</li>
 * </ul>
 * The user is read from the Authorization header: the ID token of the sign-in stand-in. State
 * (credit, packs) lives in this server's memory.
 */
public final class LocalBackend {
    static final List<String> PACKS = Arrays.asList("rain", "countryside_rain", "trains", "birds", "fire");
    private static final Pattern VOICE_PRODUCT = Pattern.compile("(\\d+)_(polly|neural_polly|neural_azure)");
    private static final List<String> KINDS = Arrays.asList("polly", "neural_polly", "neural_azure");
    private static LocalBackend running;

    private final HttpServer server;
    private final String url;
    private final String packDate;
    private final Map<String, Map<String, long[]>> credit = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> ownedPacks = new ConcurrentHashMap<>();
    private final Set<String> registeredTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, String> downloadKeys = new ConcurrentHashMap<>();
    private JsonArray voices;
    private Set<String> pairs;

    private LocalBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "local-backend");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        packDate = iso.format(new Date(System.currentTimeMillis() - 60000));
    }

    /** Starts the replacement once per process and points the endpoints at it. */
    public static synchronized LocalBackend start() throws IOException {
        if (running == null) {
            running = new LocalBackend();
            running.server.start();
        }
        System.setProperty(ApiClientFactory.ENDPOINT_PROPERTY, running.url);
        return running;
    }

    public String url() {
        return url;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (path.startsWith("/files/")) {
                serveZip(ex, path.substring(7));
            } else if (path.equals("/polly/v1/voices")) {
                send(ex, 200, "application/json", new Gson().toJson(pollyVoices(ex.getRequestURI().getQuery())));
            } else if (path.startsWith("/purchase-api.example/prod/purchase/playstore")) {
                String user = user(ex);
                if (user != null) {
                    purchase(ex, user, method);
                }
            } else if (path.startsWith("/sfx-api.example/")) {
                String user = user(ex);
                if (user != null) {
                    sfx(ex, user, method, path.substring(17));
                }
            } else if (path.startsWith("/speak-api.example/prod/")) {
                String user = user(ex);
                if (user != null) {
                    speak(ex, user, method, path.substring(24));
                }
            } else {
                error(ex, 404, "Not found");
            }
        } catch (Exception e) {
            error(ex, 500, String.valueOf(e.getMessage()));
        } finally {
            ex.close();
        }
    }

    /** The user named by the ID token, or null after answering 401. */
    private String user(HttpExchange ex) throws IOException {
        try {
            String[] parts = ex.getRequestHeaders().getFirst("Authorization").split("\\.");
            JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            if (claims.get("exp").getAsLong() * 1000 > System.currentTimeMillis()) {
                return claims.get("cognito:username").getAsString();
            }
        } catch (Exception ignored) {
        }
        error(ex, 401, "Unauthorized");
        return null;
    }

    private void purchase(HttpExchange ex, String user, String method) throws IOException {
        if ("POST".equals(method)) {
            JsonObject purchase = JsonParser.parseString(body(ex)).getAsJsonObject();
            String productId = purchase.get("productId").getAsString();
            String token = purchase.get("purchaseToken").getAsString();
            Matcher m = VOICE_PRODUCT.matcher(productId);
            if (!m.matches() || !BillingClient.verifyPurchase(token, productId)) {
                error(ex, 400, "Not a valid voice credit purchase: " + productId);
                return;
            }
            if (registeredTokens.add(token)) {
                account(user).get(m.group(2))[0] += Long.parseLong(m.group(1));
            }
        }
        send(ex, 200, "application/json", usage(user).toString());
    }

    private JsonObject usage(String user) {
        JsonObject usage = new JsonObject();
        for (Map.Entry<String, long[]> e : account(user).entrySet()) {
            JsonObject kind = new JsonObject();
            kind.addProperty("credit", e.getValue()[0]);
            kind.addProperty("used", e.getValue()[1]);
            usage.add(e.getKey(), kind);
        }
        return usage;
    }

    /** Per kind: {characters left, characters used}. */
    private Map<String, long[]> account(String user) {
        return credit.computeIfAbsent(user, u -> {
            Map<String, long[]> kinds = new ConcurrentHashMap<>();
            for (String k : KINDS) {
                kinds.put(k, new long[2]);
            }
            return kinds;
        });
    }

    private void sfx(HttpExchange ex, String user, String method, String id) throws IOException {
        Set<String> owned = ownedPacks.computeIfAbsent(user, u -> ConcurrentHashMap.newKeySet());
        if ("POST".equals(method)) {
            JsonObject purchase = JsonParser.parseString(body(ex)).getAsJsonObject();
            String productId = purchase.get("productId").getAsString();
            String pack = productId.replaceFirst("^sound_pack_", "");
            if (!productId.startsWith("sound_pack_") || !PACKS.contains(pack)
                    || !BillingClient.verifyPurchase(purchase.get("purchaseToken").getAsString(), productId)) {
                error(ex, 400, "Not a valid sound pack purchase: " + productId);
                return;
            }
            owned.add(pack);
            send(ex, 200, "application/json", "{}");
        } else if (id.isEmpty()) {
            JsonArray list = new JsonArray();
            for (String pack : PACKS) {
                JsonObject p = new JsonObject();
                p.addProperty("n", pack);
                p.addProperty("o", owned.contains(pack) ? 1 : 0);
                p.addProperty("d", packDate);
                list.add(p);
            }
            send(ex, 200, "application/json", list.toString());
        } else if (!PACKS.contains(id)) {
            error(ex, 400, "No such sound pack: " + id);
        } else if (!owned.contains(id)) {
            error(ex, 403, "Sound pack not owned: " + id);
        } else {
            String key = UUID.randomUUID().toString();
            downloadKeys.put(key, id);
            JsonObject answer = new JsonObject();
            answer.addProperty("downloadUrl", url + "/files/" + id + ".zip?key=" + key);
            send(ex, 200, "application/json", answer.toString());
        }
    }

    private void serveZip(HttpExchange ex, String file) throws IOException {
        String query = ex.getRequestURI().getQuery();
        String id = query == null ? null : downloadKeys.get(query.replaceFirst("^key=", ""));
        if (id == null || !file.equals(id + ".zip")) {
            error(ex, 403, "Forbidden");
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("meta.info"));
            zip.write(("name=" + id + "\nversion=1\n").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(id + ".wav"));
            zip.write(noise(id));
        }
        send(ex, 200, "application/zip", bytes.toByteArray());
    }

    /** One second of 8 kHz noise, the pack's sound. */
    private static byte[] noise(String id) {
        int n = 8000;
        byte[] wav = new byte[44 + n];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(wav).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(n);
        Random random = new Random(id.hashCode());
        for (int i = 0; i < n; i++) {
            b.put((byte) (128 + random.nextInt(32) - 16));
        }
        return wav;
    }

    private void speak(HttpExchange ex, String user, String method, String path) throws Exception {
        if (path.equals("translate/amazon")) {
            translate(ex, JsonParser.parseString(body(ex)).getAsJsonObject());
            return;
        }
        if (path.equals("speak/azure") && "GET".equals(method)) {
            send(ex, 200, "application/json", pollyVoices(null).get("Voices").toString());
            return;
        }
        if (!path.equals("speak/polly") && !path.equals("speak/azure")) {
            error(ex, 404, "Not found");
            return;
        }
        JsonObject request = JsonParser.parseString(body(ex)).getAsJsonObject();
        String kind = path.equals("speak/azure") ? "neural_azure"
                : "neural".equals(string(request, "Engine")) ? "neural_polly" : "polly";
        String text = string(request, "Text");
        String voice = espeakVoice(string(request, "VoiceId"));
        if (text == null || voice == null) {
            error(ex, 400, "Text and a known VoiceId are needed");
            return;
        }
        long chars = text.replaceAll("<[^>]*>", "").trim().length();
        long[] balance = account(user).get(kind);
        synchronized (balance) {
            if (balance[0] < chars || balance[0] == 0) {
                error(ex, 403, "Not enough voice credit");
                return;
            }
            balance[0] -= chars;
            balance[1] += chars;
        }
        boolean ssml = !"text".equalsIgnoreCase(string(request, "TextType"));
        List<String> espeak = new ArrayList<>(Arrays.asList("espeak-ng", "-v", voice, "--stdin", "--stdout"));
        if (ssml) {
            espeak.add(1, "-m");
        }
        byte[] wav = run(espeak, text.replaceAll("</?amazon:[^>]*>", ""));
        send(ex, 200, "audio/ogg", run(Arrays.asList("oggenc", "-Q", "-o", "-", "-"), wav));
    }

    private void translate(HttpExchange ex, JsonObject request) throws Exception {
        String pair = iso3(string(request, "SourceLanguageCode")) + "-" + iso3(string(request, "TargetLanguageCode"));
        if (!installedPairs().contains(pair)) {
            error(ex, 400, "Unsupported language pair: " + pair);
            return;
        }
        String text = string(request, "Text");
        byte[] out = run(Arrays.asList("apertium", "-u", pair), text == null ? "" : text);
        send(ex, 200, "text/plain; charset=utf-8", new String(out, StandardCharsets.UTF_8).trim());
    }

    private static String iso3(String code) {
        try {
            return Locale.forLanguageTag(code).getISO3Language();
        } catch (Exception e) {
            return String.valueOf(code);
        }
    }

    private synchronized Set<String> installedPairs() throws Exception {
        if (pairs == null) {
            pairs = new HashSet<>();
            for (String line : new String(run(Arrays.asList("apertium", "-l"), ""), StandardCharsets.UTF_8).split("\n")) {
                pairs.add(line.trim());
            }
        }
        return pairs;
    }

    /** espeak-ng's voices, in Polly's DescribeVoices form; the query may name a LanguageCode. */
    private synchronized JsonObject pollyVoices(String query) throws Exception {
        if (voices == null) {
            voices = new JsonArray();
            String[] lines = new String(run(Arrays.asList("espeak-ng", "--voices"), ""), StandardCharsets.UTF_8).split("\n");
            for (int i = 1; i < lines.length; i++) {
                String[] c = lines[i].trim().split("\\s+");
                if (c.length < 5) {
                    continue;
                }
                Locale locale = Locale.forLanguageTag(c[1]);
                JsonObject v = new JsonObject();
                v.addProperty("Id", c[4].substring(c[4].lastIndexOf('/') + 1));
                v.addProperty("Name", c[3].replace('_', ' '));
                v.addProperty("Gender", c[2].endsWith("F") ? "Female" : "Male");
                v.addProperty("LanguageCode", locale.toLanguageTag());
                v.addProperty("LanguageName", locale.getDisplayName(Locale.US));
                JsonArray engines = new JsonArray();
                engines.add("standard");
                engines.add("neural");
                // Every voice is listed with both engines here, while Polly's DescribeVoices lists
                // per voice only the engines that voice supports.
                v.add("SupportedEngines", engines);
                v.addProperty("File", c[4]);
                voices.add(v);
            }
        }
        JsonObject answer = new JsonObject();
        JsonArray list = new JsonArray();
        // Only the LanguageCode parameter filters the list here; Polly's DescribeVoices also takes
        // Engine, IncludeAdditionalLanguageCodes and NextToken, which this stub ignores, and it
        // answers every matching voice in one page.
        Matcher m = Pattern.compile("LanguageCode=([^&]+)").matcher(query == null ? "" : query);
        String language = m.find() ? m.group(1) : null;
        for (int i = 0; i < voices.size(); i++) {
            JsonObject v = voices.get(i).getAsJsonObject().deepCopy();
            v.remove("File");
            if (language == null || language.equalsIgnoreCase(v.get("LanguageCode").getAsString())) {
                list.add(v);
            }
        }
        answer.add("Voices", list);
        return answer;
    }

    /** The espeak-ng voice file of a listed voice id, or null. */
    private String espeakVoice(String id) throws Exception {
        pollyVoices(null);
        for (int i = 0; id != null && i < voices.size(); i++) {
            JsonObject v = voices.get(i).getAsJsonObject();
            if (id.equals(v.get("Id").getAsString())) {
                return v.get("File").getAsString();
            }
        }
        return null;
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static byte[] run(List<String> command, Object stdin) throws Exception {
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        Thread feeder = new Thread(() -> {
            try (OutputStream in = p.getOutputStream()) {
                in.write(stdin instanceof byte[] ? (byte[]) stdin : ((String) stdin).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        });
        feeder.start();
        byte[] out;
        try (InputStream o = p.getInputStream()) {
            out = o.readAllBytes();
        }
        feeder.join();
        if (p.waitFor() != 0) {
            throw new IOException(command.get(0) + " failed");
        }
        return out;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        send(ex, status, "application/json", o.toString());
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }
}
