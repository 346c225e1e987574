/*
 * Runs a Telegram long-polling bot that turns chat text into bot commands for the server network.
 * The constructor fills a lookup table from command words to handler objects, and start()
 * registers the bot so the library begins calling onUpdateReceived. Each text update is resolved
 * to player data, wrapped in a BotMessage, split into a command word and arguments, and passed to
 * the matching handler together with this bot. Handlers reply through sendMessage and sendPhoto,
 * which both log and swallow delivery errors.
 */
package net.drasavel.bungee.service.utils.bot.api;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.drasavel.bungee.service.staff.punishment.PunishmentType;
import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.service.utils.bot.command.AnsCommand;
import net.drasavel.bungee.service.utils.bot.command.AsksCommand;
import net.drasavel.bungee.service.utils.bot.command.BlacklistCommand;
import net.drasavel.bungee.service.utils.bot.command.BotCommand;
import net.drasavel.bungee.service.utils.bot.command.DefaultBotCommand;
import net.drasavel.bungee.service.utils.bot.command.HelpCommand;
import net.drasavel.bungee.service.utils.bot.command.MOCommand;
import net.drasavel.bungee.service.utils.bot.command.NickCommand;
import net.drasavel.bungee.service.utils.bot.command.ReprimandCommand;
import net.drasavel.bungee.service.utils.bot.command.StaffCommand;
import net.drasavel.bungee.service.utils.bot.command.TestCommand;
import net.drasavel.bungee.service.utils.bot.command.WhoCommand;
import net.drasavel.bungee.service.utils.bot.command.fun.ChooseCommand;
import net.drasavel.bungee.service.utils.bot.command.fun.InfoCommand;
import net.drasavel.bungee.service.utils.bot.command.fun.TruthCommand;
import net.drasavel.bungee.service.utils.bot.command.fun.WhenCommand;
import net.drasavel.bungee.service.utils.bot.command.pm.AccountCommand;
import net.drasavel.bungee.service.utils.bot.command.pm.LinkCommand;
import net.drasavel.bungee.service.utils.bot.command.pm.MailCommand;
import net.drasavel.bungee.service.utils.bot.command.pm.OnlineCommand;
import net.drasavel.bungee.service.utils.bot.command.pm.StatsCommand;
import net.drasavel.bungee.service.utils.bot.command.punishment.BanByIpCommand;
import net.drasavel.bungee.service.utils.bot.command.punishment.BanByNameCommand;
import net.drasavel.bungee.service.utils.bot.command.punishment.FullogsCommand;
import net.drasavel.bungee.service.utils.bot.command.punishment.HistoryCommand;
import net.drasavel.bungee.service.utils.bot.command.punishment.IPCommand;
import net.drasavel.bungee.service.utils.bot.command.punishment.KickCommand;
import net.drasavel.bungee.service.utils.bot.command.punishment.MHistoryCommand;
import net.drasavel.bungee.service.utils.bot.command.punishment.PlayerinfoCommand;
import net.drasavel.bungee.service.utils.bot.command.punishment.UnbanByIpCommand;
import net.drasavel.bungee.service.utils.bot.command.punishment.UnbanByNameCommand;
import net.drasavel.bungee.service.utils.bot.command.punishment.WarnCommand;
import net.drasavel.bungee.service.utils.bot.objects.BotMessage;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.util.ChatComponentUtils;

import org.telegram.telegrambots.ApiContextInitializer;
import org.telegram.telegrambots.bots.TelegramLongPollingBot;
import org.telegram.telegrambots.meta.TelegramBotsApi;
import org.telegram.telegrambots.meta.api.methods.ActionType;
import org.telegram.telegrambots.meta.api.methods.send.SendChatAction;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.send.SendPhoto;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.exceptions.TelegramApiException;
import org.telegram.telegrambots.meta.exceptions.TelegramApiRequestException;

public class TelegramBot extends TelegramLongPollingBot implements Bot {

    /**
     * API key read from the plugin config in the constructor and handed to the library through
     * getBotToken.
     */
    private String token;

    /**
     * Maps a lowercase command word to its handler; aliases such as English and Russian words get
     * separate handler instances of the same class, and lookups that miss return null so the
     * message is ignored.
     */
    private final Map<String, BotCommand> botCommandMap = new HashMap<>();

    static {
        // The telegrambots library requires its API context to be set up before any bot or
        // TelegramBotsApi is built, so it runs once when the class loads.
        ApiContextInitializer.init();
    }

