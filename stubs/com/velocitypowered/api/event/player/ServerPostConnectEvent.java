// Velocity API stand-in: called members only.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

public record ServerPostConnectEvent(Player getPlayer) {}
