// Velocity API stand-in: called members only.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;

import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.UUID;

/**
 * Velocity declares getVirtualHost on InboundConnection, which its Player extends; this stub
 * declares it on Player directly.
 */
public interface Player extends CommandSource {
    UUID getUniqueId();
    String getUsername();
    Optional<InetSocketAddress> getVirtualHost();
    Optional<ServerConnection> getCurrentServer();
}
