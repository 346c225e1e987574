/*
 * Handles the mail command: read shows one page of the sender's mail, clear empties it, and send
 * stores a message for another player found by name. Tab completion offers the subcommands first,
 * then names from getGlobalPlayers for send, then a hint to type text. Reading runs in a
 * MailService.getMails callback, and sending runs in the player lookup callback on AsyncScheduler,
 * so replies reach the sender after execute has returned.
 */
package net.drasavel.bungee.service.player.mail;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.chat.ChatService;
import net.drasavel.bungee.util.chatcomponent.ChatComponent;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.DisplayNameService;
import net.drasavel.core.api.Message;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.stereotype.Component;

@ConditionalOnBean(MailService.class)
@Component
public class MailCommand extends BungeeCommand {
    /**
     * Fixed subcommand names, returned as completions for the first argument.
     */
    private final ArrayList<String> arguments = new ArrayList<>();

    @Autowired
    private DisplayNameService displayNameService;
    @Autowired
    private MailService mailService;
    @Autowired
    private ChatService chatService;

    public MailCommand() {
        super("mail", "drasavel.drasavel.command.mail");

        arguments.add("read");
        arguments.add("clear");
        arguments.add("send");
    }

    @Override
    public Collection<String> tab(CommandEvent event) {
        String[] args = event.getArgs();
        if (args.length == 1) {
            return arguments;
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("send")) {
            return event.getGlobalPlayers();
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("send")) {
            return Collections.singleton(Message.getTranslation("подсказка_введите_текст", event.getSenderLang()));
        }

        return null;
    }

    @Override
    public void execute(CommandEvent event) {
        String[] args = event.getArgs();
        CommandSender sender = event.getSender();
        if (args.length == 0) {
            event.getSender().sendMessage("key:описание_команды_mail");
            return;
        }
        // The first argument is lowercased in place so the equals checks below match whatever case
        // was typed.
        args[0] = args[0].toLowerCase();

        if (args[0].equals("clear")) {
            // clear and read act on the sender's own session, so requireSenderPlayer must come
            // before the cast below.
            event.requireSenderPlayer();
            Session session = Session.getSession((ProxiedPlayer)sender);
            mailService.clear(session);
            session.sendTranslation("почта_очистить");
            return;
        }

        if (args[0].equals("read")) {
            event.requireSenderPlayer();
            Session session = Session.getSession((ProxiedPlayer)sender);
            mailService.getMails(session, mails -> {
                if (mails.size() == 0) {
                    session.sendTranslation("почта_пуста");
                    return;
                }
                int maxPage = 10;
                // Pages round up: 25 mails give (24 / 10) + 1 = 3 pages, while 10 mails give
                // exactly 1.
                int pages = (mails.size() - 1) / maxPage + 1;
                int page = event.size() > 1 ? event.parseInt(args[1]) : 1;
                if (page > pages) {
                    event.getSender().sendMessage(Message.getTranslation("mail.максимальная_страница", event.getSenderLang(),
                            "%value%", String.valueOf(pages)));
                    return;
                }

                ChatComponent component = new ChatComponent(Message.getTranslation("mail.страница", session.getLang(),
                        "%current%", String.valueOf(page),
                        "%max%", String.valueOf(pages)
                        ));
                String format = Message.getTranslation("формат_письмо", session.getLang());
                String moder = Message.getTranslation("ответ_модератора", session.getLang());

                // Pages count back from the end of the list. With 25 mails, page 1 starts at 15
                // and shows mails 15 to 24. Page 3 gets start -5, which becomes a limit of 5 from
                // index 0 and shows mails 0 to 4.
                int start = mails.size() - (page * maxPage);
                int limit = maxPage;
                if (start < 0) {
                    limit = maxPage + start;
                    start = 0;
                }
                mails.stream().skip(start).limit(limit).forEach(mail -> {
                    // A sender stored as "admin" is shown with the translated moderator label
                    // instead of a name.
                    String senderMail = mail.getSender().equals("admin") ? moder : mail.getSender();
                    // Every line of the mail body is indented and coloured gray by prefixing each
                    // newline.
                    String textMail = "\n §7" + mail.getText().replace("\n", "\n §7");
                    component.addText(format.replace("%sender%", senderMail).replace("%time%", mail.getTime(session.getLang())).replace("%text%", textMail));
                    chatService.checkTranslate(component, session.getLang(), mail.getText());
                    component.addText("\n");
                });
                component.addText(Message.getTranslation("очистить_почту", session.getLang()));
                component.send(session.getPlayer());
            });
            return;
        }
        if (args[0].equals("send")) {
            // Both a target name and at least one word of text are required.
            event.requireSize(3);

            // Names are compared case-insensitively, so a sender cannot mail themselves under a
            // differently cased name.
            if (sender.getName().toLowerCase().equals(args[1].toLowerCase())) {
                event.getSender().sendMessage("key:нельзя_указывать_себя");
                return;
            }

            event.getPlayerData(args[1], false, playerId -> AsyncScheduler.run(() -> {
                String name = displayNameService.getDisplayName(playerId.getId());
                // All arguments from the third onward form the mail text.
                String text = event.joinArguments(2);
                if (sender.hasPermission("drasavel.libs.mail.color")) {
                    text = text.replace("&","§");
                }

                // Senders that are not players are recorded with sender id 0.
                int idSender = event.getSender() instanceof ProxiedPlayer ? Session.getSession((ProxiedPlayer)sender).getId() : 0;
                mailService.send(idSender, playerId.getId(), text);
                sender.sendMessage(Message.getTranslation("письмо_отправлено", event.getSenderLang(),
                        "{player}", name));
                // The 10-second cooldown is set inside the callback, only after mailService.send
                // has run.
                event.setNextUseAfter(TimeUnit.SECONDS.toMillis(10));
            }));
            return;
        }
        // Any other first argument falls through to the not-found reply.
        event.sendArgumentNotFound();
    }
}
