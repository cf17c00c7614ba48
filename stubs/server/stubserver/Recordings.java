// Stand-in for the Telnetia app's backend, written for tests and the driver (not the real server).
// Recordings: uploads (api/call/upload, api/mobile/transcribe, api/mobile/audio/upload), their
// processing and charging, and everything read back by id: status, result, transcript, speakers,
// coaching, jobs, exports, the candidate pipeline (sync, estimate, confirm, queue, next), the AI
// endpoints and the call-mode override.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static stubserver.Json.obj;
import static stubserver.Http.*;
import static stubserver.State.*;
import static stubserver.StubServer.*;

final class Recordings {
    private final State s;

    Recordings(State s) { this.s = s; }

    /** What an upload request carried, checked: the file, its words and what processing will cost. */
    private static final class Upload {
        Multipart.Part file;
        Map<String, String> fields = new HashMap<>();
        Audio audio;
        Analysis an;
        String sha256, failure;
        int seconds, cost;
    }

    /**
     * Reads and checks a multipart upload: 400 without a file, 415 for a format that isn't audio,
     * 409 while the account's same recording (same SHA-256) is still queued or processing, 402 when the
     * account has fewer credits than the recording costs.
     */
    private Upload readUpload(Req r, Account a, Call target) throws Exception {
        String boundary = Multipart.boundary(r.header("Content-Type"));
        if (boundary == null) throw fail(400, "multipart_required");
        List<Multipart.Part> parts;
        try { parts = Multipart.parse(r.body, boundary); } catch (IllegalArgumentException e) { throw fail(400, "bad_multipart"); }
        Upload u = new Upload();
        for (Multipart.Part p : parts) {
            if (p.filename != null && (u.file == null || "audio".equals(p.name))) u.file = p;
            else if (p.filename == null && p.name != null) u.fields.put(p.name, p.text());
        }
        if (u.file == null) throw fail(400, "missing_audio", "error", "missing_audio: no file part");
        if (u.file.data.length == 0) throw fail(400, "empty_audio", "error", "could not be opened: the file is empty");
        if (u.file.data.length > MAX_UPLOAD_BYTES) throw fail(413, "file_too_large", "error", "file too large (max 50 MB)");
        String ext = Audio.extension(u.file.filename, u.file.contentType);
        if (!Audio.isWav(u.file.data) && !ext.equals("audio") && !Audio.SUPPORTED.contains(ext))
            throw fail(415, "unsupported_format", "error", "unsupported audio format: " + ext);
        u.sha256 = sha256(u.file.data);
        for (Call c : s.calls.values())
            if (c.accountId == a.id && u.sha256.equals(c.sha256) && (appStatus(c).equals("queued") || c.status.equals("processing")) && c != target)
                throw fail(409, "duplicate_audio", "error", "This audio is already in your queue", "call_id", c.id,
                        "job_id", c.id, "transcript_id", c.id, "status", appStatus(c));
        u.audio = Audio.read(u.file.data);
        if (u.audio.wav && u.audio.problem == null) u.an = Analysis.of(u.audio.comment);
        if (u.audio.problem != null) u.failure = u.audio.problem;
        else if (u.an == null) u.failure = u.audio.wav ? "empty_transcript: no clear speech found in the recording"
                : "empty_transcript: could not transcribe this audio (no words found)";
        long clientSeconds = parseLong(u.fields.get("duration_seconds"), 0);
        u.seconds = u.audio.durationSeconds > 0 ? u.audio.durationSeconds
                : u.an != null ? u.an.spokenSeconds() : (int) Math.max(0, clientSeconds);
        boolean summary = !"0".equals(u.fields.getOrDefault("generate_summary", "1"));
        u.cost = cost(u.seconds, summary);
        if (a.balance < u.cost)
            throw fail(402, "insufficient_credits", "error", "insufficient credits: " + u.cost + " needed, " + a.balance + " available",
                    "required", u.cost, "balance", a.balance, "balance_remaining", a.balance);
        return u;
    }

