/*
 * Carries one chat message through the filters: the original text, a cleaned text that filters
 * replace in turn, the violations found and a cancel flag. Lombok supplies the getters, setters
 * for the two mutable fields, and equality by send time and original text.
 */
package net.drasavel.bungee.service.chatcontrol.data;

import java.util.EnumSet;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(of = {"timeSent", "originalMessage"})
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
        violations.add(violation);
    }

    // Returns the latest cleaned text if a filter set one, else the original, so each filter works
    // on the previous filter's output.
    public String getMessageToEdit() {
        return cleanMessage != null ? cleanMessage : originalMessage;
    }
}
