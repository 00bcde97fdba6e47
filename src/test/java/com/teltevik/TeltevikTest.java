package com.teltevik;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.teltevik.common.EventUploader;
import com.teltevik.common.HostnameNormalizer;
import com.teltevik.common.TeltevikCommands;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.AnalyticsStandIn;
import standin.StandInProxy;

class TeltevikTest {
    @TempDir Path dir;
    final ByteArrayOutputStream console = new ByteArrayOutputStream(), received = new ByteArrayOutputStream();
    HttpServer api;

    StandInProxy proxy(String config, String... lines) throws Exception {
        if (config != null) {
            if (api == null) api = AnalyticsStandIn.start(0, "key", "secret", new PrintStream(received, true));
            Files.createDirectories(dir.resolve("plugins/teltevik"));
            Files.writeString(dir.resolve("plugins/teltevik/config.yml"), "api:\n  base-url: http://127.0.0.1:" + api.getAddress().getPort()
                    + "\n  request-signing-secret: secret\n" + config + "upload:\n  flush-interval-seconds: 1\n  retry-interval-seconds: 1\n");
        }
        StandInProxy proxy = new StandInProxy(dir, new PrintStream(console, true));
        for (String line : lines) proxy.run(line);
        return proxy;
    }

    void await(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !received.toString().contains(text); i++) Thread.sleep(100);
        assertTrue(received.toString().contains(text), received + " lacks " + text);
    }

    @Test void firstStartWritesConfigAndAnswersCommands() throws Exception {
        proxy(null, "teltevik status", "join Alex h teltevik.command", "as Alex teltevik status",
                "join Bob h teltevik.command teltevik.command.status", "as Bob teltevik STATUS", "teltevik bogus", "nope", "as Carl x");
        assertTrue(Files.readString(dir.resolve("plugins/teltevik/config.yml")).contains("base-url: \"https://analytics.example\""));
        assertEquals("""
                Teltevik 0.1.0: 0 queued events, last successful upload: never, failed attempts: 0
                Alex: You do not have permission to use that Teltevik command.
                Bob: Teltevik 0.1.0: 6 queued events, last successful upload: never, failed attempts: 0
                Usage: /teltevik [status|test|reload]
                Unknown command: nope
                Unknown player: Carl
                """, console.toString());
    }

    @Test void eventsArriveSignedInOrder() throws Exception {
        proxy("  api-key: key\n", "join Steve Play.Example.COM.", "leave Steve", "join Steve h", "connect Steve lobby",
                "connect Steve lobby", "leave Steve", "teltevik test");
        await("CUSTOM");
        assertEquals("CONNECTION_ATTEMPT FIRST_JOIN SESSION_STARTED SESSION_ENDED CONNECTION_ATTEMPT RETURNING_JOIN SESSION_STARTED"
                + " SERVER_SWITCH SESSION_ENDED CUSTOM", received.toString().replaceAll(".*?\"type\":\"(\\w+)|.*", " $1").trim());
        assertTrue(received.toString().contains("\"hostname\":\"play.example.com\"") && received.toString().contains("\"backendServer\":\"lobby\""));
    }

    @Test void refusedEventsStayQueuedDropOldestAndSurviveRestart() throws Exception {
        StandInProxy proxy = proxy("  api-key: wrong\nupload:\n  maximum-local-queue-size: 2\n", "join Steve h", "teltevik test");
        Thread.sleep(2500);
        proxy.run("teltevik status");
        assertTrue(console.toString().matches("(?s).*: 2 queued events, last successful upload: never, failed attempts: [1-9]\n"), console::toString);
        proxy.run("shutdown");
        proxy("  api-key: key\n");
        await("CUSTOM");
        assertTrue(received.toString().contains("SESSION_STARTED") && !received.toString().contains("FIRST_JOIN"));
    }

    @Test void reloadKeepsOldUploaderOnBadConfigAndSendsHeartbeat() throws Exception {
        StandInProxy proxy = proxy("  api-key: key\n");
        Path file = dir.resolve("plugins/teltevik/config.yml");
        String good = Files.readString(file);
        Files.writeString(file, good.replace("http://", "nonsense "));
        proxy.run("teltevik reload");
        proxy.run("teltevik test");
        await("CUSTOM");
        Files.writeString(file, good);
        proxy.run("join Steve h");
        proxy.run("teltevik reload");
        await("heartbeat");
        await("SESSION_STARTED");
        assertEquals("Teltevik config reload failed. Fix config.yml and try again.\nTeltevik test event queued.\nTeltevik config reloaded.\n", console.toString());
    }

    @Test void rules() {
        assertNull(TeltevikCommands.action(new String[] {"status", "now"}));
        assertEquals("play.example.com", HostnameNormalizer.normalize(" Play.Example.COM..\0FML3\0"));
        assertNull(HostnameNormalizer.normalize("\0FML\0"));
        assertEquals("a\\\"b\\\\\\u000a", EventUploader.jsonEscape("a\"b\\\n"));
        EventUploader.Config config = new EventUploader.Config("ftp://host", "", "", "", dir, 1, 1, 1, 1, false, 1, 1, false, "");
        assertThrows(IllegalArgumentException.class, () -> EventUploader.validateConfig(config));
    }
}
