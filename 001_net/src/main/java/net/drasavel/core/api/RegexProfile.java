/*
 * Registers an annotated bean class or factory method only when an active Spring profile matches
 * one of the given regular expressions, as RegexProfileCondition checks.
 */
package net.drasavel.core.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Conditional;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
@Conditional(RegexProfileCondition.class)
public @interface RegexProfile {

    String[] value();

}