    private Call newCall(Account a, String origin, String filename) {
        Call c = new Call();
        c.id = s.nextId++;
        c.accountId = a.id;
        c.origin = origin;
        c.filename = filename == null || filename.isBlank() ? "recording-" + c.id : filename;
        c.createdMs = System.currentTimeMillis();
        c.status = "queued";
        s.calls.put(c.id, c);
        return c;
    }

    private void attach(Call c, Upload u) {
        c.sha256 = u.sha256;
        c.sizeBytes = u.file.data.length;
        c.durationS = u.seconds;
        c.wantSummary = !"0".equals(u.fields.getOrDefault("generate_summary", "1"));
        c.source = u.fields.get("source");
        c.sourcePath = u.fields.get("source_path");
        if (u.file.filename != null && !u.file.filename.isBlank() && !c.origin.equals("candidate")) c.filename = u.file.filename;
        c.status = "queued";
    }

    /** Runs now, or (for the asynchronous endpoints with a delay set) through queued, processing, done. */
    private void schedule(Call c, Upload u, boolean async) {
        if (!async || s.processingDelayMs == 0) { finish(c, u); return; }
        long d = s.processingDelayMs;
        s.timer.schedule(() -> { synchronized (s.lock) { if (c.status.equals("queued")) c.status = "processing"; } }, d / 2, TimeUnit.MILLISECONDS);
        s.timer.schedule(() -> { synchronized (s.lock) { finish(c, u); s.lock.notifyAll(); } }, d, TimeUnit.MILLISECONDS);
    }

    /** Completes a job: failed (nothing charged) or done (credits charged). */
    private void finish(Call c, Upload u) {
        Account a = s.accounts.get(c.accountId);
        c.completedMs = System.currentTimeMillis();
        int cost = cost(c.durationS, c.wantSummary);
        if (u.failure != null) { c.status = "failed"; c.error = u.failure; return; }
        if (a.balance < cost) { c.status = "failed"; c.error = "insufficient_credits"; return; }
        a.balance -= cost;
        c.creditsCharged = cost;
        c.an = u.an;
        c.status = "done";
        s.walletChanged();
    }

    Res callUpload(Req r, Account a) throws Exception {
        Upload u = readUpload(r, a, null);
        Call c = newCall(a, "call_upload", u.file.filename);
        attach(c, u);
        schedule(c, u, true);
        return ok(obj("ok", true, "call_id", c.id, "status", appStatus(c), "size_bytes", c.sizeBytes,
                "credits_estimated", u.cost, "balance", a.balance));
    }

    Res transcribe(Req r, Account a) throws Exception {
        Upload u = readUpload(r, a, null);
        Call c = newCall(a, "transcribe", u.file.filename);
        attach(c, u);
        finish(c, u);
        Map<String, Object> body = obj("ok", c.status.equals("done"), "transcript_id", c.id, "call_id", c.id,
                "transcript", c.an == null ? "" : c.an.transcript(),
                "summary", c.an == null || !c.wantSummary ? null : c.an.summaryText(c.durationS),
                "language", c.an == null ? "unknown" : c.an.language, "duration_seconds", c.durationS,
                "credits_charged", c.creditsCharged, "balance_remaining", a.balance);
        // A failed transcription answers 200 with ok=false and the reason in error, the form the app reads.
        if (c.error != null) { body.put("error", c.error); body.put("detail", c.error); }
        return ok(body);
    }

    Res audioUpload(Req r, Account a) throws Exception {
        String boundary = Multipart.boundary(r.header("Content-Type"));
        long jobId = 0;
        String sha = null;
        if (boundary != null) try {
            for (Multipart.Part p : Multipart.parse(r.body, boundary)) {
                if ("job_id".equals(p.name) && p.filename == null) jobId = parseLong(p.text(), 0);
                if ("sha256".equals(p.name) && p.filename == null) sha = p.text().toLowerCase(Locale.ROOT);
            }
        } catch (IllegalArgumentException ignored) {} // readUpload answers 400
        Call target = s.calls.get(jobId);
        if (target != null && target.accountId != a.id) target = null;
        Upload u = readUpload(r, a, target);
        if (sha != null && !sha.isEmpty() && !sha.equals(u.sha256))
            throw fail(400, "sha256_mismatch", "error", "sha256 does not match the uploaded bytes", "audio_sha256", u.sha256);
        if (target != null && !target.status.equals("confirmed") && !target.status.equals("failed"))
            throw fail(409, "job_already_has_audio", "job_id", target.id, "status", appStatus(target));
        Call c = target != null ? target : newCall(a, "audio_upload", u.file.filename);
        c.error = null;
        attach(c, u);
        schedule(c, u, true);
        return ok(obj("ok", true, "job_id", c.id, "client_job_id", jobId, "status", appStatus(c),
                "audio_sha256", u.sha256, "audio_bytes", c.sizeBytes, "credits_estimated", u.cost));
    }

