// Velocity API stand-in: called members only.
package com.velocitypowered.api.command;

public interface CommandManager { void register(String alias, Command command, String... otherAliases); }
