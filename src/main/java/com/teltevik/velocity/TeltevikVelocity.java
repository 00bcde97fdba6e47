/*
 * Tracks player connections on a Velocity proxy and turns them into JSON events that it hands to
 * an EventUploader. Proxy events drive the flow: login gives each player a random session id and
 * records their virtual host, server connects record the backend, and disconnect clears that
 * per-player state. Each step submits events only when its tracking flag in config.yml allows it.
 * The flattened config map is built at init and replaced as a whole on reload. The uploader is
 * created at init, swapped or reconfigured under uploaderLock on reload, and closed at shutdown.
 */
package com.teltevik.velocity;

import com.google.inject.Inject;
import com.teltevik.common.EventUploader;
import com.teltevik.common.HostnameNormalizer;
import com.teltevik.common.TeltevikCommands;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;

@Plugin(id = "teltevik", name = "Teltevik", version = "0.1.0")
public final class TeltevikVelocity {
    private static final String VERSION = "0.1.0";
    private final Path directory;
    private final Logger logger;
    private final ProxyServer proxy;
    /**
     * Maps a player's unique id to the session id made at login; a missing entry makes switch and
     * disconnect send nothing.
     */
    private final Map<UUID, UUID> sessions = new ConcurrentHashMap<>();
    private final Map<UUID, String> hosts = new ConcurrentHashMap<>();
    private final Map<UUID, String> backends = new ConcurrentHashMap<>();
    /**
     * Never cleared, so FIRST_JOIN means first login since this plugin instance started, not first
     * ever.
     */
    private final Set<UUID> seen = ConcurrentHashMap.newKeySet();
    /**
     * Guards every read and swap of uploader, so submit and status never see it halfway through a
     * reload.
     */
    private final Object uploaderLock = new Object();
    /**
     * Replaced as a whole map on reload rather than mutated, so readers in event threads see
     * either the old or the new settings.
     */
    private volatile Map<String, String> config;
    private EventUploader uploader;

    @Inject
    public TeltevikVelocity(ProxyServer proxy, Logger logger, @DataDirectory Path directory) {
        this.proxy = proxy;
        this.directory = directory;
        this.logger = logger;
    }

    @Subscribe
    public void init(ProxyInitializeEvent ignored) {
        // Config must be loaded before the uploader, whose settings are derived from it.
        config = loadConfig();
        uploader = new EventUploader(uploaderConfig(config));
        proxy.getCommandManager().register("teltevik", new Command());
        logger.info("Teltevik enabled; queued events: {}", uploader.queued());
    }

    @Subscribe
    public void login(LoginEvent event) {
        Player player = event.getPlayer();
        UUID session = UUID.randomUUID();
        // The same session id is reused by the three login events below and by later switch and
        // disconnect events, which tie them together.
        sessions.put(player.getUniqueId(), session);
        String host = player.getVirtualHost().map(value -> HostnameNormalizer.normalize(value.getHostString())).orElse(null);
        hosts.put(player.getUniqueId(), host);
        if (bool("tracking.connection-attempts", true)) {
            submit(json("CONNECTION_ATTEMPT", session, player.getUniqueId(), player.getUsername(), host, null, null));
        }
        // Set.add returns true only when the id was absent, which decides between FIRST_JOIN and
        // RETURNING_JOIN.
        boolean first = seen.add(player.getUniqueId());
        if (bool("tracking.joins", true)) {
            submit(json(first ? "FIRST_JOIN" : "RETURNING_JOIN", session, player.getUniqueId(), player.getUsername(), host, null, "\"firstJoinHint\":" + first));
        }
        if (bool("tracking.sessions", true)) {
            submit(json("SESSION_STARTED", session, player.getUniqueId(), player.getUsername(), host, null, null));
        }
    }

    @Subscribe
    public void switchServer(ServerPostConnectEvent event) {
        Player player = event.getPlayer();
        UUID session = sessions.get(player.getUniqueId());
        String backend = event.getPlayer().getCurrentServer().map(connection -> connection.getServerInfo().getName()).orElse("unknown");
        // put returns the earlier backend, which is null on the first connect after login. A
        // backend never equals null, so the initial connection also emits SERVER_SWITCH.
        // Reconnecting to the same backend emits nothing.
        String previous = backends.put(player.getUniqueId(), backend);
        if (session != null && bool("tracking.server-switches", true) && !backend.equals(previous)) {
            submit(json("SERVER_SWITCH", session, player.getUniqueId(), player.getUsername(), hosts.get(player.getUniqueId()), backend, null));
        }
    }

