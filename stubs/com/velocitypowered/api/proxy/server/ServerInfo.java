// Velocity API stand-in: called members only.
package com.velocitypowered.api.proxy.server;

public record ServerInfo(String getName) {}
