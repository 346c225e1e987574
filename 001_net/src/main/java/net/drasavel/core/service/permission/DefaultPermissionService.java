/*
 * Keeps an in-memory model of permissions, permission groups and per-player grants, backed by SQL
 * tables, and answers and edits it for the rest of the server. reload runs after Spring
 * construction: it clears the player cache and rebuilds the permission list and group set from the
 * database. Players are loaded lazily into a Caffeine cache by a loader that is given this
 * service. Most successful player-level edits follow the same steps: update the cached player
 * object, write the matching table, recompute effective permissions, publish a local event and
 * send a Redis message. Group-level edits write the table and then drop every cached player, so
 * each one is rebuilt on its next access.
 */
package net.drasavel.core.service.permission;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import net.drasavel.core.api.AsyncScheduler;
import net.drasavel.core.api.EventProviders;
import net.drasavel.core.api.PermissionGroup;
import net.drasavel.core.api.PermissionGroupChangeEvent;
import net.drasavel.core.api.PermissionGroupNotFoundException;
import net.drasavel.core.api.PermissionPlayerChangeEvent;
import net.drasavel.core.api.PermissionService;
import net.drasavel.core.api.PlayerNotFoundException;
import net.drasavel.core.api.PlayerService;
import net.drasavel.core.api.Redis;
import net.drasavel.core.api.ReloadableService;
import net.drasavel.core.api.SQL;
import net.drasavel.core.api.ServerUtils;
import net.drasavel.core.api.ServiceReloadEvent;

import org.jetbrains.annotations.Nullable;
import org.jooq.Record;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Управляет правами игроков и группами прав.
 */
@Service
public class DefaultPermissionService implements ReloadableService, PermissionService {
    private static final Logger log = Logger.getLogger(DefaultPermissionService.class.getName());
    /**
     * Set by reload, so getInstance returns null until the first reload has run. A later reload on
     * another instance replaces it.
     */
    private static DefaultPermissionService instance;
    /**
     * Маркер отсутствующего игрока в кэше.
     */
    public static final CachedPermissionPlayer ABSENT = new CachedPermissionPlayer(-1);

    /**
     * Injected by Spring and only exposed through getPlayerService in this class.
     */
    @Autowired
    private PlayerService playerService;
    /**
     * Все возможные пермишшены в системе.
     */
    private final List<Permission> permissions = new LinkedList<>();
    /**
     * Все возможные группы в системе.
     */
    private final SortedSet<CachedPermissionGroup> groups = new TreeSet<>();
    /**
     * Кэш игроков с пермишшенами.
     */
    private final LoadingCache<Integer, CachedPermissionPlayer> cache = Caffeine.newBuilder()
            .maximumSize(1_000)
            .expireAfterWrite(5, TimeUnit.MINUTES)
            .build(new PermissionServiceCacheLoader(this));

    /**
     * Runs once after injection and again on every explicit reload. The cache is invalidated
     * before loadDB because cached players hold references to group and permission objects that
     * loadDB throws away when it clears and refills the collections. If no default group exists,
     * loadDB throws and the collections stay partly filled.
     */
    @Override
    @PostConstruct
    public void reload() {
        // Assigned before loading, so getInstance already returns this object while loadDB runs,
        // and also if it throws.
        instance = this;
        cache.invalidateAll();
        loadDB();
    }