    @Subscribe
    public void disconnect(DisconnectEvent event) {
        Player player = event.getPlayer();
        // Removing the entries ends the player's state; the removed session id still labels
        // SESSION_ENDED.
        UUID session = sessions.remove(player.getUniqueId());
        backends.remove(player.getUniqueId());
        String host = hosts.remove(player.getUniqueId());
        if (session != null && bool("tracking.sessions", true)) {
            submit(json("SESSION_ENDED", session, player.getUniqueId(), player.getUsername(), host, null, null));
        }
    }

    @Subscribe
    public void stop(ProxyShutdownEvent ignored) {
        if (uploader != null) uploader.close();
    }

    /**
     * Each setting falls back to its listed default when the key is absent; numbers also fall back
     * when unparseable.
     */
    private EventUploader.Config uploaderConfig(Map<String, String> source) {
        return new EventUploader.Config(value(source, "api.base-url", "https://analytics.example"),
                value(source, "api.server-id", ""), value(source, "api.api-key", ""),
                value(source, "api.request-signing-secret", ""), directory,
                intValue(source, "upload.batch-size", 100),
                intValue(source, "upload.flush-interval-seconds", 10),
                intValue(source, "upload.retry-interval-seconds", 30),
                intValue(source, "upload.maximum-local-queue-size", 50000),
                bool(source, "upload.persist-queue-to-disk", true),
                intValue(source, "api.connect-timeout-ms", 5000),
                intValue(source, "api.read-timeout-ms", 10000),
                bool(source, "debug", false), VERSION);
    }

    // Minimal two-level YAML reader: a top-level key without a value opens a section for the indented keys below it.
    private Map<String, String> loadConfig() {
        // On the first run a default file is written and then parsed like any other, so both paths
        // yield the same keys.
        Path file = directory.resolve("config.yml");
        try {
            Files.createDirectories(directory);
            if (!Files.exists(file)) Files.writeString(file, defaultConfig());
            HashMap<String, String> result = new HashMap<>();
            String section = "";
            for (String line : Files.readAllLines(file)) {
                if (line.isBlank() || line.trim().startsWith("#")) continue;
                // Counts leading whitespace by locating the trimmed text. For example, "
                // batch-size: 100" under "upload:" gives indent 2 and key "upload.batch-size" with
                // value "100".
                int indent = line.indexOf(line.trim());
                String value = line.trim();
                if (!value.contains(":")) continue;
                // The limit of 2 keeps colons inside values intact, such as those in a URL.
                String[] parts = value.split(":", 2);
                // A top-level key with nothing after the colon, such as "api:", starts a section
                // rather than storing a value.
                if (indent == 0 && parts[1].isBlank()) { section = parts[0]; continue; }
                String key = indent > 0 && !section.isBlank() ? section + "." + parts[0] : parts[0];
                // Strips one leading and one trailing double quote, so "\"x\"" is stored as x.
                // Keys with blank values are skipped entirely.
                if (!parts[1].isBlank()) result.put(key, parts[1].trim().replaceAll("^\"|\"$", ""));
            }
            return result;
        } catch (IOException error) {
            throw new IllegalStateException("Unable to load Teltevik config", error);
        }
    }

    private static String defaultConfig() {
        return "api:\n  base-url: \"https://analytics.example\"\n  server-id: \"\"\n  api-key: \"\"\n  request-signing-secret: \"\"\n  connect-timeout-ms: 5000\n  read-timeout-ms: 10000\nupload:\n  batch-size: 100\n  flush-interval-seconds: 10\n  retry-interval-seconds: 30\n  maximum-local-queue-size: 50000\n  persist-queue-to-disk: true\ntracking:\n  connection-attempts: true\n  joins: true\n  sessions: true\n  server-switches: true\n  playtime: true\n  playtime-interval-seconds: 300\n  hostname: true\n  minecraft-version: true\nprivacy:\n  send-player-username: true\n  send-ip-address: false\ndebug: false\n";
    }

    private String value(String key, String fallback) { return value(config, key, fallback); }
    private String value(Map<String, String> source, String key, String fallback) { return source.getOrDefault(key, fallback); }
    private int intValue(Map<String, String> source, String key, int fallback) {
        // A value such as "abc" makes parseInt throw, and the fallback is returned instead.
        try { return Integer.parseInt(value(source, key, String.valueOf(fallback))); } catch (NumberFormatException ignored) { return fallback; }
    }
    private boolean bool(String key, boolean fallback) { return bool(config, key, fallback); }
    private boolean bool(Map<String, String> source, String key, boolean fallback) {
        // Only a value equal to "true", ignoring case, counts as true; a present but misspelled
        // value is false, not the fallback.
        return Boolean.parseBoolean(value(source, key, String.valueOf(fallback)));
    }

