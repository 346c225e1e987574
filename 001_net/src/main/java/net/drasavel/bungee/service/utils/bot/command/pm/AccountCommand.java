/*
 * Handles the private-message account command, which lets a user with a linked bot account view,
 * kick, reset the password of, and configure their game account from a chat bot. execute drops
 * chat messages and shows a help menu when no subcommand is given (an inline keyboard on VK, plain
 * text elsewhere). Otherwise it requires linked player data and dispatches on the first argument,
 * where each subcommand has a Russian and an English alias. Several lookups, the Redis publish and
 * the permission query run in AsyncScheduler tasks, and every reply goes through the given Bot to
 * the same peer id. info builds a Russian-language profile report for a consumer, and
 * generateRandomPassPhrase supplies the password for a reset.
 */
package net.drasavel.bungee.service.utils.bot.command.pm;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.service.utils.bot.BotUtils;
import net.drasavel.bungee.service.utils.bot.api.Bot;
import net.drasavel.bungee.service.utils.bot.api.DiscordBot;
import net.drasavel.bungee.service.utils.bot.api.VkBot;
import net.drasavel.bungee.service.utils.bot.command.BotCommand;
import net.drasavel.bungee.service.utils.bot.objects.BotMessage;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.bungee.service.utils.bot.utility.keyboard.KeyboardBuilder;
import net.drasavel.bungee.service.utils.bot.utility.keyboard.KeyboardButton;
import net.drasavel.bungee.service.utils.bot.utility.keyboard.KeyboardColor;
import net.drasavel.bungee.service.staff.punishment.PunishmentPacket;
import net.drasavel.bungee.service.staff.punishment.PunishmentType;
import net.drasavel.bungee.util.PlayerUtils;
import net.drasavel.bungee.util.TimeUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.BukkitServer;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.OnlinePlayer;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.PlayerNotFoundException;
import net.drasavel.core.api.Redis;
import net.drasavel.core.api.SQL;
import net.drasavel.core.util.ProtocolVersion;
import net.drasavel.core.util.geo.GeoLocation;
import net.drasavel.core.util.geo.GeoUtils;

import org.jooq.Record;
import org.jooq.Result;

public class AccountCommand extends BotCommand
{
    /**
     * Alphabet for generated passwords: 26 uppercase Latin letters plus 10 digits, 36 symbols in
     * all.
     */
    private static final char[] CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toCharArray();
    /**
     * Generated password length; with 36 symbols this gives 36^12 possible passwords.
     */
    private static final int STR_LENGTH = 12;

    /**
     * The flags mark the command as needing a linked account and a private message, without admin
     * rights.
     */
    public AccountCommand()
    {
        super(null);
        setShouldLink(true);
        setShouldPm(true);
        setShouldAdmin(false);
    }

