/*
 * Turns the single argument of the teltevik command into an action, maps each action to its
 * permission node, and formats the status line from the uploader's counters.
 */
package com.teltevik.common;

import java.time.Instant;
import java.util.Locale;

public final class TeltevikCommands {
    public enum Action { STATUS, TEST, RELOAD }

    /** Null unless exactly one argument names an action, in any case. */
    public static Action action(String[] arguments) {
        if (arguments.length != 1) return null;
        for (Action action : Action.values()) if (action.name().equalsIgnoreCase(arguments[0])) return action;
        return null;
    }

    /**
     * STATUS gives teltevik.command.status; the root locale keeps the lower-casing the same under
     * every default locale.
     */
    public static String permission(Action action) { return "teltevik.command." + action.name().toLowerCase(Locale.ROOT); }

    public static String status(String version, int queued, Instant lastSuccess, int failures) {
        return "Teltevik " + version + ": " + queued + " queued events, last successful upload: "
                + (lastSuccess == null ? "never" : lastSuccess) + ", failed attempts: " + failures;
    }
}
