package net.drasavel.core.api;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Бин с этой аннотацией инициализируется раньше остальных бинов.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface InitBeforeAll {
}
