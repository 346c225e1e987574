/*
 * Runs administrative bot actions chosen by the first argument. These cover sending a message or
 * sticker to a peer, showing the version, kicking from a VK chat, setting an admin value, showing
 * sample keyboards, triggering an update, stopping the bot service or the whole proxy, reloading
 * prefixes and suffixes through Redis, and adding a suffix to the database and optionally queueing
 * it for a player. It can also toggle the important flag and read or edit a chat's stored
 * properties. Most actions read their parameters by fixed position in args.
 */
package net.drasavel.bungee.service.utils.bot.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.service.utils.bot.BotUtils;
import net.drasavel.bungee.service.utils.bot.api.Bot;
import net.drasavel.bungee.service.utils.bot.objects.BotMessage;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.bungee.service.utils.bot.objects.Chat;
import net.drasavel.bungee.service.utils.bot.utility.keyboard.KeyboardBuilder;
import net.drasavel.bungee.service.utils.bot.utility.keyboard.KeyboardButton;
import net.drasavel.bungee.service.utils.bot.utility.keyboard.KeyboardColor;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.Redis;
import net.drasavel.core.api.SQL;
import net.md_5.bungee.BungeeCord;

import org.jooq.Record;
import org.jooq.Result;

public class DefaultBotCommand extends BotCommand {

    public DefaultBotCommand() {
        super("drasavel.bot.command.bot");
        this.setShouldLink(true);
        this.setShouldAdmin(true);
        this.setShouldChat(false);
    }

