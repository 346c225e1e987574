package net.drasavel.bungee.service.party;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import net.drasavel.bungee.api.Session;
import net.drasavel.bungee.service.connectservers.ConnectServersService;
import net.drasavel.bungee.util.BungeeUtils;
import net.drasavel.bungee.util.MessageUtils;
import net.drasavel.bungee.util.PlayerUtils;
import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.BukkitServerService;
import net.drasavel.core.api.ConfigurableService;
import net.drasavel.core.api.Party;
import net.drasavel.core.api.Redis;
import net.drasavel.core.util.RedisChatMessage;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import redis.clients.jedis.Response;

import ua.lokha.jediswrapper.JedisPipeline;
import ua.lokha.jediswrapper.JedisPubSubListener;

@Service
public class PartyService extends ConfigurableService implements Listener {

    private static final Logger log = Logger.getLogger(PartyService.class.getName());
    @Autowired private final ConnectServersService connectServersService;
    @Autowired private BukkitServerService serverService;

    public PartyService(ConnectServersService connectServersService) {
        this.connectServersService = connectServersService;
    }

    @PostConstruct
    public void onInit() {
        // The message is the party id, which is the leader id published by deleteParty. Every
        // proxy clears the "party" metadata of its own sessions in that party, and a non-numeric
        // message makes parseInt throw.
        Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> {
            int partyId = Integer.parseInt(message);
            Session.getSessions().stream()
                    .filter(session -> session.hasMetadata("party"))
                    .filter(session -> session.getMetadata("party", int.class) == partyId)
                    .forEach(session -> session.removeMetadata("party"));
        }, "party.remove");

        Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> {
            // Десериализуем полученное сообщение
            RedisChatMessage redisMessage = RedisChatMessage.fromJSON(message);

            // Если не произошла десериализация - выходим из обработчика
            if (redisMessage == null) {
                return;
            }

            // Рассылаем сообщение всем игрокам, кому требуется
            MessageUtils.broadcast(redisMessage.getRecipients().stream()
                            .map(Session::getSession)
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList()),
                    redisMessage.getMessageKey(), redisMessage.getReplaced());
        }, "party.messaging");

        // Добавляем подписку на событие отправки игроков на сервер мини-игры
        Redis.getJedis().subscribe((JedisPubSubListener) (channel, message) -> {
            // The message must have the form "<server>:<partyId>". The server is looked up here,
            // and the party is read from Redis on the async task.
            log.info(String.format("Получили запрос на отправку пати на сервер мини-игры: %s", message));

            // Деконструируем строку, которую нам прислали
            final String[] sendInfo = message.split(":");

            // Получаем информацию о сервере, куда нужно отправить пати
            final ServerInfo serverInfo = BungeeCord.getInstance().getServerInfo(sendInfo[0]);

            // Запускаем асинхронную работу
            AsyncScheduler.run(() -> {
                // Пытаемся получить строку JSON, которая описывает пати, если её нет, выходим
                final String partyJSON = Redis.getJedis().get(String.format("party:%s", sendInfo[1]));
                if (partyJSON == null) {
                    return;
                }
                // Пытаемся десериализовать пати
                final Party party = Party.fromJSON(partyJSON);

                // Пробегаемся по участникам
                party.getMembers().stream()
                        // Исключаем лидера
                        .filter(member -> member != party.getLeaderId())
                        // Получаем сессии игроков
                        .map(Session::getSession)
                        // Сносим игроков, которые не онлайн
                        .filter(Objects::nonNull)
                        // Пробегаемся по каждому игроку
                        .forEach(session -> {
                            // Если игрок уже находится на этом сервере, то сначала кидаем его на сервер
                            // авторизации, а потом досылаем на нужный сервер
                            if (Objects.equals(PlayerUtils.getServerInfo(session.getPlayer()), serverInfo)) {
                                // A player already on the target server is routed through the auth
                                // server first, so that the connect really rejoins the target.
                                connectServersService.connect(Arrays.asList(
                                        BungeeCord.getInstance().getServerInfo(serverService.getAuth().getName()),
                                        serverInfo), session);
                            } else {
                                // Подключаем игроков к серверу
                                connectServersService.connect(Collections.singletonList(serverInfo), session);
                            }
                        });
            });
        }, "party.send_players");
    }

    @PreDestroy
    public void onDisable() {
        BungeeUtils.disablePackage(this);
    }

    @Override
    public void afterConfigReload() {

    }

    // Убираем игрока из пати при выходе с сервера
    @EventHandler
    public void on(PlayerDisconnectEvent event) {
        // Если сессия игрока не авторизована, то мы не будем ничего делать
        Session session = Session.getSession(event.getPlayer());
        // Unauthorized sessions leave the party record untouched.
        if (!session.isAuthorized()) {
            return;
        }
        // Проверяем, что у игрока есть метаданные party
        if (session.hasMetadata("party")) {
            // Получаем ID пати
            int memberId = (Integer) session.removeMetadata("party");
            // Запрашиваем получение пати по ID
            this.getParty(memberId, party -> {
                // Если пати загрузить не удалось - пишем предупреждение
                if (party == null) {
                    log.warning(String.format("У игрока %s есть метадата party, но по ней пати загрузить не удалось", session.getName()));
                    return;
                }

                // Убираем игрока из Redis
                AsyncScheduler.run(() -> Redis.getJedis().del(getMemberDomain(session.getId())));

                // Убираем игрока из списка участников пати
                party.getMembers().remove(session.getId());

                // Если игрок был лидером или в пати остался один участник, расформировываем пати
                if (party.getLeaderId() == session.getId() || party.getMembers().size() == 1) {
                    // "Избавляемся" от всех участников данной пати
                    AsyncScheduler.run(() -> {
                        party.getMembers().forEach(member -> Redis.getJedis().del(getMemberDomain(member)));
                    });
                    // Уведомляем всех участников пати, что пати была расформирована
                    this.broadcastDelete(party);
                    // Удаляем пати
                    deleteParty(party);
                }
                else {
                    // Уведомляем всех участников пати, что пати покинул игрок
                    this.broadcastQuit(party, session.getDisplayName());
                    // Обновляем пати
                    updateParty(party);
                }
            });
        }
    }

    /**
     * The party id is always the leader id in add, update and delete. For example, 42 gives
     * "party:42", and getAllParties matches it with "party:*".
     */
    public static String getDomain(int partyId) {
        return String.format("party:%d", partyId);
    }

    /**
     * For example, 42 gives "party-member:42". The hyphen keeps these keys out of the "party:*"
     * pattern.
     */
    public static String getMemberDomain(int memberId) {
        return String.format("party-member:%d", memberId);
    }

    /**
     * The set and the publish go on one pipeline connection and run in that order, so subscribers
     * to "party.add" can already read the stored JSON.
     */
    public void addParty(Party party) {
        AsyncScheduler.run(() -> {
            try (JedisPipeline pipeline = Redis.getJedis().pipelined()) {
                // Получаем домен, в котором будет храниться пати
                final String partyDomain = getDomain(party.getLeaderId());
                // Получаем JSON-представление пати
                final String partyJson = party.asJSON();

                log.info(String.format("Добавляем пати %s с JSON-схемой %s", partyDomain, partyJson));

                // Сохраняем пати в Redis
                pipeline.set(partyDomain, partyJson);
                // Отсылаем событие об добавлении пати
                pipeline.publish("party.add", String.valueOf(party.getLeaderId()));
            }
        });
    }

    /**
     * This overwrites the same key that addParty wrote, then notifies "party.update".
     */
    public void updateParty(Party party) {
        AsyncScheduler.run(() -> {
            try (JedisPipeline pipeline = Redis.getJedis().pipelined()) {
                // Получаем домен, в котором будет храниться пати
                final String partyDomain = getDomain(party.getLeaderId());
                // Получаем JSON-представление пати
                final String partyJson = party.asJSON();

                log.info(String.format("Обновляем пати %s с JSON-схемой %s", partyDomain, partyJson));

                // Сохраняем пати в Redis
                pipeline.set(partyDomain, partyJson);
                // Отсылаем событие об обновлении пати
                pipeline.publish("party.update", String.valueOf(party.getLeaderId()));
            }
        });
    }

    /**
     * The "party.remove" publish is what clears the party metadata on every proxy through the
     * listener in onInit.
     */
    public void deleteParty(Party party) {
        AsyncScheduler.run(() -> {
            try (JedisPipeline pipeline = Redis.getJedis().pipelined()) {
                // Получаем домен, в котором хранится пати
                final String partyDomain = getDomain(party.getLeaderId());

                // Удаляем пати из Redis
                pipeline.del(partyDomain);

                log.info(String.format("Удаляем пати %s", partyDomain));

                // Отсылаем событие об удалении пати
                pipeline.publish("party.remove", String.valueOf(party.getLeaderId()));
            }
        });
    }

    public void getParty(int partyId, Consumer<Party> result) {
        AsyncScheduler.run(() -> {
            try (JedisPipeline pipeline = Redis.getJedis().pipelined()) {
                // Запрашиваем пати по её домену
                final Response<String> response = pipeline.get(getDomain(partyId));
                // Синхронизируемся, чтобы нам дали результат
                pipeline.sync();
                // Получаем JSON
                final String partyJson = response.get();

                log.info(String.format("Получаем пати по ID: %d, JSON: %s", partyId, partyJson));

                // Если строки нет, то возвращаем null
                if (partyJson == null) {
                    result.accept(null);
                }
                else {
                    // Если строка есть, то десериализуем
                    final Party party = Party.fromJSON(partyJson);
                    // Возвращаем результат
                    result.accept(party);
                }
            }
        });
    }

    public void getAllParties(Consumer<List<Party>> result) {
        // Запускаем в отдельном потоке
        AsyncScheduler.run(() -> {
            log.info("Получаем все пати из Redis");

            // All party keys are fetched first, and then their values in one pipelined round trip.
            final Set<String> partyKeys = Redis.getJedis().keys("party:*");
            final List<Party> parties = new ArrayList<>();

            try (JedisPipeline pipeline = Redis.getJedis().pipelined()) {
                // The responses are kept in a set, so the order of the resulting list is not
                // defined.
                Set<Response<String>> responses = new HashSet<>(partyKeys.size());

                partyKeys.forEach(key -> responses.add(pipeline.get(key)));

                pipeline.sync();

                responses.forEach(response -> parties.add(Party.fromJSON(response.get())));
            }

            // The callback runs on the async thread, and it gets an empty list when no party keys
            // exist.
            result.accept(parties);
        });
    }

    public void broadcastDelete(Party party) {
        // The recipient list is a snapshot of the members at this call. Every proxy's
        // "party.messaging" listener delivers it to its own online recipients.
        RedisChatMessage message = new RedisChatMessage(party.getMembers(), "party.disbanded");
        AsyncScheduler.run(() -> Redis.getJedis().publish("party.messaging", message.asJSON()));
    }

    public void broadcastMessage(Party party, String displayName, String playerMessage) {
        // Placeholder arguments come in pairs: the token, then its replacement value.
        RedisChatMessage message = new RedisChatMessage(party.getMembers(), "party.message", "{player}", displayName,
                "{message}", playerMessage);
        AsyncScheduler.run(() -> Redis.getJedis().publish("party.messaging", message.asJSON()));
    }

    public void broadcastQuit(Party party, String displayName) {
        RedisChatMessage message = new RedisChatMessage(party.getMembers(), "party.user_leave",
                "{player}", displayName);
        AsyncScheduler.run(() -> Redis.getJedis().publish("party.messaging", message.asJSON()));
    }

    public void broadcastJoin(Party party, String displayName) {
        RedisChatMessage message = new RedisChatMessage(party.getMembers(), "party.join",
                "{player}", displayName);
        AsyncScheduler.run(() -> Redis.getJedis().publish("party.messaging", message.asJSON()));
    }

}
