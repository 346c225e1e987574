/*
 * Holds one distinct exception grouped by stack trace; equality and hashing use only the
 * stack-trace hash, and count tallies how many times it occurred.
 */
package net.drasavel.core.service.exceptionreporter;

import java.time.LocalDateTime;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode(of = "stackTraceHash")
@ToString(of = {"className", "message", "stackTraceHash"})
public class ExceptionInfo {
    private String className;
    private String message;
    private String stackTrace;
    private String stackTraceHash;
    private int count;
    private LocalDateTime time;
}