    public TelegramBot() {
        // The token must be read before start() registers the bot, since registration asks
        // getBotToken for it.
        token = BotService.getInstance().getConfig().getString("tg-api-key");
        botCommandMap.put("ans", new AnsCommand());
        botCommandMap.put("asks", new AsksCommand());
        botCommandMap.put("blacklist", new BlacklistCommand());
        botCommandMap.put("bot", new DefaultBotCommand());
        botCommandMap.put("fullogs", new FullogsCommand());
        botCommandMap.put("mo", new MOCommand());
        botCommandMap.put("nick", new NickCommand());
        botCommandMap.put("playerinfo", new PlayerinfoCommand());
        botCommandMap.put("reprimand", new ReprimandCommand());
        botCommandMap.put("staff", new StaffCommand());
        botCommandMap.put("test", new TestCommand());
        botCommandMap.put("who", new WhoCommand());
        //common commands
        botCommandMap.put("link", new LinkCommand());
        botCommandMap.put("привязать", new LinkCommand());
        botCommandMap.put("account", new AccountCommand());
        botCommandMap.put("аккаунт", new AccountCommand());
        botCommandMap.put("online", new OnlineCommand());
        botCommandMap.put("онлайн", new OnlineCommand());
        botCommandMap.put("stats", new StatsCommand());
        botCommandMap.put("статистика", new StatsCommand());
        botCommandMap.put("mail", new MailCommand());
        botCommandMap.put("почта", new MailCommand());
        botCommandMap.put("help", new HelpCommand());
        botCommandMap.put("помощь", new HelpCommand());
        //fun
        botCommandMap.put("выбери", new ChooseCommand());
        botCommandMap.put("choose", new ChooseCommand());
        botCommandMap.put("инфа", new InfoCommand());
        botCommandMap.put("info", new InfoCommand());
        botCommandMap.put("правда", new TruthCommand());
        botCommandMap.put("truth", new TruthCommand());
        botCommandMap.put("когда", new WhenCommand());
        botCommandMap.put("when", new WhenCommand());
        //punishments
        botCommandMap.put("mhistory", new MHistoryCommand());
        botCommandMap.put("history", new HistoryCommand());
        botCommandMap.put("ip", new IPCommand());
        botCommandMap.put("kick", new KickCommand());
        // Ban, mute and their reversals share four handler classes; the PunishmentType passed in
        // picks which penalty each key applies, by IP or by name.
        botCommandMap.put("banip", new BanByIpCommand(PunishmentType.BAN));
        botCommandMap.put("ban", new BanByNameCommand(PunishmentType.BAN));
        botCommandMap.put("muteip", new BanByIpCommand(PunishmentType.MUTE));
        botCommandMap.put("mute", new BanByNameCommand(PunishmentType.MUTE));
        botCommandMap.put("unbanip", new UnbanByIpCommand(PunishmentType.BAN));
        botCommandMap.put("unban", new UnbanByNameCommand(PunishmentType.BAN));
        botCommandMap.put("unmuteip", new UnbanByIpCommand(PunishmentType.MUTE));
        botCommandMap.put("unmute", new UnbanByNameCommand(PunishmentType.MUTE));

        botCommandMap.put("warn", new WarnCommand());

    }

