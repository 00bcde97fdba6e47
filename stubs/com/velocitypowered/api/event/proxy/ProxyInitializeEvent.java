// Velocity API stand-in: called members only.
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {}