    /**
     * Загружает пермишшены и группы прав из БД.
     */
    private void loadDB() {
        // Загрузка всех возможных пермишшенов.
        permissions.clear();
        // A row that fails to convert is logged and skipped instead of aborting the reload. A
        // group that later refers to that id then fails the requireNonNull check further down.
        for (Record record : SQL.getJooq().fetch("SELECT `id`, `name` FROM `permissions`")) {
            try {
                permissions.add(new Permission(record.get("name", String.class), record.get("id", Integer.class)));
            } catch (Exception e) {
                log.severe("Ошибка создания права " + record);
                e.printStackTrace();
            }
        }

        // Загрузка всех возможных групп.
        groups.clear();
        // Groups are read before inheritances and group permissions, because those two steps
        // resolve ids through getGroupById on this set.
        SQL.getJooq().fetch("SELECT `id`, `name`, `is_default`, `priority` FROM `permission_groups`")
                .forEach(record -> groups.add(new CachedPermissionGroup(
                        record.get("id", Integer.TYPE), record.get("name", String.class),
                        record.get("is_default", Boolean.TYPE), record.get("priority", Integer.TYPE)
                )));

        // At least one group flagged default is required, because reinitPermissionPlayer gives
        // every player all default groups.
        if (groups.stream().noneMatch(CachedPermissionGroup::isDefault))
            throw new IllegalStateException("Нету не одной дефолтной группы прав.");

        // Добавление детям группам их родителей. Зависят от groups.
        SQL.getJooq().fetch("SELECT `group_id`, GROUP_CONCAT(group_inheritance_id) AS `inheritances` FROM `permission_group_inheritances` GROUP BY `group_id`")
                .forEach(record -> {
                    // Each row holds one group and a comma-joined list of parent ids built by
                    // GROUP_CONCAT. For example, group 5 with "2,3" gets parents 2 and 3.
                    Integer groupId = record.get("group_id", Integer.TYPE);
                    CachedPermissionGroup group = getGroupById(groupId);
                    // An id with no matching group aborts the whole reload with a
                    // NullPointerException that names the id.
                    Objects.requireNonNull(group, "group with id " + groupId);
                    Arrays.stream(record.get("inheritances", String.class).split(","))
                            .map(Integer::parseInt)
                            .forEach(inheritanceId -> {
                                CachedPermissionGroup inheritance = getGroupById(inheritanceId);
                                Objects.requireNonNull(inheritance, "inheritance group with id " + inheritanceId);
                                group.getInheritances().add(inheritance);
                            });
                });

        // Добавление пермишнов группам. Зависят от groups.
        SQL.getJooq().fetch("SELECT `group_id`, `permission_id`, `is_accept` FROM `permission_group_permissions`")
                .forEach(record -> {
                    Integer groupId = record.get("group_id", Integer.TYPE);
                    CachedPermissionGroup group = getGroupById(groupId);
                    Objects.requireNonNull(group, "group with id " + groupId);
                    Integer permissionId = record.get("permission_id", Integer.TYPE);
                    Permission permission = getPermissionById(permissionId);
                    Objects.requireNonNull(permission, "permission with id " + permissionId);
                    // The flag becomes the map value: true grants and false denies. If a group and
                    // permission pair appears twice, the last row wins.
                    group.getPermissions().put(permission, record.get("is_accept", Boolean.TYPE));
                });
    }

    /**
     * Получает группу прав по ее id.
     *
     * @param groupId id группы.
     * @return группа либо {@code null} если такой группы не существует.
     */
    @Nullable
    public CachedPermissionGroup getGroupById(int groupId) {
        // Linear scan over the sorted set, so the cost grows with the number of groups.
        for (CachedPermissionGroup group : groups)
            if (group.getId() == groupId)
                return group;
        return null;
    }

    /**
     * Получает группу прав по названию.
     *
     * @param groupName название группы.
     * @return группа либо {@code null} если такой группы не существует.
     */
    public CachedPermissionGroup getGroupByName(String groupName) {
        // Exact, case-sensitive match on the stored name. A null argument returns null rather than
        // throwing, because equals is called on the stored name.
        for (CachedPermissionGroup group : groups)
            if (group.getName().equals(groupName))
                return group;
        return null;
    }

    /**
     * Получает группу прав по названию.
     *
     * @param groupName название группы.
     * @return группа.
     * @throws PermissionGroupNotFoundException если группа не найдена.
     */
    public CachedPermissionGroup getGroupByNameOrThrow(String groupName) throws PermissionGroupNotFoundException {
        CachedPermissionGroup group = getGroupByName(groupName);
        if (group == null) throw new PermissionGroupNotFoundException(groupName);
        return group;
    }

    /**
     * Получает данные пермишшена по id.
     *
     * @param permissionId id пермишшена.
     * @return данные пермишшена либо {@code null} если такой пермишшен не существует.
     */
    @Nullable
    public Permission getPermissionById(int permissionId) {
        // Linear scan of the list; ids are compared as ints.
        for (Permission permission : permissions)
            if (permission.getId() == permissionId)
                return permission;
        return null;
    }

