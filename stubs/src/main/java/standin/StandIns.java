// Starts the stand-ins of the outside servers the plugin talks to (stubs/, standin.*), for a run on this machine,
// written for this project: in one JVM, on the ports the plugin configs of stubs/run name (scripts/run-proxy.sh
// copies those configs), the Mojang accounts from stubs/run/mojang-accounts.properties. SMTP is GreenMail (served);
// what it receives is printed.
package standin;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.file.Paths;

import javax.mail.internet.MimeMessage;

import standin.discord.DiscordApiServer;
import standin.paste.PasteServer;
import standin.telegram.TelegramApiServer;
import standin.vk.VkApiServer;

public final class StandIns {
    /** The Mojang stand-in's accounts of a run: name = skin address */
    public static final String MOJANG_ACCOUNTS = "stubs/run/mojang-accounts.properties";

    private StandIns() {
    }

    public static void main(String[] args) throws Exception {
        VkApiServer.main(new String[]{"28131"});
        TelegramApiServer.main(new String[]{"28132"});
        DiscordApiServer.main(new String[]{"28134"});
        MojangStandIn mojang = new MojangStandIn(28111);
        mojang.addProfiles(Paths.get(MOJANG_ACCOUNTS));
        System.out.println("Mojang stand-in on 127.0.0.1:28111");
        IpGeoBaseStandIn.main(new String[]{"28112"});
        TranslateServer.main(new String[]{"18517"});
        new PasteServer(28141).start();
        System.out.println("Paste stand-in on 127.0.0.1:28141");

        GreenMail smtp = new GreenMail(new ServerSetup(3025, null, ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        System.out.println("SMTP (GreenMail) on 127.0.0.1:3025");
        for (int printed = 0; ; Thread.sleep(500)) {
            MimeMessage[] messages = smtp.getReceivedMessages();
            for (; printed < messages.length; printed++) {
                MimeMessage message = messages[printed];
                System.out.println("[mail to " + GreenMailUtil.getAddressList(message.getAllRecipients()) + "] "
                        + message.getSubject() + ": " + GreenMailUtil.getBody(message).trim());
            }
        }
    }
}
