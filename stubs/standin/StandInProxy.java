// Stand-in for the Velocity proxy, which can't be had here: it loads the plug-in that velocity-plugin.json names
// through Guice as Velocity would, fires its events and takes players and commands from console lines.
package standin;

import com.google.inject.Guice;
import com.velocitypowered.api.command.*;
import com.velocitypowered.api.event.*;
import com.velocitypowered.api.event.connection.*;
import com.velocitypowered.api.event.player.*;
import com.velocitypowered.api.event.proxy.*;
import com.velocitypowered.api.plugin.annotation.*;
import com.velocitypowered.api.proxy.*;
import com.velocitypowered.api.proxy.server.*;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StandInProxy implements ProxyServer, CommandManager, CommandSource {
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, StandInPlayer> players = new HashMap<>();
    private final PrintStream out;
    private final Object plugin;

    /** Loads and initializes the plug-in, with its data in plugins/ under the given folder. */
    public StandInProxy(Path directory, PrintStream out) throws Exception {
        this.out = out;
        String descriptor;
        try (InputStream input = StandInProxy.class.getResourceAsStream("/velocity-plugin.json")) {
            descriptor = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        String id = field(descriptor, "id");
        plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(directory.resolve("plugins").resolve(id));
        }).getInstance(Class.forName(field(descriptor, "main")));
        fire(new ProxyInitializeEvent());
    }

    public static void main(String[] arguments) throws Exception {
        StandInProxy proxy = new StandInProxy(Path.of("").toAbsolutePath(), System.out);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        do line = input.readLine(); while (proxy.run(line == null ? "shutdown" : line));
    }

    /** Runs one console line; false once the proxy has shut down. */
    public boolean run(String line) throws Exception {
        String[] words = line.trim().split("\\s+");
        StandInPlayer player = words.length > 1 ? players.get(words[1]) : null;
        switch (words[0]) {
            case "join" -> {
                player = new StandInPlayer(words);
                players.put(words[1], player);
                fire(new LoginEvent(player));
            }
            case "connect", "leave", "as" -> {
                if (player == null) out.println("Unknown player: " + (words.length > 1 ? words[1] : ""));
                else if (words[0].equals("connect")) {
                    player.server = words[2];
                    fire(new ServerPostConnectEvent(player));
                } else if (words[0].equals("leave")) {
                    players.remove(words[1]);
                    fire(new DisconnectEvent(player));
                } else execute(player, Arrays.copyOfRange(words, 2, words.length));
            }
            case "shutdown" -> {
                fire(new ProxyShutdownEvent());
                return false;
            }
            default -> execute(this, words);
        }
        return true;
    }

    @Override public CommandManager getCommandManager() { return this; }

    /**
     * Only the first alias is registered and otherAliases is ignored, whereas Velocity registers
     * every alias given.
     */
    @Override public void register(String alias, Command command, String... otherAliases) { commands.put(alias, command); }

    /**
     * Prints only the top TextComponent's own content, dropping children and styling, unlike
     * Velocity, which renders the whole component.
     */
    @Override public void sendMessage(Component message) { out.println(((TextComponent) message).content()); }
    @Override public boolean hasPermission(String permission) { return true; }

    private void execute(CommandSource source, String[] words) {
        Command command = commands.get(words[0]);
        if (command == null) out.println("Unknown command: " + words[0]);
        else ((SimpleCommand) command).execute(new SimpleCommand.Invocation(source, Arrays.copyOfRange(words, 1, words.length)));
    }

    /**
     * Handlers run at once on the caller's thread, in reflection order, matched by their first
     * parameter type. Velocity's event manager fires events asynchronously and orders handlers by
     * priority.
     */
    private void fire(Object event) throws Exception {
        for (Method method : plugin.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes()[0].isInstance(event)) method.invoke(plugin, event);
        }
    }

    private static String field(String json, String name) { return json.replaceAll("(?s).*\"" + name + "\"\\s*:\\s*\"([^\"]*)\".*", "$1"); }

    private final class StandInPlayer implements Player {
        private final String name;
        private final String host;
        private final Set<String> permissions;
        private String server;

        StandInPlayer(String[] words) {
            name = words[1];
            host = words[2];
            permissions = Set.of(Arrays.copyOfRange(words, 3, words.length));
        }

        // Offline-mode proxies derive the id from the name, so a name keeps its id across logins.
        @Override public UUID getUniqueId() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }
        @Override public String getUsername() { return name; }
        /**
         * The port is always 25565 here, unlike Velocity, which reports the host and port the
         * client actually sent.
         */
        @Override public Optional<InetSocketAddress> getVirtualHost() { return Optional.of(InetSocketAddress.createUnresolved(host, 25565)); }
        @Override public Optional<ServerConnection> getCurrentServer() { return Optional.ofNullable(server).map(name -> () -> new ServerInfo(name)); }
        @Override public void sendMessage(Component message) { out.println(name + ": " + ((TextComponent) message).content()); }
        @Override public boolean hasPermission(String permission) { return permissions.contains(permission); }
    }
}
