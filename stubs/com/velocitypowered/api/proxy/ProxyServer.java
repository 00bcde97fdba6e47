// Velocity API stand-in: called members only.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;

public interface ProxyServer { CommandManager getCommandManager(); }
