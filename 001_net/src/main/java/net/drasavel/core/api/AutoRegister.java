/*
 * Runtime-visible marker for types and methods; its value, true by default, is the
 * automatic-registration switch, and false opts out.
 */
package net.drasavel.core.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AutoRegister {
    /**
     * false если не должно быть авто-регистрации
     */
    boolean value() default true;
}
