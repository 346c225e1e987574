/*
 * Connects the network's Discord bot through JDA and passes Discord traffic to the shared bot
 * service. The constructor fills a map from command word to command object. start() builds the JDA
 * client with a URL-rewriting HTTP interceptor, and a ready listener stores the JDA instance that
 * the send, nickname and role methods read through api. Each incoming message has the sender's
 * player data looked up through a callback, is parsed as a slash command (a private message needs
 * no slash) and is dispatched with this bot as the reply channel. Outgoing text is
 * colour-stripped, cut to length and sent to a guild text channel or a private channel, which is
 * opened when needed.
 */
package net.drasavel.bungee.service.utils.bot.api;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.OnlineStatus;
import net.dv8tion.jda.api.entities.Activity;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.PrivateChannel;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.TextChannel;
import net.dv8tion.jda.api.events.ReadyEvent;
import net.dv8tion.jda.api.events.guild.member.GuildMemberJoinEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.utils.MemberCachePolicy;
import net.dv8tion.jda.internal.requests.Requester;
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
import net.drasavel.bungee.service.utils.bot.enums.ENDiscordRoles;
import net.drasavel.bungee.service.utils.bot.enums.RUDiscordRoles;
import net.drasavel.bungee.service.utils.bot.objects.BotMessage;
import net.drasavel.bungee.service.utils.bot.objects.BotPlayer;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.Config;
import net.drasavel.core.api.PlayerData;
import net.md_5.bungee.api.ChatColor;

import okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;

/**
 * Serves both as the JDA event listener and as the Bot implementation that commands answer
 * through; every method that touches api depends on the ready event having fired after start().
 */
public class DiscordBot extends ListenerAdapter implements Bot {

    /**
     * Read from the config key ds-api-key and handed to JDABuilder in start().
     */
    private final String token;
    /**
     * Keys are lowercase command words without the slash; onMessageReceived lowercases the first
     * word before lookup, so a key containing uppercase letters could never match.
     */
    private final Map<String, BotCommand> botCommandMap = new HashMap<>();
    /**
     * Built with the "ds" prefix and the shared config; this class only hands it out through
     * getBotData.
     */
    private final BotData botData;
    /**
     * Stays null until the ready event fires; it is assigned by the anonymous listener registered
     * in start().
     */
    private JDA api;

