package net.drasavel.bungee.service.command;

import java.util.List;

/**
 * Создаётся при автодополнении команды и хранится в сессии, пока не придёт TabCompleteResponse
 */
class TabCompleteData {
    /**
     * Holds the cursor as typed, with the leading "/" and its original case. The list is a copy
     * taken when the event fired.
     */
    private final String cursor;
    private final List<String> suggestions;

    TabCompleteData(String cursor, List<String> suggestions) {
        this.cursor = cursor;
        this.suggestions = suggestions;
    }

    public List<String> getSuggestions() {
        return suggestions;
    }

    public String getCursor() {
        return cursor;
    }
}