    /**
     * Получает данные пермишшена по названию.
     *
     * @param permissionName название пермишшена.
     * @return данные пермишшена либо {@code null} если такой пермишшен не существует.
     */
    @Nullable
    public Permission getPermissionByName(String permissionName) {
        // Exact, case-sensitive name match over the whole list.
        for (Permission permission : permissions)
            if (permission.getName().equals(permissionName))
                return permission;
        return null;
    }

    /**
     * Получает информацию об игроке по его id.
     *
     * @param playerId id игрока.
     * @return данные игрока либо {@code null} если игрока нет.
     */
    public CachedPermissionPlayer getPlayerById(int playerId) {
        // cache.get loads a missing player through the cache loader. If the value is the ABSENT
        // marker it becomes null; a sentinel is needed because Caffeine does not store null
        // values, so absence could not be cached otherwise.
        return transformAbsent(cache.get(playerId));
    }

    /**
     * Получает информацию об игроке по его id.
     *
     * @param playerId id игрока.
     * @return данные игрока.
     * @throws PlayerNotFoundException если игрок не найден.
     */
    public CachedPermissionPlayer getPlayerByIdOrThrow(int playerId) throws PlayerNotFoundException {
        CachedPermissionPlayer player = getPlayerById(playerId);
        // The player id is passed to the exception as text.
        if (player == null) throw new PlayerNotFoundException(String.valueOf(playerId));
        return player;
    }

    /**
     * Переинициализировать данные о пермишшенах игрока в объекте.
     *
     * @param player объект игрока.
     * @param groups группы прав игрока.
     * @param permissions исключения с пермишшенами игрока.
     */
    public void reinitPermissionPlayer(CachedPermissionPlayer player, List<CachedPermissionGroup> groups, Map<Permission, Boolean> permissions) {
        // Clears both the player's own overrides and its group list, so the call replaces earlier
        // state rather than merging with it.
        player.getPermissions().clear();
        player.getGroups().clear();
        // Сразу добавляем дефолтные группы.
        this.groups.stream()
                .filter(CachedPermissionGroup::isDefault)
                .forEach(player.getGroups()::add);
        // Explicit groups follow the default groups, so a caller cannot leave the defaults out.
        player.getGroups().addAll(groups);
        // Наложение исключений поверх групп.
        player.getPermissions().putAll(permissions);
        // Must run last, once groups and overrides are in place, because the effective list is
        // derived from both.
        recalculatePermissions(player);
    }

    /**
     * Пересчитать результирующие пермишшены игрока (с учётом текущего сервера). Пересчет нужно запускать каждый раз, когда
     * происходит какое-то изменение либо в группе, либо в данных игрока.
     *
     * @param player объект игрока.
     */
    public void recalculatePermissions(CachedPermissionPlayer player) {
        // A null key is dropped so that it never reaches the effective list.
        player.getPermissions().remove(null); // Убираем пермишшен с ключом null.
        player.getCalculatedPermissions().clear();
        // The player's own cache is cleared together with the effective list, so no lookup result
        // from before the change survives.
        player.getCache().clear();
        // Сначала пермишшены наследуемых групп и самих групп, затем поверх них исключения игрока.
        LinkedHashMap<Permission, Boolean> calculate = new LinkedHashMap<>(100, 0.75f, true);
        player.getGroups().forEach(group -> {
            // Only direct parents are merged; a parent's own parents are not followed. For the
            // same permission, groups later in the player's group order override earlier ones.
            group.getInheritances().forEach(inheritance -> calculate.putAll(inheritance.getPermissions()));
            calculate.putAll(group.getPermissions());
        });
        // Player overrides go in last, so they beat anything that came from groups.
        calculate.putAll(player.getPermissions());
        calculate.remove(null);

        // Записываем новые значения в calculated permissions, учитывая проверку на наличие такого сервера.
        calculate.entrySet().forEach(entry -> {
            // Entries bound to another server are skipped, while denials are kept. addFirst
            // reverses the map order, so the most recently written entry ends up at the head of
            // the effective list.
            if (hasThisServer(entry.getKey()))
                player.getCalculatedPermissions().addFirst(entry);
        });
    }