    /**
     * Builds the JSON by string concatenation. username, hostname and backend go through escape,
     * while type and metadata are inserted as given. For example, metadata
     * "\"firstJoinHint\":true" becomes ,"metadata":{"firstJoinHint":true}.
     */
    private String json(String type, UUID session, UUID player, String username, String hostname, String backend, String metadata) {
        return "{\"id\":\"" + UUID.randomUUID() + "\",\"type\":\"" + type + "\",\"occurredAt\":\"" + Instant.now() + "\",\"sessionId\":\"" + session + "\",\"playerUuid\":\"" + player + "\""
                + (bool("privacy.send-player-username", true) ? ",\"username\":\"" + escape(username) + "\"" : "")
                + (hostname != null && bool("tracking.hostname", true) ? ",\"hostname\":\"" + escape(hostname) + "\"" : "")
                + (backend == null ? "" : ",\"backendServer\":\"" + escape(backend) + "\"")
                + ",\"pluginVersion\":\"" + VERSION + "\""
                + (metadata == null ? "" : ",\"metadata\":{" + metadata + "}") + "}";
    }

    private static String escape(String value) { return EventUploader.jsonEscape(value); }
    /**
     * Events submitted while the uploader is null are dropped silently.
     */
    private void submit(String json) { synchronized (uploaderLock) { if (uploader != null) uploader.submit(json); } }

    private String statusMessage() {
        synchronized (uploaderLock) {
            return uploader == null
                    ? "Teltevik is not ready."
                    : TeltevikCommands.status(VERSION, uploader.queued(), uploader.lastSuccess(), uploader.failures());
        }
    }

    private String reloadTeltevik() {
        try {
            // Loading and validating happen outside the lock, so a bad file throws before anything
            // is swapped and the old config and uploader stay active.
            Map<String, String> nextConfig = loadConfig();
            EventUploader.Config nextUploaderConfig = uploaderConfig(nextConfig);
            EventUploader.validateConfig(nextUploaderConfig);
            synchronized (uploaderLock) {
                config = nextConfig;
                // An existing uploader is reconfigured with the new settings, and the instance it
                // returns takes its place.
                uploader = uploader == null
                        ? new EventUploader(nextUploaderConfig)
                        : uploader.reconfigure(nextUploaderConfig);
                uploader.heartbeatAsync();
            }
            logger.info("Teltevik config reloaded; queued events: {}", uploader.queued());
            return "Teltevik config reloaded.";
        } catch (Exception error) {
            // Every failure, including IO and validation errors, is logged and reported to the
            // sender instead of propagating.
            logger.warn("Teltevik config reload failed", error);
            return "Teltevik config reload failed. Fix config.yml and try again.";
        }
    }

    private boolean canUseBase(CommandSource source) {
        // Non-player sources such as the console pass this check without any permission.
        return !(source instanceof Player) || source.hasPermission("teltevik.command");
    }

    private boolean canUse(CommandSource source, TeltevikCommands.Action action) {
        // && binds tighter than ||, so players need both the base permission and the action's own
        // permission, while non-players always pass.
        return !(source instanceof Player)
                || source.hasPermission("teltevik.command")
                && source.hasPermission(TeltevikCommands.permission(action));
    }

    private final class Command implements SimpleCommand {
        @Override
        public void execute(SimpleCommand.Invocation invocation) {
            CommandSource source = invocation.source();
            // The base check runs before argument parsing, so senders without it never see the
            // usage text.
            if (!canUseBase(source)) {
                source.sendMessage(Component.text("You do not have permission to use that Teltevik command."));
                return;
            }
            TeltevikCommands.Action action = TeltevikCommands.action(invocation.arguments());
            if (action == null) {
                source.sendMessage(Component.text("Usage: /teltevik [status|test|reload]"));
                return;
            }
            if (!canUse(source, action)) {
                source.sendMessage(Component.text("You do not have permission to use that Teltevik command."));
                return;
            }
            switch (action) {
                case STATUS -> source.sendMessage(Component.text(statusMessage()));
                case TEST -> {
                    // The test event uses a fresh random session id and a fixed test username,
                    // with no hostname or backend.
                    submit(json("CUSTOM", UUID.randomUUID(), new UUID(0, 0), "TeltevikTest", null, null, "\"test\":true,\"plugin\":\"velocity\""));
                    source.sendMessage(Component.text("Teltevik test event queued."));
                }
                case RELOAD -> source.sendMessage(Component.text(reloadTeltevik()));
            }
        }
    }
}
