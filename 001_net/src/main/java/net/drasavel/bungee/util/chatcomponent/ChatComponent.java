/*
 * Collects BungeeCord BaseComponent pieces so one chat line can mix plain text with hover tooltips
 * and click actions. Each addText overload converts legacy §-coded text with
 * TextComponent.fromLegacyText and appends the pieces in order, returning this for chaining. send
 * and toString both read the collected list.
 */
package net.drasavel.bungee.util.chatcomponent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

/**
 * Сообщение из частей текста с действиями при наведении и клике
 */
public class ChatComponent {
    private final List<BaseComponent> components = new ArrayList<>();

    public ChatComponent() {
    }

    public ChatComponent(String text) {
        addText(text);
    }

    /**
     * The stack trace becomes the hover text under the visible message. Tabs become two spaces,
     * carriage returns are removed, and a trace over 2000 characters is cut to its first 2000 plus
     * '...'.
     */
    public static ChatComponent getErrorReport(Throwable throwable, String text) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        String hover = trace.toString().replace("\t", "  ").replace("\r", "");
        return new ChatComponent().addText(text, Hover.show_text, hover.length() > 2000 ? hover.substring(0, 2000) + "..." : hover);
    }

    /**
     * Отправляет сообщение с кнопками принять и отклонить
     */
    public static void sendAcceptReject(CommandSender sender, String text, String acceptCommand, String rejectCommand) {
        // Each command string serves as both the tooltip and the run_command action, so hovering a
        // button shows exactly what clicking it will run.
        new ChatComponent(text + "\n")
                .addText("§a[✔] ", Hover.show_text, acceptCommand, Click.run_command, acceptCommand)
                .addText("§c[✖]", Hover.show_text, rejectCommand, Click.run_command, rejectCommand)
                .send(sender);
    }

    public ChatComponent addText(String text) {
        components.addAll(Arrays.asList(TextComponent.fromLegacyText(text)));
        return this;
    }

    public ChatComponent addText(String text, Hover hover, String hoverText) {
        return add(text, hover, hoverText, null, null);
    }

    public ChatComponent addText(String text, Click click, String clickValue) {
        return add(text, null, null, click, clickValue);
    }

    public ChatComponent addText(String text, Hover hover, String hoverText, Click click, String clickValue) {
        return add(text, hover, hoverText, click, clickValue);
    }

    /**
     * Добавляет текст в начало сообщения
     */
    public ChatComponent addFirstText(String text) {
        // Inserting at index 0 places the new pieces, in their own order, ahead of everything
        // already added.
        components.addAll(0, Arrays.asList(TextComponent.fromLegacyText(text)));
        return this;
    }

    private ChatComponent add(String text, Hover hover, String hoverText, Click click, String clickValue) {
        // Legacy colour codes can split text into several components. Hover and click are set on
        // every piece, so the whole span reacts and not only its first colour run.
        for (BaseComponent component : TextComponent.fromLegacyText(text)) {
            if (hover != null) {
                component.setHoverEvent(new HoverEvent(hover.getAction(), new Text(TextComponent.fromLegacyText(hoverText))));
            }
            if (click != null) {
                component.setClickEvent(new ClickEvent(click.getAction(), clickValue));
            }
            components.add(component);
        }
        return this;
    }

    public BaseComponent[] toComponents() {
        return components.toArray(new BaseComponent[0]);
    }

    public void send(CommandSender sender) {
        sender.sendMessage(toComponents());
    }

    @Override
    public String toString() {
        return TextComponent.toLegacyText(toComponents());
    }
}