    /**
     * Only registers commands; no connection is made until start() is called.
     */
    public DiscordBot(Config config) {
        this.token = config.getString("ds-api-key");
        this.botData = new BotData("ds", config);

        //admin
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

        // Player menu
        botCommandMap.put("link", new LinkCommand());
        // Each alias gets its own new instance, so any state kept inside a command object is not
        // shared between its English and Russian words.
        botCommandMap.put("привязать", new LinkCommand());
        botCommandMap.put("account", new AccountCommand());
        botCommandMap.put("аккаунт", new AccountCommand());
        botCommandMap.put("online", new OnlineCommand());
        botCommandMap.put("онлайн", new OnlineCommand());
        botCommandMap.put("stats", new StatsCommand());
        botCommandMap.put("статистика", new StatsCommand());

        botCommandMap.put("mail", new MailCommand());
        botCommandMap.put("почта", new MailCommand());

        //fun
        botCommandMap.put("help", new HelpCommand());
        botCommandMap.put("помощь", new HelpCommand());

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
        // One class serves both ban and mute; the PunishmentType passed in decides which, and the
        // ip variants take the IP-based command class.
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
     * build() returns before login completes, so api is still null right after start() returns; it
     * becomes usable only once onReady runs. A LoginException is printed and not rethrown, so the
     * caller is not told of the failure.
     */
    public void start() {
        System.out.println("[DS] Starting bot API...");
        JDABuilder builder = JDABuilder.createDefault(token);
        // адрес API Discord - настройка ds-api-url, адрес шлюза JDA берет у API
        String apiUrl = BotService.getInstance().getConfig().getOrSet("ds-api-url", Requester.DISCORD_API_PREFIX);
        // Every REST request JDA makes passes through this interceptor, which swaps the API prefix
        // in its URL for apiUrl and sends the rebuilt request on, so REST calls can be pointed at
        // another host without touching JDA.
        builder.setHttpClientBuilder(new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().url().toString().replace(Requester.DISCORD_API_PREFIX, apiUrl)).build())));
        // The GUILD_MEMBERS intent together with MemberCachePolicy.ALL lets JDA deliver member
        // join events and keeps members cached, so getMemberById in setNickname and syncRoles can
        // find them.
        builder.enableIntents(GatewayIntent.GUILD_MEMBERS);
        builder.addEventListeners(this);
        builder.addEventListeners(new ListenerAdapter() {
            @Override
            public void onReady(@NotNull ReadyEvent event) {
                api = event.getJDA();
            }
        });
        builder.setActivity(Activity.playing("play.server.example"));
        builder.setStatus(OnlineStatus.DO_NOT_DISTURB);
        builder.setMemberCachePolicy(MemberCachePolicy.ALL);
        try {
            builder.build();
        } catch (LoginException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        // Messages from this one fixed author ID are dropped before any player lookup is made.
        if (event.getAuthor().getIdLong() == 686592866964865067L) return;

        // Everything below runs in the callback; playerData can arrive null and is checked before
        // use.
        BotService.getInstance().getPlayerDataByNetwork(this, event.getAuthor().getIdLong(), playerData -> {

            String body = event.getMessage().getContentRaw();

            // Bot authors are filtered inside the callback, after the lookup has already been
            // requested.
            if (event.getAuthor().isBot()) {
                return;
            }

            BotMessage botMessage = new BotMessage(event.getMessageIdLong(), event.getAuthor().getIdLong(), event.getChannel().getIdLong(),
                    event.getMessage().isFromGuild(), event.getMessage().getContentRaw(), Collections.emptyList(), null);

            // Guild messages are commands only with a leading slash, while private messages are
            // always treated as commands. Example: "/Ban Steve 1d" loses its first slash, splits
            // into "Ban", "Steve", "1d", looks up key "ban" and passes args ["Steve", "1d"].
            // replaceFirst removes the first slash wherever it is, so a private "a/b" becomes
            // "ab".
            if (body.startsWith("/") || !event.isFromGuild()) {
                body = body.replaceFirst("/", "");
                String[] commandArray = body.split(" ");
                // With only the command word present, copyOfRange from 1 to 1 yields an empty args
                // array rather than null.
                String[] commandArgs = Arrays.copyOfRange(commandArray, 1, commandArray.length);

                BotCommand botCommand = botCommandMap.get(commandArray[0].toLowerCase());

                // Resolves the sender's main linked account and may promote one as a side effect;
                // see checkMain.
                BotPlayer botPlayer = checkMain(botMessage);

                if (playerData != null) {
                    botPlayer.setPlayerData(playerData);
                    botPlayer.setLang(playerData.getLang());
                }
                // The log line shows the linked player's name when one was found and the Discord
                // username otherwise.
                System.out.println("[DS] Получили сообщение от " + (botPlayer == null ? event.getAuthor().getName() : botPlayer.getPlayerData().getName()) + ": " + body);
                if (botCommand != null) {
                    // The typing indicator is queued before dispatch so the user sees activity
                    // while the command runs.
                    event.getChannel().sendTyping().queue();
                    botCommand.dispatchCommand(botMessage, botPlayer, commandArgs, this);
                    // The action is logged only after dispatchCommand returns, only for a linked
                    // sender, and never for LinkCommand; an exception thrown by the command skips
                    // the log.
                    if (botPlayer != null && !(botCommand instanceof LinkCommand)) {
                        BotService.getInstance().logAction(botPlayer.getId(), "proceed DS bot command: " + body);
                    }
                } else {
                    if (event.isFromGuild() && botPlayer != null) {
                    }

                }
            }
        });

    }


    /**
     * When the joining member already has a linked bot player, their nickname in both guilds is
     * set to the linked player's name.
     */
    @Override
    public void onGuildMemberJoin(GuildMemberJoinEvent event) {
        BotPlayer botPlayer = BotService.getInstance().getBotPlayerByNetwork(this, event.getMember().getIdLong());
        if (botPlayer != null) {
            BotService.getInstance().getPlayerDataByNetwork(this, event.getMember().getIdLong(), playerData -> {
                setNickname(event.getMember().getIdLong(), playerData.getName());
            });

        }
    }

    /**
     * Applies the nickname in two guilds looked up by fixed IDs; a guild or member missing from
     * the cache is skipped without notice. The rename is queued, and this method does not handle a
     * failed request.
     */
    public void setNickname(long userId, String nickname) {
        Guild ruGuild = api.getGuildById(907151950422884362L);
        if (ruGuild != null) {
            Member member = ruGuild.getMemberById(userId);
            if (member != null) {
                member.modifyNickname(nickname).queue();
            }
        }
        Guild enGuild = api.getGuildById(310217885203300358L);
        if (enGuild != null) {
            Member member = enGuild.getMemberById(userId);
            if (member != null) {
                member.modifyNickname(nickname).queue();
            }
        }

    }

    /**
     * For each role enum entry whose group is in groups, every role ID of that entry is added to
     * the member, and peerId gets one message per role, whether it was given or not found.
     * Example: groups {"x"} and an entry with group "x" holding two role IDs give two
     * addRoleToMember calls and two messages. Roles are only added here, none removed; a missing
     * guild is reported to peerId, while a missing member is skipped without a message.
     */
    public void syncRoles(long peerId, long userId, Collection<String> groups) {
        Guild ruGuild = api.getGuildById(702060397024378950L);
        if (ruGuild != null) {
            Member member = ruGuild.getMemberById(userId);
            if (member != null) {
                for (RUDiscordRoles discordRole : RUDiscordRoles.values()) {
                    if (groups.contains(discordRole.getGroup())) {
                        for (Long roleId : discordRole.getRoleIds()) {
                            Role role = ruGuild.getRoleById(roleId);
                            if (role != null) {
                                ruGuild.addRoleToMember(member, role).queue();
                                sendMessage(peerId, "Вам выдана роль " + role.getName());
                            } else {
                                sendMessage(peerId, "Роль по ID `" + roleId + "` не найдена, сообщите администрации");
                            }
                        }
                    }
                }
            }
        } else {
            sendMessage(peerId, "Гильдия по ID не найдена, сообщите администрации");
        }
        Guild enGuild = api.getGuildById(310217885203300358L);
        if (enGuild != null) {
            Member member = enGuild.getMemberById(userId);
            if (member != null) {
                for (ENDiscordRoles discordRole : ENDiscordRoles.values()) {
                    if (groups.contains(discordRole.getGroup())) {
                        for (Long roleId : discordRole.getRoleIds()) {
                            Role role = enGuild.getRoleById(roleId);
                            if (role != null) {
                                enGuild.addRoleToMember(member, role).queue();
                                sendMessage(peerId, "You've been assigned role " + role.getName());
                            } else {
                                sendMessage(peerId, "Role with ID `" + roleId + "` was not found, please inform the adminstration.");
                            }
                        }
                    }
                }
            }
        } else {
            sendMessage(peerId, "EN Guild was not found, please contact the adminstration.");
        }

    }

    /**
     * Returns the main linked account, or null when the user has none linked. If no main is set
     * but linked accounts exist, the first in the list is stored as main via setMainBot and
     * returned straight away.
     */
    private BotPlayer checkMain(BotMessage message) {
        BotPlayer botPlayer = BotService.getInstance().getMainBotPlayerByNetwork(this, message.getPlayerId());

        List<BotPlayer> accounts = BotService.getInstance().getAllBotPlayersByNetwork(this, message.getPlayerId());

        if (botPlayer == null && !accounts.isEmpty()) {
            botPlayer = accounts.get(0);
            BotService.getInstance().setMainBot(botPlayer);
            BotPlayer finalBotPlayer = botPlayer;
            // The player and display-name lookups run through AsyncScheduler, so the notice can
            // arrive after the command reply; it asks the user to repeat the command.
            AsyncScheduler.run(() -> {
                PlayerData newMain = BotService.getInstance().getPlayerService().getPlayer(finalBotPlayer.getId());

                String name = BotService.getInstance().getDisplayNameService().getDisplayName(newMain.getId());
                sendMessage(message.getPeerId(), "✅ Мы автоматически установили вам аккаунт " + name + " в качестве основного. Возможно, нужно написать команду снова.");
            });
        }
        return botPlayer;
    }


    @Override
    public void sendMessage(Long to, String text) {
        // Colour codes are stripped first, so the length check below counts only the text that is
        // actually sent.
        text = ChatColor.stripColor(text);
        // to is tried first as a text channel ID, then as a cached private channel ID, and finally
        // as a user ID for openPrivateChannelById.
        TextChannel textChannel = api.getTextChannelById(to);
        if (textChannel != null) {
            System.out.println("[DS] Ответ в чат " + textChannel.getName() + ": " + text);
            // Discord caps a message at 2000 characters; longer text is cut to its first 1999, so
            // a 2500-character reply is sent as 1999 characters.
            if (text.length() > 2000) {
                System.out.println("Текст отправляемый в чат ботом более 2000!");
                text = text.substring(0, 1999);
            }
            textChannel.sendMessage(text).queue();
        } else {
            // Truncated into a separate variable because the lambdas below need an effectively
            // final value.
            String finalText = text.length() > 2000 ? text.substring(0, 1999) : text;
            PrivateChannel privateChannel = api.getPrivateChannelById(to);
            if (privateChannel != null) {
                System.out.println("[DS] Ответ в чат " + privateChannel.getName() + ": " + finalText);
                privateChannel.sendMessage(finalText).queue();
            } else {
                // Both callbacks run on JDA's threads after sendMessage has returned, so the
                // exception thrown on failure never reaches the caller of sendMessage.
                api.openPrivateChannelById(to).queue(send -> {
                    System.out.println("[DS] Ответ в чат " + send.getName() + ": " + finalText);
                    send.sendMessage(finalText).queue();
                }, err -> {
                    System.out.println("Не удаяется отправить сообщение " + finalText + " в чат " + to);
                    throw new NullPointerException("channel == null");
                });

            }
        }
    }

    @Override
    public void sendPhoto(Long to, File photo) {
        TextChannel textChannel = api.getTextChannelById(to);
        if (textChannel != null) {
            System.out.println("[DS] Картинка в чат " + textChannel.getName());
            textChannel.sendFile(photo).queue();
        } else {
            api.openPrivateChannelById(to).queue(send -> {
                System.out.println("[DS] Картинка в чат " + send.getName());
                send.sendFile(photo).queue();
            }, err -> {
                System.out.println("Не удаяется отправить картинку в чат " + to);
                throw new NullPointerException("channel == null");
            });
        }
    }

    @Override
    public void sendSticker(Long to, Integer sticker) {
        System.out.println("[DS] Стикер в чат " + to + ": " + sticker);
        throw new UnsupportedOperationException("В дискорде нет стикеров :с");
    }

    public BotData getBotData() {
        return botData;
    }

    /**
     * Accepts a message only if it mentions no members, has no line break and is at most 256 raw
     * characters; a 300-character single line returns false.
     */
    private boolean isValid(Message msg) {
        if (!msg.getMentionedMembers().isEmpty()) return false;
        if (msg.getContentRaw().contains("\n")) return false;
        return msg.getContentRaw().length() <= 256;
    }

}
