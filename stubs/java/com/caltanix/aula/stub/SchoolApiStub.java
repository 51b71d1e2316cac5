// Stand-in for the school's API server (HTTP, routing and auth), listening on 127.0.0.1 only. The logic of each
// endpoint lives in SchoolState; the contract is ../shared/API.md.
package com.caltanix.aula.stub;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.caltanix.aula.stub.SchoolState.ApiError;
import com.caltanix.aula.stub.SchoolState.Blob;
import com.caltanix.aula.stub.SchoolState.Upload;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SchoolApiStub {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /** Routes answered without a token. */
    private static final Set<String> PUBLIC = Set.of("POST /api/v1/auth/login", "GET /app-version.json", "GET /api/v1/course-image");

    private interface Route { Object answer(Call c) throws IOException; }

    /** One request: the signed-in user (null on public routes), its token, the query, the JSON or multipart fields, the file part. */
    private record Call(JsonObject user, String token, Map<String, String> query, JsonObject body, Upload file) {
        int id(String key) {
            try { return (int) Double.parseDouble(query.getOrDefault(key, "0")); }
            catch (NumberFormatException e) { throw new ApiError(400, "Parámetro " + key + " no válido."); }
        }
    }

    private final HttpServer server;
    private final ExecutorService pool;
    private final SchoolState state;
    private final Map<String, Route> routes = new HashMap<>();
    private volatile boolean offline;

    private SchoolApiStub(int port) throws IOException {
        state = new SchoolState(dataDir());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "school-api-stub"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        SchoolState s = state;
        routes.put("POST /api/v1/auth/login", c -> s.login(c.body()));
        routes.put("POST /api/v1/auth/logout", c -> s.logout(c.token()));
        routes.put("GET /app-version.json", c -> s.appVersion());
        routes.put("GET /api/v1/course-image", c -> s.courseImage(c.query().getOrDefault("title", "")));
        routes.put("GET /api/v1/dashboard", c -> s.dashboard(c.user()));
        routes.put("GET /api/v1/catalog", c -> s.catalog(c.user()));
        routes.put("GET /api/v1/grades", c -> s.grades(c.user()));
        routes.put("GET /api/v1/teacher/students", c -> s.teacherStudents(c.user()));
        routes.put("GET /api/v1/course", c -> s.course(c.user(), c.id("id")));
        routes.put("GET /api/v1/lesson", c -> s.lesson(c.user(), c.id("id")));
        routes.put("GET /api/v1/assessment", c -> s.assessment(c.user(), c.id("id")));
        routes.put("GET /api/v1/practice", c -> s.practice(c.user(), c.id("lesson_id")));
        routes.put("GET /api/v1/teacher/practice", c -> s.teacherPractice(c.user(), c.id("lesson_id")));
        routes.put("GET /api/v1/teacher/module", c -> s.teacherModule(c.user(), c.id("id")));
        routes.put("GET /api/v1/teacher/exam/attempt", c -> s.teacherAttempt(c.user(), c.id("id")));
        routes.put("GET /api/v1/exam/offline-package", c -> s.examPackage(c.user(), c.id("id")));
        routes.put("GET /api/v1/staff/section", c -> s.staffSection(c.user(), c.query().getOrDefault("name", "")));
        routes.put("GET /api/v1/student/payments", c -> s.studentPayments(c.user()));
        routes.put("GET /api/v1/student/installment", c -> s.studentInstallment(c.user(), c.id("id")));
        routes.put("GET /api/v1/material/file", c -> s.materialFile(c.user(), c.id("id")));
        routes.put("GET /api/v1/submission/file", c -> s.submissionFile(c.user(), c.id("id")));
        routes.put("GET /api/v1/receipt", c -> s.receiptPdf(c.user(), c.id("id")));
        routes.put("POST /api/v1/progress", c -> s.progress(c.user(), c.body()));
        routes.put("POST /api/v1/assessment/submit", c -> s.submitAssessment(c.user(), c.body(), c.file()));
        routes.put("POST /api/v1/exam/start", c -> s.examStart(c.user(), c.body()));
        routes.put("POST /api/v1/exam/submit", c -> s.examSubmit(c.user(), c.body()));
        routes.put("POST /api/v1/practice/submit", c -> s.practiceSubmit(c.user(), c.body()));
        routes.put("POST /api/v1/student/pay-installment", c -> s.payInstallment(c.user(), c.body()));
        routes.put("POST /api/v1/teacher/exam/publish", c -> s.publishExam(c.user(), c.body()));
        routes.put("POST /api/v1/teacher/grade", c -> s.grade(c.user(), c.body()));
        routes.put("POST /api/v1/teacher/exam/question", c -> s.addExamQuestion(c.user(), c.body()));
        routes.put("POST /api/v1/teacher/exam/finalize", c -> s.finalizeAttempt(c.user(), c.body()));
        routes.put("POST /api/v1/teacher/exam/grade-answer", c -> s.gradeAnswer(c.user(), c.body()));
        routes.put("POST /api/v1/teacher/practice/settings", c -> s.practiceSettings(c.user(), c.body()));
        routes.put("POST /api/v1/teacher/practice/question", c -> s.practiceQuestion(c.user(), c.body()));
        routes.put("POST /api/v1/teacher/material", c -> s.uploadMaterial(c.user(), c.body(), c.file()));
        routes.put("POST /api/v1/sync", c -> s.sync(c.user(), c.body()));
    }

    /** Binds 127.0.0.1 (port 0 = any free port) and seeds the state from stubs/data/school.json. */
    public static synchronized SchoolApiStub start(int port) {
        try {
            SchoolApiStub stub = new SchoolApiStub(port);
            stub.server.start();
            return stub;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the school API stand-in on port " + port, e);
        }
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    /** Reloads the seed and leaves offline mode. */
    public void reset() { offline = false; state.reset(); }

    /** While true every exchange is closed with no HTTP response, so the client gets an IOException. */
    public void setOffline(boolean offline) { this.offline = offline; }

    public SchoolState state() { return state; }

    public int requestCount(String pathWithoutQuery) { return state.requestCount(pathWithoutQuery); }

    public static void main(String[] args) throws InterruptedException {
        // From the command line it binds port 8086 unless a port is given, prints the base URL,
        // then blocks for good on a latch that nothing counts down.
        SchoolApiStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
        System.out.println(stub.baseUrl());
        new CountDownLatch(1).await();
    }

    /** The folder holding data/ and files/: -Dcaltanix.stub.dir, else stubs/ under the working directory. */
    static Path dataDir() {
        String configured = System.getProperty("caltanix.stub.dir");
        if (configured != null && !configured.isBlank()) return Path.of(configured);
        for (String candidate : List.of("stubs", ".", "../stubs"))
            if (Files.isRegularFile(Path.of(candidate, "data", "school.json"))) return Path.of(candidate);
        throw new IllegalStateException("stubs/data/school.json not found from " + Path.of("").toAbsolutePath() + "; set -Dcaltanix.stub.dir");
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            state.countRequest(path);
            // In offline mode the request is still counted before it is dropped, so requestCount
            // also shows the attempts a client made while offline.
            if (offline) return;
            int status = 200;
            Object answer;
            try {
                String key = ex.getRequestMethod() + " " + path;
                Route route = routes.get(key);
                if (route == null) {
                    boolean known = routes.keySet().stream().anyMatch(k -> k.endsWith(" " + path));
                    throw new ApiError(known ? 405 : 404, known ? "Método no permitido." : "Ruta no encontrada.");
                }
                String token = bearer(ex);
                JsonObject user = PUBLIC.contains(key) ? null : state.userForToken(token);
                JsonObject body = new JsonObject();
                Upload[] file = {null};
                byte[] raw = ex.getRequestBody().readAllBytes();
                String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                if (type.toLowerCase().startsWith("multipart/form-data")) parseMultipart(raw, type, body, file);
                else if (raw.length > 0) body = parseJson(raw);
                answer = route.answer(new Call(user, token, query(ex.getRequestURI().getRawQuery()), body, file[0]));
            } catch (ApiError e) {
                status = e.status;
                answer = SchoolState.o("message", e.getMessage());
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                status = 500;
                answer = SchoolState.o("message", "Error interno del servidor.");
            }
            byte[] out;
            if (answer instanceof Blob blob) {
                out = blob.bytes();
                ex.getResponseHeaders().set("Content-Type", blob.mime());
                ex.getResponseHeaders().set("Content-Disposition", "inline; filename=\"" + blob.name().replaceAll("[^A-Za-z0-9._ -]", "_") + "\"");
            } else {
                out = GSON.toJson((JsonElement) answer).getBytes(UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        } catch (IOException ignored) {
            // The client went away.
        } finally {
            ex.close();   // without a response sent (offline mode) this drops the connection
        }
    }

    private static String bearer(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        return header != null && header.regionMatches(true, 0, "Bearer ", 0, 7) ? header.substring(7).trim() : "";
    }

    private static JsonObject parseJson(byte[] raw) {
        try {
            JsonElement e = JsonParser.parseString(new String(raw, UTF_8));
            if (e.isJsonObject()) return e.getAsJsonObject();
            if (e.isJsonNull()) return new JsonObject();
        } catch (RuntimeException ignored) {
            // answered below
        }
        throw new ApiError(400, "El cuerpo de la petición no es un objeto JSON válido.");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return out;
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("(?i)(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");
    private static final Pattern PART_TYPE = Pattern.compile("(?im)^content-type:\\s*([^\\r\\n;]+)");

    /** multipart/form-data: text parts become string fields of body; the part named "file" (else any part with a filename) is the upload. */
    private static void parseMultipart(byte[] raw, String contentType, JsonObject body, Upload[] file) {
        Matcher m = BOUNDARY.matcher(contentType);
        if (!m.find()) throw new ApiError(400, "Falta el separador del formulario.");
        byte[] delimiter = ("--" + m.group(1)).getBytes(UTF_8);
        int at = indexOf(raw, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < raw.length && raw[start] == '-' && raw[start + 1] == '-') break;
            int headersEnd = indexOf(raw, "\r\n\r\n".getBytes(UTF_8), start);
            if (headersEnd < 0) break;
            String headers = new String(raw, start, headersEnd - start, UTF_8);
            int next = indexOf(raw, ("\r\n--" + m.group(1)).getBytes(UTF_8), headersEnd + 4);
            if (next < 0) throw new ApiError(400, "Formulario incompleto.");
            byte[] content = java.util.Arrays.copyOfRange(raw, headersEnd + 4, next);
            Matcher name = NAME.matcher(headers.replace("\r\n", ";")), fileName = FILENAME.matcher(headers), mime = PART_TYPE.matcher(headers);
            String partName = name.find() ? name.group(1) : "";
            if (fileName.find()) {
                if (file[0] == null || partName.equals("file"))
                    file[0] = new Upload(fileName.group(1), mime.find() ? mime.group(1).trim() : "", content);
            } else if (!partName.isEmpty()) {
                body.addProperty(partName, new String(content, UTF_8));
            }
            at = next + 2;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int n = Math.max(0, from); n <= data.length - pattern.length; n++) {
            for (int k = 0; k < pattern.length; k++) if (data[n + k] != pattern[k]) continue outer;
            return n;
        }
        return -1;
    }
}
