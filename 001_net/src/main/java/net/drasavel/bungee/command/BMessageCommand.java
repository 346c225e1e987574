/*
 * Manages translation messages through two subcommands. reload re-reads the message config and
 * asks the message service to reload, then reports per-language added, removed and modified counts
 * through a callback. export reads the used keys and all messages from the database, normalizes
 * keys and texts, and writes them sorted as YAML to message_export.yml in the plugin data folder.
 */
package net.drasavel.bungee.command;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.drasavel.bungee.BungeeLibsPlugin;
import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.SQL;
import net.drasavel.core.service.message.DefaultMessageService;
import net.drasavel.core.service.message.ReloadLangStatistic;
import net.drasavel.core.util.ChatComponentUtils;
import net.md_5.bungee.api.CommandSender;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

@Component
public class BMessageCommand extends BungeeCommand {

    private final DefaultMessageService messageService;

    public BMessageCommand(DefaultMessageService messageService) {
        super("bmessage", "drasavel.libsbungee.command.bmessage");
        this.messageService = messageService;
    }

    @Override
    public Collection<String> tab(CommandEvent event) {
        String[] args = event.getArgs();
        if (args.length == 1) {
            return Arrays.asList("reload", "export");
        } else if (args.length >= 2 && args[0].equalsIgnoreCase("reload")) {
            return Arrays.asList("-local", "-upload");
        }
        return null;
    }

    @Override
    public void execute(CommandEvent event) {
        String[] args = event.getArgs();
        CommandSender sender = event.getSender();
        // With no arguments, only the help text is shown.
        if (args.length == 0) {
            sender.sendMessage("§e=========[Сообщения]=========");
            sender.sendMessage("§4/message reload <-local/-upload> §7- перезагрузить сообщения,"
                    +"\n         §7-local - не обновлять сообщения с weblate, загрузить из файлов Lins/message/*.yml "
                    +"\n         §7-upload - отправить исходные сообщения из базы на weblate "
                    +"\n§4/message export §7- экспортировать исходные сообщения из базы в файл"
            );

            return;
        }
        args[0] = args[0].toLowerCase();
        if ("reload".equalsIgnoreCase(args[0])) {
            // The flags are searched anywhere in the argument list, so their order does not
            // matter.
            boolean sync = ArrayUtils.contains(event.getArgs(), "-upload");
            boolean local = ArrayUtils.contains(event.getArgs(), "-local");

            sender.sendMessage("§aПерезагружаем сообщения..."
                    + (local ? " (из локальных файлов)" : "")
                    + (sync ? " (с обновлением исходных сообщений на weblate)" : "")
            );
            messageService.getConfig().reload();
            // The first flag is the negation of -local, so remote messages are fetched unless
            // -local is given. The summary is printed only when the callback runs.
            messageService.reload(!local, sync, statsMap -> {
                sender.sendMessage("§aСообщения перезагрузили, изменения:");
                boolean any = false;
                for (Lang lang : Lang.getValues()) {
                    ReloadLangStatistic stats = statsMap.get(lang);
                    // Languages with no changes are skipped. If every language is skipped,
                    // "Изменений нет." is sent after the loop.
                    if (!(stats.getAdded() > 0 || stats.getRemoved() > 0 || stats.getModified() > 0)) {
                        continue;
                    }
                    any = true;

                    StringBuilder builder = new StringBuilder();
                    builder.append("§7  ").append(lang).append(": ");
                    // needSeparator puts a comma only between present parts. For example, modified
                    // 3 and removed 1 print as "<lang>: 3 изменено, 1 удалено".
                    boolean needSeparator = false;

                    if (stats.getModified() > 0) {
                        builder.append(stats.getModified()).append(" изменено");
                        needSeparator = true;
                    }
                    if (stats.getAdded() > 0) {
                        if (needSeparator) {
                            builder.append(", ");
                        }
                        builder.append(stats.getAdded()).append(" добавлено");
                        needSeparator = true;
                    }
                    if (stats.getRemoved() > 0) {
                        if (needSeparator) {
                            builder.append(", ");
                        }
                        builder.append(stats.getRemoved()).append(" удалено");
                    }

                    sender.sendMessage(builder.toString());
                }
                if (!any) {
                    sender.sendMessage("§7  Изменений нет.");
                }
            });
        } else if ("export".equalsIgnoreCase(args[0])) {
            // A LinkedHashMap keeps the sorted key order in the YAML dump.
            Map<String, String> messages = new LinkedHashMap<>();

            // Получаем ключи, которые используются
            List<String> keys = SQL.getJooq().fetch("SELECT * FROM message_uses where count > 0")
                    .map(record -> fixKey(record.get("key", String.class)));

            // Получаем все сообщения
            Map<String, String> allMessages = new HashMap<>();
            // Keys from both queries go through fixKey so that usage keys and message keys match.
            // If two stored keys normalize to the same form, the later row wins.
            SQL.getJooq().fetch("SELECT * FROM messages")
                    .forEach(record -> {
                        String key = record.get("key", String.class);
                        key = fixKey(key);
                        String message = record.get("message", String.class);
                        allMessages.put(key, message);
                    });

            // Сортируем ключи
            keys = new ArrayList<>(keys);
            // The keys were copied into an ArrayList just above, so the sort works on a list this
            // code owns. The sort uses natural String order.
            keys.sort(String::compareTo);

            for (String key : keys) {
                // Empty keys, blank texts and texts containing "' not found" are left out of the
                // export.
                if (key.isEmpty()) {
                    continue;
                }

                String message = allMessages.get(key);
                if (StringUtils.isBlank(message) || message.contains("' not found")) {
                    continue; // Без сообщения не нужен.
                }

                // Приводим сообщение к виду для записи в yaml
                message = message.replace("\r", ""); // Удаляем \r
                // The order of these replacements matters. Take a stored "A \nB " with a literal
                // backslash-n. The line-end marker added next is then converted to &r, while the
                // trailing marker added after the § replacement stays §r. The result is "A &r", a
                // newline, and "B §r".
                message = message.replace("\\n", "\n"); // Заменяем \n на настоящий перенос строки
                message = message.replace(" \n", " §r\n"); // Пробел в конце строки закрываем §r
                message = message.replace("§", "&"); // Заменяем § на &
                if (message.endsWith(" ")) {
                    message = message + "§r"; // Пробел в конце сообщения закрываем §r
                }

                messages.put(key, message);
            }

            DumperOptions yamlOptions = new DumperOptions();
            Yaml yaml = new Yaml(yamlOptions);

            String dump = yaml.dump(messages);

            // writeStringToFile without append overwrites the file on each export, writing it in
            // UTF-8.
            File file = new File(BungeeLibsPlugin.getInstance().getDataFolder(), "message_export.yml");
            try {
                // A failed write is only printed as a stack trace.
                FileUtils.writeStringToFile(file, dump, StandardCharsets.UTF_8);
            } catch (IOException e) {
                e.printStackTrace();
            }

            event.getSender().sendMessage("§aУспешно, сохранено в файл " + file.getAbsolutePath());
        } else {
            event.sendArgumentNotFound();
        }
    }

    /**
     * Lowercases the key, then passes it through removeColors, so keys from both queries end up in
     * one form for matching.
     */
    private static String fixKey(String key) {
        key = key.toLowerCase();
        key = ChatComponentUtils.removeColors(key);
        return key;
    }
}