    /**
     * Must be called after construction; registerBot starts polling for updates, and if the
     * request fails the error is only printed, so the bot stays silent without stopping the
     * caller.
     */
    public void start() {
        System.out.println("[TG] Starting bot API...");
        TelegramBotsApi botsApi = new TelegramBotsApi();
        try {
            botsApi.registerBot(this);
        } catch (TelegramApiRequestException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpdateReceived(Update update) {
        // Updates without a text message, such as edits or media, are dropped before any player
        // lookup.
        if (update.hasMessage() && update.getMessage().hasText()) {
            // Player data is looked up by the sender's Telegram id and the rest of the handling
            // runs inside the callback, which may receive null when no player matches.
            BotService.getInstance().getPlayerDataByNetwork(this, update.getMessage().getFrom().getId(), playerData -> {
                String body = update.getMessage().getText();

                List<BotMessage> forwardedMessages = new ArrayList<>();
                // A replied-to message is passed to handlers as the single entry of the forwarded
                // list, carrying its author, chat and text but the id of the current message.
                if (update.getMessage().getReplyToMessage() != null) {
                    BotMessage fwd = new BotMessage(
                            update.getMessage().getMessageId(),
                            update.getMessage().getReplyToMessage().getFrom().getId(),
                            update.getMessage().getReplyToMessage().getChatId(),
                            update.getMessage().getReplyToMessage().isGroupMessage(),
                            update.getMessage().getReplyToMessage().getText(),
                            Collections.emptyList(), null);
                    forwardedMessages.add(fwd);
                }

                // The group flag is true for both ordinary groups and supergroups: if
                // isGroupMessage is false the ternary falls back to isSuperGroupMessage.
                BotMessage botMessage = new BotMessage(
                        update.getMessage().getMessageId(),
                        update.getMessage().getFrom().getId(),
                        update.getMessage().getChatId(),
                        update.getMessage().isGroupMessage()
                                ? update.getMessage().isGroupMessage()
                                : update.getMessage().isSuperGroupMessage(),
                        update.getMessage().getText(),
                        forwardedMessages, null);

                // In groups only text starting with a slash is treated as a command; in private
                // chats every text is, with or without a slash.
                if (body.startsWith("/") || (!update.getMessage().isGroupMessage() && !update.getMessage().isSuperGroupMessage())) {
                    // Removes the first slash wherever it sits, then the word before the first
                    // space is the command. Example: "/Ban Steve 7d" becomes "Ban Steve 7d",
                    // splits into three parts, looks up "ban" and passes args ["Steve", "7d"]. A
                    // bare "/" gives an empty command word and empty args.
                    body = body.replaceFirst("/", "");
                    String commandArray[] = body.split(" ");
                    String commandArgs[] = Arrays.copyOfRange(commandArray, 1, commandArray.length);
                    BotCommand botCommand = botCommandMap.get(commandArray[0].toLowerCase());

                    // Resolved for every command-like message, even unknown ones, so a user with
                    // linked accounts but no main one gets a main account assigned here.
                    BotPlayer botPlayer = checkMain(botMessage);

                    if (playerData != null) {
                        botPlayer.setPlayerData(playerData);
                        botPlayer.setLang(playerData.getLang());
                    }

                    // Logs the game name when a linked account was found and the Telegram username
                    // otherwise.
                    System.out.println("[TG] Получили сообщение от " + (
                            botPlayer == null ? update.getMessage().getFrom().getUserName() : botPlayer.getPlayerData().getName())
                            + ": " + body
                    );

                    if (botCommand != null) {
                        try {
                            // Shows a typing indicator before the handler runs; a failure here is
                            // printed and the command still runs.
                            execute(new SendChatAction().setChatId(update.getMessage().getChatId()).setAction(ActionType.TYPING));
                        } catch (TelegramApiException ex) {
                            ex.printStackTrace();
                        }
                        botCommand.dispatchCommand(botMessage, botPlayer, commandArgs, this);
                        // Commands from users with a linked account are written to the action log,
                        // except linking itself.
                        if (botPlayer != null && !(botCommand instanceof LinkCommand))
                            BotService.getInstance().logAction(botPlayer.getId(), "proceed TG bot command: " + body);
                    }
                }
            });
        }
    }

    /**
     * Returns the sender's main linked account, or null if they have none. When no main account is
     * set but linked accounts exist, the first one is promoted to main and the user is told so
     * asynchronously.
     */
    private BotPlayer checkMain(BotMessage message) {
        BotPlayer botPlayer = BotService.getInstance().getMainBotPlayerByNetwork(this, message.getPlayerId());
        List<BotPlayer> accounts = BotService.getInstance().getAllBotPlayersByNetwork(this, message.getPlayerId());
        if (botPlayer == null && !accounts.isEmpty()) {
            botPlayer = accounts.get(0);
            BotService.getInstance().setMainBot(botPlayer);
            BotPlayer finalBotPlayer = botPlayer;
            // The player and display name lookups happen off the calling thread, and the notice
            // goes to the chat the command came from.
            AsyncScheduler.run(() -> {
                PlayerData planned = BotService.getInstance().getPlayerService().getPlayer(finalBotPlayer.getId());
                final String name = BotService.getInstance().getDisplayNameService().getDisplayName(planned.getId());
                sendMessage(message.getPeerId(),
                        "✅ Мы автоматически установили вам аккаунт " + name + " в качестве основного. Возможно, нужно написать команду снова.");
            });
        }
        return botPlayer;
    }

    @Override
    public String getBotUsername() {
        // Fixed username reported to the library; it is not read from config like the token.
        return "example_server_bot";
    }

    @Override
    public String getBotToken() {
        return token;
    }

    @Override
    public void sendMessage(Long to, String text) {
        try {
            System.out.println("[TG] Ответ в чат " + to + ": " + text);
            // Colour codes are stripped from the text before it is sent.
            execute(new SendMessage().setChatId(to).setText(ChatComponentUtils.removeColors(text)));
        } catch (TelegramApiException ex) {
            // Send failures are logged and not rethrown, so callers cannot tell whether the
            // message was delivered.
            System.out.println("Не удаяется отправить сообщение в чат " + to);
            ex.printStackTrace();
        }
    }

    @Override
    public void sendPhoto(Long to, File photo) {
        try {
            System.out.println("[TG] Картинка в чат " + to);
            // Uploads the local file as a photo to the chat; errors are handled as in sendMessage.
            execute(new SendPhoto().setChatId(to).setPhoto(photo));
        } catch (TelegramApiException ex) {
            System.out.println("Не удаяется отправить картинку в чат " + to);
            ex.printStackTrace();
        }
    }

    @Override
    public void sendSticker(Long to, Integer sticker) {
        System.out.println("[TG] Стикер в чат " + to);
        // Stickers are not supported by this bot; every call logs and then throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Метод временно не поддерживается");
    }

}