    /**
     * Проверяет, разрешено ли текущему экземпляру иметь переданный пермишшен.
     *
     * @param permission проверяемый пермишшен.
     * @return {@code true} если разрешен, либо {@code false} если запрещен.
     */
    private boolean hasThisServer(Permission permission) {
        // A permission with no server name applies everywhere. Otherwise the name must equal the
        // current server's name, and an IllegalStateException during the check counts as no match.
        String serverName = permission.getServerName();
        if (serverName == null) return true;
        try {
            return ServerUtils.CURRENT_SERVER_NAME.equals(serverName);
        } catch (IllegalStateException ignored) {
        }
        return false;
    }

    @Override
    public boolean hasPermission(int playerId, String permission) throws PlayerNotFoundException {
        // Throws PlayerNotFoundException when the player cannot be loaded; otherwise the check is
        // delegated to the cached player.
        CachedPermissionPlayer player = getPlayerByIdOrThrow(playerId);
        return player.hasPermission(permission);
    }

    @Override
    public Set<PermissionGroup> getGroups(int playerId) throws PlayerNotFoundException {
        CachedPermissionPlayer player = getPlayerByIdOrThrow(playerId);
        // Builds fresh DTOs, so callers cannot change the cached groups through the result.
        return player.getGroups().stream().map(this::groupToDto).collect(Collectors.toSet());
    }

    /**
     * Возвращает минимальный объект группы прав.
     *
     * @param group объект группы прав.
     * @return объект группы.
     */
    public PermissionGroup groupToDto(CachedPermissionGroup group) {
        // Copies only the id, name, default flag and priority; inheritances and permissions are
        // left out.
        return new PermissionGroup(group.getId(), group.getName(), group.isDefault(), group.getPriority());
    }

    @Override
    public Set<String> getGroupsNames(int playerId) throws PlayerNotFoundException {
        CachedPermissionPlayer player = getPlayerByIdOrThrow(playerId);
        return player.getGroups().stream().map(CachedPermissionGroup::getName).collect(Collectors.toSet());
    }

    @Override
    public List<PermissionGroup> getAllGroups() {
        // The order follows the sorted group set.
        return groups.stream().map(this::groupToDto).collect(Collectors.toList());
    }

    @Override
    public List<PermissionGroup> getInheritanceGroups(String groupName) throws PermissionGroupNotFoundException {
        CachedPermissionGroup group = getGroupByNameOrThrow(groupName);
        // Lists only direct parents, not their ancestors.
        return group.getInheritances().stream().map(this::groupToDto).collect(Collectors.toList());
    }

    @Override
    public boolean addGroup(int playerId, String groupName) throws PlayerNotFoundException, PermissionGroupNotFoundException {
        // A null expiry is written to expires_on unchanged, and addTimeToGroup leaves such rows as
        // they are.
        return addGroup(playerId, groupName, (LocalDateTime) null);
    }

    @Override
    public boolean addGroup(int playerId, String groupName, LocalDateTime doneTime) throws PlayerNotFoundException, PermissionGroupNotFoundException {
        CachedPermissionPlayer player = getPlayerByIdOrThrow(playerId);
        CachedPermissionGroup group = getGroupByNameOrThrow(groupName);

        // The in-memory add doubles as the duplicate check: if the player already has the group,
        // nothing is written and false is returned. The set is updated before the INSERT runs.
        if (!player.getGroups().add(group)) return false;

        SQL.getJooq().execute("INSERT INTO `player_permission_groups`(`player_id`, `group_id`, `expires_on`) VALUES (?,?,?)",
                playerId, group.getId(), doneTime);

        // After the write: recompute effective permissions, notify listeners in this process, then
        // broadcast over Redis asynchronously.
        recalculatePermissions(player);
        EventProviders.EVENT_PROVIDER.publish(new PermissionPlayerChangeEvent(player.getPlayerId()));
        notifyPlayerPermissionUpdate(playerId);
        return true;
    }

    @Override
    public boolean addGroup(int playerId, String groupName, ChronoUnit type, long count) throws PlayerNotFoundException, PermissionGroupNotFoundException {
        // Example with DAYS and 30: a player without the group gets it with an expiry 30 days from
        // now, while a player who has it gets 30 days added to the stored expiry.
        CachedPermissionPlayer player = getPlayerByIdOrThrow(playerId);
        CachedPermissionGroup group = getGroupByNameOrThrow(groupName);
        if (player.getGroups().contains(group)) {
            // The extension runs asynchronously and only changes the database row. The cached
            // player, events and Redis message are left untouched, and true is returned before the
            // update has happened.
            addTimeToGroup(player, group, type, count);
            return true;
        }
        addGroup(playerId, groupName, LocalDateTime.now().plus(count, type));
        return true;
    }