    Map<String, Object> callStatus(Call c) {
        return obj("call_id", c.id, "status", appStatus(c), "error", c.error, "duration_s", c.durationS,
                "provider", "stub-wav-icmt", "created_at", iso(c.createdMs), "completed_at", c.completedMs == 0 ? null : iso(c.completedMs),
                "credits_charged", c.creditsCharged);
    }

    Res callResult(Call c) {
        Map<String, Object> body = obj("call_id", c.id, "status", appStatus(c), "error", c.error, "duration_s", c.durationS,
                "transcript", c.an == null ? "" : c.an.transcript(), "transcription_provider", "stub-wav-icmt",
                "insights", c.an == null ? null : c.an.insights(c.durationS, iso(c.completedMs)),
                "credits_charged", c.creditsCharged);
        if (c.status.equals("failed")) return json(422, body);
        if (!c.status.equals("done")) return json(409, body);
        return ok(body);
    }

    Res history(Req r, Account a) {
        List<Object> rows = new ArrayList<>();
        for (Call c : s.callsOf(a)) {
            Map<String, Object> row = obj("call_id", c.id, "filename", c.filename, "duration_s", c.durationS,
                    "status", appStatus(c), "created_at", iso(c.createdMs), "credits_charged", c.creditsCharged);
            if (c.an != null) { row.put("success_probability", c.an.successProbability); row.put("emotion", c.an.emotion); row.put("intent", c.an.intent); }
            rows.add(row);
        }
        return ok(obj("calls", rows));
    }

    Map<String, Object> transcriptDetail(Call c) {
        return obj("id", c.id, "call_id", c.id, "name", c.filename, "transcript_text", c.an == null ? "" : c.an.transcript(),
                "summary_text", c.an == null || !c.wantSummary ? null : c.an.summaryText(c.durationS),
                "duration_seconds", c.durationS, "language", c.an == null ? "unknown" : c.an.language,
                "credits_charged", c.creditsCharged, "created_at", c.createdMs / 1000, "status", appStatus(c), "error", c.error);
    }

    Res speakers(Req r, Account a) {
        Call c = s.done(a, r.id(1));
        return ok(obj("call_id", c.id, "speakers", c.an.speakerStats()));
    }

    Res coach(Req r, Account a) {
        Call c = s.done(a, r.id(1));
        Map<String, Object> body = obj("ok", true, "call_id", c.id);
        body.putAll(c.an.coach());
        return ok(body);
    }

    static String jobStage(Call c) {
        return switch (c.status) {
            case "confirmed" -> "uploading";
            case "queued" -> "queued";
            case "processing" -> "analyzing";
            case "done" -> "completed";
            default -> "failed";
        };
    }

    Map<String, Object> jobBody(Call c) {
        boolean done = c.status.equals("done");
        int progress = switch (c.status) { case "confirmed" -> 0; case "queued" -> 10; case "processing" -> 50; default -> 100; };
        String status = done ? "completed" : c.status.equals("confirmed") ? "queued" : c.status;
        Map<String, Object> result = obj("status", status, "progress", progress, "transcript_id", c.id, "eta_sec", done ? 0 : 5);
        if (done) result.putAll(c.an.deep(c.durationS));
        return obj("job_id", c.id, "id", c.id, "transcript_id", c.id, "call_id", c.id, "status", status,
                "stage", jobStage(c), "progress", progress, "eta_sec", done || c.status.equals("failed") ? 0 : 5,
                "display_name", c.filename, "transcript", done ? c.an.transcript() : "",
                "summary", done && c.wantSummary ? c.an.summaryText(c.durationS) : "",
                "key_points", done ? c.an.summary(c.durationS) : List.of(),
                "decisions", done ? c.an.decisions() : List.of(), "next_steps", done ? c.an.nextSteps() : List.of(),
                "result", result, "language", done ? c.an.language : "", "confidence", done ? c.an.confidence : "",
                "error_message", c.error == null ? "" : c.error, "created_at", iso(c.createdMs),
                "completed_at", c.completedMs == 0 ? "" : iso(c.completedMs), "preview", preview(c),
                "credits_charged", c.creditsCharged, "call_mode", c.mode == null ? "sales" : c.mode,
                "candidate_id", c.candidateId, "client_id", c.clientId);
    }