    @Override
    public void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi)
    {
        long peerId = message.getPeerId();

        // Messages from group chats get no reply at all, not even help, so every subcommand below
        // only ever runs in a private conversation.
        if (message.isFromChat())
        {
            return;
        }

        // With no subcommand the user gets the menu. Each VK button sends its Russian command text
        // back, so pressing "info" re-enters execute with args ["инфо"]; the back button sends the
        // separate help command instead.
        if (args.length < 1)
        {
            if (botApi instanceof VkBot)
            {
                String keyboard = KeyboardBuilder.create()
                        .addNewSection()

                        .addButton(0, new KeyboardButton(Message.getTranslation("bot.inline.info", botPlayer.getLang()), "аккаунт инфо", KeyboardColor.PRIMARY))
                        .addButton(0, new KeyboardButton(Message.getTranslation("bot.inline.kick", botPlayer.getLang()), "аккаунт кикнуть", KeyboardColor.NEGATIVE))
                        .addButton(0, new KeyboardButton(Message.getTranslation("bot.inline.restore", botPlayer.getLang()), "аккаунт восстановить", KeyboardColor.POSITIVE))

                        .addNewSection()
                        .addButton(1, new KeyboardButton(Message.getTranslation("bot.inline.main", botPlayer.getLang()), "аккаунт основа", KeyboardColor.PRIMARY))
                        .addButton(1, new KeyboardButton(Message.getTranslation("bot.inline.list", botPlayer.getLang()), "аккаунт список", KeyboardColor.PRIMARY))
                        .addButton(1, new KeyboardButton(Message.getTranslation("bot.inline.settings", botPlayer.getLang()), "аккаунт настройки", KeyboardColor.PRIMARY))

                        .addNewSection()
                        .addButton(2, new KeyboardButton(Message.getTranslation("bot.inline.back", botPlayer.getLang()), "помощь", KeyboardColor.SECONDARY))

                        .setOneTime(false)
                        .setInline(true)
                        .build();
                // The keyboard is printed through the service's VK bot, because printKeyboard is
                // called on that object rather than on the generic Bot API.
                BotService.getInstance().getVkBot().printKeyboard(peerId,
                        Message.getTranslation("bot.command.account.help", botPlayer.getLang()), keyboard);
            }
            else
            {
                botApi.sendMessage(peerId, Message.getTranslation("bot.command.account.help", botPlayer.getLang()));
            }
            return;
        }

        // All subcommands below rely on the linked player's data, so a missing record ends the
        // command here with the no_player message.
        if (botPlayer.getPlayerData() == null)
        {
            botApi.sendMessage(peerId, Message.getTranslation("bot.error.no_player", botPlayer.getLang()));
            return;
        }

        switch (args[0])
        {
            case "инфо":
            case "info":
                // info does its work on an async task; the lambda sends the finished report to the
                // same peer.
                info(botPlayer.getPlayerData(), s -> botApi.sendMessage(peerId, s));
                break;
            case "кикнуть":
            case "kick":
                // The online check runs off the calling thread. A KICK packet is published only
                // when the player is currently online, and the disconnect is left to subscribers
                // of the packet's Redis channel.
                AsyncScheduler.run(() -> {
                    OnlinePlayer player = BotService.getInstance().getOnlinePlayerService().getPlayer(botPlayer.getPlayerData().getId());
                    if (player != null)
                    {
                        long currentTime = System.currentTimeMillis();
                        // The issue time and start time are both the current moment and the
                        // duration argument is 0, since a kick has no length.
                        PunishmentPacket packet = new PunishmentPacket(PunishmentType.KICK, botPlayer.getPlayerData().getId(), botPlayer.getPlayerData().getLastIp(), 0, currentTime, currentTime, "VKBot", false);
                        Redis.getJedis().publish(PunishmentPacket.CHANNEL, packet.serialize());
                        botApi.sendMessage(peerId, Message.getTranslation("bot.command.account.kick.success", botPlayer.getLang()));
                    }
                    else
                    {
                        botApi.sendMessage(peerId, Message.getTranslation("bot.error.no_player", botPlayer.getLang()));
                    }
                });
                break;
            // Reset order matters: a live session is disconnected before the new password is
            // stored, so an open login does not outlive the change. The new password is then sent
            // back in plain text.
            case "восстановить":
            case "restore":
                char[] newPass = generateRandomPassPhrase();

                // The session is looked up by the bot player's id, the same id the new password is
                // stored under below.
                Session session = Session.getSession(botPlayer.getId());
                if (session != null)
                {
                    PlayerUtils.disconnect(session.getPendingConnection(), Message.getTranslation("bot.command.account.restore.kick", botPlayer.getLang()));
                }

                BotService.getInstance().getSessionService().getAuthManager().setPassword(botPlayer.getId(), newPass);
                // The char array becomes a String only to fill the %pass% placeholder in the
                // reply.
                botApi.sendMessage(peerId, Message.getTranslation("bot.command.account.restore.success", botPlayer.getLang(), "%pass%", new String(newPass)));
                break;
            case "основа":
            case "main":
                // The main subcommand needs a nickname as the second argument; without one the
                // user gets the general help text.
                if (args.length < 2)
                {
                    botApi.sendMessage(peerId, Message.getTranslation("bot.command.account.help", botPlayer.getLang()));
                    return;
                }

                String nick = args[1];

                // The nickname is resolved through a callback. The target becomes main only if its
                // bot player is in the list of accounts linked under this user's id. Example: a
                // user linked to A and B who sends "аккаунт основа B" switches main to B, while a
                // nickname outside that list gets no_account.
                BotUtils.getPlayerData(nick, newMainData -> {
                    if (newMainData == null)
                    {
                        botApi.sendMessage(peerId, Message.getTranslation("bot.error.no_player", botPlayer.getLang()));
                        return;
                    }
                    List<BotPlayer> botPlayers = BotService.getInstance().getAllBotPlayersById(botPlayer.getId());
                    // If no bot player exists for the named account, newMain is null, the contains
                    // check fails and the user gets no_account.
                    BotPlayer newMain = BotService.getInstance().getBotPlayerById(newMainData.getId());

                    if (!botPlayers.isEmpty() && botPlayers.contains(newMain))
                    {
                        BotService.getInstance().setMainBot(newMain);

                        String name = BotService.getInstance().getDisplayNameService().getDisplayName(newMainData.getId());
                        botApi.sendMessage(peerId, Message.getTranslation("bot.command.account.main.success",
                                botPlayer.getLang(), "%name%", name));
                    }
                    else
                    {
                        botApi.sendMessage(peerId, Message.getTranslation("bot.error.no_account", botPlayer.getLang()));
                    }
                });
                break;
            case "список":
            case "list":
                BotPlayer mainAccount = BotService.getInstance().getMainBotPlayerById(botPlayer.getId());
                List<BotPlayer> accounts = BotService.getInstance().getAllBotPlayersById(botPlayer.getId());

                // Without a main account or any linked account there is nothing to list.
                if (mainAccount == null || accounts.isEmpty())
                {
                    botApi.sendMessage(peerId, Message.getTranslation("bot.error.no_account", botPlayer.getLang()));
                    return;
                }
                // The main account is removed from the list and its id is put first in getData, so
                // it is requested once and is not repeated in the id list.
                accounts.remove(mainAccount);

                List<Integer> getData = new ArrayList<>();
                getData.add(mainAccount.getId());
                accounts.forEach(it -> getData.add(it.getId()));

                AsyncScheduler.run(() -> {
                    // Bullet order follows the iteration order of the returned map, not getData,
                    // so the main account is named again on its own line below.
                    Map<Integer, PlayerData> players = BotService.getInstance().getPlayerService().getPlayers(getData);
                    StringBuilder builder = new StringBuilder("\uD83D\uDC65 К боту привязаны эти аккаунты: \n");

                    players.values().forEach(data -> builder.append("● ").append(data.getName()).append("\n"));

                    builder.append("\n\nВ качестве основного выбран аккаунт ")
                            .append(players.get(mainAccount.getId()).getName())
                            .append("\nИзменить основной аккаунт - аккаунт основа [ник]");

                    botApi.sendMessage(peerId, builder.toString());
                });
                break;
            case "настройки":
            case "settings":
                // The only setting keys the command accepts; any other key shows the settings
                // help.
                List<String> settings = Arrays.asList("vk2fa", "mailnotify", "enternotify");
                // Settings are read from and written to the main bot player for this id, not to
                // the account that sent the message; with no main account the command ends with no
                // reply.
                BotPlayer acc = BotService.getInstance().getMainBotPlayerById(botPlayer.getId());
                if (acc == null)
                {
                    return;
                }

                // Three empty sections are created first, then buttons are placed into rows 0 to
                // 2. In each row a label button only reopens the settings, and each value button
                // sends the full command, for example "аккаунт настройки vk2fa true".
                String keyboard = KeyboardBuilder.create()
                        .addNewSection()

                        .addNewSection()

                        .addNewSection()
                        .addButton(0, new KeyboardButton("vk2fa:", "аккаунт настройки", KeyboardColor.PRIMARY))
                        .addButton(0, new KeyboardButton("true", "аккаунт настройки vk2fa true", KeyboardColor.POSITIVE))
                        .addButton(0, new KeyboardButton("false", "аккаунт настройки vk2fa false", KeyboardColor.NEGATIVE))

                        .addButton(1, new KeyboardButton("mailnotify:", "аккаунт настройки", KeyboardColor.PRIMARY))
                        .addButton(1, new KeyboardButton("true", "аккаунт настройки mailnotify true", KeyboardColor.POSITIVE))
                        .addButton(1, new KeyboardButton("false", "аккаунт настройки mailnotify false", KeyboardColor.NEGATIVE))

                        .addButton(2, new KeyboardButton("enternotify:", "аккаунт настройки", KeyboardColor.PRIMARY))
                        .addButton(2, new KeyboardButton("all", "аккаунт настройки enternotify all", KeyboardColor.POSITIVE))
                        .addButton(2, new KeyboardButton("important", "аккаунт настройки enternotify important", KeyboardColor.SECONDARY))
                        .addButton(2, new KeyboardButton("off", "аккаунт настройки enternotify off", KeyboardColor.NEGATIVE))

                        .setOneTime(false)
                        .setInline(true)
                        .build();

                // The help text shows current values, with defaults for unset properties: vk2fa
                // false, mailnotify true, enternotify all.
                String help = Message.getTranslation("bot.command.account.settings.help", botPlayer.getLang(),
                        "%vk2fa%", String.valueOf(acc.getProperties().get("vk2fa", false)),
                        "%mailnotify%", String.valueOf(acc.getProperties().get("mailnotify", true)),
                        "%enternotify%", acc.getProperties().get("enternotify", "all"));

                // With fewer than three arguments or an unknown key, only the current values and
                // the keyboard are shown and nothing is changed.
                if (args.length < 3 || !settings.contains(args[1].toLowerCase()))
                {
                    if (botApi instanceof VkBot)
                    {
                        BotService.getInstance().getVkBot().printKeyboard(peerId, help, keyboard);
                    }
                    else
                    {
                        botApi.sendMessage(peerId, help);
                    }
                    return;
                }

                // The key is lowercased, but the value is kept as typed.
                String setting = args[1].toLowerCase();
                String value = args[2];
                switch (setting)
                {
                    case "vk2fa":
                    case "mailnotify":
                        // Boolean.parseBoolean yields true only for "true" in any letter case, so
                        // a value such as "yes" or "1" stores false.
                        BotService.getInstance().setProperty(acc, setting, Boolean.parseBoolean(value));
                        botApi.sendMessage(peerId, Message.getTranslation("bot.command.account.settings.success", botPlayer.getLang()));
                        break;
                    case "enternotify":
                        List<String> values = Arrays.asList("all", "important", "off");
                        // enternotify values are matched case-sensitively, so "ALL" is rejected
                        // and the help with the keyboard is shown again.
                        if (values.contains(value))
                        {
                            BotService.getInstance().setProperty(acc, setting, value);
                            botApi.sendMessage(peerId, Message.getTranslation("bot.command.account.settings.success", botPlayer.getLang()));
                        }
                        else
                        {
                            if (botApi instanceof VkBot)
                            {
                                BotService.getInstance().getVkBot().printKeyboard(peerId, help, keyboard);
                            }
                            else
                            {
                                botApi.sendMessage(peerId, help);
                            }
                        }
                        break;
                    default:
                        if (botApi instanceof VkBot)
                        {
                            BotService.getInstance().getVkBot().printKeyboard(peerId, help, keyboard);
                        }
                        else
                        {
                            botApi.sendMessage(peerId, help);
                        }
                        break;
                }
                break;
            case "синхронизировать":
            case "sync":
                // Role and nickname sync exists only on Discord, so other platforms get the
                // discord_only error.
                if (!(botApi instanceof DiscordBot))
                {
                    botApi.sendMessage(peerId, Message.getTranslation("bot.error.discord_only", botPlayer.getLang()));
                    return;
                }

                AsyncScheduler.run(() -> {
                    try
                    {
                        // Permission group names for the linked player are the input for role
                        // sync; if the permission service cannot find the player, the group
                        // failure message is sent and nothing is changed.
                        Set<String> groups = BotService.getInstance().getPermissionService()
                                .getGroupsNames(botPlayer.getPlayerData().getId());
                        DiscordBot discordBot = (DiscordBot) botApi;
                        // Roles and nickname are applied to the Discord user who sent the message,
                        // identified by message.getPlayerId(), and the nickname becomes the
                        // in-game name.
                        discordBot.syncRoles(peerId, message.getPlayerId(), groups);
                        discordBot.setNickname(message.getPlayerId(), botPlayer.getPlayerData().getName());
                        botApi.sendMessage(peerId, Message.getTranslation("bot.command.account.sync.success", botPlayer.getLang()));
                    }
                    catch (PlayerNotFoundException e)
                    {
                        botApi.sendMessage(peerId, Message.getTranslation("bot.group.failed", botPlayer.getLang()));
                    }
                });
                break;
            default:
                // An unknown subcommand gets the plain help text, without the VK keyboard.
                botApi.sendMessage(peerId, Message.getTranslation("bot.command.account.help", botPlayer.getLang()));
                break;
        }
    }

    /**
     * Builds a text profile on an async task and passes it to the consumer on that task's thread,
     * so callers must not expect the result before this method returns.
     */
    private void info(PlayerData targetData, Consumer<String> consumer)
    {

        AsyncScheduler.run(() -> {
            // The report is always in Russian, whatever language the requesting user has set.
            Lang lang = Lang.RU;
            String ip = targetData.getLastIp();
            String name = BotService.getInstance().getDisplayNameService().getDisplayName(targetData.getId());
            StringBuilder info = new StringBuilder("Об игроке: ");
            info.append("\n● Ник: ").append(name);
            info.append("\n● Идентификатор: ").append(targetData.getId());
            info.append("\n● Язык: ").append(Optional.ofNullable(targetData.getLang())
                    .map(Enum::name).orElse("Неизвестен"));
            // Elapsed time is passed as a negative number of seconds: for a last login 90 seconds
            // ago, displaySecond receives -90. Registration is handled the same way.
            info.append("\n● Последний вход: ").append(TimeUtils.displaySecond(-(System.currentTimeMillis() -
                    targetData.getLastOnline()) / 1000, lang));
            info.append("\n● Регистрация: ").append(TimeUtils.displaySecond(-(System.currentTimeMillis() -
                    targetData.getRegistration()) / 1000, lang));
            info.append("\n● Наиграно: ").append(TimeUtils.displayHour(targetData.getSecondsOnline(), lang));

            String region = targetData.getRegion();

            info.append("\n● Страна: ");

            // Only the RU, UA and BY codes are replaced by Russian country names; any other code
            // is printed as stored.
            if (region.equals("RU")) region = "Россия";
            if (region.equals("UA")) region = "Украина";
            if (region.equals("BY")) region = "Беларусь";

            info.append(region);

            // An IP-based region and city lookup is done only for Russia and Ukraine and only when
            // a last IP is known; otherwise the region is printed as NULL.
            if (region.equals("Россия") || region.equals("Украина"))
            {
                if (ip != null)
                {
                    GeoLocation geoloc = GeoUtils.getIpGeoBaseDataByIp2(ip);
                    info.append("\n● Регион: ").append(geoloc.getRegion());
                    info.append("\n● Город: ").append(geoloc.getCity());
                }
                else
                {
                    info.append("\n● Регион: NULL");
                }
            }

            // For Belarus a fixed region and city text is appended instead of a lookup.
            if (region.equals("Беларусь"))
            {
                info.append("\n● Регион: Бульбочка");
            }

            if (region.equals("Беларусь"))
            {
                info.append("\n● Город: Картошка");
            }

            info.append("\n● Автологин: ").append(targetData.isAutoLogin());
            info.append("\n● Лицензия: ").append(targetData.isPremium());
            info.append("\n● Версия: ").append(ProtocolVersion.getVersion(targetData.getVersion()));

            OnlinePlayer result = BotService.getInstance().getOnlinePlayerService().getPlayer(targetData.getId());
            // An online player shows their current game server and proxy. Otherwise the last
            // server id is resolved to a name, printed as "unknown" when no server has that id.
            if (result != null)
            {
                info.append("\n● Онлайн на: ").append(result.getBukkitServerName());
                info.append("\n● Прокси: ").append(result.getBungeeServerName());
            }
            else
            {
                int lastServerId = BotService.getInstance().getLastServerService().getLastServer(targetData.getId());
                BukkitServer server = BotService.getInstance().getBukkitServerService().getServer(lastServerId);
                info.append("\n● Последний сервер: ").append(server == null ? "unknown" : server.getName());
            }

            BotPlayer targetBotPlayer = BotService.getInstance().getBotPlayerById(targetData.getId());
            // A VK id of 0 is treated as no linked VK account, so no VK line is added.
            if (targetBotPlayer != null && targetBotPlayer.getVk() != 0L)
            {
                info.append("\n● VK: @id").append(targetBotPlayer.getVk());
            }

            // Punishments are matched by player id or by the player's last IP, so records issued
            // against that IP for other players are listed too.
            Result<Record> fetch = SQL.getJooq()
                    .fetch("SELECT `banned_by`, `cause`, `time`, `expires_on`, `player_ip`, `type` FROM `punishments` WHERE `player_id`=? OR `player_ip`=?",
                            targetData.getId(), targetData.getLastIp());

            // The § sequences are Minecraft color codes carried over into the bot text.
            info.append("\n§c● §7Наказания: ");
            if (fetch.size() == 0)
            {
                info.append("-");
            }
            else
            {
                fetch.forEach(recordBan -> {
                    info.append("\n    §7").append(recordBan.get("type", String.class).toUpperCase()).append(": ");

                    String player_ip = recordBan.get("player_ip", String.class);
                    // A row with no player_ip counts as a punishment by nickname, and any other
                    // row as one by IP.
                    info.append("\n      §7Тип: ").append(player_ip == null ? "По нику" : "По IP");

                    info.append("\n      §7Причина: ").append(recordBan.get("cause", String.class));

                    // Example: a punishment issued at time t that expires at t plus 3600 s gives
                    // 3600 for the full length. The elapsed value is negative, as for the login
                    // times, and the remaining value is expires_on minus now in seconds.
                    long time = recordBan.get("time", Timestamp.class).getTime();
                    long expires_on = recordBan.get("expires_on", Timestamp.class).getTime();
                    info.append("\n      §7Когда наказан: ").append(TimeUtils.displaySecond(-(System.currentTimeMillis() - time) / 1000, lang));
                    info.append("\n      §7Сколько осталось: ").append(TimeUtils.displaySecond(-(System.currentTimeMillis() - expires_on) / 1000, lang));
                    info.append("\n      §7Наказан на: ").append(TimeUtils.displaySecond((expires_on - time) / 1000L, lang));
                });
            }
            consumer.accept(info.toString());
        });
    }

    /**
     * Each of the twelve characters is drawn on its own from the 36-symbol alphabet with
     * SecureRandom, so characters may repeat. The result is returned as a char array, which the
     * restore branch turns into text for its reply.
     */
    private char[] generateRandomPassPhrase()
    {
        SecureRandom random = new SecureRandom();
        char[] password = new char[STR_LENGTH];

        for (int i = 0; i < STR_LENGTH; i++)
        {
            int number = random.nextInt(CHARS.length);
            password[i] = CHARS[number];
        }
        return password;
    }
}
