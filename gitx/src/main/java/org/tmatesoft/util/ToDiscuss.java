package org.tmatesoft.util;

/**
 * Marks code whose design is still to be discussed; it has no behaviour.
 */
public @interface ToDiscuss {
    String value() default "";
}