    Res jobsRecent(Req r, Account a) {
        List<Object> jobs = new ArrayList<>();
        for (Call c : s.callsOf(a)) {
            if (jobs.size() >= 30) break;
            jobs.add(obj("job_id", c.id, "display_name", c.filename, "status", jobBody(c).get("status"),
                    "created_at", iso(c.createdMs), "completed_at", c.completedMs == 0 ? "" : iso(c.completedMs)));
        }
        return ok(obj("jobs", jobs));
    }

    Res export(Req r, Account a) {
        Call c = s.own(a, r.id(1));
        String fmt = r.query.getOrDefault("format", "txt").toLowerCase(Locale.ROOT);
        if (!Set.of("txt", "csv", "pdf", "json").contains(fmt)) throw fail(400, "unsupported_export_format");
        s.done(a, c.id);
        Analysis an = c.an;
        if (fmt.equals("json")) return bytes("application/json; charset=utf-8", Json.write(jobBody(c)).getBytes(StandardCharsets.UTF_8));
        if (fmt.equals("csv")) {
            StringBuilder sb = new StringBuilder("job_id,name,created_at,duration_s,language,credits_charged\n");
            sb.append(c.id).append(',').append(Docs.csvCell(c.filename)).append(',').append(iso(c.createdMs)).append(',')
                    .append(c.durationS).append(',').append(an.language).append(',').append(c.creditsCharged).append("\n\nturn,speaker,text\n");
            int turn = 1;
            for (Analysis.Seg seg : an.segs) sb.append(turn++).append(',').append(Docs.csvCell(seg.speaker())).append(',').append(Docs.csvCell(seg.text())).append('\n');
            sb.append("\nsummary\n");
            for (String line : an.summary(c.durationS)) sb.append(Docs.csvCell(line)).append('\n');
            return attachment(bytes("text/csv; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8)), c, fmt);
        }
        List<String> lines = new ArrayList<>(List.of("Telnetia call export", "Job " + c.id + " - " + c.filename,
                "Date: " + iso(c.createdMs) + "   Duration: " + Analysis.clock(c.durationS) + "   Language: " + an.language
                        + "   Credits: " + c.creditsCharged, "", "SUMMARY"));
        for (String point : an.summary(c.durationS)) lines.add("- " + point);
        lines.add("");
        lines.add("ACTION ITEMS");
        for (String item : an.actionItems()) lines.add("- " + item);
        lines.add("");
        lines.add("TRANSCRIPT");
        lines.addAll(List.of(an.transcript().split("\n")));
        if (fmt.equals("pdf")) return attachment(bytes("application/pdf", Docs.pdf(lines)), c, fmt);
        return attachment(bytes("text/plain; charset=utf-8", (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8)), c, fmt);
    }

    private static Res attachment(Res res, Call c, String fmt) {
        res.headers.put("Content-Disposition", "attachment; filename=\"telnetia-job-" + c.id + "." + fmt + "\"");
        return res;
    }

    Res candidatesSync(Req r, Account a) {
        Object list = r.json().get("candidates");
        if (!(list instanceof List<?> items)) throw fail(400, "candidates array required");
        List<Object> out = new ArrayList<>();
        for (Object o : items) {
            String clientId = Json.str(o, "client_id");
            if (clientId == null || clientId.isBlank()) clientId = Json.str(o, "uri");
            if (clientId == null || clientId.isBlank()) throw fail(422, "candidate without client_id");
            Candidate k = null;
            for (Candidate x : s.candidates.values()) if (x.accountId == a.id && x.clientId.equals(clientId)) k = x;
            if (k == null) {
                k = new Candidate();
                k.id = s.nextId++;
                k.accountId = a.id;
                k.clientId = clientId;
                s.candidates.put(k.id, k);
            }
            k.uri = Json.str(o, "uri");
            k.displayName = Json.str(o, "display_name");
            k.folder = Json.str(o, "folder");
            k.mime = Json.str(o, "mime_type");
            k.durationMs = Math.max(0, Json.num(o, "duration_ms", 0));
            k.sizeBytes = Math.max(0, Json.num(o, "size_bytes", 0));
            out.add(candidateRow(k));
        }
        return ok(obj("ok", true, "count", out.size(), "candidates", out));
    }

    private Map<String, Object> candidateRow(Candidate k) {
        Call job = k.jobId == null ? null : s.calls.get(k.jobId);
        return obj("candidate_id", k.id, "id", k.id, "client_id", k.clientId, "display_name", k.displayName,
                "duration_ms", k.durationMs, "size_bytes", k.sizeBytes, "estimated_credits", candidateCost(k),
                "status", job == null ? "new" : appStatus(job), "job_id", k.jobId);
    }

    static int candidateCost(Candidate k) { return cost((int) ((k.durationMs + 999) / 1000), true); }

    /** Candidate ids from a body: the bridge nests {"candidate_ids":[...]} inside "files" or "candidate_ids". */
    private List<Candidate> candidateList(Account a, Map<String, Object> b, String... keys) {
        Object v = null;
        for (String k : keys) if (b.get(k) != null) { v = b.get(k); break; }
        while (v instanceof Map<?, ?> m) v = m.get("candidate_ids");
        if (!(v instanceof List<?> ids) || ids.isEmpty()) throw fail(422, "no candidate_ids given; sync the selected audio first");
        List<Candidate> out = new ArrayList<>();
        List<String> unknown = new ArrayList<>();
        for (Object id : ids) {
            Object ref = id instanceof Map<?, ?> m ? (m.get("candidate_id") != null ? m.get("candidate_id") : m.get("client_id")) : id;
            Candidate k = null;
            for (Candidate x : s.candidates.values())
                if (x.accountId == a.id && (String.valueOf(x.id).equals(String.valueOf(ref)) || x.clientId.equals(String.valueOf(ref)))) k = x;
            if (k == null) unknown.add(String.valueOf(ref)); else if (!out.contains(k)) out.add(k);
        }
        if (!unknown.isEmpty()) throw fail(422, "unknown candidate_ids " + unknown + "; sync the selected audio first");
        return out;
    }

    Res estimate(Req r, Account a) {
        List<Object> rows = new ArrayList<>();
        int total = 0;
        for (Candidate k : candidateList(a, r.json(), "files", "candidate_ids")) {
            int cost = candidateCost(k);
            total += cost;
            rows.add(obj("candidate_id", k.id, "client_id", k.clientId, "estimated_credits", cost, "duration_ms", k.durationMs));
        }
        return ok(obj("ok", true, "items", rows, "total_credits", total, "current_balance", a.balance,
                "balance", a.balance, "sufficient", a.balance >= total));
    }

    Res jobsConfirm(Req r, Account a) {
        List<Candidate> ks = candidateList(a, r.json(), "candidate_ids", "files");
        int needed = 0;
        for (Candidate k : ks) if (k.jobId == null || s.calls.get(k.jobId).status.equals("failed")) needed += candidateCost(k);
        if (a.balance < needed)
            throw fail(402, "insufficient_credits", "required", needed, "balance", a.balance, "current_balance", a.balance);
        List<Object> jobs = new ArrayList<>();
        List<Object> ids = new ArrayList<>();
        for (Candidate k : ks) {
            Call c = k.jobId == null ? null : s.calls.get(k.jobId);
            if (c == null || c.status.equals("failed")) {
                c = newCall(a, "candidate", k.displayName);
                c.status = "confirmed";
                c.candidateId = k.id;
                c.clientId = k.clientId;
                c.durationS = (int) ((k.durationMs + 999) / 1000);
                k.jobId = c.id;
            }
            ids.add(c.id);
            jobs.add(obj("job_id", c.id, "candidate_id", k.id, "client_id", k.clientId, "status", appStatus(c),
                    "stage", jobStage(c), "estimated_credits", candidateCost(k)));
        }
        return ok(obj("ok", true, "jobs", jobs, "job_ids", ids, "total_credits", needed, "balance", a.balance,
                "current_balance", a.balance, "upload_path", "/api/mobile/audio/upload"));
    }

    Res jobsQueue(Req r, Account a) {
        List<Object> jobs = new ArrayList<>();
        List<Call> mine = s.callsOf(a);
        Collections.reverse(mine); // oldest first
        for (Call c : mine)
            if (Set.of("confirmed", "queued", "processing").contains(c.status))
                jobs.add(obj("job_id", c.id, "candidate_id", c.candidateId, "client_id", c.clientId, "display_name", c.filename,
                        "status", appStatus(c), "stage", jobStage(c), "created_at", iso(c.createdMs)));
        return ok(obj("ok", true, "jobs", jobs));
    }

    Res jobsNext(Req r, Account a) {
        List<Call> mine = s.callsOf(a);
        Collections.reverse(mine);
        for (Call c : mine)
            if (c.status.equals("confirmed")) {
                Candidate k = c.candidateId == null ? null : s.candidates.get(c.candidateId);
                return ok(obj("ok", true, "job_id", c.id, "candidate_id", c.candidateId, "client_id", c.clientId,
                        "uri", k == null ? null : k.uri, "display_name", c.filename, "status", "queued", "stage", "uploading",
                        "upload", obj("method", "POST", "path", "/api/mobile/audio/upload", "parts", List.of("job_id", "sha256", "file"))));
            }
        return ok(obj("ok", true, "detail", "no_job"));
    }

    Res ai(Req r, Account a) {
        String endpoint = r.m.group(1).toLowerCase(Locale.ROOT);
        long id = Json.num(r.json(), "transcript_id", 0);
        Call c = null;
        if (id > 0) c = s.done(a, id);
        else for (Call x : s.callsOf(a)) if (x.status.equals("done")) { c = x; break; }
        if (c == null) throw fail(404, "transcript_not_ready");
        Analysis an = c.an;
        Map<String, Object> body = obj("ok", true, "endpoint", endpoint, "transcript_id", c.id,
                "credits_charged", 0, "no_charge_reason", "already_generated");
        if (endpoint.contains("summar")) body.putAll(obj("summary", an.summaryText(c.durationS), "key_points", an.summary(c.durationS),
                "action_items", an.actionItems()));
        else if (endpoint.contains("coach")) body.putAll(an.coach());
        else if (endpoint.contains("signal") || endpoint.contains("deal")) body.put("deal_signals", an.dealSignals());
        else if (endpoint.contains("follow")) body.put("follow_up_drafts", an.followUps());
        else if (endpoint.contains("objection")) body.put("objections", an.objections());
        else if (endpoint.contains("psych")) body.put("customer_psychology", an.psychology());
        else if (endpoint.contains("next") || endpoint.contains("action")) body.put("next_best_action", an.nextBestAction());
        else if (endpoint.contains("product")) body.put("product_mentions", an.productMentions());
        else if (endpoint.contains("decision")) body.put("decision_maker_assessment", an.decisionMaker());
        else if (endpoint.contains("insight")) body.put("insights", an.insights(c.durationS, iso(c.completedMs)));
        else body.putAll(an.deep(c.durationS));
        return ok(body);
    }

    Res callMode(Req r, Account ignored) {
        Call c = s.calls.get(r.id(1));
        if (c == null) throw fail(404, "not_found");
        String mode = Json.str(r.json(), "mode");
        if (mode == null || !CALL_MODES.contains(mode)) throw fail(400, "invalid_mode", "allowed", List.copyOf(CALL_MODES));
        c.mode = mode;
        return ok(obj("ok", true, "call_id", c.id, "mode", mode));
    }
}
