package net.drasavel.core.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Подсчитывает время выполнения метода.<br>
 * Вотчер выводит в лог сообщение по прошествии выполнения этого метода, если время выполнения не меньше {@link StopWatch#timeThreshold()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface StopWatch {
    // Milliseconds. The default -1 logs every call, since any elapsed time is at least -1.
    int timeThreshold() default -1;
}
