/*
 * Stand-in for the crosstalk framework (stubs/crosstalk), written from its callers in this
 * project. Not the real framework.
 */
package org.crosstalk.core.element.base.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an element setting that the host sets.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CTXConfig {

    CTXConfigType type();

    String group();

    int position();
}
