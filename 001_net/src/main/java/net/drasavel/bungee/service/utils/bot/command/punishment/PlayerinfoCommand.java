/*
 * Builds a text report about one registered player for the bot's playerinfo command and decides
 * where to deliver it, based on who asked and where. execute finds the target either from the
 * author of each forwarded message or from a name argument, then passes the loaded PlayerData to
 * playerInfo through a callback. playerInfo gathers profile fields, geolocation, online or
 * last-server state, a linked VK id and every punishment row that matches the player's id or last
 * IP into one StringBuilder. The finished text goes back to the requesting peer. In a chat that is
 * not marked trusted, the chat gets a notice instead and the report goes to the sender's own id.
 */
package net.drasavel.bungee.service.utils.bot.command.punishment;

import java.sql.Timestamp;
import java.util.Map;
import java.util.Optional;

import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.service.utils.bot.BotUtils;
import net.drasavel.bungee.service.utils.bot.api.Bot;
import net.drasavel.bungee.service.utils.bot.api.DiscordBot;
import net.drasavel.bungee.service.utils.bot.command.BotCommand;
import net.drasavel.bungee.service.utils.bot.objects.BotMessage;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.bungee.service.utils.bot.objects.Chat;
import net.drasavel.bungee.util.TimeUtils;
import net.drasavel.core.api.BukkitServer;
import net.drasavel.core.api.Lang;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.OnlinePlayer;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.api.SQL;
import net.drasavel.core.util.ProtocolVersion;
import net.drasavel.core.util.geo.GeoLocation;
import net.drasavel.core.util.geo.GeoUtils;

import org.jooq.Record;
import org.jooq.Result;

public class PlayerinfoCommand extends BotCommand {

    public PlayerinfoCommand() {
        super("drasavel.bot.command.playerinfo");
        setShouldLink(true);
        setShouldChat(true);
    }

    @Override
    public void execute(BotPlayer botPlayer, BotMessage message, String[] args, Bot botApi) {
        final long peerId = message.getPeerId();
        // Forwarded messages take priority over arguments. Each forwarded author gets a separate
        // lookup and a separate report, and here the -h flag is read from args[0] because no name
        // is given.
        if(!message.getForwardedMessages().isEmpty()){
            for(BotMessage fwd : message.getForwardedMessages()) {
                BotService.getInstance().getPlayerDataByNetwork(botApi, fwd.getPlayerId(), targetData -> playerInfo(
                        botApi, targetData, botPlayer.getPlayerData(),
                        args.length == 1 && args[0].equalsIgnoreCase("-h"),
                        peerId, message));
            }
            return;
        }
        // Without forwarded messages, only one or two arguments are accepted: a name and an
        // optional -h flag. Too few and too many arguments both get the same usage text.
        if(args.length < 1) {
            botApi.sendMessage(peerId,
                    "⛔ Произошла ошибка\n\nНеверное количество аргументов," +
                            "\nправильное использование:" +
                            "\n/playerinfo <Ник или перешлите сообщение>");
            return;
        }
        if(args.length > 2) {
            botApi.sendMessage(peerId,
                    "⛔ Произошла ошибка\n\nНеверное количество аргументов," +
                            "\nправильное использование:" +
                            "\n/playerinfo <Ник или перешлите сообщение>");
            return;
        }
        // The PlayerData arrives through the callback, and a null result is handled inside
        // playerInfo. For "/playerinfo Steve -h" the flag is true; for "/playerinfo Steve"
        // args.length is 1, so it is false.
        BotUtils.getPlayerData(args[0],
                targetData -> playerInfo(botApi, targetData, botPlayer.getPlayerData(),
                        args.length > 1 && args[1].equalsIgnoreCase("-h"), peerId, message));
    }

