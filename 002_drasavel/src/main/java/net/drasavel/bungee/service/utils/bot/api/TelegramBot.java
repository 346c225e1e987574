/*
 * Runs a Telegram long-polling bot that turns chat text into game-server commands and sends
 * replies back. The constructor reads the token, API base URL and three chat ids from Config and
 * fills a table that maps command words to handlers; start() then registers the bot so the library
 * begins delivering updates. For each text update, onUpdateReceived asks BotService for the
 * sender's PlayerData and passes it a callback. That callback wraps the message in a BotMessage,
 * parses a command word and arguments, resolves the sender's linked account through checkMain, and
 * dispatches to the matching handler. Handlers reply through sendMessage and sendPhoto on this
 * same instance.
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
import net.drasavel.bungee.service.utils.bot.command.ATopCommand;
import net.drasavel.bungee.service.utils.bot.command.AStatsCommand;
import net.drasavel.bungee.service.utils.bot.command.AnsCommand;
import net.drasavel.bungee.service.utils.bot.command.AsksCommand;
import net.drasavel.bungee.service.utils.bot.command.BestsCommand;
import net.drasavel.bungee.service.utils.bot.command.BlacklistCommand;
import net.drasavel.bungee.service.utils.bot.command.BotCommand;
import net.drasavel.bungee.service.utils.bot.command.DefaultBotCommand;
import net.drasavel.bungee.service.utils.bot.command.HelpCommand;
import net.drasavel.bungee.service.utils.bot.command.MOCommand;
import net.drasavel.bungee.service.utils.bot.command.MessageCommand;
import net.drasavel.bungee.service.utils.bot.command.NickCommand;
import net.drasavel.bungee.service.utils.bot.command.ReprimandCommand;
import net.drasavel.bungee.service.utils.bot.command.SpamCommand;
import net.drasavel.bungee.service.utils.bot.command.StaffCommand;
import net.drasavel.bungee.service.utils.bot.command.TestCommand;
import net.drasavel.bungee.service.utils.bot.command.TopCommand;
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
import net.drasavel.core.api.Config;
import net.drasavel.core.api.PlayerData;
import net.drasavel.core.util.ChatComponentUtils;

import org.telegram.telegrambots.bots.TelegramLongPollingBot;
import org.telegram.telegrambots.meta.ApiConstants;
import org.telegram.telegrambots.meta.TelegramBotsApi;
import org.telegram.telegrambots.meta.api.methods.ActionType;
import org.telegram.telegrambots.meta.api.methods.send.SendChatAction;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.send.SendPhoto;
import org.telegram.telegrambots.meta.api.objects.InputFile;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.exceptions.TelegramApiException;
import org.telegram.telegrambots.meta.exceptions.TelegramApiRequestException;
import org.telegram.telegrambots.updatesreceivers.DefaultBotSession;

public class TelegramBot extends TelegramLongPollingBot implements Bot {

    /**
     * Read from the "tg-api-key" config entry; the library gets it back through getBotToken to
     * authenticate every request.
     */
    private final String token;
    /**
     * Keys are lowercase command words, English and Russian aliases alike, and values are handler
     * instances. Aliases of one command get separate instances of the same class. The map is
     * filled only in the constructor and is read on every update.
     */
    private final Map<String, BotCommand> botCommandMap;
    /**
     * These initial values never survive construction, because the constructor assigns all three
     * chat ids from config.
     */
    private long playerChatId = 1;
    private long staffChatId = -622969025;
    private long staffAdminsChatId = -622969025;

    public TelegramBot(Config config) {
        this.botCommandMap = new HashMap<>();
        this.token = config.getString("tg-api-key");
        // Falls back to the library's standard Telegram API base URL when the config has no
        // "tg-api-url" entry.
        getOptions().setBaseUrl(config.getOrSet("tg-api-url", ApiConstants.BASE_URL));
        // Long.parseLong throws NumberFormatException on a non-numeric config value, which aborts
        // construction of the bot.
        this.playerChatId = Long.parseLong(config.getOrSet("tg-player-chat-id", "1"));
        this.staffChatId = Long.parseLong(config.getOrSet("tg-staff-chat-id", "1"));
        this.staffAdminsChatId = Long.parseLong(config.getOrSet("tg-admin-chat-id", "-622969025"));

        // Keys must stay lowercase: lookup lowercases the first word of the message, so a key with
        // any uppercase letter could never match. Cyrillic keys work the same way because
        // toLowerCase also folds Cyrillic letters.
        this.botCommandMap.put("ans", new AnsCommand());
        this.botCommandMap.put("asks", new AsksCommand());
        this.botCommandMap.put("blacklist", new BlacklistCommand());
        this.botCommandMap.put("bot", new DefaultBotCommand());
        this.botCommandMap.put("fullogs", new FullogsCommand());
        this.botCommandMap.put("mo", new MOCommand());
        this.botCommandMap.put("nick", new NickCommand());
        this.botCommandMap.put("playerinfo", new PlayerinfoCommand());
        this.botCommandMap.put("reprimand", new ReprimandCommand());
        this.botCommandMap.put("staff", new StaffCommand());
        this.botCommandMap.put("test", new TestCommand());
        this.botCommandMap.put("who", new WhoCommand());
        this.botCommandMap.put("message", new MessageCommand());
        this.botCommandMap.put("spam", new SpamCommand());
        this.botCommandMap.put("top", new TopCommand());
        this.botCommandMap.put("bests", new BestsCommand());
        this.botCommandMap.put("atop", new ATopCommand());
        this.botCommandMap.put("astats", new AStatsCommand());
        this.botCommandMap.put("link", new LinkCommand());
        this.botCommandMap.put("привязать", new LinkCommand());
        this.botCommandMap.put("account", new AccountCommand());
        this.botCommandMap.put("аккаунт", new AccountCommand());
        this.botCommandMap.put("online", new OnlineCommand());
        this.botCommandMap.put("онлайн", new OnlineCommand());
        this.botCommandMap.put("stats", new StatsCommand());
        this.botCommandMap.put("статистика", new StatsCommand());
        this.botCommandMap.put("mail", new MailCommand());
        this.botCommandMap.put("почта", new MailCommand());
        this.botCommandMap.put("help", new HelpCommand());
        this.botCommandMap.put("помощь", new HelpCommand());
        this.botCommandMap.put("выбери", new ChooseCommand());
        this.botCommandMap.put("choose", new ChooseCommand());
        this.botCommandMap.put("инфа", new InfoCommand());
        this.botCommandMap.put("info", new InfoCommand());
        this.botCommandMap.put("правда", new TruthCommand());
        this.botCommandMap.put("truth", new TruthCommand());
        this.botCommandMap.put("когда", new WhenCommand());
        this.botCommandMap.put("when", new WhenCommand());

        // punishments
        this.botCommandMap.put("mhistory", new MHistoryCommand());
        this.botCommandMap.put("history", new HistoryCommand());
        this.botCommandMap.put("ip", new IPCommand());
        this.botCommandMap.put("kick", new KickCommand());
        this.botCommandMap.put("banip", new BanByIpCommand(PunishmentType.BAN));
        this.botCommandMap.put("ban", new BanByNameCommand(PunishmentType.BAN));
        this.botCommandMap.put("muteip", new BanByIpCommand(PunishmentType.MUTE));
        this.botCommandMap.put("mute", new BanByNameCommand(PunishmentType.MUTE));
        this.botCommandMap.put("unbanip", new UnbanByIpCommand(PunishmentType.BAN));
        this.botCommandMap.put("unban", new UnbanByNameCommand(PunishmentType.BAN));
        this.botCommandMap.put("unmuteip", new UnbanByIpCommand(PunishmentType.MUTE));
        this.botCommandMap.put("unmute", new UnbanByNameCommand(PunishmentType.MUTE));
        this.botCommandMap.put("warn", new WarnCommand());
    }

    /**
     * registerBot starts the long-polling session. A TelegramApiRequestException from registration
     * is printed and swallowed, so the caller is not told when registration fails. Other
     * TelegramApiException subtypes still propagate to the caller.
     */
    public void start() throws TelegramApiException {
        System.out.println("[TG] Starting bot API...");
        TelegramBotsApi botsApi = new TelegramBotsApi(DefaultBotSession.class);

        try {
            botsApi.registerBot(this);
        } catch (TelegramApiRequestException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpdateReceived(Update update) {
        // Only updates that carry a message with text go further; every other kind of update is
        // dropped without a reply.
        if (update.hasMessage() && update.getMessage().hasText()) {
            BotService.getInstance().getPlayerDataByNetwork(this, update.getMessage().getFrom().getId(), (playerData -> {
                String body = update.getMessage().getText();
                List<BotMessage> forwardedMessages = new ArrayList<>();

                // When the message is a reply, the replied-to message's sender, chat, group flag
                // and text go in as the single entry of the forwarded list. Handlers can read it
                // there as the message being answered.
                if (update.getMessage().getReplyToMessage() != null) {
                    BotMessage fwd = new BotMessage(
                            update.getMessage().getMessageId(),
                            update.getMessage().getReplyToMessage().getFrom().getId(),
                            update.getMessage().getReplyToMessage().getChatId(),
                            update.getMessage().getReplyToMessage().isGroupMessage(),
                            update.getMessage().getReplyToMessage().getText(),
                            Collections.emptyList(),
                            null);
                    forwardedMessages.add(fwd);
                }

                // The group flag is true for both ordinary groups and supergroups, so handlers
                // need not tell the two apart.
                BotMessage botMessage = new BotMessage(
                        update.getMessage().getMessageId(),
                        update.getMessage().getFrom().getId(),
                        update.getMessage().getChatId(),
                        update.getMessage().isGroupMessage() ? update.getMessage().isGroupMessage() : update.getMessage().isSuperGroupMessage(),
                        update.getMessage().getText(),
                        forwardedMessages,
                        null);

                // In groups and supergroups only text starting with "/" counts as a command. In a
                // private chat any text does, so "stats" works there without the slash.
                if (body.startsWith("/") || !(update.getMessage().isGroupMessage() || update.getMessage().isSuperGroupMessage())) {
                    body = body.replaceFirst("/", "");
                    // Example: "/ban Steve 1d" becomes "ban Steve 1d", splits into
                    // ["ban","Steve","1d"], looks up "ban" and passes ["Steve","1d"] as arguments.
                    // Splitting on single spaces means two spaces in a row yield an empty-string
                    // argument.
                    String[] commandArray = body.split(" ");
                    String[] commandArgs = Arrays.copyOfRange(commandArray, 1, commandArray.length);
                    // An unknown word gives null here; the message is then only printed to the
                    // console and nothing else happens.
                    BotCommand botCommand = this.botCommandMap.get(commandArray[0].toLowerCase());

                    // checkMain returns null when the Telegram user has no linked account at all.
                    BotPlayer botPlayer = checkMain(botMessage);
                    if (playerData != null) {
                        botPlayer.setPlayerData(playerData);
                        botPlayer.setLang(playerData.getLang());
                    }

                    // Prints the in-game name of the resolved account, or the Telegram username
                    // when no account is linked.
                    System.out.println("[TG] Получили сообщение от " + (botPlayer == null ? update.getMessage().getFrom().getUserName() : botPlayer.getPlayerData().getName()) + ": " + body);

                    if (botCommand != null) {
                        SendChatAction action = new SendChatAction();
                        action.setChatId(String.valueOf(update.getMessage().getChatId()));
                        action.setAction(ActionType.TYPING);

                        // The handler receives the parsed message, the resolved account (which may
                        // be null), the arguments without the command word, and this bot to send
                        // replies through.
                        botCommand.dispatchCommand(botMessage, botPlayer, commandArgs, this);

                        // Commands from users with a resolved account are recorded in the action
                        // log, except those handled by LinkCommand. That exception covers both
                        // "link" and "привязать", since both keys map to LinkCommand instances.
                        if (botPlayer != null && !(botCommand instanceof LinkCommand)) {
                            BotService.getInstance().logAction(botPlayer.getId(), "proceed TG bot command: " + body);
                        }
                    }
                }
            }));
        }
    }

    // Falls back to the first linked account as the main one when none is set
    private BotPlayer checkMain(BotMessage message) {
        // Both lookups are keyed by the Telegram user id taken from the message.
        BotPlayer botPlayer = BotService.getInstance().getMainBotPlayerByNetwork(this, message.getPlayerId());
        List<BotPlayer> accounts = BotService.getInstance().getAllBotPlayersByNetwork(this, message.getPlayerId());

        // With no main account and no linked accounts, null comes back unchanged. With a main
        // account already set, nothing here runs.
        if (botPlayer == null && !accounts.isEmpty()) {
            botPlayer = accounts.get(0);

            // Stores the promoted account as the main one, so later messages find it on the first
            // lookup and skip this branch.
            BotService.getInstance().setMainBot(botPlayer);

            // The lambda below needs an effectively final variable, and botPlayer is reassigned
            // above, so a copy is taken.
            BotPlayer finalBotPlayer = botPlayer;
            // The player and display-name lookups and the notice run through AsyncScheduler.run,
            // not on the update-handling thread. The current command still runs right away with
            // the promoted account. The notice goes to the chat the command came from, which may
            // be a group.
            AsyncScheduler.run(() -> {
                PlayerData newMain = BotService.getInstance().getPlayerService().getPlayer(finalBotPlayer.getId());
                String name = BotService.getInstance().getDisplayNameService().getDisplayName(newMain.getId());

                this.sendMessage(
                        message.getPeerId(),
                        "✅ Мы автоматически установили вам аккаунт " + name + " в качестве основного. Возможно, нужно написать команду снова."
                );
            });
        }

        return botPlayer;
    }

    @Override
    public String getBotUsername() {
        // A fixed username returned to the library; it does not come from config.
        return "example_server_bot";
    }

    @Override
    public String getBotToken() {
        return this.token;
    }

    @Override
    public void sendMessage(Long to, String text) {
        // The text goes through removeColors before sending. A failed send is printed and
        // swallowed, so callers never see the exception.
        try {
            System.out.println("[TG] Ответ в чат " + to + ": " + text);
            SendMessage sendMessage = new SendMessage();
            sendMessage.setChatId(String.valueOf(to));
            sendMessage.setText(ChatComponentUtils.removeColors(text));

            execute(sendMessage);
        } catch (TelegramApiException ex) {
            System.out.println("Не удаяется отправить сообщение в чат " + to);
            ex.printStackTrace();
        }
    }

    @Override
    public void sendPhoto(Long to, File photo) {
    }

    /**
     * This overload builds and executes a SendPhoto. As with text, an upload failure is only
     * printed.
     */
    public void sendPhoto(Long to, InputFile photo) {
        try {
            System.out.println("[TG] Картинка в чат " + to);

            SendPhoto sendPhoto = new SendPhoto();
            sendPhoto.setChatId(String.valueOf(to));
            sendPhoto.setPhoto(photo);

            execute(sendPhoto);
        } catch (TelegramApiException ex) {
            System.out.println("Не удаяется отправить картинку в чат " + to);
            ex.printStackTrace();
        }
    }

    /**
     * Every call logs and then throws UnsupportedOperationException, so no caller can send a
     * sticker through this bot.
     */
    @Override
    public void sendSticker(Long to, Integer sticker) {
        System.out.println("[TG] Стикер в чат " + to);
        throw new UnsupportedOperationException("Метод временно не поддерживается");
    }

    /**
     * The three chat-id getters expose the configured player, staff and admin chats to other code.
     */
    public long getPlayerChatId() {
        return playerChatId;
    }

    public long getStaffChatId() {
        return staffChatId;
    }

    public long getStaffAdminsChatId() {
        return staffAdminsChatId;
    }

}
