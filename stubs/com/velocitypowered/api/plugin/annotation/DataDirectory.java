// Velocity API stand-in: called members only.
package com.velocitypowered.api.plugin.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@com.google.inject.BindingAnnotation @Retention(RetentionPolicy.RUNTIME)
public @interface DataDirectory {}
