/*
 * Lets staff list, reload or disable Spring beans of the plugin's context by bean name. The list
 * subcommand walks every bean definition and shows those whose class is under net.drasavel and
 * carries @Service, tagging the ReloadableService ones. reload and disable resolve the bean named
 * by the second argument, refuse classes outside net.drasavel packages, then act and notify staff
 * through BotController. Tab completion offers the subcommands and, after reload, the names of
 * ReloadableService beans.
 */
package net.drasavel.bungee.command;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import net.drasavel.bungee.BungeeLibsPlugin;
import net.drasavel.bungee.api.BungeeCommand;
import net.drasavel.bungee.api.CommandEvent;
import net.drasavel.bungee.service.utils.bot.BotService;
import net.drasavel.bungee.util.BungeeUtils;
import net.drasavel.core.api.EventProviders;
import net.drasavel.core.api.ReloadableService;
import net.drasavel.core.api.ServiceReloadEvent;
import net.drasavel.core.util.bot.BotController;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;
import org.springframework.stereotype.Service;

@Component
public class BServiceCommand extends BungeeCommand {

    private final BotService botService;

    /**
     * First-argument tab suggestions, returned as they are when the line has one argument.
     */
    private final List<String> args1 = Arrays.asList("reload", "list");

    public BServiceCommand(
            BotService botService
    ) {
        super("bservice", "drasavel.libsbungee.command.bmodule", "bmodule");
        this.botService = botService;
    }

    @Override
    public Collection<String> tab(CommandEvent event) {
        String[] args = event.getArgs();
        if (args.length == 1) {
            return args1;
        } else if (args.length == 2 && args[0].equalsIgnoreCase("reload")) {
            // The second argument after "reload" completes to bean names of type
            // ReloadableService.
            return Lists.newArrayList(BungeeLibsPlugin.getInstance().getContext().getBeanNamesForType(ReloadableService.class));
        }
        return null;
    }

    @Override
    public void execute(CommandEvent event) {
        CommandSender sender = event.getSender();
        String[] args = event.getArgs();

        // With no arguments only the help text is sent.
        if (args.length == 0) {
            String mess = "§e===========[Module]===========\n";
            mess += "§4/bservice reload [module] §7- перезагрузить модуль\n";
            mess += "§4/bservice disable [module] §7- выключить модуль\n";
            mess += "§4/bservice list §7- перезагрузить модуль";

            sender.sendMessage(mess);
            return;
        }

        if (args[0].equalsIgnoreCase("list")) {
            StringBuilder mess = new StringBuilder("§eМодули:\n");
            for (String beanName : BungeeLibsPlugin.getInstance().getContext().getBeanDefinitionNames()) {
                Object bean = BungeeLibsPlugin.getInstance().getContext().getBean(beanName);

                String beanClassName = bean.getClass().getName();
                // Beans whose class name lies outside net.drasavel are skipped.
                if (!beanClassName.startsWith("net.drasavel")) {
                    continue;
                }
                // AnnotationUtils.findAnnotation also finds @Service through meta-annotations and
                // superclasses, so services built on composed stereotypes or subclassing still
                // count.
                if (AnnotationUtils.findAnnotation(bean.getClass(), Service.class) == null) {
                    continue;
                }

                mess.append("§a - ").append(beanName);

                if (bean instanceof ReloadableService) {
                    mess.append(" §e(reloadable)");
                }
                mess.append("\n");
            }
            sender.sendMessage(mess.toString());
            return;
        }

        // reload and disable need the bean name as the second argument.
        event.requireSize(2);

        Object service = null;

        try {
            // An unknown name makes getBean throw a BeansException, which is caught below so
            // service stays null.
            service = BungeeLibsPlugin.getInstance().getContext().getBean(args[1]);
            if (AnnotationUtils.findAnnotation(service.getClass(), Service.class) == null) {
                // A bean without @Service ends the command with no reply.
                return;
            }
            if (!service.getClass().getPackage().getName().startsWith("net.drasavel")) {
                sender.sendMessage(new TextComponent("§cНельзя отключать компоненты, не принадлежащие коду drasavel."));
                return;
            }
        } catch (BeansException e) {
        }

        // For an unknown name, lists bean names containing the argument case-insensitively; for
        // example "chat" would match a bean named "chatService".
        if (service == null) {
            sender.sendMessage("§cМодуль не найден, модули с '" + args[1] + "' в названии: "
                    + Arrays.stream(BungeeLibsPlugin.getInstance().getContext().getBeanDefinitionNames())
                    .filter(name -> StringUtils.containsIgnoreCase(name, args[1]))
                    .collect(Collectors.joining(", "))
                    + "."
            );
            return;
        }

        // The console is reported as "CONSOLE"; any other sender by its session name.
        String who = event.getSender() == BungeeCord.getInstance().getConsole() ? "CONSOLE" : event.getSession().getName();
        // A reload of a bean that is not a ReloadableService falls past both branches to
        // sendArgumentNotFound.
        if (args[0].equalsIgnoreCase("reload") && service instanceof ReloadableService) {
            ReloadableService reloadableService = (ReloadableService) service;
            reloadableService.reload();
            // The ServiceReloadEvent is published only after reload() returns; an exception from
            // reload skips the event and the replies.
            EventProviders.EVENT_PROVIDER.publish(new ServiceReloadEvent(reloadableService));
            sender.sendMessage(new TextComponent("§aМодуль перезагружен."));
            BotController.sendStaffMessage("⚡️", who + " перезагрузил модуль " + args[1], "chat.staff.admins");
            return;
        } else if (args[0].equalsIgnoreCase("disable")) {
            // disable skips the ReloadableService check and hands the bean to
            // BungeeUtils.disablePackage.
            BungeeUtils.disablePackage(service);
            sender.sendMessage(new TextComponent("§aМодуль выключен."));
            BotController.sendStaffMessage("⚡️", who + " выключил модуль " + args[1], "chat.staff.admins");
            return;
        }

        event.sendArgumentNotFound();
    }
}
