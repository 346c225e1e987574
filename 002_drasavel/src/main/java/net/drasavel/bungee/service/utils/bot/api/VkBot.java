/*
 * Connects the server's bot service to VK: the constructor reads the API key, API URL and three
 * chat ids from config and fills a table of chat commands, then start registers this object as the
 * callback handler and opens the callback HTTP server. Each incoming message goes through
 * onMessage, which fetches the sender's player data asynchronously through BotService, parses a
 * command and checks ban and per-chat command rules before dispatching it with this bot as the
 * reply channel. Chat events post greetings or kick notices to the chat's peer id. Replies go out
 * through the VK messages.send method, and photos are first uploaded in three API steps to get
 * attachment ids.
 */
package net.drasavel.bungee.service.utils.bot.api;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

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
import net.drasavel.bungee.service.utils.bot.command.pm.BerryCommand;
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
import net.drasavel.bungee.service.utils.bot.objects.Chat;
import net.drasavel.bungee.service.utils.bot.utility.multipart.MultipartUtil;
import net.drasavel.core.api.Config;
import net.drasavel.core.api.Lang;
import net.drasavel.core.util.ChatComponentUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import su.selromex.botapi.callback.ResponseCallback;
import su.selromex.botapi.handler.CallbackApiHandler;
import su.selromex.botapi.objects.Message;
import su.selromex.botapi.utility.VkApi;

/**
 * Inherits the call and callSync API helpers from VkApi, receives callback events as a
 * CallbackApiHandler, and serves commands as their Bot for replies.
 */
public class VkBot extends VkApi implements CallbackApiHandler, Bot {

    /**
     * Command lookup by lowercase first word of a message; each command object is created once
     * here and reused for every invocation, and aliases get their own separate instances.
     */
    private final Map<String, BotCommand> botCommandMap = new HashMap<>();
    /**
     * The three chat ids start at 1 and are replaced in the constructor from config.
     */
    private long playerChatId = 1L;
    private long staffChatId = 1L;
    private long staffAdminsChatId = 1L;


