// Stand-in for the net.maxim724.event bus (not served by any registry), written for this project:
// marks a one-argument method of a registered listener as a subscriber of the argument's event type.
package net.maxim724.event.api.method;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.maxim724.event.api.Priority;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Subscribe {
    Priority priority() default Priority.NORMAL;
}
