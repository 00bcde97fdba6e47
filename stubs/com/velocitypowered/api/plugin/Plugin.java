// Velocity API stand-in: called members only.
package com.velocitypowered.api.plugin;

public @interface Plugin { String id(); String name(); String version(); }