    /**
     * Добавляет указанное время в формате {@link ChronoUnit} к текущему сроку полномочий группы.
     *
     * @param player данные игрока.
     * @param group данные группы. Игрок должен иметь эту группу.
     * @param unitType объект {@link ChronoUnit}.
     * @param unit количество единиц.
     */
    public void addTimeToGroup(CachedPermissionPlayer player, CachedPermissionGroup group, ChronoUnit unitType, long unit) {
        // Runs off the calling thread and reads the current expiry from the database, not from the
        // cache. A missing row, such as for a default group held only in memory, or a null expiry
        // ends the task with no change.
        AsyncScheduler.run(() -> {
            Record record = SQL.getJooq().fetchOne("SELECT `expires_on` FROM `player_permission_groups` WHERE `player_id`=? AND `group_id`=?",
                    player.getPlayerId(), group.getId());
            if (record == null) return;
            LocalDateTime oldExpiresOn = record.get("expires_on", LocalDateTime.class);
            if (oldExpiresOn == null) return;
            // Example: a stored expiry plus 2 HOURS moves it two hours later; a negative count
            // shortens it.
            LocalDateTime newExpiresOn = oldExpiresOn.plus(unit, unitType);

            SQL.getJooq().execute("UPDATE `player_permission_groups` SET `expires_on`=? WHERE `player_id`=? AND `group_id`=?",
                    newExpiresOn, player.getPlayerId(), group.getId());
        });
    }

    @Override
    public boolean removeGroup(int playerId, String groupName) throws PlayerNotFoundException, PermissionGroupNotFoundException {
        CachedPermissionPlayer player = getPlayerByIdOrThrow(playerId);
        // Unlike addGroup, an unknown group name returns false here instead of throwing.
        CachedPermissionGroup group = getGroupByName(groupName);
        if (group == null) return false;
        // Default groups are always given by reinitPermissionPlayer, so they cannot be removed per
        // player.
        if (group.isDefault()) return false;
        if (!player.getGroups().remove(group)) return false;

        SQL.getJooq().execute("DELETE FROM `player_permission_groups` WHERE `player_id`=? AND `group_id`=?",
                playerId, group.getId());

        recalculatePermissions(player);
        EventProviders.EVENT_PROVIDER.publish(new PermissionPlayerChangeEvent(player.getPlayerId()));
        notifyPlayerPermissionUpdate(playerId);
        return true;
    }

    @Override
    public boolean setPermission(int playerId, String permission, boolean allow) throws PlayerNotFoundException {
        return setPermission(playerId, permission, allow, null);
    }

    @Override
    public boolean setPermission(int playerId, String permissionString, boolean allow, LocalDateTime doneTime) throws PlayerNotFoundException {
        CachedPermissionPlayer player = getPlayerByIdOrThrow(playerId);
        // An unknown permission name is first created in the permissions table, so the player row
        // has an id to refer to.
        Permission permission = getOrCreatePermission(permissionString);

        // put both stores the new value and returns the old one. An equal old value means nothing
        // changed, so there is no database write.
        Boolean previously = player.getPermissions().put(permission, allow);
        if (previously != null && previously == allow) return false;

        // The existing row is deleted before the insert, which keeps one row per player and
        // permission.
        if (previously != null)
            SQL.getJooq().execute("DELETE FROM `player_permissions` WHERE `player_id`=? AND `permission_id`=?",
                    playerId, permission.getId());

        // doneTime may be null and is written to expires_on unchanged.
        SQL.getJooq().execute("INSERT INTO `player_permissions`(`player_id`, `permission_id`, `is_accept`, `expires_on`) VALUES (?,?,?,?)",
                playerId, permission.getId(), allow, doneTime);

        recalculatePermissions(player);
        EventProviders.EVENT_PROVIDER.publish(new PermissionPlayerChangeEvent(player.getPlayerId()));
        notifyPlayerPermissionUpdate(playerId);
        return true;
    }

