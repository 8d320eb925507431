// Stand-in for the AIxflow speech-analysis API on 127.0.0.1: answers the calls of the plug-in's
// AixFlowService. It keeps the uploads in memory, checks the Bearer key, moves an analysis from
// processing to completed over two status polls, counts usage from the uploads and computes the
// result from the uploaded bytes: duration from a WAV header (or the size at 16 kB/s), the
// transcript from text content (there is no speech recognition here), keywords, sentiment and summary
// from the transcript.
package org.teldatra.stub;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AixflowApiServer {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Set<String> POSITIVE = Set.of("good", "great", "thanks", "thank", "excellent", "спасибо", "хорошо", "отлично");
    private static final Set<String> NEGATIVE = Set.of("bad", "problem", "broken", "angry", "плохо", "проблема", "жалоба", "сломан");

    private static class Upload {
        String filename;
        byte[] data;
        LocalDate day = LocalDate.now();
        int polls;
    }

    private final String apiKey;
    private final String plan;
    private final int minutesLimit;
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    public AixflowApiServer(String apiKey, String plan, int minutesLimit) {
        this.apiKey = apiKey;
        this.plan = plan;
        this.minutesLimit = minutesLimit;
    }

    public void start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath().substring("/api".length());
            if (path.equals("/health")) {
                answer(ex, 200, Map.of("status", "ok"));
            } else if (!("Bearer " + apiKey).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                answer(ex, 401, Map.of("error", "invalid API key"));
            } else if (path.equals("/usage")) {
                answer(ex, 200, usage());
            } else if (path.equals("/analyses") && "POST".equals(ex.getRequestMethod())) {
                upload(ex);
            } else if (path.startsWith("/analyses/")) {
                String[] parts = path.substring("/analyses/".length()).split("/");
                Upload upload = uploads.get(parts[0]);
                if (upload == null) {
                    answer(ex, 404, Map.of("error", "analysis not found"));
                } else if (parts.length == 1) {
                    upload.polls++;
                    answer(ex, 200, Map.of("status", progress(upload) < 100 ? "processing" : "completed", "progress", progress(upload)));
                } else if (progress(upload) < 100) {
                    answer(ex, 409, Map.of("error", "analysis is not completed"));
                } else {
                    answer(ex, 200, result(upload));
                }
            } else {
                answer(ex, 404, Map.of("error", "not found"));
            }
        }
    }

    private void upload(HttpExchange ex) throws IOException {
        Upload upload = new Upload();
        upload.data = ex.getRequestBody().readAllBytes();
        String query = ex.getRequestURI().getRawQuery();
        upload.filename = query != null && query.startsWith("filename=")
                ? URLDecoder.decode(query.substring("filename=".length()), StandardCharsets.UTF_8) : "audio";
        if (upload.data.length == 0) {
            answer(ex, 400, Map.of("error", "empty file"));
            return;
        }
        String id = UUID.randomUUID().toString();
        uploads.put(id, upload);
        answer(ex, 200, Map.of("analysisId", id, "status", "pending"));
    }

    private static int progress(Upload upload) {
        return Math.min(100, upload.polls * 50);
    }

    private Map<String, Object> usage() {
        double seconds = uploads.values().stream().mapToDouble(u -> duration(u.data)).sum();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("plan", plan);
        result.put("audioMinutesUsed", Math.round(seconds / 60 * 100) / 100.0);
        result.put("audioMinutesLimit", minutesLimit);
        result.put("filesUploadedToday", uploads.values().stream().filter(u -> u.day.equals(LocalDate.now())).count());
        return result;
    }

    private static Map<String, Object> result(Upload upload) {
        String text = transcript(upload.data);
        List<String> words = Arrays.stream(text.toLowerCase().split("[^\\p{L}\\p{N}]+")).filter(w -> !w.isEmpty()).toList();
        long positive = words.stream().filter(POSITIVE::contains).count();
        long negative = words.stream().filter(NEGATIVE::contains).count();
        Map<String, Long> counts = words.stream().filter(w -> w.length() >= 4)
                .collect(Collectors.groupingBy(Function.identity(), LinkedHashMap::new, Collectors.counting()));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("filename", upload.filename);
        result.put("audioDurationSeconds", Math.round(duration(upload.data) * 10) / 10.0);
        result.put("text", text);
        result.put("keywords", counts.entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed()).limit(5)
                .map(Map.Entry::getKey).toList());
        result.put("sentimentOverall", positive > negative ? "positive" : negative > positive ? "negative" : "neutral");
        int end = text.indexOf('.');
        result.put("summary", end > 0 ? text.substring(0, end + 1) : text);
        return result;
    }

    /** Seconds of a WAV file by its byte rate and data size, else the size at 16 kB a second. */
    static double duration(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (data.length > 44 && new String(data, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
            int byteRate = b.getInt(28);
            for (int pos = 12; pos + 8 <= data.length && byteRate > 0; pos += 8 + b.getInt(pos + 4)) {
                if (new String(data, pos, 4, StandardCharsets.US_ASCII).equals("data")) {
                    return (double) b.getInt(pos + 4) / byteRate;
                }
            }
        }
        return data.length / 16000.0;
    }

    /** Text content as the transcript; binary audio has none here. */
    private static String transcript(byte[] data) {
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(data)).toString().replaceAll("\\p{Cntrl}+", " ").trim();
        } catch (CharacterCodingException e) {
            return "";
        }
    }

    private static void answer(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