    public VkBot(Config config) {
        // Outgoing API work runs on a fixed pool of 16 named threads; the API key is read with
        // getString and no default.
        super(Executors.newFixedThreadPool(16, new ThreadFactoryBuilder().setNameFormat("VKBot Thread %d").build()),config.getString("vk-api-key"));
        // The URL is read with getOrSet, which is given VkApi.DEFAULT_API_URL as the default.
        setApiUrl(config.getOrSet("vk-api-url", VkApi.DEFAULT_API_URL));
        // Long.parseLong throws NumberFormatException for a non-numeric config value, which aborts
        // construction of the bot.
        playerChatId= Long.parseLong(config.getOrSet("vk-player-chat-id","1"));
        System.out.println("vk-player-chat-id: " +playerChatId);
        staffChatId= Long.parseLong(config.getOrSet("vk-staff-chat-id","1"));
        System.out.println("vk-staff-chat-id: " +staffChatId);
        staffAdminsChatId= Long.parseLong(config.getOrSet("vk-admin-chat-id","1"));
        System.out.println("vk-staff-admins-chat-id: " +staffAdminsChatId);

        // A later put with the same key would replace the earlier command, so every key here must
        // stay unique.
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
        // Russian aliases map to the same command classes as their English keys, letting users
        // type either word.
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

        this.botCommandMap.put("berry", new BerryCommand());
        this.botCommandMap.put("ягоды", new BerryCommand());

        this.botCommandMap.put("выбери", new ChooseCommand());
        this.botCommandMap.put("choose", new ChooseCommand());
        this.botCommandMap.put("инфа", new InfoCommand());
        this.botCommandMap.put("info", new InfoCommand());
        this.botCommandMap.put("правда", new TruthCommand());
        this.botCommandMap.put("truth", new TruthCommand());
        this.botCommandMap.put("когда", new WhenCommand());
        this.botCommandMap.put("when", new WhenCommand());

        this.botCommandMap.put("mhistory", new MHistoryCommand());
        this.botCommandMap.put("history", new HistoryCommand());
        this.botCommandMap.put("ip", new IPCommand());
        this.botCommandMap.put("kick", new KickCommand());
        // The IP and name variants of ban, mute, unban and unmute share two command classes each,
        // told apart only by the PunishmentType passed in.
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
     * Must run after construction; the confirmation code has to be set before the callback server
     * starts so VK's server confirmation request can be answered.
     */
    public void start() {
        System.out.println("[VK] Starting bot API...");
        setConfirmationCode(BotService.getInstance().getConfig().getString("vk-confirmation"));
        addCallbackApiHandler(this);
        try {
            // Port defaults to 8081; an IOException from the server start is only printed, so the
            // bot object stays usable for sending but receives no callbacks.
            int port = BotService.getInstance().getConfig().getOrSet("vk-callback-port", 8081);
            System.out.println("Запускаю httpserver на " + port);
            this.runCallbackApi(port);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes a user from a VK group chat through messages.removeChatUser, using the chat id
     * rather than the 2000000000-based peer id.
     */
    public void kickSession(Integer chatId, Integer playerId) {
        JSONObject params = new JSONObject();
        params.put("chat_id", chatId);
        params.put("user_id", playerId);
        this.call("messages.removeChatUser", params);
    }

    /**
     * forAll is sent as the integer delete_for_all flag.
     */
    public void deleteMessage(Integer messageId, Integer forAll) {
        JSONObject params = new JSONObject();
        params.put("message_ids", messageId);
        params.put("delete_for_all", forAll);
        this.call("messages.delete", params);
    }

    /**
     * Like sendMessage but adds a keyboard; the keyboard string is passed to VK unchanged, while
     * colour codes are stripped from the text.
     */
    public void printKeyboard(Long peerId, String message, String keyboard) {
        JSONObject params = new JSONObject();
        params.put("peer_id", peerId);
        params.put("message", ChatComponentUtils.removeColors(message));
        params.put("keyboard", keyboard);
        System.out.println("[VK] Ответ с клавиатурой в чат " + peerId + ": " + message);
        this.call("messages.send", params);
    }

    /**
     * Uploads each file in three steps: photos.getMessagesUploadServer gives an upload URL, a
     * multipart POST to it returns server, photo and hash, and photos.saveMessagesPhoto turns
     * those into a saved photo whose attachment id is added to the shared list. The list is filled
     * only inside saveCallback, so the caller gets whatever ids the callbacks have added by the
     * time the loop ends.
     */
    private List<String> uploadPhotosAsync(Long peerId, List<File> photos) {
        List<String> attachments = new ArrayList<>();
        // One save callback is shared by all files, so ids land in the list in the order their
        // saves complete.
        ResponseCallback saveCallback = new ResponseCallback() {
            @Override
            public void onResponse(String result) {
                System.out.println(result);
                JSONObject object = new JSONObject (result);
                // A reply without a response key, such as an error reply, adds nothing to the
                // list.
                if (!object.has("response")) {
                    return;
                }
                JSONArray response = object.getJSONArray("response");
                JSONObject firstObject = response.getJSONObject(0);
                // Builds VK's attachment form photo<owner>_<id>; for owner_id 123 and id 456 this
                // gives photo123_456.
                String photoAsAttach = "photo" + firstObject.getInt("owner_id") + "_" + firstObject.getInt("id");
                System.out.println(photoAsAttach);
                attachments.add(photoAsAttach);
            }

            @Override
            public void onException(Exception exception) {
                // A failed save is only printed; the file is then missing from the returned list.
                System.out.println("Error occurred whilst saving photo: " + exception.getMessage());
            }
        };
        for (File file : photos) {
            // Each file is decoded and re-encoded as PNG into memory, and the bytes are captured
            // here so the upload callback below can send them.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                BufferedImage image = ImageIO.read(file);
                ImageIO.write(image, "png", outputStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
            byte[] bytes = outputStream.toByteArray();
            JSONObject uploadParams = new JSONObject();
            // The upload server is requested for the same peer the photo will be sent to.
            uploadParams.put("peer_id", peerId);
            ResponseCallback uploadCallback = new ResponseCallback() {
                @Override
                public void onResponse(String result) {
                    System.out.println(result);
                    JSONObject object = new JSONObject (result);
                    if (!object.has("response")) {
                        return;
                    }
                    JSONObject responseObject = object.getJSONObject("response");
                    // Each early return stops this file's upload chain without an error, leaving
                    // it out of the attachments.
                    if (!responseObject.has("upload_url")) {
                        return;
                    }
                    String url = responseObject.getString("upload_url");
                    MultipartUtil multipartUtility = new MultipartUtil(url);
                    // VK expects the image in a multipart field named photo; the file name
                    // photo.png matches the PNG re-encoding above.
                    multipartUtility.addBytesPart("photo", "photo.png", bytes);
                    String uploadingOfPhotoResponseString = multipartUtility.finish();
                    if (uploadingOfPhotoResponseString == null) {
                        return;
                    }
                    JSONObject uploadObject = new JSONObject(uploadingOfPhotoResponseString);
                    // All three fields from the upload reply are needed by
                    // photos.saveMessagesPhoto, so a reply missing any of them ends this file's
                    // chain.
                    if ((!uploadObject.has("server")) || (!uploadObject.has("photo")) || (!uploadObject.has("hash"))) {
                        return;
                    }
                    JSONObject saveParams = new JSONObject();
                    saveParams.put("server", uploadObject.getInt("server"));
                    saveParams.put("photo", uploadObject.getString("photo"));
                    saveParams.put("hash", uploadObject.getString("hash"));
                    // VkBot.this is needed because plain this here is the anonymous callback.
                    VkBot.this.callSync("photos.saveMessagesPhoto", saveParams, saveCallback);

                }

                @Override
                public void onException(Exception exception) {
                    System.out.println("Can not upload photo to vk server: " + exception.getMessage());
                }
            };
            // Starts the chain for this file; the later steps run inside uploadCallback and then
            // saveCallback.
            this.callSync("photos.getMessagesUploadServer", uploadParams, uploadCallback);
        }
        return attachments;
    }


    @Override
    public void onMessage(Message message) {
        System.out.println("[VK] Пришло сообщение : " + message);
        // A button payload takes priority over the typed text, so keyboard buttons can carry a
        // command string.
        String body = (message.getPayload() == null) ? message.getBody() : message.getPayload();
        // Everything else runs in the callback once player data is loaded; vkData is null when the
        // VK user has no stored data.
        BotService.getInstance().getPlayerDataByNetwork(this, message.getUserId(), vkData -> {
            List<BotMessage> forwarded = new ArrayList<>();
            for (Message fwd : message.getForwardedMessages()) {
                // Forwarded messages are rebuilt without their own forwards or payload; a peer id
                // above 2000000000 marks a group chat, so peer 2000000005 gives true and a user
                // peer such as 12345 gives false.
                forwarded.add(new BotMessage(fwd.getMessageId(), fwd.getUserId(), fwd.getPeerId(), (fwd.getPeerId() - 2000000000) > 0, fwd.getBody(), Collections.emptyList(), null));
            }

            BotMessage botMessage = new BotMessage(message.getMessageId(), message.getUserId(), message.getPeerId(),
                    message.isFromChat(), body, forwarded, message.getPayload());
            // Looked up by chat id; private messages or unregistered chats give null, which skips
            // the per-chat rules below.
            Chat chat = BotService.getInstance().getChatById(message.getChatId());
            System.out.println("[VK] PeerId : " + botMessage.getPeerId());
            // In group chats only slash-prefixed text is a command; in private messages any text
            // is tried as one.
            if (body.startsWith("/") || !botMessage.isFromChat()) {
                // Example: /ban Steve 1d becomes ban Steve 1d, split on spaces into the command
                // ban and arguments Steve and 1d.
                String finalBody = body.replaceFirst("/", "");
                String[] commandArray = finalBody.split(" ");
                // A message with only a command word yields an empty argument array.
                String[] commandArgs = Arrays.copyOfRange(commandArray, 1, commandArray.length);
                // Unknown words give null and the message is silently ignored below.
                BotCommand botCommand = this.botCommandMap.get(commandArray[0].toLowerCase());
                BotPlayer botPlayer = this.getBotPlayer(message.getUserId());
                // Copies the freshly loaded player data and language onto the bot player before
                // any command sees it.
                if (vkData != null) {
                    botPlayer.setPlayerData(vkData);
                    botPlayer.setLang(vkData.getLang());
                }
                System.out.println("[VK] Получили сообщение от " + (botPlayer == null ? message.getUserId() : botPlayer.getPlayerData().getName()) + ": " + body);
                // Players flagged banned in their properties get a translated notice, in Russian
                // when no language is set, and no command runs.
                if (botPlayer != null && botPlayer.getProperties().get("banned", false)) {
                    this.sendMessage(botMessage.getPeerId(), net.drasavel.core.api.Message.getTranslation("bot.you_banned", botPlayer.getLang() == null ? Lang.RU : botPlayer.getLang()));
                    return;
                }
                if (botCommand != null) {
                    // With command-whitelist on, a chat runs only the commands in its allowed
                    // list; the blocked list below applies in every chat. Both checks drop the
                    // command without any reply.
                    if (chat != null && chat.getProperties().get("command-whitelist", false)
                            && !chat.getProperties().get("allowed-net.drasavel.auction.commands", new ArrayList<String>())
                            .contains(commandArray[0].toLowerCase())) {
                        return;
                    }
                    if (chat != null && chat.getProperties().get("blocked-net.drasavel.auction.commands", new ArrayList<String>())
                            .contains(commandArray[0].toLowerCase())) {
                        return;
                    }
                    botCommand.dispatchCommand(botMessage, botPlayer, commandArgs, this);
                    // Every dispatched command by a known player is written to the action log,
                    // except link commands.
                    if (botPlayer != null && !(botCommand instanceof LinkCommand)) {
                        BotService.getInstance().logAction(botPlayer.getId(), "proceed VK bot command: " + body);
                    }
                }
            } else {
                // Ordinary chat text is only printed to the console.
                System.out.println("[VK] Пользователь " + message.getUserId() + " написал в " + message.getPeerId() + ": " + body);
            }
        });
    }

    /**
     * Returns the user's main linked account; when none is marked main but linked accounts exist,
     * the first is promoted to main and the user is told by a private message with their display
     * name in place of %name%. Returns null when the VK user has no linked accounts.
     */
    private BotPlayer getBotPlayer(long userId) {
        BotPlayer botPlayer = BotService.getInstance().getMainBotPlayerByNetwork(this, userId);
        List<BotPlayer> accounts = BotService.getInstance().getAllBotPlayersByNetwork(this, userId);
        if (botPlayer == null && !accounts.isEmpty()) {
            botPlayer = accounts.get(0);
            BotService.getInstance().setMainBot(botPlayer);
            Lang lang = botPlayer.getLang();
            String name = BotService.getInstance().getDisplayNameService().getDisplayName(botPlayer.getId());
            this.sendMessage(userId,net.drasavel.core.api.Message.getTranslation("bot.auto_link", lang, "%name%", name));
        }
        return botPlayer;
    }

    @Override
    public void onChatUserInvite(int chatId, int inviteId, int invitedId) {
        Chat chat = BotService.getInstance().getChatById(chatId);
        if (chat == null) return;
        // Group chat peer ids are the chat id plus 2000000000, so chat 5 is peer 2000000005; only
        // chats known to BotService get the configured greeting.
        this.sendMessage((long) chatId + 2000000000, chat.getProperties().get("greeting",""));
    }

    @Override
    public void onChatUserJoin(int chatId, int playerId) {
        Chat chat = BotService.getInstance().getChatById(chatId);
        if (chat == null) return;
        // Joining by link is greeted in the same way as an invite.
        this.sendMessage((long) chatId + 2000000000, chat.getProperties().get("greeting",""));
    }

    @Override
    public void onChatUserKick(int chatId, int kickId, int kickedId) {
        Chat chat = BotService.getInstance().getChatById(chatId);
        if (chat == null) return;
        // Kick notices are on unless the chat sets notify-kick to false; the date is written as
        // day.month.year, hour:minute:second and zone.
        if (chat.getProperties().get("notify-kick", true)) {
            Date date = new Date();
            SimpleDateFormat formattedDate = new SimpleDateFormat("dd.MM.yyyy hh:mm:ss zzz");
            this.sendMessage((long) chatId + 2000000000,"✅ @id" + kickedId + " покинул чат.\nДата: " + formattedDate.format(date) + ".");
        }
    }

    /**
     * Title changes are ignored.
     */
    @Override
    public void onChatTitleChange(int chatId, int playerId, String newTitle) {

    }

    /**
     * All plain text replies from commands come through here; colour codes are stripped because VK
     * shows them as raw characters.
     */
    @Override
    public void sendMessage(Long to, String text) {
        System.out.println("[VK] Ответ в чат " + to + ": " + text);
        JSONObject params = new JSONObject();
        params.put("peer_id", to);
        params.put("message", ChatComponentUtils.removeColors(text));
        this.call("messages.send", params);
    }

    /**
     * Sends a single image; the attachment ids from the upload step are joined with commas, the
     * separator messages.send uses for several attachments, and the text is left blank.
     */
    @Override
    public void sendPhoto(Long to, File file) {
        System.out.println("[VK] Картинка в чат " + to);
        JSONObject params = new JSONObject();
        params.put("peer_id", to);
        params.put("message", "");
        params.put("attachment", String.join(",", this.uploadPhotosAsync(to, Collections.singletonList(file))));
        this.call("messages.send", params);
    }

    /**
     * Sends only a sticker id with no text.
     */
    @Override
    public void sendSticker(Long to, Integer sticker) {
        System.out.println("[VK] Стикер в чат " + to + ": " + sticker);
        JSONObject params = new JSONObject();
        params.put("peer_id", to);
        params.put("sticker_id", sticker);
        call("messages.send", params);
    }

    /**
     * These ids come from config in the constructor and stay 1 when unset.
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
