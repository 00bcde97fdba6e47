/*
 * Keeps a bounded queue of JSON event strings and, on its own timer thread, repeatedly posts up to
 * batchSize of the oldest as one body, removing them only after a 2xx answer. Each flush schedules
 * the next, at the retry interval after a failure and at the flush interval otherwise. The queue's
 * monitor guards both the deque and the sending count that submit and flush share. close saves
 * what is left as one line per event, which the public constructor reads back and deletes.
 * reconfigure stops the old timer before handing the same queue to a new instance.
 */
package com.teltevik.common;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Queues events (one JSON object each) and uploads them in signed batches, retrying failures. */
public final class EventUploader {
    public record Config(String baseUrl, String serverId, String apiKey, String requestSigningSecret, Path directory,
                         int batchSize, int flushIntervalSeconds, int retryIntervalSeconds, int maximumLocalQueueSize,
                         boolean persistQueueToDisk, int connectTimeoutMs, int readTimeoutMs, boolean debug, String pluginVersion) {}

    private static final String QUEUE_FILE = "queued-events.jsonl";
    private final Config config;
    private final Deque<String> queue;
    /**
     * A single thread keeps flushes from overlapping, and as a daemon it does not keep the JVM
     * alive.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(task -> { Thread thread = new Thread(task, "teltevik-uploader"); thread.setDaemon(true); return thread; });
    // How many of the oldest queued events the running upload holds; dropping the oldest lowers it.
    private int sending;
    /**
     * Set only by flush on the timer thread and read by other threads, hence volatile; null until
     * an upload succeeds.
     */
    private volatile Instant lastSuccess;
    private volatile int failures;

    public EventUploader(Config config) {
        this(config, new ArrayDeque<>(), null, 0);
        Path file = config.directory().resolve(QUEUE_FILE);
        if (!config.persistQueueToDisk() || !Files.exists(file)) return;
        try {
            // Going through submit caps the loaded events at maximumLocalQueueSize and keeps the
            // newest; deleting the file stops them from being loaded twice.
            Files.readAllLines(file).forEach(this::submit);
            Files.delete(file);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    private EventUploader(Config config, Deque<String> queue, Instant lastSuccess, int failures) {
        this.config = config;
        this.queue = queue;
        this.lastSuccess = lastSuccess;
        this.failures = failures;
        schedule(config.flushIntervalSeconds());
    }

    public void submit(String json) {
        synchronized (queue) {
            queue.addLast(json);
            // Example: max 3, queue [a,b,c] with a and b in flight (sending 2). Submitting d drops
            // a and lowers sending to 1, so a successful upload removes only b and leaves [c,d]
            // rather than also removing the unsent c.
            if (queue.size() > config.maximumLocalQueueSize()) {
                queue.removeFirst();
                if (sending > 0) sending--;
            }
        }
    }

    public int queued() { synchronized (queue) { return queue.size(); } }
    public Instant lastSuccess() { return lastSuccess; }
    public int failures() { return failures; }

    public EventUploader reconfigure(Config next) {
        stop();
        return new EventUploader(next, queue, lastSuccess, failures);
    }

    public void heartbeatAsync() {
        // Runs on the common pool, apart from the timer, and its outcome changes neither failures
        // nor lastSuccess.
        CompletableFuture.runAsync(() -> post("/v1/heartbeat", "{" + header() + ",\"queued\":" + queued() + "}"));
    }

    public void close() {
        stop();
        if (!config.persistQueueToDisk()) return;
        try {
            // Holding the lock keeps submit from changing the deque while Files.write puts each
            // event on its own line.
            synchronized (queue) { Files.write(config.directory().resolve(QUEUE_FILE), queue); }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    public static void validateConfig(Config config) {
        URI url = null;
        try { url = new URI(config.baseUrl()); } catch (Exception ignored) { }
        if (url == null || url.getHost() == null || !List.of("http", "https").contains(url.getScheme())) {
            throw new IllegalArgumentException("api.base-url must be an absolute http or https URL: " + config.baseUrl());
        }
        int[] values = {config.batchSize(), config.flushIntervalSeconds(), config.retryIntervalSeconds(),
                config.maximumLocalQueueSize(), config.connectTimeoutMs(), config.readTimeoutMs()};
        String[] keys = {"upload.batch-size", "upload.flush-interval-seconds", "upload.retry-interval-seconds",
                "upload.maximum-local-queue-size", "api.connect-timeout-ms", "api.read-timeout-ms"};
        for (int i = 0; i < values.length; i++) if (values[i] < 1) throw new IllegalArgumentException(keys[i] + " must be at least 1, not " + values[i]);
    }

    public static String jsonEscape(String value) {
        StringBuilder result = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') result.append('\\').append(c);
            else if (c < 0x20) result.append(String.format("\\u%04x", (int) c));
            else result.append(c);
        }
        return result.toString();
    }

    private void schedule(int seconds) { timer.schedule(this::flush, seconds, TimeUnit.SECONDS); }

    // Waits for a running upload, so that the queue is never sent by two uploaders at once.
    private void stop() {
        timer.shutdownNow();
        try {
            // shutdownNow cancels the pending flush and interrupts a running one; this wait is
            // bounded by one request's connect timeout plus read timeout.
            timer.awaitTermination(config.connectTimeoutMs() + config.readTimeoutMs(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }

    private void flush() {
        List<String> batch;
        synchronized (queue) {
            // Copying the oldest events under the lock and posting outside it lets submit go on
            // during a slow request.
            batch = queue.stream().limit(config.batchSize()).toList();
            sending = batch.size();
        }
        if (batch.isEmpty()) {
            schedule(config.flushIntervalSeconds());
            return;
        }
        boolean sent = post("/v1/events", "{" + header() + ",\"events\":[" + String.join(",", batch) + "]}");
        synchronized (queue) {
            // On failure nothing is removed, so the same head is sent again at the retry. sending
            // may be below the batch size if submit dropped some events in the meantime.
            for (; sent && sending > 0; sending--) queue.removeFirst();
            sending = 0;
        }
        if (sent) lastSuccess = Instant.now();
        failures = sent ? 0 : failures + 1;
        schedule(sent ? config.flushIntervalSeconds() : config.retryIntervalSeconds());
    }

    private String header() {
        // A fragment without braces, which callers wrap, as in
        // {"serverId":"s","pluginVersion":"1","queued":0} for a heartbeat.
        return "\"serverId\":\"" + jsonEscape(config.serverId()) + "\",\"pluginVersion\":\"" + jsonEscape(config.pluginVersion()) + "\"";
    }

    private boolean post(String path, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) URI.create(config.baseUrl() + path).toURL().openConnection();
            connection.setConnectTimeout(config.connectTimeoutMs());
            connection.setReadTimeout(config.readTimeoutMs());
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + config.apiKey());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The signature is the lowercase hex HMAC-SHA256 of the exact UTF-8 bytes written
            // below; an empty secret sends no signature header.
            if (!config.requestSigningSecret().isEmpty()) {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(config.requestSigningSecret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
                connection.setRequestProperty("X-Teltevik-Signature", HexFormat.of().formatHex(mac.doFinal(bytes)));
            }
            try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            int status = connection.getResponseCode();
            debug(path + " answered HTTP " + status);
            // Only a 2xx status counts as sent; any exception returns false, so flush retries.
            return status / 100 == 2;
        } catch (Exception error) {
            debug(path + " failed: " + error);
            return false;
        }
    }

    private void debug(String message) { if (config.debug()) System.out.println("[Teltevik] " + message); }
}
