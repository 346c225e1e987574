/*
 * Lets a linked bot user search, inspect and edit rows of the `messages` table, where each row
 * holds a key, a Russian text and an English text. `execute` does all of its work inside
 * `AsyncScheduler.run` and branches on the first argument. `find` runs a LIKE search over the key
 * and both texts, `random` fetches one row that has a missing text, and any other first word is
 * read as a key followed by a language and the new text. `sendMessage` formats one row for the
 * chat, and `sendHelp` replies with usage.
 */
package net.drasavel.bungee.service.utils.bot.command;

import net.drasavel.bungee.service.utils.bot.api.Bot;
import net.drasavel.bungee.service.utils.bot.objects.BotMessage;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.SQL;

import org.apache.commons.lang3.StringUtils;
import org.jooq.Record;
import org.jooq.Result;

public class MessageCommand extends BotCommand {

    public MessageCommand() {
        super("drasavel.bot.command.message");
        this.setShouldLink(true);
    }

    @Override
    public void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi) {
        long peerId = message.getPeerId();

        AsyncScheduler.run(() -> {
            if (args.length < 1) {
                sendHelp(botApi, peerId);
                return;
            }

            String i = args[0];
            if (i.equalsIgnoreCase("find") || i.equalsIgnoreCase("поиск")) {
                if (args.length < 2) {
                    sendHelp(botApi, peerId);
                    return;
                }

                // The search text is cut from the raw body instead of joining args, so spacing is
                // kept: for "/message find hello world", "find" starts at 9, and 9+4+1=14 gives
                // "hello world".
                String s = message.getBody().substring(message.getBody().indexOf(args[0]) + args[0].length() + 1);
                // The `%` on both sides matches the text anywhere in a value; the input itself is
                // not escaped, so `%` or `_` typed by the user also act as wildcards.
                String pattern = "%" + s + "%";
                Result<Record> test = SQL.getJooq().fetch("SELECT * FROM `messages`   WHERE `key` LIKE ?" +
                        "      OR `message` LIKE ?      OR `message_en` LIKE ?", pattern, pattern, pattern);

                if (test.isEmpty()) {
                    botApi.sendMessage(peerId, "Нет результатов :(\nПомни, что могут быть символы цвета &f или символы новой строки \\n");
                } else {
                    botApi.sendMessage(peerId, "Результат поиска:");
                    int results = 0;

                    for (Record record : test) {
                        sendMessage(botApi, peerId, record);
                        // The pre-increment makes this true after the 16th row has been sent, so
                        // at most 16 rows are shown, and the warning appears whenever there are at
                        // least 16 matches.
                        if (++results > 15) {
                            botApi.sendMessage(peerId, "⛔ Результатов слишком много, используй более конкретную фразу!");
                            return;
                        }
                    }
                }

            } else if (i.equalsIgnoreCase("random")) {
                // This takes the first row the database returns whose Russian or English text is
                // NULL or empty; with no ORDER BY, which row comes back depends on the database.
                Record test1 = SQL.getJooq().fetchOne("SELECT * FROM `messages`   " +
                        "WHERE `message` IS NULL " +
                        " OR `message` = ''      " +
                        "OR `message_en` IS NULL " +
                        "OR `message_en` = ''   " +
                        "LIMIT 1");

                botApi.sendMessage(peerId, "Найдено не настроенное сообщение: ");
                sendMessage(botApi, peerId, test1);
            } else {
                // The edit form needs a key, a language and at least one word of text.
                if (args.length < 3) {
                    sendHelp(botApi, peerId);
                    return;
                }

                Record record = SQL.getJooq().fetchOne("SELECT * FROM `messages` WHERE `key`=? LIMIT 1", args[0]);
                if (record == null) {
                    botApi.sendMessage(peerId, "⛔ Произошла ошибка\n\nСообщения с таким ключем не найдено");
                    return;
                }

                // The column stays empty unless one of the two language aliases matched, so only
                // `message` or `message_en` can ever be spliced into the UPDATE below.
                String column = "";

                if (args[1].equalsIgnoreCase("ru") || args[1].equalsIgnoreCase("ру")) {
                    column = "message";
                } else if (args[1].equalsIgnoreCase("en") || args[1].equalsIgnoreCase("ан")) {
                    column = "message_en";
                }

                if (column.isEmpty()) {
                    botApi.sendMessage(peerId, "⛔ Произошла ошибка\n\nЯзык может быть: ru / en\n/message <key> <lang> <сообщение>");
                    return;
                }

                // The old value is read before the UPDATE so that the reply can show both texts.
                String oldText = record.get(column, String.class);
                // The language is searched for only after the key, so a key containing "ru" is not
                // mistaken for it: for "/message greet ru Hello there", 9+5=14, "ru" is found at
                // 15, and 15+2+1=18 gives "Hello there".
                String text = message.getBody().substring(message.getBody().indexOf(args[1],
                        message.getBody().indexOf(args[0]) + args[0].length()) + args[1].length() + 1);
                SQL.getJooq().execute("UPDATE `messages` SET `" + column + "` = ? WHERE `key`=?", text, args[0]);

                botApi.sendMessage(peerId, "✅ " + botPlayer.getPlayerData().getName() + " добавлено сообщение для ключа `" +
                        args[0] + "` [" + args[1] + "].\n\n" +
                        "Новый текст: " + text + "\n\n" +
                        "Старый текст: " + oldText);
            }
        });
    }

    private void sendMessage(Bot botApi, long peerId, Record record) {
        StringBuilder find = new StringBuilder();
        // A NULL, empty or whitespace-only text gets ❌ below; a NULL value is printed as "null"
        // between the backticks.
        String message = record.get("message", String.class);
        String messageEn = record.get("message_en", String.class);

        find.append("-----------------------------\n")
                .append("key: `").append(record.get("key", String.class))
                .append("`\n").append(StringUtils.isNotBlank(message) ? "✅" : "❌").append("message RU: `").append(message)
                .append("`\n").append(StringUtils.isNotBlank(messageEn) ? "✅" : "❌").append("message EN: `").append(messageEn).append("`");

        botApi.sendMessage(peerId, find.toString());
    }

    private void sendHelp(Bot botApi, long peerId) {
        botApi.sendMessage(peerId, "⚡ Помощь:\n\n"
                + "/message find <часть ключа/часть текста>\n"
                + "/message random\n"
                + "/message <ключ> <RU/EN> <новое сообщение>");
    }


}