    /**
     * here carries the -h flag. playerData belongs to the requester and is used only for the
     * language of the not-registered reply and for the admin check.
     */
    private void playerInfo(Bot botApi, PlayerData targetData, PlayerData playerData, boolean here, long peerId, BotMessage message) {

        if(targetData == null) {
            botApi.sendMessage(peerId, Message.getTranslation("bot.command.player_not_registered", playerData.getLang()));
        } else {

            Chat chat = BotService.getInstance().getChatById((int) message.getChatId());
            // Durations are formatted with the Russian language whatever either player's own
            // language setting is.
            Lang lang = Lang.RU;
            String ip = targetData.getLastIp();
            String name = BotService.getInstance().getDisplayNameService().getDisplayName(targetData.getId());
            StringBuilder info = new StringBuilder("Об игроке: ");
            info.append("\n● Ник: ").append(name);
            info.append("\n● Идентефикатор: ").append(targetData.getId());
            info.append("\n● Язык: ").append(Optional.ofNullable(targetData.getLang()).map(Enum::name).orElse("Неизвестен"));
            // Both timestamps lie in the past, so a negative number of seconds is passed: a player
            // last online 90 seconds ago gives -(90000) / 1000 = -90.
            info.append("\n● Последний вход: ")
                    .append(TimeUtils.displaySecond(-(System.currentTimeMillis() - targetData.getLastOnline()) / 1000, lang));
            info.append("\n● Регистрация: ")
                    .append(TimeUtils.displaySecond(-(System.currentTimeMillis() - targetData.getRegistration()) / 1000, lang));
            info.append("\n● Наиграно: ").append(TimeUtils.displayHour(targetData.getSecondsOnline(), lang));

            // The raw code stays in targetData. Only this local copy is replaced by a country name
            // for the three codes below; any other code is printed unchanged.
            String region = targetData.getRegion();

            info.append("\n● Страна: ");
            if(region.equals("RU")) {
                region = "Россия";
            }
            if(region.equals("UA")) {
                region = "Украина";
            }
            if(region.equals("BY")) {
                region = "Беларусь";
            }
            info.append(region);


            // The original code is read again here, because region may now hold a translated name.
            // The geolocation lookup runs only for RU and UA and needs the last IP.
            if(targetData.getRegion().equals("RU") || targetData.getRegion().equals("UA")) {
                if(ip != null) {
                    GeoLocation geoloc = GeoUtils.getIpGeoBaseDataByIp2(ip);
                    info.append("\n● Регион: ").append(geoloc.getRegion());
                    info.append("\n● Город: ").append(geoloc.getCity());
                } else {
                    info.append("\n● Регион: NULL");
                }
            }

            // Belarus is recognised by the translated name set above.
            if(region.equals("Беларусь")) {
                info.append("\n● Регион: Бульбочка");
            }

            if(region.equals("Беларусь")) {
                info.append("\n● Город: Картошка");
            }

            info.append("\n● Автологин: ").append(targetData.isAutoLogin());
            info.append("\n● Лицензия: ").append(targetData.isPremium());
            info.append("\n● Версия: ").append(ProtocolVersion.getVersion(targetData.getVersion()));
            // An online player shows their current server and proxy. Otherwise the last recorded
            // server id is resolved to a name, falling back to "unknown" when no server matches.
            OnlinePlayer result = BotService.getInstance().getOnlinePlayerService().getPlayer(targetData.getId());

            if(result != null) {
                info.append("\n● Онлайн на: ").append(result.getBukkitServerName());
                info.append("\n● Прокси: ").append(result.getBungeeServerName());
            } else {
                int lastServer = BotService.getInstance().getLastServerService().getLastServer(targetData.getId());
                BukkitServer server = BotService.getInstance().getBukkitServerService().getServer(lastServer);
                info.append("\n● Последний сервер: ").append(server == null ? "unknown" : server.getName());
            }

            BotPlayer targetBotPlayer = BotService.getInstance().getBotPlayerById(targetData.getId());
            // A VK id of 0 means no VK account is linked, so the line is skipped.
            if(targetBotPlayer != null && targetBotPlayer.getVk() != 0) {
                info.append("\n● VK: @id").append(targetBotPlayer.getVk());
            }

            // Rows match by player id or by last IP, so punishments recorded for another account
            // on the same address are listed too. With a null ip, the IP comparison is never true
            // in SQL.
            Result<Record> fetch = SQL.getJooq().fetch("SELECT `banned_by`, `cause`, `time`, " +
                    "`expires_on`, `player_ip`, `type` FROM `punishments` WHERE `player_id`=? OR `player_ip`=?", targetData.getId(), ip);

            info.append("\n§c● §7Наказания: ");
            if(fetch.size() == 0) {
                info.append("-");

                // The requester's main bot account decides admin rights. The delivery rules below
                // are the same as in the branch that lists punishments.
                BotPlayer botPlayer = BotService.getInstance().getMainBotPlayerById(playerData.getId());

                // An admin using -h gets the report in the current peer. A chat message gets it in
                // place only when the chat's trusted property is set or the peer is one fixed
                // Discord peer. Other chats get a notice while the report goes to the sender's own
                // id, and private messages get it in place.
                if(botPlayer != null && botPlayer.isAdmin() && here) {
                    botApi.sendMessage(peerId, info.toString());
                } else if (message.isFromChat()) {
                    if(chat != null && chat.getProperties().get("trusted", false)) {
                        botApi.sendMessage(peerId, info.toString());
                    } else if(botApi instanceof DiscordBot && peerId == 745436605153804359L) {
                        botApi.sendMessage(peerId, info.toString());
                    } else {
                        botApi.sendMessage(peerId, "Информация конфиденциальна и будет отправлена вам в лс. \uD83D" +
                                "\uDE0F");
                        botApi.sendMessage(message.getPlayerId(), info.toString());
                    }
                } else {
                    botApi.sendMessage(peerId, info.toString());
                }

            } else {

                // Display names of all issuers are fetched in one call and then looked up per row
                // below.
                Map<Integer, String> names = BotService.getInstance().getDisplayNameService()
                        .getDisplayNames(fetch.map(recordBan -> recordBan.get("banned_by", int.class)));

                fetch.forEach(recordBan -> {
                    info.append("\n    §7").append(recordBan.get("type", String.class).toUpperCase()).append(": ");
                    String player_ip = recordBan.get("player_ip", String.class);
                    // A row with no stored IP counts as a punishment by name; any stored IP marks
                    // it as a punishment by IP.
                    info.append("\n      §7Тип: ").append(player_ip == null ? "По нику" : "По IP");
                    info.append("\n      §7Наказан игроком: ").append(names.get(recordBan.get("banned_by", int.class))).append("§r");
                    info.append("\n      §7Причина: ").append(recordBan.get("cause", String.class));
                    long time = recordBan.get("time", Timestamp.class).getTime();
                    long expires_on = recordBan.get("expires_on", Timestamp.class).getTime();
                    info.append("\n      §7Когда наказан: ").append(TimeUtils.displaySecond(-(System.currentTimeMillis() - time) / 1000, lang));
                    // Time left is expires_on minus now, in seconds. A punishment expiring one
                    // hour from now gives 3600, and an expired one gives a negative value.
                    info.append("\n      §7Сколько осталось: ").append(TimeUtils.displaySecond(-(System.currentTimeMillis() - expires_on) / 1000, lang));
                    // The full length is the stored span: time T with expires_on T + 86400000 ms
                    // gives 86400 seconds.
                    info.append("\n      §7Наказан на: ").append(TimeUtils.displaySecond((expires_on - time) / 1000, lang));
                });

                // Delivery follows the same rules as the branch with no punishments.
                BotPlayer botPlayer = BotService.getInstance().getMainBotPlayerById(playerData.getId());

                if (botPlayer != null && botPlayer.isAdmin() && here) {
                    botApi.sendMessage(peerId, info.toString());
                } else if (message.isFromChat()) {
                    if(chat != null && chat.getProperties().get("trusted", false)) {
                        botApi.sendMessage(peerId, info.toString());
                    } else if(botApi instanceof DiscordBot && peerId == 745436605153804359L) {
                        botApi.sendMessage(peerId, info.toString());
                    } else {
                        botApi.sendMessage(peerId, "Информация конфиденциальна и будет отправлена вам в лс. \uD83D" +
                                "\uDE0F");
                        botApi.sendMessage(message.getPlayerId(), info.toString());
                    }
                } else {
                    botApi.sendMessage(peerId, info.toString());
                }

            }

        }
    }
}
