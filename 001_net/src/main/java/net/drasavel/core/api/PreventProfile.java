/*
 * Skips the annotated bean or configuration when a listed profile is active.
 */
package net.drasavel.core.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.TYPE })
@Conditional(PreventProfileCondition.class)
public @interface PreventProfile {
    String[] value();

    // When true, value entries are regular expressions over active profile names.
    boolean regex() default false;
}