    /**
     * Получает либо создает пермишшен по его тексту. Все изменения по бд сохраняет.
     *
     * @param permissionString текст пермишшена.
     * @return объект пермишшена.
     */
    private Permission getOrCreatePermission(String permissionString) {
        // The in-memory list is checked first; a match needs no database access.
        for (Permission permission : permissions)
            if (permission.getName().equals(permissionString))
                return permission;
        // Старый не найден, нужно создать новый. Кроме того, даже если его и нашли в базе, мы о нем все равно не знали.
        // Значит, нужно сохранить в базе новый пермишшен и получить его id.
        SQL.getJooq().execute("INSERT IGNORE INTO `permissions`(`name`, `description`) VALUES (?, '')", permissionString);
        // INSERT IGNORE leaves an existing row alone, so this SELECT returns the id both for a
        // name just inserted and for one already in the table but missing from the list.
        Integer id = SQL.getJooq().fetchOne("SELECT `id` FROM `permissions` WHERE `name`=? LIMIT 1", permissionString).get("id", Integer.TYPE);
        Permission permission = new Permission(permissionString, id);
        // Appending keeps later lookups in memory. getKnownPermissions sees the addition because
        // it returns a view over this list.
        permissions.add(permission);
        return permission;
    }

    @Override
    public boolean removePermission(int playerId, String permissionString) throws PlayerNotFoundException {
        CachedPermissionPlayer player = getPlayerByIdOrThrow(playerId);
        // Removal also goes through getOrCreatePermission, so an unknown name gets a permissions
        // row before false is returned.
        Permission permission = getOrCreatePermission(permissionString);

        Boolean previously = player.getPermissions().remove(permission);
        if (previously == null) return false;

        SQL.getJooq().execute("DELETE FROM `player_permissions` WHERE `player_id`=? AND `permission_id`=?",
                playerId, permission.getId());

        recalculatePermissions(player);
        EventProviders.EVENT_PROVIDER.publish(new PermissionPlayerChangeEvent(player.getPlayerId()));
        notifyPlayerPermissionUpdate(playerId);
        return true;
    }

    @Override
    public List<Integer> getPlayerIds(String groupName) throws PermissionGroupNotFoundException {
        CachedPermissionGroup group = getGroupByNameOrThrow(groupName);
        // Reads straight from the database, so only players with an explicit row are counted;
        // default groups given in memory are not included.
        return SQL.getJooq().fetch("select player_id from player_permission_groups where group_id = ?", group.getId())
                .map(record -> record.get("player_id", int.class));
    }

    @Override
    public List<String> getKnownPermissions() {
        // Lists.transform returns a lazy view, so names are mapped on each access and later
        // additions to the list show up. The wrapper blocks changes made through the result.
        return Collections.unmodifiableList(Lists.transform(permissions, Permission::getName));
    }

    @Override
    public Map<String, Boolean> getPermissions(int playerId) throws PlayerNotFoundException {
        CachedPermissionPlayer player = getPlayerByIdOrThrow(playerId);
        // Covers only the player's own overrides, not group grants or the effective list, and
        // keeps the override map's iteration order.
        HashMap<String, Boolean> result = Maps.newLinkedHashMapWithExpectedSize(player.getPermissions().size());
        for (Map.Entry<Permission, Boolean> entry : player.getPermissions().entrySet())
            result.put(entry.getKey().getName(), entry.getValue());
        return result;
    }

    @Override
    public Map<String, Boolean> getPermissions(String groupName) throws PermissionGroupNotFoundException {
        CachedPermissionGroup group = getGroupByNameOrThrow(groupName);
        // Only the group's own entries; permissions from parent groups are not merged in.
        HashMap<String, Boolean> result = Maps.newLinkedHashMapWithExpectedSize(group.getPermissions().size());
        for (Map.Entry<Permission, Boolean> entry : group.getPermissions().entrySet())
            result.put(entry.getKey().getName(), entry.getValue());
        return result;
    }

    @Override
    public boolean createGroup(String groupName, boolean isDefault) {
        // An existing name returns false before any write. New groups get priority 0.
        if (getGroupByName(groupName) != null) return false;

        SQL.getJooq().execute("INSERT INTO `permission_groups`(`name`, `is_default`, `priority`) VALUES (?,?,0)",
                groupName, isDefault);
        // A full reload picks up the new row and its generated id and drops every cached player;
        // the ServiceReloadEvent lets other listeners react.
        reload();
        EventProviders.EVENT_PROVIDER.publish(new ServiceReloadEvent(this));
        return true;
    }

