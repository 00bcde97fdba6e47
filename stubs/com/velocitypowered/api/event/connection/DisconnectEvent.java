// Velocity API stand-in: called members only.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

public record DisconnectEvent(Player getPlayer) {}
