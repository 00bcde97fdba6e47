// Velocity API stand-in: called members only.
package com.velocitypowered.api.command;

public interface Command {}