    @Override
    public boolean removeGroup(String groupName) {
        CachedPermissionGroup group = getGroupByName(groupName);
        if (group == null) return false;
        // Only the permission_groups row is deleted here; the reload then rebuilds the model from
        // whatever the tables now hold.
        SQL.getJooq().execute("DELETE FROM `permission_groups` WHERE `id`=?", group.getId());
        reload();
        EventProviders.EVENT_PROVIDER.publish(new ServiceReloadEvent(this));
        return true;
    }

    @Override
    public PermissionGroup getGroup(String groupName) {
        CachedPermissionGroup group = getGroupByName(groupName);
        // Returns null instead of throwing when the name is unknown.
        return group == null ? null : groupToDto(group);
    }

    @Override
    public boolean setPriority(String groupName, int priority) throws PermissionGroupNotFoundException {
        CachedPermissionGroup group = getGroupByNameOrThrow(groupName);
        // An unchanged priority returns false without a write.
        if (group.getPriority() == priority) return false;
        SQL.getJooq().execute("UPDATE `permission_groups` SET `priority`=? WHERE `id`=?", priority, group.getId());
        // Writes the new value, then drops the cached players through onChangeGroup.
        onChangeGroup(group);
        return true;
    }

    /**
     * Выполняет действия при каких либо изменениях пермишшенов. Сбрасывает кеш, делает рассылку, что
     * пермишшены изменились.
     *
     * @param group группа пермишшенов, которая изменилась.
     */
    private void onChangeGroup(CachedPermissionGroup group) {
        // Every cached player is dropped because any of them may hold this group directly, as a
        // default or through inheritance; each is rebuilt from the database on its next access.
        // Group changes send no Redis message.
        cache.invalidateAll();
        EventProviders.EVENT_PROVIDER.publish(new PermissionGroupChangeEvent(group.getName()));
    }

    /**
     * Уведомляет всех, что пермишшены игрока изменились. И причина в нем.
     *
     * @param playerId id игрока.
     */
    private void notifyPlayerPermissionUpdate(int playerId) {
        AsyncScheduler.run(() -> {
           // Published on the permission.update channel as the current server's name, a colon and
           // the player id, for example the server name followed by ":42" for player 42.
           Redis.getJedis().publish("permission.update", String.format("%s:%d", ServerUtils.CURRENT_SERVER_NAME, playerId));
        });
    }

    @Override
    public boolean addInheritanceGroup(String groupName, String inheritanceGroupName) throws PermissionGroupNotFoundException {
        CachedPermissionGroup group = getGroupByNameOrThrow(groupName);
        CachedPermissionGroup inheritance = getGroupByNameOrThrow(inheritanceGroupName);
        // The add result is the duplicate check, so an already existing parent returns false with
        // no write. recalculatePermissions uses parents one level deep.
        if (!group.getInheritances().add(inheritance)) return false;
        SQL.getJooq().execute("INSERT INTO `permission_group_inheritances`(`group_id`, `group_inheritance_id`) VALUES (?,?)",
                group.getId(), inheritance.getId());
        onChangeGroup(group);
        return true;
    }

    @Override
    public boolean removeInheritanceGroup(String groupName, String inheritanceGroupName) throws PermissionGroupNotFoundException {
        CachedPermissionGroup group = getGroupByNameOrThrow(groupName);
        CachedPermissionGroup inheritance = getGroupByName(inheritanceGroupName);
        // An unknown parent name returns false, while an unknown child group still throws.
        if (inheritance == null) return false;
        if (!group.getInheritances().remove(inheritance)) return false;
        SQL.getJooq().execute("DELETE FROM `permission_group_inheritances` WHERE `group_id`=? AND `group_inheritance_id`=?",
                group.getId(), inheritance.getId());
        onChangeGroup(group);
        return true;
    }