    @Override
    public void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi) {
        long peerId = message.getPeerId();

        // Only an empty argument list is rejected here; every other count goes to the switch.
        if (args.length < 1) {
            botApi.sendMessage(peerId, "⛔ Произошла ошибка" +
                    "\n\nНеверное количество аргументов," +
                    "\nправильное использование:" +
                    "\n/bot");
            return;
        }

        String command = args[0];

        // There is no default case, so an unknown subcommand produces no reply.
        switch (command) {
            case "print":
            case "message": {
                long toId;
                // "here" targets the current peer; anything else is parsed as a numeric peer id.
                if (args[1].equalsIgnoreCase("here")) {
                    toId = peerId;
                } else {
                    toId = Integer.parseInt(args[1]);
                }
                // Everything after the target is joined with single spaces, e.g.
                // ["message","here","hi","all"] sends "hi all".
                String[] causeArray = Arrays.copyOfRange(args, 2, args.length);
                String cause = String.join( " ", causeArray );
                botApi.sendMessage(toId, cause);
                break;
            }
            case "about":
            case "ver":
            case "version": {
                botApi.sendMessage(peerId, "\uD83D\uDDA4 examplecraft Bot by Rowan v" + "1.9.4" +
                        "\n\nBot made for ExampleCraft Network using" +
                        "\npublic social networks api." +
                        "\nThis bot supports VK, Discord, and Telegram" +
                        "\n\nAuthor: @Rowan");
                break;
            }
            case "sticker": {
                long toId;
                if (args[1].equalsIgnoreCase("here")) {
                    toId = peerId;
                } else {
                    toId = Integer.parseInt(args[1]);
                }
                // The third argument is the sticker id sent to the chosen peer.
                int stickId = Integer.parseInt(args[2]);
                botApi.sendSticker(toId, stickId);
                break;
            }
            case "kick": {
                int fromId;
                if (args[1].equalsIgnoreCase("here")) {
                    fromId = (int) peerId;
                } else {
                    fromId = Integer.parseInt(args[1]);
                }
                int whoId = Integer.parseInt(args[2]);
                // The kick always goes through the service's VK bot, whichever bot received the
                // command.
                BotService.getInstance().getVkBot().kickSession(fromId, whoId);
                break;
            }
            case "admin": {
                int playerId;
                // A tag is resolved first; only when it resolves to 0 is the argument parsed as a
                // raw player id.
                if (BotUtils.getIdByTag(args[1]) != 0) {
                    playerId = BotUtils.getIdByTag(args[1]);
                } else {
                    playerId = Integer.parseInt(args[1]);
                }

                int value = Integer.parseInt(args[2]);
                // The third argument is passed unchanged as the new admin value.
                BotService.getInstance().setAdmin(playerId, value);
                break;
            }
            case "keyboard": {
                // The keyboard is one-time by default; only exactly two arguments with "false" as
                // the second turn that off.
                boolean oneTime = true;
                if (args.length == 2) {
                    if (args[1].equals("false")) {
                        oneTime = false;
                    }
                }

                // Three sections: a dismiss button, a password reset button, then account info and
                // account kick side by side.
                String keyboard = KeyboardBuilder.create().addNewSection()
                        .addButton(0, new KeyboardButton("Убрать клавиатуру", "null", KeyboardColor.SECONDARY))
                        .addNewSection()
                        .addButton(1, new KeyboardButton("Сбросить пароль", "аккаунт восстановить", KeyboardColor.PRIMARY))
                        .addNewSection()
                        .addButton(2, new KeyboardButton("Об аккаунте", "аккаунт инфо", KeyboardColor.POSITIVE))
                        .addButton(2, new KeyboardButton("Кикнуть аккаунт", "аккаунт кикнуть", KeyboardColor.NEGATIVE))
                        .setOneTime(oneTime)
                        .build();
                BotService.getInstance().getVkBot().printKeyboard(peerId, "Показываю клавиатуру", keyboard);
                break;
            }
            case "inline": {
                // A single inline row of yes and no buttons, neither of them one-time.
                String keyboard = KeyboardBuilder.create().addNewSection()
                        .addButton(0, new KeyboardButton("Да", "подтверждение ДА", KeyboardColor.POSITIVE))
                        .addButton(0, new KeyboardButton("Нет", "подтверждение НЕТ", KeyboardColor.NEGATIVE))
                        .setOneTime(false)
                        .setInline(true)
                        .build();
                BotService.getInstance().getVkBot().printKeyboard(peerId, "Подтверждение действия:\nВход в аккаунт", keyboard);
                break;
            }
            case "update": {
                // The update reason string is "byCommand☭" followed by 0.
                BotService.getInstance().updateAll("byCommand☭" + 0);
                // The sticker serves as the acknowledgement, since updateAll sends no reply here.
                botApi.sendSticker(peerId, 5585);
                break;
            }

            case "stop": {
                botApi.sendMessage(peerId, "\uD83D\uDDA4 ExampleCraft Bot by Rowan v" + "1.9.4" + "\n\nShutting down, requested by @id" + message.getPlayerId());
                // The announcement is sent before the bot service is shut down.
                BotService.getInstance().onDisable();
                break;
            }
            case "restart": {
                botApi.sendMessage(peerId, "\uD83D\uDDA4 ExampleCraft Bot by Rowan v" + "1.9.4" + "\n\nRestarting, requested by @id" + message.getPlayerId());
                // Stops the whole BungeeCord proxy, not just the bot; the announcement is sent
                // first.
                BungeeCord.getInstance().stop();
                break;
            }
            case "reloadprefixsuffix": {
                // Publishing runs on the async scheduler, and the reply is sent without waiting
                // for it.
                AsyncScheduler.run(() -> Redis.getJedis().publish("prefix_suffix.update", "null"));
                botApi.sendMessage(peerId, "Оки :3");
                break;
            }
            case "addsuffix": {
                // Ampersands become section-sign colour codes before the length check, so codes
                // count toward the limit, e.g. "&cKing" is 6 characters against the maximum of 15.
                String suffix = args[1].replace("&", "§");
                String player = "";
                boolean give = false;
                // A third argument names the player who receives the new suffix; without it the
                // suffix is only created.
                if (args.length == 3) {
                    player = args[2];
                    give = true;
                }
                if (suffix.toCharArray().length > 15) {
                    botApi.sendMessage(peerId, "Слишком длинный суффикс, нужно 15 символов МАКСИМУМ");
                    break;
                }
                boolean finalGive = give;
                String finalPlayer = player;
                AsyncScheduler.run(() -> {
                    // The lookup runs even when nothing is given away, with an empty name; its
                    // result is used only in the give path.
                    PlayerData giveData = BotService.getInstance().getPlayerService().getPlayer(finalPlayer);
                    int id = 0;
                    if (finalGive) {
                        if (giveData == null) {
                            botApi.sendMessage(peerId, "Игрок не найден");
                            return;
                        }
                        id = giveData.getId();
                    }
                    int finalId = id;
                    // The suffix is stored with a leading space, and the following query matches
                    // that same spaced form.
                    SQL.getJooq().execute("INSERT INTO `suffixes` (`suffix`) VALUES (?);", " " + suffix);
                    // Ordering by id descending puts the newest row first, so result.get(0) is the
                    // row just inserted even if an identical suffix already existed.
                    Result<Record> result = SQL.getJooq().fetch("SELECT `id` FROM `suffixes` WHERE `suffix`=? ORDER BY `id` DESC;", " " + suffix);
                    AsyncScheduler.run(() -> Redis.getJedis().publish("prefix_suffix.reload", "null"));
                    if (finalGive) {
                        // Queues a "givecontent suffix.<id> <player>" command for the hub server
                        // under the player's id, with type 1.
                        SQL.getJooq().execute("INSERT INTO `commands_que` (`player_id`, `command`, `type`, `server_name`) VALUES (?,?,1,'hub')", finalId, "givecontent suffix." + result.get(0).get("id") + " " + finalPlayer);
                        botApi.sendMessage(peerId, "Добавлен суффикс ' " + suffix + "', его id " + result.get(0).get("id") + ", и выдаём его игроку " + finalPlayer);
                    } else {
                        botApi.sendMessage(peerId, "Добавлен суффикс ' " + suffix + "', его id " + result.get(0).get("id"));
                    }
                });
                break;
            }
            case "toggleimportant": {
                // Flips the service-wide important flag and then reports the value read back from
                // the service.
                BotService.getInstance().setShowImportant(!BotService.getInstance().getShowImportant());
                botApi.sendMessage(peerId, "Значение изменено на " + BotService.getInstance().getShowImportant());
                break;
            }
            case "chat": {
                // "this" uses the current chat id, narrowed to int; anything else is parsed as a
                // chat id.
                Chat chat = BotService.getInstance().getChatById(args[1].equals("this") ? (int) message.getChatId() : Integer.parseInt(args[1]));
                if (chat == null) {
                    botApi.sendMessage(peerId, "chat == null");
                    // A missing current chat is created, but this run still stops after the "chat
                    // == null" reply, so an edit must be sent again.
                    if (args[1].equals("this")) {
                        BotService.getInstance().newChat((int) message.getChatId());
                    }
                    break;
                }
                // "all" and "get" only read; each set action writes the property and then saves
                // the chat through updateChat; an unknown action does nothing.
                switch (args[2]) {
                    case "all":
                        botApi.sendMessage(peerId, chat.getProperties().toString());
                        break;
                    case "get":
                        botApi.sendMessage(peerId, chat.getProperties().get(args[3]));
                        break;
                    case "setString":
                        // Joins the words from index 4 onward and turns each literal backslash-n
                        // into a newline.
                        chat.getProperties().put(args[3], BotUtils.getArguments(4, args).replace("\\n", "\n"));
                        BotService.getInstance().updateChat(chat);
                        break;
                    case "setInt":
                        chat.getProperties().put(args[3], Integer.parseInt(args[4]));
                        BotService.getInstance().updateChat(chat);
                        break;
                    case "setBool":
                        chat.getProperties().put(args[3], Boolean.parseBoolean(args[4]));
                        BotService.getInstance().updateChat(chat);
                        break;
                    case "setList":
                        // Splits on commas without trimming, so "a, b" stores "a" and " b" in a
                        // mutable list.
                        List<String> list = new ArrayList<>(Arrays.asList(BotUtils.getArguments(4, args).split(",")));
                        chat.getProperties().put(args[3], list);
                        BotService.getInstance().updateChat(chat);
                        break;
                }
                break;
            }
        }

    }
}
