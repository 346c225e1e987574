/*
 * Valentine-event /love command, following the same flow as kiss but on its own channel
 * valentine.love with its own translation keys. The constructor subscribes every proxy to the
 * channel. execute resolves the named player, publishes their id, mails them and confirms to the
 * sender. The target sees the title and message only on the proxy that holds their session, found
 * by id. Both services are constructor-injected, so they are set before the subscription is
 * registered.
 */
package net.drasavel.bungee.command.valentine;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.player.mail.MailService;
import net.drasavel.core.api.DisplayNameService;
import net.drasavel.core.api.Message;
import net.drasavel.core.api.Redis;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.TextComponent;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import ua.lokha.jediswrapper.JedisPubSubListener;

@Profile("event:valentine")
@Component
public class LoveCommand extends BungeeCommand {
	private final MailService mailService;
	private final DisplayNameService displayNameService;

	public LoveCommand(MailService mailService, DisplayNameService displayNameService) {
		super("love", null, "люблю");
		this.mailService = mailService;
		this.displayNameService = displayNameService;
		// Each message is parsed as an int player id; an id with no session on this proxy is
		// ignored.
		Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> {
					int id = Integer.parseInt(message);
					Session session = Session.getSession(id);
					if (session != null) {
						Title title = BungeeCord.getInstance().createTitle();
						title.title(new TextComponent(Message.getTranslation("valentine_love_title", session.getLang())));
						title.subTitle(new TextComponent(Message.getTranslation("valentine_love_subtitle", session.getLang())));
						session.getPlayer().sendTitle(title);
						session.sendTranslation("valentine_love_message");
					}
				},
				"valentine.love");
	}

	@Override
	public Collection<String> tab(CommandEvent event) {
		return event.getGlobalPlayers();
	}

	@Override
	public void execute(CommandEvent event) {
		event.requireSenderPlayer();

		CommandSender sender = event.getSender();
		String[] args = event.getArgs();
		if (args.length == 0) {
			event.getSender().sendMessage("key:command.help.bungee.love");
			return;
		}

		// Refuses to target oneself by exact name equality with the first argument; extra
		// arguments are ignored.
		if (sender.getName().equals(args[0])) {
			event.getSender().sendMessage("key:нельзя_указывать_себя");
			return;
		}

		// Unlike kiss, the callback body runs directly on whatever thread delivers the lookup
		// result; null means the name has no player record.
		event.getPlayerData(args[0], true, playerId -> {
			if (playerId == null) {
				event.getSender().sendMessage("key:error.этого_игрока_никогда_не_было");
				return;
			}
			String name = displayNameService.getDisplayName(playerId.getId());
			Redis.getJedis().publish("valentine.love", String.valueOf(playerId.getId()));
			mailService.send(1946314, playerId.getId(), Message.getTranslation("valentine_mail_love", playerId.getLang()));
			event.getSender().sendMessage(Message.getTranslation("валентинка_отправлена", event.getSenderLang(), "{player}", name));
			// The 500-second cooldown applies only after the mail and publish have been issued.
			event.setNextUseAfter(TimeUnit.SECONDS.toMillis(500));
		});
	}
}
