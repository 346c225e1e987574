/*
 * Carries one chat message through the filters. Its original text and creation time are fixed,
 * while filters may store an edited cleanMessage, mark it cancelled and record violations.
 * Equality and hashing use only the original text and the creation time.
 */
package net.drasavel.bungee.service.protect.chatcontrol.data;

import java.util.EnumSet;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(of = {"originalMessage", "timeSent"})
public class MessageInfo {

    private final EnumSet<Violation> violations = EnumSet.noneOf(Violation.class);
    private final String originalMessage;
    private final long timeSent;
    private String cleanMessage;
    private boolean cancel;

    public MessageInfo(String originalMessage) {
        this.originalMessage = originalMessage;
        this.timeSent = System.currentTimeMillis();
    }

    public void addViolation(Violation violation) {
        this.violations.add(violation);
    }

    // Filters read through this method, so each one works on the previous filter's edit rather
    // than on the raw text.
    public String getMessageToEdit() {
        return this.cleanMessage != null ? this.cleanMessage : this.originalMessage;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
