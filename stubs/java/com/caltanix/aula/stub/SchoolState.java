// Stand-in for the school's API server (its data and the logic of each endpoint): in-memory state seeded from
// stubs/data/school.json; every answer is computed from this state and every write changes it.
package com.caltanix.aula.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class SchoolState {
    /** Answered as {"message": ...} with this HTTP status. */
    public static final class ApiError extends RuntimeException {
        public final int status;
        public ApiError(int status, String message) { super(message); this.status = status; }
    }
    /** A file answer. */
    public record Blob(byte[] bytes, String mime, String name) {}
    /** A file part of a multipart request. */
    public record Upload(String fileName, String mime, byte[] bytes) {}

    static final String STUDENT = "Estudiante", TEACHER = "Profesor";
    private static final List<String> FINANCE = List.of("Administrador", "Director", "Secretario");
    private static final List<String> EXAM_TYPES = List.of("single_choice", "multiple_choice", "true_false", "short_answer", "essay");
    private static final List<String> PRACTICE_TYPES = List.of("single_choice", "true_false", "short_answer");
    private static final List<String> IMAGES = List.of("course-blue.png", "course-green.png", "course-navy.png");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final Locale ES = new Locale("es", "ES");

    private final Path dir;
    private JsonObject db;
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Set<String> applied = new HashSet<>();
    private final Map<String, Integer> requests = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();

    SchoolState(Path dir) { this.dir = dir; reset(); }

    // ---------------------------------------------------------------- seed, test-only controls

    /** Reloads the seed; also forgets tokens, applied sync uuids, uploads and request counts. */
    public synchronized void reset() {
        try {
            db = JsonParser.parseString(Files.readString(dir.resolve("data/school.json"))).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + dir.resolve("data/school.json"), e);
        }
        tokens.clear(); applied.clear(); requests.clear(); uploads.clear();
        // Each seeded date is rebuilt on every reset from day offsets relative to today, so a row
        // seeded as 3 days ago is always 3 days before the current date and the seed never goes
        // stale.
        for (JsonObject a : rows("assessments")) a.addProperty("due_at", day(i(a, "due_in_days")) + " 23:59");
        for (JsonObject e : rows("enrollments")) e.addProperty("enrolled_at", day(-i(e, "enrolled_days_ago")));
        for (JsonObject e : rows("applicants")) e.addProperty("applied_at", day(-i(e, "applied_days_ago")));
        for (JsonObject c : rows("classes")) c.addProperty("start_at", day(i(c, "in_days")) + " " + s(c, "time"));
        for (JsonObject n : rows("installments")) {
            LocalDate due = LocalDate.now().plusDays(i(n, "due_in_days"));
            String month = due.getMonth().getDisplayName(TextStyle.FULL, ES);
            n.addProperty("due_date", due.format(DAY));
            n.addProperty("period_label", "Cuota " + i(n, "sequence_no") + " · " + month + " " + due.getYear());
        }
        for (JsonObject p : rows("payments")) p.addProperty("created_at", day(-i(p, "days_ago")) + " 10:00");
        for (JsonObject r : rows("receipts")) r.addProperty("issued_at", s(byId("payments", i(r, "payment_id")), "created_at"));
        for (JsonObject sub : rows("submissions")) {
            sub.addProperty("submitted_at", day(-i(sub, "days_ago")) + " 12:00");
            if ("graded".equals(s(sub, "status"))) sub.addProperty("graded_at", day(-i(sub, "days_ago") + 1) + " 12:00");
        }
        table("answers"); table("practice_attempts");
        for (JsonObject at : rows("attempts")) {
            at.addProperty("started_at", day(-i(at, "days_ago")) + " 09:00");
            at.addProperty("started_ms", LocalDate.now().minusDays(i(at, "days_ago")).atTime(9, 0)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
            saveAnswers(at, obj(at, "answers"), obj(at, "multi"));
            at.remove("answers"); at.remove("multi");
            if (!"in_progress".equals(s(at, "status"))) { at.addProperty("submitted_at", day(-i(at, "days_ago")) + " 09:25"); rescore(at); }
        }
    }

    /** Test-only: the update file's content. */
    public synchronized void setAppVersion(int versionCode, String versionName) {
        db.add("app_version", o("version_code", versionCode, "version_name", versionName));
    }

    /** Test-only: how many requests reached this path (query left out) since the last reset. */
    public synchronized int requestCount(String pathWithoutQuery) { return requests.getOrDefault(pathWithoutQuery, 0); }

    synchronized void countRequest(String path) { requests.merge(path, 1, Integer::sum); }

    // ---------------------------------------------------------------- auth

    /** POST /api/v1/auth/login {phone, password} (inferred in API.md: path from the logout path, body as named). */
    public synchronized JsonObject login(JsonObject body) {
        String phone = s(body, "phone").replaceAll("\\s+", ""), password = s(body, "password");
        // Passwords are compared as plain text with the seeded users; the phone sent has all
        // whitespace removed, but the stored phone is compared exactly as written.
        if (phone.isEmpty() || password.isEmpty()) throw new ApiError(400, "Introduce el número y la contraseña.");
        JsonObject u = rows("users").stream()
            .filter(x -> s(x, "phone").equals(phone) && s(x, "password").equals(password)).findFirst()
            .orElseThrow(() -> new ApiError(401, "El número o la contraseña no son correctos."));
        String token = UUID.randomUUID().toString().replace("-", "");
        // Tokens live only in this map: nothing expires them, only logout or reset removes them,
        // and a new stub instance starts with none, so every earlier token then gets 401.
        tokens.put(token, id(u));
        return o("token", token, "user", o("id", id(u), "name", name(u), "first_name", s(u, "first_name"),
            "last_name", s(u, "last_name"), "role", role(u), "phone", s(u, "phone")));
    }

    public synchronized JsonObject userForToken(String token) {
        if (token == null || token.isBlank()) throw new ApiError(401, "Inicia sesión para continuar.");
        Integer uid = tokens.get(token);
        if (uid == null) throw new ApiError(401, "La sesión ha caducado. Vuelve a iniciar sesión.");
        return byId("users", uid);
    }

    public synchronized JsonObject logout(String token) {
        tokens.remove(token);
        return o("message", "Sesión cerrada.");
    }

    // ---------------------------------------------------------------- G1 dashboard, G2 catalog, G3 grades, G4 students

    public synchronized JsonObject dashboard(JsonObject u) {
        JsonObject d = switch (role(u)) {
            case STUDENT -> studentDashboard(u);
            case TEACHER -> teacherDashboard(u);
            default -> staffDashboard(u);
        };
        d.add("classes", classes(u));
        return o("dashboard", d);
    }

    private JsonObject studentDashboard(JsonObject u) {
        JsonArray courses = new JsonArray();
        JsonObject next = null, last = null;
        for (int pid : programIds(u)) {
            JsonObject p = byId("programs", pid);
            courses.add(o("id", pid, "code", s(p, "code"), "title", s(p, "title"), "progress_percent", programProgress(id(u), pid)));
            for (JsonObject l : lessonsOf(pid)) {
                int pct = progressOf(id(u), id(l));
                JsonObject c = o("id", id(l), "title", s(l, "title"), "program_id", pid, "program_title", s(p, "title"),
                    "module_title", s(moduleOf(l), "title"), "progress_percent", pct);
                if (next == null && pct < 100) next = c;
                last = c;
            }
        }
        JsonArray tasks = array(studentAssessments(u).filter(a -> isTask(u, a))
            .sorted(Comparator.comparing(a -> s(a, "due_at"))).map(this::taskJson));
        JsonObject d = o("summary", o("pending_tasks", tasks.size(), "courses", courses.size(), "upcoming_classes", classes(u).size()),
            "courses", courses, "tasks", tasks);
        if (next != null || last != null) d.add("continue_lesson", next != null ? next : last);
        return d;
    }

    private JsonObject teacherDashboard(JsonObject u) {
        Set<Integer> pids = programIds(u);
        JsonArray modules = array(rows("modules").stream().filter(m -> pids.contains(i(m, "program_id")))
            .map(m -> o("id", id(m), "title", s(m, "title"), "program_id", i(m, "program_id"),
                "program_title", s(byId("programs", i(m, "program_id")), "title"), "lessons_count", lessonsOfModule(id(m)).size())));
        JsonArray pending = pendingGrading(pids);
        JsonArray assessments = array(rows("assessments").stream().filter(a -> pids.contains(programIdOf(lessonOf(a))))
            .map(a -> o("id", id(a), "title", s(a, "title"), "type", s(a, "type"), "status", s(a, "status"), "due_at", s(a, "due_at"),
                "lesson_title", s(lessonOf(a), "title"), "module_title", s(moduleOf(lessonOf(a)), "title"))));
        return o("summary", o("modules", modules.size(), "students", studentsOf(pids).size(), "pending_grading", pending.size(),
                "upcoming_classes", classes(u).size()),
            "modules", modules, "pending_grading", pending, "assessments", assessments);
    }

    private JsonArray pendingGrading(Set<Integer> pids) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject s : rows("submissions")) {
            JsonObject a = byId("assessments", i(s, "assessment_id"));
            if ("submitted".equals(s(s, "status")) && pids.contains(programIdOf(lessonOf(a))))
                items.add(o("id", id(s), "kind", "submission", "assessment_id", id(a), "assessment_title", s(a, "title"),
                    "student_name", name(byId("users", i(s, "student_id"))), "submitted_at", s(s, "submitted_at")));
        }
        for (JsonObject at : rows("attempts")) {
            JsonObject a = byId("assessments", i(at, "assessment_id"));
            if ("submitted".equals(s(at, "status")) && pids.contains(programIdOf(lessonOf(a))))
                items.add(o("id", id(at), "kind", "exam_attempt", "assessment_id", id(a), "assessment_title", s(a, "title"),
                    "student_name", name(byId("users", i(at, "student_id"))), "submitted_at", s(at, "submitted_at")));
        }
        items.sort(Comparator.comparing(x -> s(x, "submitted_at")));
        return array(items.stream());
    }

    private JsonObject staffDashboard(JsonObject u) {
        JsonObject d = o("counts", o("students", countRole(STUDENT), "programs", rows("programs").size(),
            "enrollments", activeEnrollments().size(), "teachers", countRole(TEACHER),
            "applicants", rows("applicants").stream().filter(x -> "pending".equals(s(x, "status"))).count()));
        d.add("recent_enrollments", array(activeEnrollments().stream()
            .sorted(Comparator.comparing((JsonObject e) -> s(e, "enrolled_at")).reversed()).limit(5)
            .map(e -> o("id", id(e), "student_name", name(byId("users", i(e, "student_id"))),
                "program_title", s(byId("programs", i(e, "program_id")), "title"), "enrolled_at", s(e, "enrolled_at"), "status", s(e, "status")))));
        if (FINANCE.contains(role(u))) {
            long confirmed = 0, pendingAmount = 0; int confirmedCount = 0, pendingCount = 0;
            for (JsonObject p : rows("payments")) {
                if ("confirmed".equals(s(p, "status"))) { confirmedCount++; confirmed += i(p, "amount"); }
                if ("pending".equals(s(p, "status"))) { pendingCount++; pendingAmount += i(p, "amount"); }
            }
            d.add("payments", o("confirmed_count", confirmedCount, "pending_count", pendingCount,
                "confirmed_amount", confirmed, "pending_amount", pendingAmount));
        }
        return d;
    }

    private JsonArray classes(JsonObject u) {
        Set<Integer> pids = programIds(u);
        String today = day(0);
        return array(rows("classes").stream().filter(c -> pids.contains(i(c, "program_id")) && s(c, "start_at").compareTo(today) >= 0)
            .sorted(Comparator.comparing(c -> s(c, "start_at")))
            .map(c -> o("id", id(c), "title", s(c, "title"), "start_at", s(c, "start_at"), "meeting_url", s(c, "meeting_url"),
                "program_title", s(byId("programs", i(c, "program_id")), "title"), "module_title", s(byId("modules", i(c, "module_id")), "title"))));
    }

    public synchronized JsonObject catalog(JsonObject u) {
        return o("programs", array(programIds(u).stream().map(pid -> {
            JsonObject p = byId("programs", pid);
            JsonObject j = o("id", pid, "code", s(p, "code"), "title", s(p, "title"), "description", s(p, "description"),
                "duration_months", i(p, "duration_months"), "modality", s(p, "modality"), "lessons_count", lessonsOf(pid).size());
            if (STUDENT.equals(role(u))) j.addProperty("progress_percent", programProgress(id(u), pid));
            return j;
        })));
    }

    public synchronized JsonObject grades(JsonObject u) {
        requireStudent(u);
        List<JsonObject> items = new ArrayList<>();
        for (int pid : programIds(u)) for (JsonObject l : lessonsOf(pid)) {
            for (JsonObject a : rows("assessments")) {
                if (i(a, "lesson_id") != id(l) || !"published".equals(s(a, "status"))) continue;
                Double grade = null; String status = "pending", feedback = "";
                if ("exam".equals(s(a, "type"))) {
                    List<JsonObject> mine = attemptsOf(u, a);
                    if (!mine.isEmpty()) status = s(mine.get(mine.size() - 1), "status");
                    for (JsonObject at : mine) if ("graded".equals(s(at, "status"))) {
                        double g = round2(d(at, "score") / maxScore(a) * 10);
                        if (grade == null || g > grade) grade = g;
                        status = "graded";
                    }
                } else {
                    JsonObject sub = submissionOf(u, a);
                    if (sub != null) {
                        status = s(sub, "status"); feedback = s(sub, "feedback");
                        if ("graded".equals(status)) grade = round2(d(sub, "score") / maxScore(a) * 10);
                    }
                }
                items.add(o("assessment_id", id(a), "assessment_title", s(a, "title"), "type", s(a, "type"), "lesson_title", s(l, "title"),
                    "module_title", s(moduleOf(l), "title"), "status", status, "grade_10", grade, "feedback", feedback));
            }
            JsonObject pr = obj(l, "practice");
            Double best = bestPractice(id(u), id(l));
            if (b(pr, "counts_for_grade", false) && best != null)
                items.add(o("assessment_id", 0, "assessment_title", "Test de entrenamiento", "type", "practice", "lesson_title", s(l, "title"),
                    "module_title", s(moduleOf(l), "title"), "status", "graded", "grade_10", best, "feedback", ""));
        }
        Double average = items.stream().map(x -> dn(x, "grade_10")).filter(Objects::nonNull)
            .mapToDouble(Double::doubleValue).average().stream().boxed().findFirst().map(SchoolState::round2).orElse(null);
        return o("gradebook", o("items", array(items.stream()), "average_10", average));
    }

    public synchronized JsonObject teacherStudents(JsonObject u) {
        requireTeacher(u);
        Set<Integer> pids = programIds(u);
        return o("students", array(studentsOf(pids).stream().map(sid -> {
            JsonObject st = byId("users", sid);
            List<Integer> mine = activeEnrollments().stream().filter(e -> i(e, "student_id") == sid && pids.contains(i(e, "program_id")))
                .map(e -> i(e, "program_id")).toList();
            int progress = (int) Math.round(mine.stream().mapToInt(p -> programProgress(sid, p)).average().orElse(0));
            return o("id", sid, "first_name", s(st, "first_name"), "last_name", s(st, "last_name"), "phone", s(st, "phone"),
                "program_title", mine.stream().map(p -> s(byId("programs", p), "title")).collect(Collectors.joining(" · ")),
                "progress_percent", progress);
        })));
    }

    // ---------------------------------------------------------------- G5 course, G6 lesson, G10 teacher module

    public synchronized JsonObject course(JsonObject u, int programId) {
        JsonObject p = find("programs", programId, "Curso no encontrado.");
        if (!programIds(u).contains(programId)) throw new ApiError(403, "No tienes acceso a este curso.");
        boolean student = STUDENT.equals(role(u));
        JsonArray modules = array(rows("modules").stream().filter(m -> i(m, "program_id") == programId).map(m -> o(
            "id", id(m), "title", s(m, "title"), "description", s(m, "description"),
            "lessons", array(lessonsOfModule(id(m)).stream().map(l -> {
                int pct = student ? progressOf(id(u), id(l)) : 0;
                return o("id", id(l), "title", s(l, "title"), "summary", s(l, "summary"), "estimated_minutes", i(l, "estimated_minutes"),
                    "progress_percent", pct, "completed", pct >= 100);
            })))));
        return o("program", o("id", programId, "title", s(p, "title"), "code", s(p, "code"), "description", s(p, "description"),
                "duration_months", i(p, "duration_months"), "modality", s(p, "modality"),
                "progress_percent", student ? programProgress(id(u), programId) : 0),
            "modules", modules);
    }

    public synchronized JsonObject lesson(JsonObject u, int lessonId) {
        JsonObject l = lessonFor(u, lessonId);
        boolean student = STUDENT.equals(role(u));
        JsonObject pr = obj(l, "practice");
        return o("lesson", o("id", lessonId, "title", s(l, "title"), "program_id", programIdOf(l),
                "program_title", s(byId("programs", programIdOf(l)), "title"), "module_id", i(l, "module_id"),
                "module_title", s(moduleOf(l), "title"), "summary", s(l, "summary"), "estimated_minutes", i(l, "estimated_minutes"),
                "content", s(l, "content"), "progress_percent", student ? progressOf(id(u), lessonId) : 0),
            "materials", materialsOf(lessonId),
            "activities", array(rows("assessments").stream()
                .filter(a -> i(a, "lesson_id") == lessonId && (!student || "published".equals(s(a, "status"))))
                .map(a -> o("id", id(a), "title", s(a, "title"), "type", s(a, "type"), "status", s(a, "status"), "due_at", s(a, "due_at")))),
            "practice", o("enabled", b(pr, "enabled", false), "question_count", i(pr, "question_count"),
                "counts_for_grade", b(pr, "counts_for_grade", false)));
    }

    private JsonArray materialsOf(int lessonId) {
        return array(rows("materials").stream().filter(m -> i(m, "lesson_id") == lessonId).map(this::materialJson));
    }

    private JsonObject materialJson(JsonObject m) {
        boolean link = "link".equals(s(m, "type"));
        return o("id", id(m), "lesson_id", i(m, "lesson_id"), "title", s(m, "title"), "description", s(m, "description"),
            "type", s(m, "type"), "mime_type", s(m, "mime_type"), "file_name", s(m, "file"),
            "url", link ? s(m, "external_url") : "/api/v1/material/file?id=" + id(m), "external_url", s(m, "external_url"),
            "is_required", b(m, "is_required", false), "downloadable", b(m, "downloadable", true));
    }

    public synchronized JsonObject teacherModule(JsonObject u, int moduleId) {
        requireTeacher(u);
        JsonObject m = find("modules", moduleId, "Módulo no encontrado.");
        if (!programIds(u).contains(i(m, "program_id"))) throw new ApiError(403, "No tienes acceso a este módulo.");
        List<JsonObject> lessons = lessonsOfModule(moduleId);
        Set<Integer> lessonIds = lessons.stream().map(SchoolState::id).collect(Collectors.toSet());
        return o("module", o("id", moduleId, "title", s(m, "title"), "description", s(m, "description"), "program_id", i(m, "program_id"),
                "program_title", s(byId("programs", i(m, "program_id")), "title")),
            "lessons", array(lessons.stream().map(l -> {
                JsonArray materials = materialsOf(id(l));
                JsonObject pr = obj(l, "practice");
                return o("id", id(l), "title", s(l, "title"), "summary", s(l, "summary"), "estimated_minutes", i(l, "estimated_minutes"),
                    "materials_count", materials.size(), "materials", materials, "practice_enabled", b(pr, "enabled", false),
                    "practice_questions_count", rows("practice_questions").stream().filter(q -> i(q, "lesson_id") == id(l)).count());
            })),
            "assessments", array(rows("assessments").stream().filter(a -> lessonIds.contains(i(a, "lesson_id"))).map(a -> o(
                "id", id(a), "title", s(a, "title"), "type", s(a, "type"), "status", s(a, "status"), "due_at", s(a, "due_at"),
                "lesson_id", i(a, "lesson_id"), "lesson_title", s(lessonOf(a), "title"),
                "pending_count", "exam".equals(s(a, "type"))
                    ? rows("attempts").stream().filter(x -> i(x, "assessment_id") == id(a) && "submitted".equals(s(x, "status"))).count()
                    : rows("submissions").stream().filter(x -> i(x, "assessment_id") == id(a) && "submitted".equals(s(x, "status"))).count()))));
    }

    // ---------------------------------------------------------------- G7 assessment, P3 submit, P9 grade

    public synchronized JsonObject assessment(JsonObject u, int assessmentId) {
        JsonObject a = assessmentFor(u, assessmentId);
        boolean exam = "exam".equals(s(a, "type"));
        JsonObject head = o("id", id(a), "title", s(a, "title"), "type", s(a, "type"), "status", s(a, "status"),
            "instructions", s(a, "instructions"), "due_at", s(a, "due_at"), "lesson_id", i(a, "lesson_id"),
            "lesson_title", s(lessonOf(a), "title"), "module_title", s(moduleOf(lessonOf(a)), "title"), "max_score", maxScore(a));
        JsonObject out = o("assessment", head);
        JsonObject settings = obj(a, "settings");
        if (TEACHER.equals(role(u))) {
            if (exam) {
                out.add("exam", o("settings", o("time_limit_minutes", i(settings, "time_limit_minutes"), "max_attempts", i(settings, "max_attempts"),
                        "correction_mode", s(settings, "correction_mode")),
                    "questions", array(questionsOf(id(a)).stream().map(this::teacherQuestion)),
                    "attempts", array(rows("attempts").stream().filter(x -> i(x, "assessment_id") == id(a)).map(x -> o(
                        "id", id(x), "student_name", name(byId("users", i(x, "student_id"))), "attempt_no", i(x, "attempt_no"),
                        "status", s(x, "status"), "score", dn(x, "score"), "submitted_at", s(x, "submitted_at"))))));
            } else {
                out.add("submissions", array(rows("submissions").stream().filter(x -> i(x, "assessment_id") == id(a)).map(this::submissionJson)));
            }
            return out;
        }
        boolean student = STUDENT.equals(role(u));
        if (!exam) {
            JsonObject sub = student ? submissionOf(u, a) : null;
            if (sub != null) out.add("submission", submissionJson(sub));
            return out;
        }
        List<JsonObject> mine = student ? attemptsOf(u, a) : List.of();
        JsonObject active = mine.stream().filter(x -> "in_progress".equals(s(x, "status"))).findFirst().orElse(null);
        JsonObject e = o("available", student && available(a), "remaining_attempts", student ? remainingAttempts(u, a) : 0,
            "settings", o("time_limit_minutes", i(settings, "time_limit_minutes"), "max_attempts", i(settings, "max_attempts")),
            "question_count", questionsOf(id(a)).size(),
            "attempts", array(mine.stream().map(x -> o("id", id(x), "attempt_no", i(x, "attempt_no"), "status", s(x, "status"),
                "score", dn(x, "score"), "started_at", s(x, "started_at"), "submitted_at", s(x, "submitted_at")))));
        if (active != null) e.add("active_attempt", o("id", id(active), "attempt_no", i(active, "attempt_no"), "started_at", s(active, "started_at")));
        out.add("exam", e);
        return out;
    }

    /** P3 (JSON) and its multipart twin: answer_text and/or a file. */
    public synchronized JsonObject submitAssessment(JsonObject u, JsonObject body, Upload file) {
        requireStudent(u);
        JsonObject a = assessmentFor(u, i(body, "assessment_id"));
        if ("exam".equals(s(a, "type"))) throw new ApiError(400, "Los exámenes se responden desde el examen.");
        if (!"published".equals(s(a, "status"))) throw new ApiError(400, "Esta actividad no está disponible.");
        JsonObject sub = submissionOf(u, a);
        String text = s(body, "answer_text").trim();
        if (sub != null && "graded".equals(s(sub, "status"))) throw new ApiError(409, "Esta entrega ya está corregida.");
        if (text.isEmpty() && file == null && (sub == null || s(sub, "attachment_name").isEmpty()))
            throw new ApiError(400, "Añade una respuesta o un archivo");
        if (file != null && file.bytes().length == 0) throw new ApiError(400, "El archivo está vacío.");
        if (sub == null) {
            sub = o("id", nextId("submissions"), "assessment_id", id(a), "student_id", id(u));
            table("submissions").add(sub);
        }
        sub.addProperty("answer_text", text);
        if (file != null) {
            sub.addProperty("attachment_name", file.fileName().isBlank() ? "archivo" : file.fileName());
            uploads.put("submission:" + id(sub), file);
        }
        sub.addProperty("status", "submitted");
        sub.add("score", JsonNull.INSTANCE);
        sub.addProperty("feedback", "");
        sub.addProperty("submitted_at", now());
        return o("submission", submissionJson(sub), "message", "Entrega registrada.");
    }

    private JsonObject submissionJson(JsonObject sub) {
        JsonObject st = byId("users", i(sub, "student_id"));
        boolean file = !s(sub, "attachment_name").isEmpty();
        return o("id", id(sub), "assessment_id", i(sub, "assessment_id"), "student_id", id(st), "student_name", name(st),
            "phone", s(st, "phone"), "answer_text", s(sub, "answer_text"), "attachment_name", s(sub, "attachment_name"),
            "attachment_url", file ? "/api/v1/submission/file?id=" + id(sub) : "", "status", s(sub, "status"),
            "score", dn(sub, "score"), "feedback", s(sub, "feedback"), "submitted_at", s(sub, "submitted_at"), "graded_at", s(sub, "graded_at"));
    }

    public synchronized JsonObject grade(JsonObject u, JsonObject body) {
        requireTeacher(u);
        JsonObject sub = find("submissions", i(body, "submission_id"), "Entrega no encontrada.");
        JsonObject a = assessmentFor(u, i(sub, "assessment_id"));
        Double score = dn(body, "score");
        if (score == null || score < 0 || score > maxScore(a)) throw new ApiError(400, "Puntuación no válida");
        sub.addProperty("status", "graded");
        sub.addProperty("score", score);
        sub.addProperty("feedback", s(body, "feedback"));
        sub.addProperty("graded_at", now());
        return o("submission", submissionJson(sub), "message", "Calificación guardada.");
    }

    // ---------------------------------------------------------------- exams: P4, P5, G12, P8, P10, G11, P11, P12

    public synchronized JsonObject examStart(JsonObject u, JsonObject body) {
        requireStudent(u);
        JsonObject a = examFor(u, i(body, "assessment_id"));
        JsonObject open = attemptsOf(u, a).stream().filter(x -> "in_progress".equals(s(x, "status"))).findFirst().orElse(null);
        JsonObject at = open != null ? open : newAttempt(u, a, System.currentTimeMillis());
        long limit = i(obj(a, "settings"), "time_limit_minutes") * 60L;
        long left = Math.max(1, limit - (System.currentTimeMillis() - (long) d(at, "started_ms")) / 1000);
        return o("attempt", o("id", id(at), "assessment_id", id(a), "attempt_no", i(at, "attempt_no"), "status", s(at, "status"),
                "started_at", s(at, "started_at")),
            "remaining_seconds", left, "settings", o("time_limit_minutes", i(obj(a, "settings"), "time_limit_minutes")),
            "questions", array(questionsOf(id(a)).stream().map(q -> studentQuestion(q, answerOf(at, q)))));
    }

    private JsonObject examFor(JsonObject u, int assessmentId) {
        JsonObject a = assessmentFor(u, assessmentId);
        if (!"exam".equals(s(a, "type"))) throw new ApiError(400, "Esta actividad no es un examen.");
        if (!available(a)) throw new ApiError(400, "Este examen no está disponible.");
        return a;
    }

    private JsonObject newAttempt(JsonObject u, JsonObject a, long startedMs) {
        if (remainingAttempts(u, a) <= 0) throw new ApiError(400, "No quedan intentos disponibles.");
        JsonObject at = o("id", nextId("attempts"), "assessment_id", id(a), "student_id", id(u), "attempt_no", attemptsOf(u, a).size() + 1,
            "status", "in_progress", "score", null, "started_ms", startedMs,
            "started_at", LocalDateTime.ofInstant(Instant.ofEpochMilli(startedMs), ZoneId.systemDefault()).format(MINUTE), "submitted_at", "");
        table("attempts").add(at);
        return at;
    }

    public synchronized JsonObject examSubmit(JsonObject u, JsonObject body) {
        requireStudent(u);
        JsonObject at = ownAttempt(u, i(body, "attempt_id"));
        if (!"in_progress".equals(s(at, "status"))) throw new ApiError(409, "Este intento ya se entregó.");
        return finishAttempt(at, body);
    }

    private JsonObject ownAttempt(JsonObject u, int attemptId) {
        JsonObject at = find("attempts", attemptId, "Intento no encontrado.");
        if (i(at, "student_id") != id(u)) throw new ApiError(403, "Este intento no es tuyo.");
        return at;
    }

    private JsonObject finishAttempt(JsonObject at, JsonObject body) {
        JsonObject a = byId("assessments", i(at, "assessment_id"));
        saveAnswers(at, obj(body, "answers"), obj(body, "multi"));
        boolean review = "manual".equals(s(obj(a, "settings"), "correction_mode"))
            || questionsOf(id(a)).stream().anyMatch(q -> "essay".equals(s(q, "question_type")));
        at.addProperty("status", review ? "submitted" : "graded");
        at.addProperty("submitted_at", now());
        rescore(at);
        return o("attempt", o("id", id(at), "attempt_no", i(at, "attempt_no"), "status", s(at, "status"), "score", dn(at, "score"),
            "submitted_at", s(at, "submitted_at")), "message", review ? "Examen entregado. Pendiente de corrección." : "Examen corregido.");
    }

    /** Stores the answers of every question of the exam, scoring those with a key. */
    private void saveAnswers(JsonObject at, JsonObject answers, JsonObject multi) {
        for (JsonObject q : questionsOf(i(at, "assessment_id"))) {
            JsonObject ans = answerOf(at, q);
            if (ans == null) {
                ans = o("id", nextId("answers"), "attempt_id", id(at), "question_id", id(q), "answer_text", "", "answer_json", "",
                    "auto_score", null, "manual_score", null, "feedback", "");
                table("answers").add(ans);
            }
            String key = String.valueOf(id(q));
            if (answers.has(key)) ans.addProperty("answer_text", s(answers, key));
            JsonArray chosen = new JsonArray();
            if (multi.get(key) instanceof JsonArray list) for (JsonElement x : list) if (x.isJsonPrimitive()) chosen.add(x.getAsString());
            if (multi.has(key)) ans.addProperty("answer_json", chosen.toString());
            ans.add("auto_score", autoScore(q, s(ans, "answer_text"), chosen));
        }
    }

    private JsonElement autoScore(JsonObject q, String text, JsonArray chosen) {
        double points = d(q, "points");
        boolean ok = switch (s(q, "question_type")) {
            case "single_choice" -> options(q).stream().anyMatch(x -> b(x, "is_correct", false) && String.valueOf(id(x)).equals(text.trim()));
            case "multiple_choice" -> {
                Set<String> picked = new HashSet<>();
                chosen.forEach(x -> picked.add(x.getAsString()));
                Set<String> keys = options(q).stream().filter(x -> b(x, "is_correct", false)).map(x -> String.valueOf(id(x))).collect(Collectors.toSet());
                yield !picked.isEmpty() && picked.equals(keys);
            }
            case "true_false" -> text.trim().equalsIgnoreCase(s(q, "correct_answer"));
            case "short_answer" -> accepted(s(q, "correct_answer"), text);
            default -> { yield false; }
        };
        return "essay".equals(s(q, "question_type")) ? JsonNull.INSTANCE : new JsonPrimitive(ok ? points : 0.0);
    }

    /** Short answers: any of the "|"-separated answers, ignoring case and spacing (as PracticeActivity does). */
    private static boolean accepted(String key, String answer) {
        String a = normalize(answer);
        return !a.isEmpty() && Stream.of(key.split("\\|")).map(SchoolState::normalize).anyMatch(a::equals);
    }

    private static String normalize(String v) { return v.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT); }

    /** score = points earned (manual score wins over automatic) / total points x max_score. */
    private void rescore(JsonObject at) {
        JsonObject a = byId("assessments", i(at, "assessment_id"));
        double total = 0, earned = 0;
        for (JsonObject q : questionsOf(id(a))) {
            total += d(q, "points");
            JsonObject ans = answerOf(at, q);
            Double got = ans == null ? null : dn(ans, "manual_score") != null ? dn(ans, "manual_score") : dn(ans, "auto_score");
            if (got != null) earned += got;
        }
        at.addProperty("score", total == 0 ? 0.0 : round2(earned / total * maxScore(a)));
    }

    public synchronized JsonObject examPackage(JsonObject u, int assessmentId) {
        requireStudent(u);
        JsonObject a = assessmentFor(u, assessmentId);
        if (!"exam".equals(s(a, "type"))) throw new ApiError(400, "Esta actividad no es un examen.");
        boolean ok = available(a);
        return o("assessment_id", id(a), "title", s(a, "title"), "available", ok, "remaining_attempts", remainingAttempts(u, a),
            "settings", o("time_limit_minutes", i(obj(a, "settings"), "time_limit_minutes"), "max_attempts", i(obj(a, "settings"), "max_attempts")),
            "questions", ok ? array(questionsOf(id(a)).stream().map(q -> studentQuestion(q, null))) : new JsonArray());
    }

    private JsonObject studentQuestion(JsonObject q, JsonObject ans) {
        return o("id", id(q), "text", s(q, "question_text"), "type", s(q, "question_type"), "points", d(q, "points"),
            "options", array(options(q).stream().map(x -> o("id", id(x), "text", s(x, "text")))),
            "answer_text", ans == null ? "" : s(ans, "answer_text"), "answer_json", ans == null ? "" : s(ans, "answer_json"));
    }

    private JsonObject teacherQuestion(JsonObject q) {
        return o("id", id(q), "question_text", s(q, "question_text"), "question_type", s(q, "question_type"), "points", d(q, "points"),
            "options", array(options(q).stream().map(x -> o("id", id(x), "text", s(x, "text"), "is_correct", b(x, "is_correct", false)))),
            "correct_answer", s(q, "correct_answer"));
    }

    public synchronized JsonObject publishExam(JsonObject u, JsonObject body) {
        JsonObject a = ownExam(u, i(body, "assessment_id"));
        if (questionsOf(id(a)).isEmpty()) throw new ApiError(400, "Añade al menos una pregunta antes de publicar.");
        a.addProperty("status", "published");
        return o("assessment", o("id", id(a), "status", "published"), "message", "Examen publicado.");
    }

    private JsonObject ownExam(JsonObject u, int assessmentId) {
        requireTeacher(u);
        JsonObject a = assessmentFor(u, assessmentId);
        if (!"exam".equals(s(a, "type"))) throw new ApiError(400, "Esta actividad no es un examen.");
        return a;
    }

    public synchronized JsonObject addExamQuestion(JsonObject u, JsonObject body) {
        JsonObject a = ownExam(u, i(body, "assessment_id"));
        String type = s(body, "question_type");
        JsonObject q = newQuestion(body, EXAM_TYPES, "is_correct");
        Double points = body.has("points") ? dn(body, "points") : Double.valueOf(1.0);
        if (points == null || points <= 0) throw new ApiError(400, "Los puntos deben ser mayores que cero.");
        long correct = options(q).stream().filter(x -> b(x, "is_correct", false)).count();
        if ("single_choice".equals(type) && correct != 1) throw new ApiError(400, "Marca una opción correcta.");
        if ("multiple_choice".equals(type) && correct < 1) throw new ApiError(400, "Marca al menos una opción correcta.");
        q.addProperty("id", nextId("exam_questions"));
        q.addProperty("assessment_id", id(a));
        q.addProperty("points", points);
        table("exam_questions").add(q);
        return o("question", teacherQuestion(q), "message", "Pregunta añadida.");
    }

    /** Validates the fields shared by exam and practice questions; options keep the flag name the caller sends. */
    private JsonObject newQuestion(JsonObject body, List<String> types, String flag) {
        String text = s(body, "question_text").trim(), type = s(body, "question_type");
        if (text.isEmpty()) throw new ApiError(400, "Escribe la pregunta.");
        if (!types.contains(type)) throw new ApiError(400, "Tipo de pregunta no válido.");
        JsonObject q = o("question_text", text, "question_type", type, "options", new JsonArray(), "correct_answer", "");
        switch (type) {
            case "single_choice", "multiple_choice" -> {
                int next = nextOptionId();
                for (JsonElement e : body.has("options") && body.get("options").isJsonArray() ? body.getAsJsonArray("options") : new JsonArray()) {
                    if (!e.isJsonObject() || s(e.getAsJsonObject(), "text").isBlank()) continue;
                    q.getAsJsonArray("options").add(o("id", next++, "text", s(e.getAsJsonObject(), "text").trim(), flag, b(e.getAsJsonObject(), flag, false)));
                }
                if (options(q).size() < 2) throw new ApiError(400, "Escribe al menos dos opciones.");
            }
            case "true_false" -> {
                String v = s(body, "correct_answer");
                if (!v.equals("true") && !v.equals("false")) throw new ApiError(400, "Indica si es verdadero o falso.");
                q.addProperty("correct_answer", v);
            }
            case "short_answer" -> {
                if (s(body, "correct_answer").isBlank()) throw new ApiError(400, "Escribe la respuesta correcta.");
                q.addProperty("correct_answer", s(body, "correct_answer").trim());
            }
            default -> { }
        }
        return q;
    }

    public synchronized JsonObject teacherAttempt(JsonObject u, int attemptId) {
        requireTeacher(u);
        JsonObject at = find("attempts", attemptId, "Intento no encontrado.");
        JsonObject a = assessmentFor(u, i(at, "assessment_id"));
        JsonObject settings = obj(a, "settings");
        return o("attempt", o("id", id(at), "assessment_id", id(a), "assessment_title", s(a, "title"),
                "student_name", name(byId("users", i(at, "student_id"))), "attempt_no", i(at, "attempt_no"), "status", s(at, "status"),
                "score", dn(at, "score"), "max_score", maxScore(a), "started_at", s(at, "started_at"), "submitted_at", s(at, "submitted_at")),
            "settings", o("correction_mode", s(settings, "correction_mode"), "time_limit_minutes", i(settings, "time_limit_minutes")),
            "questions", array(questionsOf(id(a)).stream().map(q -> {
                JsonObject ans = answerOf(at, q);
                String text = ans == null ? "" : s(ans, "answer_text");
                return o("question_id", id(q), "question_text", s(q, "question_text"), "question_type", s(q, "question_type"),
                    "points", d(q, "points"), "answer_id", ans == null ? 0 : id(ans),
                    "answer_text", readable(q, text), "answer_json", ans == null ? "" : optionTexts(q, s(ans, "answer_json")),
                    "auto_score", ans == null ? null : dn(ans, "auto_score"), "manual_score", ans == null ? null : dn(ans, "manual_score"),
                    "answer_feedback", ans == null ? "" : s(ans, "feedback"), "correct_answer", correctText(q));
            })));
    }

    /** For the teacher: an option id becomes its text, "true"/"false" become Verdadero/Falso. */
    private String readable(JsonObject q, String text) {
        return switch (s(q, "question_type")) {
            case "single_choice" -> options(q).stream().filter(x -> String.valueOf(id(x)).equals(text)).map(x -> s(x, "text")).findFirst().orElse(text);
            case "true_false" -> "true".equals(text) ? "Verdadero" : "false".equals(text) ? "Falso" : text;
            default -> text;
        };
    }

    /** A JSON-array text of option ids becomes a JSON-array text of option texts. */
    private String optionTexts(JsonObject q, String json) {
        if (json.isBlank()) return "";
        JsonArray texts = new JsonArray();
        try {
            for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) texts.add(readable(withType(q, "single_choice"), e.getAsString()));
        } catch (RuntimeException e) { return json; }
        return texts.toString();
    }

    private static JsonObject withType(JsonObject q, String type) { JsonObject c = q.deepCopy(); c.addProperty("question_type", type); return c; }

    private String correctText(JsonObject q) {
        return switch (s(q, "question_type")) {
            case "single_choice", "multiple_choice" -> options(q).stream().filter(x -> b(x, "is_correct", false)).map(x -> s(x, "text")).collect(Collectors.joining(", "));
            case "true_false" -> readable(q, s(q, "correct_answer"));
            default -> s(q, "correct_answer");
        };
    }

    public synchronized JsonObject gradeAnswer(JsonObject u, JsonObject body) {
        requireTeacher(u);
        JsonObject at = find("attempts", i(body, "attempt_id"), "Intento no encontrado.");
        assessmentFor(u, i(at, "assessment_id"));
        JsonObject ans = byId("answers", i(body, "answer_id"));
        if (ans == null || i(ans, "attempt_id") != id(at)) throw new ApiError(404, "Respuesta no encontrada.");
        Double score = dn(body, "score");
        if (score == null || score < 0 || score > d(byId("exam_questions", i(ans, "question_id")), "points")) throw new ApiError(400, "Puntuación no válida");
        ans.addProperty("manual_score", score);
        ans.addProperty("feedback", s(body, "feedback"));
        if (!"in_progress".equals(s(at, "status"))) rescore(at);
        return o("answer", o("id", id(ans), "manual_score", score, "feedback", s(ans, "feedback")),
            "attempt", o("id", id(at), "status", s(at, "status"), "score", dn(at, "score")), "message", "Corrección guardada.");
    }

    public synchronized JsonObject finalizeAttempt(JsonObject u, JsonObject body) {
        requireTeacher(u);
        JsonObject at = find("attempts", i(body, "attempt_id"), "Intento no encontrado.");
        assessmentFor(u, i(at, "assessment_id"));
        if ("in_progress".equals(s(at, "status"))) throw new ApiError(409, "El intento todavía está en curso.");
        rescore(at);
        at.addProperty("status", "graded");
        at.addProperty("graded_at", now());
        return o("attempt", o("id", id(at), "status", "graded", "score", dn(at, "score")), "message", "Corrección finalizada.");
    }

    // ---------------------------------------------------------------- practice: G8, P6, G9, P13, P14

    public synchronized JsonObject practice(JsonObject u, int lessonId) {
        JsonObject l = lessonFor(u, lessonId);
        JsonObject pr = obj(l, "practice");
        boolean enabled = b(pr, "enabled", false);
        int count = i(pr, "question_count");
        List<JsonObject> qs = rows("practice_questions").stream().filter(q -> i(q, "lesson_id") == lessonId).toList();
        if (count > 0 && count < qs.size()) qs = qs.subList(qs.size() - count, qs.size());   // the newest N questions
        return o("lesson_id", lessonId, "lesson_title", s(l, "title"), "enabled", enabled, "question_count", count,
            "counts_for_grade", b(pr, "counts_for_grade", false), "best_score10", bestPractice(id(u), lessonId),
            "questions", enabled ? array(qs.stream().map(q -> o("id", id(q), "text", s(q, "question_text"), "type", s(q, "question_type"),
                "options", array(options(q).stream().map(x -> o("id", id(x), "text", s(x, "text"), "correct", b(x, "correct", false)))),
                "correct_answer", s(q, "correct_answer")))) : new JsonArray());
    }

    public synchronized JsonObject practiceSubmit(JsonObject u, JsonObject body) {
        requireStudent(u);
        JsonObject l = lessonFor(u, i(body, "lesson_id"));
        String uuid = s(body, "uuid");
        JsonObject done = rows("practice_attempts").stream().filter(x -> !uuid.isEmpty() && uuid.equals(s(x, "uuid"))).findFirst().orElse(null);
        if (done == null) {
            Double score = dn(body, "score10");
            int correct = i(body, "correct_count"), total = i(body, "question_count");
            if (score == null || score < 0 || score > 10 || total < 1 || correct < 0 || correct > total)
                throw new ApiError(400, "Resultado del entrenamiento no válido.");
            // The score and counts are taken as the client computed them and only checked for
            // range; no answers are sent or rechecked here.
            done = o("id", nextId("practice_attempts"), "lesson_id", id(l), "student_id", id(u), "uuid", uuid, "score10", round2(score),
                "correct_count", correct, "question_count", total, "created_at", now());
            table("practice_attempts").add(done);
        }
        return o("attempt", done, "best_score10", bestPractice(id(u), id(l)), "message", "Resultado guardado.");
    }

    public synchronized JsonObject teacherPractice(JsonObject u, int lessonId) {
        requireTeacher(u);
        JsonObject l = lessonFor(u, lessonId);
        JsonObject pr = obj(l, "practice");
        return o("lesson_id", lessonId, "lesson_title", s(l, "title"),
            "settings", o("enabled", b(pr, "enabled", false), "counts_for_grade", b(pr, "counts_for_grade", false), "question_count", i(pr, "question_count")),
            "questions", array(rows("practice_questions").stream().filter(q -> i(q, "lesson_id") == lessonId).map(q -> o(
                "id", id(q), "question_text", s(q, "question_text"), "question_type", s(q, "question_type"),
                "options", array(options(q).stream().map(x -> o("id", id(x), "text", s(x, "text"), "correct", b(x, "correct", false)))),
                "correct_answer", s(q, "correct_answer")))),
            "attempts_count", rows("practice_attempts").stream().filter(x -> i(x, "lesson_id") == lessonId).count());
    }

    public synchronized JsonObject practiceSettings(JsonObject u, JsonObject body) {
        requireTeacher(u);
        JsonObject l = lessonFor(u, i(body, "lesson_id"));
        JsonObject pr = obj(l, "practice");
        int count = body.has("question_count") ? i(body, "question_count") : i(pr, "question_count");
        if (count < 1) throw new ApiError(400, "El número de preguntas debe ser al menos 1.");
        pr.addProperty("enabled", b(body, "enabled", b(pr, "enabled", false)));
        pr.addProperty("question_count", count);
        pr.addProperty("counts_for_grade", b(body, "counts_for_grade", b(pr, "counts_for_grade", false)));
        l.add("practice", pr);
        return o("settings", pr, "message", "Entrenamiento guardado.");
    }

    public synchronized JsonObject practiceQuestion(JsonObject u, JsonObject body) {
        requireTeacher(u);
        JsonObject l = lessonFor(u, i(body, "lesson_id"));
        JsonObject q = newQuestion(body, PRACTICE_TYPES, "correct");
        if ("single_choice".equals(s(q, "question_type")) && options(q).stream().filter(x -> b(x, "correct", false)).count() != 1)
            throw new ApiError(400, "Marca una opción correcta.");
        q.addProperty("id", nextId("practice_questions"));
        q.addProperty("lesson_id", id(l));
        table("practice_questions").add(q);
        return o("question", q, "message", "Pregunta añadida.");
    }

    // ---------------------------------------------------------------- progress P2, materials upload and files

    public synchronized JsonObject progress(JsonObject u, JsonObject body) {
        requireStudent(u);
        JsonObject l = lessonFor(u, i(body, "lesson_id"));
        int pct = Math.max(0, Math.min(100, body.has("percent") ? i(body, "percent") : 100));
        JsonObject row = rows("progress").stream().filter(p -> i(p, "student_id") == id(u) && i(p, "lesson_id") == id(l)).findFirst().orElse(null);
        if (row == null) table("progress").add(row = o("student_id", id(u), "lesson_id", id(l), "percent", 0));
        row.addProperty("percent", Math.max(i(row, "percent"), pct));
        return o("lesson_id", id(l), "progress_percent", i(row, "percent"), "program_progress_percent", programProgress(id(u), programIdOf(l)));
    }

    /** POST /api/v1/teacher/material: a file (multipart part "file") or a link (external_url), never both. */
    public synchronized JsonObject uploadMaterial(JsonObject u, JsonObject body, Upload file) {
        requireTeacher(u);
        JsonObject l = lessonFor(u, i(body, "lesson_id"));
        String title = s(body, "title").trim(), link = s(body, "external_url").trim();
        if (title.isEmpty()) throw new ApiError(400, "Escribe un nombre");
        if (file == null && link.isEmpty()) throw new ApiError(400, "Selecciona un archivo o escribe un enlace.");
        if (file != null && !link.isEmpty()) throw new ApiError(400, "Usa un archivo o un enlace, no los dos.");
        if (!link.isEmpty() && !link.startsWith("http://") && !link.startsWith("https://")) throw new ApiError(400, "El enlace debe empezar por http:// o https://");
        if (file != null && file.bytes().length == 0) throw new ApiError(400, "El archivo está vacío.");
        String mime = file == null ? "" : file.mime().isBlank() || file.mime().equals("application/octet-stream")
            ? Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(file.fileName()), "application/octet-stream") : file.mime();
        String type = file == null ? "link" : mime.equals("application/pdf") ? "pdf" : mime.startsWith("image/") ? "image"
            : mime.startsWith("video/") ? "video" : mime.startsWith("audio/") ? "audio" : mime.startsWith("text/") ? "text" : "document";
        JsonObject m = o("id", nextId("materials"), "lesson_id", id(l), "title", title, "description", s(body, "description").trim(),
            "type", type, "mime_type", mime, "file", file == null ? "" : file.fileName(), "external_url", link,
            "is_required", b(body, "is_required", false), "downloadable", b(body, "downloadable", true), "created_by", id(u));
        if (file != null) uploads.put("material:" + id(m), file);
        table("materials").add(m);
        return o("material", materialJson(m), "message", "Material añadido al tema.");
    }

    public synchronized Blob materialFile(JsonObject u, int materialId) throws IOException {
        JsonObject m = find("materials", materialId, "Material no encontrado.");
        lessonFor(u, i(m, "lesson_id"));
        if ("link".equals(s(m, "type"))) throw new ApiError(404, "Este material es un enlace externo.");
        Upload up = uploads.get("material:" + materialId);
        // Uploaded files are held only in memory under "material:<id>" and are lost on reset;
        // seeded materials are read from files/ under the data folder on each request.
        byte[] bytes = up != null ? up.bytes() : Files.readAllBytes(dir.resolve("files").resolve(s(m, "file")));
        return new Blob(bytes, s(m, "mime_type").isBlank() ? "application/octet-stream" : s(m, "mime_type"), s(m, "file"));
    }

    public synchronized Blob submissionFile(JsonObject u, int submissionId) {
        JsonObject sub = find("submissions", submissionId, "Entrega no encontrada.");
        if (!(TEACHER.equals(role(u)) || i(sub, "student_id") == id(u))) throw new ApiError(403, "No tienes acceso a esta entrega.");
        assessmentFor(u, i(sub, "assessment_id"));
        Upload up = uploads.get("submission:" + submissionId);
        if (up == null) throw new ApiError(404, "Esta entrega no tiene archivo.");
        return new Blob(up.bytes(), up.mime().isBlank() ? "application/octet-stream" : up.mime(), up.fileName());
    }

    public Blob courseImage(String title) throws IOException {
        // The picture depends only on the title's hash spread over three bundled images, so the
        // same title always gets the same image and no course data is consulted; an unknown title
        // still gets one.
        String file = IMAGES.get(Math.floorMod(Objects.requireNonNullElse(title, "").hashCode(), IMAGES.size()));
        return new Blob(Files.readAllBytes(dir.resolve("files").resolve(file)), "image/png", file);
    }

    public synchronized JsonObject appVersion() { return db.getAsJsonObject("app_version").deepCopy(); }

    // ---------------------------------------------------------------- payments: G14, G15, P7, receipts

    public synchronized JsonObject studentPayments(JsonObject u) {
        requireStudent(u);
        List<JsonObject> mine = installmentsOf(u);
        String today = day(0);
        List<JsonObject> open = mine.stream().filter(n -> "pending".equals(s(n, "status")) && !"pending".equals(submissionStatus(n))).toList();
        long overdue = open.stream().filter(n -> s(n, "due_date").compareTo(today) < 0).count();
        String next = open.stream().map(n -> s(n, "due_date")).filter(dte -> dte.compareTo(today) >= 0).sorted().findFirst().orElse("");
        return o("payments", o("wallet_phone", s(u, "phone"), "wallet_balance", i(u, "wallet_balance"),
            "overview", o("overdue_count", overdue, "blocked", overdue >= 2, "next_due_date", next,
                "pending_amount", mine.stream().filter(n -> !"confirmed".equals(s(n, "status"))).mapToLong(n -> i(n, "amount")).sum()),
            "installments", array(mine.stream().map(this::installmentJson)),
            "receipts", array(rows("receipts").stream().filter(r -> i(r, "student_id") == id(u)).map(r -> {
                JsonObject p = byId("payments", i(r, "payment_id"));
                return o("id", id(r), "receipt_type", s(r, "receipt_type"), "receipt_no", s(r, "receipt_no"),
                    "program_title", s(byId("programs", i(r, "program_id")), "title"), "amount", i(p, "amount"),
                    "issued_at", s(r, "issued_at"), "url", "/api/v1/receipt?id=" + id(r));
            })),
            "payments", array(rows("payments").stream().filter(p -> i(p, "student_id") == id(u))
                .sorted(Comparator.comparing((JsonObject p) -> s(p, "created_at")).thenComparing(SchoolState::id).reversed())
                .map(p -> o("id", id(p), "concept", s(p, "concept"), "program_title", s(byId("programs", i(p, "program_id")), "title"),
                    "amount", i(p, "amount"), "reference", s(p, "reference"), "payment_method", s(p, "payment_method"),
                    "status", s(p, "status"), "created_at", s(p, "created_at"))))));
    }

    public synchronized JsonObject studentInstallment(JsonObject u, int installmentId) {
        requireStudent(u);
        return o("installment", installmentJson(ownInstallment(u, installmentId)), "wallet_balance", i(u, "wallet_balance"), "wallet_phone", s(u, "phone"));
    }

    /** P7: records a submission awaiting verification; only test code (PaymentConfirmation) confirms it. */
    public synchronized JsonObject payInstallment(JsonObject u, JsonObject body) {
        requireStudent(u);
        JsonObject n = ownInstallment(u, i(body, "installment_id"));
        if ("confirmed".equals(s(n, "status"))) throw new ApiError(409, "Esta cuota ya está pagada.");
        if ("pending".equals(submissionStatus(n))) throw new ApiError(409, "Esta cuota ya tiene un pago en verificación.");
        String method = s(body, "payment_method"), phone = s(body, "payer_mobile").trim(), ref = s(body, "payment_reference").trim();
        if (!method.equals("cash") && !method.equals("caltanix_movil")) throw new ApiError(400, "Forma de pago no válida.");
        if (phone.isEmpty() || (method.equals("cash") && ref.isEmpty())) throw new ApiError(400, "Completa los datos del pago");
        int pid = nextId("payments");
        JsonObject pay = o("id", pid, "student_id", id(u), "program_id", i(n, "program_id"), "installment_id", id(n),
            "concept", s(n, "period_label"), "amount", i(n, "amount"), "payment_method", method, "payer_mobile", phone,
            "reference", ref.isEmpty() ? "CM-" + pad(pid) : ref, "status", "pending", "created_at", now());
        table("payments").add(pay);
        return o("payment", pay, "installment", installmentJson(n), "message", "Pago registrado. Queda pendiente de verificación.");
    }

    private JsonObject ownInstallment(JsonObject u, int installmentId) {
        JsonObject n = find("installments", installmentId, "Cuota no encontrada.");
        if (i(n, "student_id") != id(u)) throw new ApiError(404, "Cuota no encontrada.");
        return n;
    }

    private List<JsonObject> installmentsOf(JsonObject u) {
        return rows("installments").stream().filter(n -> i(n, "student_id") == id(u))
            .sorted(Comparator.comparing((JsonObject n) -> s(n, "due_date"))).toList();
    }

    private JsonObject installmentJson(JsonObject n) {
        return o("id", id(n), "program_id", i(n, "program_id"), "program_title", s(byId("programs", i(n, "program_id")), "title"),
            "period_label", s(n, "period_label"), "sequence_no", i(n, "sequence_no"), "frequency", s(n, "frequency"),
            "due_date", s(n, "due_date"), "amount", i(n, "amount"), "status", s(n, "status"), "payment_submission_status", submissionStatus(n));
    }

    JsonObject latestPayment(JsonObject n) {
        return rows("payments").stream().filter(p -> i(p, "installment_id") == id(n)).max(Comparator.comparing(SchoolState::id)).orElse(null);
    }

    /** The status of the installment's latest payment ("pending", "confirmed", ...), or "". */
    private String submissionStatus(JsonObject n) { JsonObject p = latestPayment(n); return p == null ? "" : s(p, "status"); }

    public synchronized Blob receiptPdf(JsonObject u, int receiptId) {
        JsonObject r = find("receipts", receiptId, "Comprobante no encontrado.");
        if (!(i(r, "student_id") == id(u) || FINANCE.contains(role(u)))) throw new ApiError(403, "No tienes acceso a este comprobante.");
        JsonObject p = byId("payments", i(r, "payment_id")), st = byId("users", i(r, "student_id")), pr = byId("programs", i(r, "program_id"));
        boolean pago = "pago".equals(s(r, "receipt_type"));
        byte[] pdf = ReceiptPdf.write(pago ? "Comprobante de pago" : "Comprobante de matrícula", List.of(
            s(db.getAsJsonObject("school"), "name"),
            "Nº de comprobante: " + s(r, "receipt_no"),
            "Fecha: " + s(r, "issued_at"),
            "Estudiante: " + name(st) + " (" + s(st, "phone") + ")",
            "Programa: " + s(pr, "title") + " (" + s(pr, "code") + ")",
            "Concepto: " + s(p, "concept"),
            "Importe: " + money(i(p, "amount")),
            "Forma de pago: " + ("cash".equals(s(p, "payment_method")) ? "Efectivo" : "CALTANIX Móvil"),
            "Referencia: " + s(p, "reference"),
            "Estado: " + ("confirmed".equals(s(p, "status")) ? "Confirmado" : "Pendiente")));
        return new Blob(pdf, "application/pdf", s(r, "receipt_no") + ".pdf");
    }

    // ---------------------------------------------------------------- G13 staff sections

    public synchronized JsonObject staffSection(JsonObject u, String name) {
        String title = switch (Objects.requireNonNullElse(name, "")) {
            case "admissions" -> "Admisión";
            case "enrollments" -> "Matrículas";
            case "payments" -> "Pagos";
            case "users" -> "Usuarios";
            case "reports" -> "Informes";
            default -> throw new ApiError(404, "Sección no encontrada.");
        };
        List<String> allowed = switch (role(u)) {
            case "Administrador", "Director" -> List.of("admissions", "enrollments", "payments", "reports", "users");
            case "Secretario" -> List.of("admissions", "enrollments", "payments");
            case "Jefe de Estudios" -> List.of("reports");
            default -> List.of();
        };
        if (!allowed.contains(name)) throw new ApiError(403, "No tienes acceso a esta sección.");
        Stream<JsonObject> items = switch (name) {
            case "admissions" -> rows("applicants").stream().sorted(Comparator.comparing((JsonObject x) -> s(x, "applied_at")).reversed())
                .map(x -> item(s(x, "first_name") + " " + s(x, "last_name"),
                    s(byId("programs", i(x, "program_id")), "title") + " · " + s(x, "phone") + " · " + s(x, "applied_at"), s(x, "status")));
            case "enrollments" -> rows("enrollments").stream().sorted(Comparator.comparing((JsonObject x) -> s(x, "enrolled_at")).reversed())
                .map(x -> item(name(byId("users", i(x, "student_id"))),
                    s(byId("programs", i(x, "program_id")), "title") + " · " + s(x, "enrolled_at"), s(x, "status")));
            case "payments" -> rows("payments").stream()
                .sorted(Comparator.comparing((JsonObject x) -> s(x, "created_at")).thenComparing(SchoolState::id).reversed())
                .map(x -> item(name(byId("users", i(x, "student_id"))) + " · " + s(x, "concept"),
                    money(i(x, "amount")) + " · " + ("cash".equals(s(x, "payment_method")) ? "Efectivo" : "CALTANIX Móvil")
                        + " · " + s(x, "created_at").substring(0, Math.min(10, s(x, "created_at").length())), s(x, "status")));
            case "users" -> rows("users").stream().map(x -> item(name(x), role(x) + " · " + s(x, "phone"), "active"));
            default -> report();
        };
        return o("section", name, "title", title, "items", array(items));
    }

    private Stream<JsonObject> report() {
        String today = day(0);
        List<Double> grades = new ArrayList<>();
        for (JsonObject sub : rows("submissions")) if ("graded".equals(s(sub, "status")))
            grades.add(d(sub, "score") / maxScore(byId("assessments", i(sub, "assessment_id"))) * 10);
        for (JsonObject at : rows("attempts")) if ("graded".equals(s(at, "status")))
            grades.add(d(at, "score") / maxScore(byId("assessments", i(at, "assessment_id"))) * 10);
        long pendingGrading = rows("submissions").stream().filter(x -> "submitted".equals(s(x, "status"))).count()
            + rows("attempts").stream().filter(x -> "submitted".equals(s(x, "status"))).count();
        return Stream.of(
            item("Estudiantes", String.valueOf(countRole(STUDENT)), ""),
            item("Profesores", String.valueOf(countRole(TEACHER)), ""),
            item("Programas", String.valueOf(rows("programs").size()), ""),
            item("Matrículas activas", String.valueOf(activeEnrollments().size()), ""),
            item("Solicitudes de admisión pendientes", String.valueOf(rows("applicants").stream().filter(x -> "pending".equals(s(x, "status"))).count()), ""),
            item("Entregas por corregir", String.valueOf(pendingGrading), ""),
            item("Nota media (sobre 10)", grades.isEmpty() ? "—" : String.format(Locale.ROOT, "%.2f", grades.stream().mapToDouble(x -> x).average().orElse(0)), ""),
            item("Importe confirmado", money(rows("payments").stream().filter(x -> "confirmed".equals(s(x, "status"))).mapToLong(x -> i(x, "amount")).sum()), ""),
            item("Pagos en verificación", String.valueOf(rows("payments").stream().filter(x -> "pending".equals(s(x, "status"))).count()), ""),
            item("Cuotas vencidas", String.valueOf(rows("installments").stream().filter(n -> "pending".equals(s(n, "status"))
                && !"pending".equals(submissionStatus(n)) && s(n, "due_date").compareTo(today) < 0).count()), ""));
    }

    private static JsonObject item(String title, String subtitle, String status) { return o("title", title, "subtitle", subtitle, "status", status); }

    // ---------------------------------------------------------------- P15 sync

    /** Applies each queued operation like its online twin; an already-applied uuid answers ok and is not applied again. */
    public synchronized JsonObject sync(JsonObject u, JsonObject body) {
        if (!(body.get("operations") instanceof JsonArray ops)) throw new ApiError(400, "Faltan las operaciones.");
        JsonArray results = new JsonArray();
        for (JsonElement e : ops) {
            JsonObject op = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            String uuid = s(op, "uuid");
            JsonObject r = o("uuid", uuid, "ok", false);
            if (uuid.isEmpty()) r.addProperty("message", "Falta el uuid.");
            else if (applied.contains(uuid)) { r.addProperty("ok", true); r.addProperty("duplicate", true); }
            else try {
                if (!(op.get("payload") instanceof JsonObject payload)) throw new ApiError(400, "Operación sin datos.");
                switch (s(op, "type")) {
                    case "progress" -> progress(u, payload);
                    case "assessment" -> submitAssessment(u, payload, null);
                    case "practice" -> practiceSubmit(u, payload);
                    case "installment_payment" -> payInstallment(u, payload);
                    case "exam" -> syncExam(u, payload);
                    default -> throw new ApiError(400, "Tipo de operación desconocido.");
                }
                applied.add(uuid);
                r.addProperty("ok", true);
            } catch (ApiError err) {
                r.addProperty("message", err.getMessage());
            }
            results.add(r);
        }
        return o("results", results);
    }

    /** The queued "exam": attempt_id 0 means an attempt begun offline from the package, started at started_at_ms. */
    private void syncExam(JsonObject u, JsonObject p) {
        requireStudent(u);
        if (i(p, "attempt_id") > 0) {
            JsonObject at = ownAttempt(u, i(p, "attempt_id"));
            if ("in_progress".equals(s(at, "status"))) finishAttempt(at, p);
            return;
        }
        JsonObject a = examFor(u, i(p, "assessment_id"));
        JsonObject at = attemptsOf(u, a).stream().filter(x -> "in_progress".equals(s(x, "status"))).findFirst().orElse(null);
        long started = (long) d(p, "started_at_ms");
        finishAttempt(at != null ? at : newAttempt(u, a, started > 0 ? started : System.currentTimeMillis()), p);
    }

    // ---------------------------------------------------------------- relations and access

    private static String role(JsonObject u) { return s(u, "role"); }
    private static String name(JsonObject u) { return (s(u, "first_name") + " " + s(u, "last_name")).trim(); }
    private long countRole(String role) { return rows("users").stream().filter(x -> role.equals(role(x))).count(); }
    private List<JsonObject> activeEnrollments() { return rows("enrollments").stream().filter(e -> "active".equals(s(e, "status"))).toList(); }

    private void requireStudent(JsonObject u) { if (!STUDENT.equals(role(u))) throw new ApiError(403, "Esta función es solo para estudiantes."); }
    private void requireTeacher(JsonObject u) { if (!TEACHER.equals(role(u))) throw new ApiError(403, "Esta función es solo para profesores."); }

    /** Students: programs they are enrolled in; teachers: programs they teach; staff: every program. */
    private Set<Integer> programIds(JsonObject u) {
        Stream<Integer> ids = switch (role(u)) {
            case STUDENT -> activeEnrollments().stream().filter(e -> i(e, "student_id") == id(u)).map(e -> i(e, "program_id"));
            case TEACHER -> rows("programs").stream().filter(p -> i(p, "teacher_id") == id(u)).map(SchoolState::id);
            default -> rows("programs").stream().map(SchoolState::id);
        };
        return ids.collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private Set<Integer> studentsOf(Set<Integer> pids) {
        return activeEnrollments().stream().filter(e -> pids.contains(i(e, "program_id"))).map(e -> i(e, "student_id"))
            .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private JsonObject lessonFor(JsonObject u, int lessonId) {
        JsonObject l = find("lessons", lessonId, "Tema no encontrado.");
        if (!programIds(u).contains(programIdOf(l))) throw new ApiError(403, "No tienes acceso a este tema.");
        return l;
    }

    private JsonObject assessmentFor(JsonObject u, int assessmentId) {
        JsonObject a = find("assessments", assessmentId, "Actividad no encontrada.");
        if (!programIds(u).contains(programIdOf(lessonOf(a)))) throw new ApiError(403, "No tienes acceso a esta actividad.");
        return a;
    }

    private JsonObject moduleOf(JsonObject lesson) { return byId("modules", i(lesson, "module_id")); }
    private JsonObject lessonOf(JsonObject a) { return byId("lessons", i(a, "lesson_id")); }
    private int programIdOf(JsonObject lesson) { return i(moduleOf(lesson), "program_id"); }
    private List<JsonObject> lessonsOfModule(int moduleId) { return rows("lessons").stream().filter(l -> i(l, "module_id") == moduleId).toList(); }

    private List<JsonObject> lessonsOf(int programId) {
        return rows("modules").stream().filter(m -> i(m, "program_id") == programId).flatMap(m -> lessonsOfModule(id(m)).stream()).toList();
    }

    private int progressOf(int studentId, int lessonId) {
        return rows("progress").stream().filter(p -> i(p, "student_id") == studentId && i(p, "lesson_id") == lessonId)
            .mapToInt(p -> i(p, "percent")).findFirst().orElse(0);
    }

    private int programProgress(int studentId, int programId) {
        return (int) Math.round(lessonsOf(programId).stream().mapToInt(l -> progressOf(studentId, id(l))).average().orElse(0));
    }

    private Stream<JsonObject> studentAssessments(JsonObject u) {
        Set<Integer> pids = programIds(u);
        return rows("assessments").stream().filter(a -> "published".equals(s(a, "status")) && pids.contains(programIdOf(lessonOf(a))));
    }

    private boolean isTask(JsonObject u, JsonObject a) {
        if (!"exam".equals(s(a, "type"))) return submissionOf(u, a) == null;
        return remainingAttempts(u, a) > 0 && attemptsOf(u, a).stream().noneMatch(x -> "graded".equals(s(x, "status")));
    }

    private JsonObject taskJson(JsonObject a) {
        JsonObject l = lessonOf(a);
        return o("id", id(a), "title", s(a, "title"), "type", s(a, "type"), "status", s(a, "status"), "due_at", s(a, "due_at"),
            "lesson_id", id(l), "lesson_title", s(l, "title"), "module_title", s(moduleOf(l), "title"),
            "program_title", s(byId("programs", programIdOf(l)), "title"));
    }

    private JsonObject submissionOf(JsonObject u, JsonObject a) {
        return rows("submissions").stream().filter(x -> i(x, "assessment_id") == id(a) && i(x, "student_id") == id(u)).findFirst().orElse(null);
    }

    private List<JsonObject> attemptsOf(JsonObject u, JsonObject a) {
        return rows("attempts").stream().filter(x -> i(x, "assessment_id") == id(a) && i(x, "student_id") == id(u)).toList();
    }

    private int remainingAttempts(JsonObject u, JsonObject a) {
        return Math.max(0, Math.max(1, i(obj(a, "settings"), "max_attempts")) - attemptsOf(u, a).size());
    }

    private static boolean available(JsonObject a) { return "exam".equals(s(a, "type")) && "published".equals(s(a, "status")); }
    private static double maxScore(JsonObject a) { Double m = dn(a, "max_score"); return m == null || m <= 0 ? 10.0 : m; }

    private List<JsonObject> questionsOf(int assessmentId) {
        return rows("exam_questions").stream().filter(q -> i(q, "assessment_id") == assessmentId).toList();
    }

    private JsonObject answerOf(JsonObject at, JsonObject q) {
        return rows("answers").stream().filter(x -> i(x, "attempt_id") == id(at) && i(x, "question_id") == id(q)).findFirst().orElse(null);
    }

    private Double bestPractice(int studentId, int lessonId) {
        return rows("practice_attempts").stream().filter(x -> i(x, "student_id") == studentId && i(x, "lesson_id") == lessonId)
            .map(x -> d(x, "score10")).max(Double::compare).orElse(null);
    }

    private static List<JsonObject> options(JsonObject q) {
        return q.get("options") instanceof JsonArray a ? a.asList().stream().filter(JsonElement::isJsonObject).map(JsonElement::getAsJsonObject).toList() : List.of();
    }

    private int nextOptionId() {
        return Stream.concat(rows("exam_questions").stream(), rows("practice_questions").stream())
            .flatMap(q -> options(q).stream()).mapToInt(SchoolState::id).max().orElse(0) + 1;
    }

    // ---------------------------------------------------------------- table and JSON helpers

    JsonArray table(String name) {
        if (db.get(name) instanceof JsonArray a) return a;
        JsonArray created = new JsonArray();
        db.add(name, created);
        return created;
    }

    private List<JsonObject> rows(String name) { return table(name).asList().stream().map(JsonElement::getAsJsonObject).toList(); }
    JsonObject byId(String name, int id) { return rows(name).stream().filter(x -> id(x) == id).findFirst().orElse(null); }
    int nextId(String name) { return rows(name).stream().mapToInt(SchoolState::id).max().orElse(0) + 1; }

    private JsonObject find(String name, int id, String notFound) {
        JsonObject x = byId(name, id);
        if (x == null) throw new ApiError(404, notFound);
        return x;
    }

    static int id(JsonObject o) { return i(o, "id"); }

    /** Like the app's intValue: a number or a numeric string, truncated; anything else is 0. */
    static int i(JsonObject o, String k) {
        Double v = dn(o, k);
        return v == null ? 0 : (int) v.doubleValue();
    }

    static double d(JsonObject o, String k) { Double v = dn(o, k); return v == null ? 0 : v; }

    static Double dn(JsonObject o, String k) {
        if (o == null || !(o.get(k) instanceof JsonPrimitive p) || p.isBoolean()) return null;
        try { return Double.parseDouble(p.getAsString().trim()); } catch (NumberFormatException e) { return null; }
    }

    static String s(JsonObject o, String k) {
        return o != null && o.get(k) instanceof JsonPrimitive p ? p.getAsString() : "";
    }

    /** A JSON boolean, or the text true/false/1/0 (multipart fields); otherwise the default. */
    static boolean b(JsonObject o, String k, boolean def) {
        if (o == null || !(o.get(k) instanceof JsonPrimitive p)) return def;
        if (p.isBoolean()) return p.getAsBoolean();
        String v = p.getAsString().trim().toLowerCase(Locale.ROOT);
        return v.equals("true") || v.equals("1") || (!v.equals("false") && !v.equals("0") && def);
    }

    static JsonObject obj(JsonObject o, String k) { return o != null && o.get(k) instanceof JsonObject x ? x : new JsonObject(); }

    /** Builds an object from key/value pairs; null becomes JSON null. */
    static JsonObject o(Object... kv) {
        JsonObject out = new JsonObject();
        for (int n = 0; n < kv.length; n += 2) {
            Object v = kv[n + 1];
            out.add((String) kv[n], v == null ? JsonNull.INSTANCE : v instanceof JsonElement e ? e
                : v instanceof Boolean bo ? new JsonPrimitive(bo) : v instanceof Number num ? new JsonPrimitive(num) : new JsonPrimitive(v.toString()));
        }
        return out;
    }

    private static JsonArray array(Stream<? extends JsonElement> items) { JsonArray a = new JsonArray(); items.forEach(a::add); return a; }
    private static double round2(double v) { return Math.round(v * 100) / 100.0; }
    static String pad(int n) { return String.format(Locale.ROOT, "%04d", n); }
    private static String day(int offset) { return LocalDate.now().plusDays(offset).format(DAY); }
    static String now() { return LocalDateTime.now().format(MINUTE); }
    private static String money(long amount) { return NumberFormat.getIntegerInstance(ES).format(amount) + " FCFA"; }
}