    @Override
    public boolean setPermissions(String groupName, Map<String, Boolean> permissionsStrings) throws PermissionGroupNotFoundException {
        CachedPermissionGroup group = getGroupByNameOrThrow(groupName);
        // Every key is resolved through getOrCreatePermission, so unknown names are created in the
        // permissions table even if the comparison below finds nothing to change.
        Map<Permission, Boolean> permissions = Maps.newLinkedHashMapWithExpectedSize(permissionsStrings.size());
        for (Map.Entry<String, Boolean> entry : permissionsStrings.entrySet()) {
            Permission permission = getOrCreatePermission(entry.getKey());
            permissions.put(permission, entry.getValue());
        }
        // Map equality ignores order, so the same grants listed in another order count as no
        // change.
        if (permissions.equals(group.getPermissions())) return false;

        group.getPermissions().clear();
        group.getPermissions().putAll(permissions);

        // Delete-all followed by a bulk insert replaces the stored set. Example: group 3 with
        // permission 7 true and permission 9 false builds VALUES (3,7,true),(3,9,false). An empty
        // map only deletes, because an empty VALUES list could not be executed.
        SQL.getJooq().execute("DELETE FROM `permission_group_permissions` WHERE `group_id`=?", group.getId());
        if (!group.getPermissions().isEmpty())
            SQL.getJooq().execute("INSERT INTO `permission_group_permissions`(`group_id`, `permission_id`, `is_accept`) VALUES " +
                    group.getPermissions().entrySet().stream()
                            .map(entry -> "(" + group.getId() + "," + entry.getKey().getId() + "," + entry.getValue() + ")")
                            .collect(Collectors.joining(",")));

        onChangeGroup(group);
        return true;
    }

    @Override
    public boolean setPermission(String groupName, String permissionString, boolean allow) throws PermissionGroupNotFoundException {
        CachedPermissionGroup group = getGroupByNameOrThrow(groupName);
        Permission permission = getOrCreatePermission(permissionString);

        // Same put-then-compare pattern as the player variant: an identical value returns false
        // with no write, and an old row is deleted before the new one is inserted.
        Boolean previously = group.getPermissions().put(permission, allow);
        if (previously != null && previously == allow) return false;

        if (previously != null)
            SQL.getJooq().execute("DELETE FROM `permission_group_permissions` WHERE `group_id`=? AND `permission_id`=?",
                    group.getId(), permission.getId());

        SQL.getJooq().execute("INSERT INTO `permission_group_permissions`(`group_id`, `permission_id`, `is_accept`) VALUES (?,?,?)",
                group.getId(), permission.getId(), allow);

        onChangeGroup(group);
        return true;
    }

    @Override
    public boolean removePermission(String groupName, String permissionString) throws PermissionGroupNotFoundException {
        CachedPermissionGroup group = getGroupByNameOrThrow(groupName);
        Permission permission = getOrCreatePermission(permissionString);

        // As in the player variant, an unknown name is still created in permissions before false
        // is returned.
        Boolean previously = group.getPermissions().remove(permission);
        if (previously == null) return false;

        SQL.getJooq().execute("DELETE FROM `permission_group_permissions` WHERE `group_id`=? AND `permission_id`=?",
                group.getId(), permission.getId());

        onChangeGroup(group);
        return true;
    }

    @Override
    public void preloadCache(Collection<Integer> playerIds) {
        // Caffeine loads every missing id through the cache loader; the returned map is discarded
        // because only filling the cache matters.
        cache.getAll(playerIds);
    }

    @Override
    public void removeCache(int playerId) {
        // Dropping the entry makes the next lookup reload the player from the database.
        cache.invalidate(playerId);
    }

    /**
     * Заменяет в случае необходимости объект класса отсутствия в кэше {@link #ABSENT} на null для оповещения, что
     * такого объекта нет.
     *
     * @param permissionPlayer минимальный объект игрока.
     * @return само себя либо заменяет на null.
     */
    public static CachedPermissionPlayer transformAbsent(CachedPermissionPlayer permissionPlayer) {
        // Identity comparison: only the ABSENT instance itself maps to null.
        if (permissionPlayer == ABSENT)
            return null;
        return permissionPlayer;
    }

    public static DefaultPermissionService getInstance() {
        return instance;
    }

    public PlayerService getPlayerService() {
        return playerService;
    }

    /**
     * Exposes the live cache, so callers can read or invalidate entries directly.
     */
    public LoadingCache<Integer, CachedPermissionPlayer> getCache() {
        return cache;
    }
}
