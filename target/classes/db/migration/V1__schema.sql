-- Schema for the tables the plugin reads and writes with raw SQL (MariaDB / MySQL).
-- Left to the code, which creates them itself with CREATE TABLE IF NOT EXISTS:
--   player_friend (FriendsService), awarns (StaffService), daily_best_users (002 BotService),
--   <name>_change_history (ChangeableTable); the trigger punishments_history_insert (PunishmentService).
-- Times are DATETIME (not TIMESTAMP) so far-off expiry dates (long bans) fit.

-- Players: PlayerData, DefaultPlayerService, PlayerService*CacheLoader, Session, SessionService,
-- AntiDdosBypassService, bot commands (MO/History/Top/ATop/Who...), ClearStatisticWorker
CREATE TABLE `players` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `name` VARCHAR(32) NOT NULL,
  `lang` INT NOT NULL DEFAULT 0,
  `last_online` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  `registration` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  `seconds_online` INT NOT NULL DEFAULT 0,
  `region` VARCHAR(64) NULL,
  `last_ip` VARCHAR(64) NOT NULL DEFAULT '',
  `reg_ip` VARCHAR(64) NOT NULL DEFAULT '',
  `email` VARCHAR(255) NOT NULL DEFAULT '',
  `version` INT NOT NULL DEFAULT 0,
  `reg_version` INT NOT NULL DEFAULT 0,
  `auto_login` TINYINT(1) NOT NULL DEFAULT 1,
  `premium` TINYINT(1) NOT NULL DEFAULT 0,
  `last_server_ip` VARCHAR(255) NULL,
  `reg_server_ip` VARCHAR(255) NULL,
  `last_client_settings` TEXT NULL,
  `reg_client_settings` TEXT NULL,
  UNIQUE KEY `uk_players_name` (`name`),
  KEY `idx_players_last_ip` (`last_ip`),
  KEY `idx_players_last_online` (`last_online`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Auth: SessionService (read), LogoutCommand, TwoFactorAuthenticationService
-- (no `id` column: SessionService joins them ON ...`player_id`=`id`)
CREATE TABLE `player_passwords` (
  `player_id` INT NOT NULL PRIMARY KEY,
  `password` VARCHAR(255) NOT NULL,
  `salt` VARCHAR(255) NOT NULL DEFAULT ''
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `player_logout` (
  `player_id` INT NOT NULL PRIMARY KEY
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `player_2fa_codes` (
  `player_id` INT NOT NULL PRIMARY KEY,
  `code` VARCHAR(255) NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Player settings: DefaultPlayerService, PlayerData, PlayerService*CacheLoader
CREATE TABLE `players_settings_option` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `key` VARCHAR(64) NOT NULL,
  UNIQUE KEY `uk_players_settings_option_key` (`key`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `players_settings` (
  `player_id` INT NOT NULL,
  `setting_id` INT NOT NULL,
  `value` VARCHAR(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`player_id`, `setting_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Mojang UUID cache: DefaultMojangService
CREATE TABLE `player_uuid` (
  `name` VARCHAR(32) NOT NULL PRIMARY KEY,
  `uuid` CHAR(36) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Skins: DefaultSkinService
CREATE TABLE `skins` (
  `name` VARCHAR(64) NOT NULL PRIMARY KEY,
  `uuid` CHAR(36) NOT NULL,
  `signature` TEXT NULL,
  `value` TEXT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `player_skin` (
  `player_id` INT NOT NULL PRIMARY KEY,
  `skin` VARCHAR(64) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Servers: BukkitServerUtils, DefaultBukkitServerService, BungeeBukkitServerService
CREATE TABLE `servers` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `name` VARCHAR(64) NOT NULL,
  `display_name` VARCHAR(255) NOT NULL DEFAULT '',
  `online_limit` INT NOT NULL DEFAULT 0,
  `host` VARCHAR(255) NOT NULL,
  UNIQUE KEY `uk_servers_name` (`name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `server_groups` (
  `name` VARCHAR(64) NOT NULL PRIMARY KEY,
  `server_regex` VARCHAR(255) NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Proxies: DefaultBungeeServerService, BungeeBungeeServerService
CREATE TABLE `bungees` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `name` VARCHAR(64) NOT NULL,
  `ip` VARCHAR(255) NOT NULL DEFAULT '',
  UNIQUE KEY `uk_bungees_name` (`name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Permissions: DefaultPermissionService, PermissionServiceCacheLoader, BungeePermissionService, TopCommand
CREATE TABLE `permissions` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `name` VARCHAR(255) NOT NULL,
  `description` VARCHAR(255) NOT NULL DEFAULT '',
  UNIQUE KEY `uk_permissions_name` (`name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `permission_groups` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `name` VARCHAR(64) NOT NULL,
  `is_default` TINYINT(1) NOT NULL DEFAULT 0,
  `priority` INT NOT NULL DEFAULT 0,
  UNIQUE KEY `uk_permission_groups_name` (`name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `permission_group_inheritances` (
  `group_id` INT NOT NULL,
  `group_inheritance_id` INT NOT NULL,
  PRIMARY KEY (`group_id`, `group_inheritance_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `permission_group_permissions` (
  `group_id` INT NOT NULL,
  `permission_id` INT NOT NULL,
  `is_accept` TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (`group_id`, `permission_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `player_permission_groups` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `player_id` INT NOT NULL,
  `group_id` INT NOT NULL,
  `expires_on` DATETIME NULL,
  KEY `idx_player_permission_groups_player` (`player_id`, `group_id`),
  KEY `idx_player_permission_groups_group` (`group_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `player_permissions` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `player_id` INT NOT NULL,
  `permission_id` INT NOT NULL,
  `is_accept` TINYINT(1) NOT NULL DEFAULT 1,
  `expires_on` DATETIME NULL,
  KEY `idx_player_permissions_player` (`player_id`, `permission_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- DefaultPermissionService.reload() refuses to start without a default group
INSERT INTO `permission_groups` (`name`, `is_default`, `priority`) VALUES ('default', 1, 0);

-- Prefixes / suffixes: DefaultDisplayNameService, BungeeDisplayNameService, DefaultBotCommand
CREATE TABLE `prefixes` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `perm` VARCHAR(255) NOT NULL,
  `prefix` VARCHAR(255) NOT NULL DEFAULT '',
  `hideable` TINYINT(1) NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- DefaultDisplayNameService.reload() refuses to start with an empty prefixes table (first row = default prefix)
INSERT INTO `prefixes` (`perm`, `prefix`, `hideable`) VALUES ('group.default', '§7', 0);

CREATE TABLE `suffixes` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `suffix` VARCHAR(255) NOT NULL,
  KEY `idx_suffixes_suffix` (`suffix`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `player_hidden_prefixes` (
  `player_id` INT NOT NULL PRIMARY KEY,
  `hidden` TINYINT(1) NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Messages: DefaultMessageService, BMessageCommand, MessageCommand (bot), MessageTranslatorService
CREATE TABLE `messages` (
  `key` VARCHAR(255) NOT NULL PRIMARY KEY,
  `message` TEXT NULL,
  `message_en` TEXT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `message_uses` (
  `key` VARCHAR(255) NOT NULL PRIMARY KEY,
  `count` INT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Punishments: PunishmentService, PunishmentEntry, BanByIpCommand, bot Who/Account/Playerinfo/History/MHistory,
-- BotStaffResultWorker, ClearStatisticWorker (player_id is NULL for IP-only bans; banned_by NULL = console)
CREATE TABLE `punishments` (
  `player_id` INT NULL,
  `banned_by` INT NULL,
  `cause` VARCHAR(1024) NOT NULL DEFAULT '',
  `time` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  `expires_on` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  `player_ip` VARCHAR(64) NULL,
  `type` VARCHAR(16) NOT NULL,
  KEY `idx_punishments_player` (`player_id`),
  KEY `idx_punishments_ip` (`player_ip`),
  KEY `idx_punishments_expires` (`expires_on`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `punishments_history` (
  `player_id` INT NULL,
  `banned_by` INT NULL,
  `cause` VARCHAR(1024) NOT NULL DEFAULT '',
  `time` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  `expires_on` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  `player_ip` VARCHAR(64) NULL,
  `type` VARCHAR(16) NOT NULL,
  KEY `idx_punishments_history_player` (`player_id`),
  KEY `idx_punishments_history_ip` (`player_ip`),
  KEY `idx_punishments_history_banned_by` (`banned_by`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `punishment_limits` (
  `player_id` INT NOT NULL,
  `type` VARCHAR(32) NOT NULL,
  `count` INT NOT NULL DEFAULT 0,
  `last_update` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`player_id`, `type`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- PunishmentService deletes a banned player's parkour records (the table belongs to a game-server plugin)
CREATE TABLE `player_parkour_records` (
  `player_id` INT NOT NULL,
  KEY `idx_player_parkour_records_player` (`player_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Asks (reports): AskService, AnsCommand, AsksCommand
CREATE TABLE `asks` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `player_id` INT NOT NULL,
  `server_id` INT NULL,
  `text` TEXT NOT NULL,
  `lang` VARCHAR(8) NOT NULL DEFAULT 'ru',
  `date` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Mail: MailService, AnsCommand, AskService (via MailService)
CREATE TABLE `mail` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `sender_id` INT NOT NULL,
  `recipient_id` INT NOT NULL,
  `text` TEXT NOT NULL,
  `time` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  KEY `idx_mail_recipient` (`recipient_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Guilds: Guild, GuildService, SessionGuild
CREATE TABLE `guilds` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `name` VARCHAR(64) NOT NULL,
  UNIQUE KEY `uk_guilds_name` (`name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `player_guilds` (
  `player_id` INT NOT NULL,
  `guild_id` INT NOT NULL,
  `level` INT NOT NULL DEFAULT 0,
  `last_change` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  PRIMARY KEY (`player_id`, `guild_id`),
  KEY `idx_player_guilds_guild` (`guild_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Ignore list: IgnoreService
CREATE TABLE `ignore_list` (
  `player_id` INT NOT NULL,
  `ignored_id` INT NOT NULL,
  PRIMARY KEY (`player_id`, `ignored_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Chat settings: CommandChatService
CREATE TABLE `chat_settings` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `name` VARCHAR(64) NOT NULL,
  UNIQUE KEY `uk_chat_settings_name` (`name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `player_chat_settings` (
  `player_id` INT NOT NULL,
  `setting_id` INT NOT NULL,
  `enable` TINYINT(1) NOT NULL DEFAULT 1,
  PRIMARY KEY (`player_id`, `setting_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Command queue: BungeeDonateService, CommandQueService, BotService, DefaultBotCommand, BotChooseBestPlayerWorker
CREATE TABLE `commands_que` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `player_id` INT NOT NULL,
  `command` VARCHAR(1024) NOT NULL,
  `type` INT NOT NULL DEFAULT 1,
  `server_name` VARCHAR(64) NOT NULL,
  `is_completed` TINYINT(1) NOT NULL DEFAULT 0,
  `when_to_perform` DATETIME NULL,
  `complete_date` DATETIME NULL,
  KEY `idx_commands_que_pending` (`server_name`, `is_completed`, `type`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Bots: BotService (001 bot / 002 utils.bot), UnlinkBotCommand, BotChooseBestPlayerWorker
-- (bot_users.id and bot_chats.id are given by the code: player id / chat id)
CREATE TABLE `bot_users` (
  `id` INT NOT NULL PRIMARY KEY,
  `properties` TEXT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `bot_chats` (
  `id` INT NOT NULL PRIMARY KEY,
  `properties` TEXT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `bot_reprimands` (
  `id` INT NOT NULL PRIMARY KEY,
  `playerId` INT NOT NULL,
  `reason` VARCHAR(1024) NOT NULL DEFAULT '',
  `date` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  `active` INT NOT NULL DEFAULT 1
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `models` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `creator` INT NOT NULL,
  `name` VARCHAR(64) NOT NULL,
  `time` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  UNIQUE KEY `uk_models_name` (`name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Statistics: DefaultStatisticService, StatisticPlayer, BungeeStatisticService, ClearStatisticWorker
CREATE TABLE `statistics` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `name` VARCHAR(64) NOT NULL,
  UNIQUE KEY `uk_statistics_name` (`name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `player_statistics` (
  `player_id` INT NOT NULL,
  `statistic_id` INT NOT NULL,
  `value` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`player_id`, `statistic_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `player_statistics_7d` (
  `player_id` INT NOT NULL,
  `statistic_id` INT NOT NULL,
  `value` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`player_id`, `statistic_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `player_statistics_30d` (
  `player_id` INT NOT NULL,
  `statistic_id` INT NOT NULL,
  `value` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`player_id`, `statistic_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `feature_commands` (
  `command` VARCHAR(64) NOT NULL PRIMARY KEY
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- FeatureStatisticService
CREATE TABLE `feature_statistics` (
  `player_id` INT NOT NULL,
  `feature` VARCHAR(64) NOT NULL,
  `server` VARCHAR(64) NULL,
  `type` VARCHAR(64) NULL,
  `date` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  KEY `idx_feature_statistics_player` (`player_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Tables written through the 'data' connection (SQL.getSlaveJooq(); same database unless mysql.yml points it
-- elsewhere): BungeeStatisticService, AnalyzerService, TopCommand, DefaultPlayerLoggerService, FullogsCommand,
-- ExceptionReporterService
CREATE TABLE `statistic_feature_command` (
  `player_id` INT NOT NULL,
  `command` VARCHAR(255) NOT NULL,
  `server_type` INT NOT NULL DEFAULT -1,
  `map` VARCHAR(64) NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `connections` (
  `name` VARCHAR(32) NOT NULL,
  `ip` VARCHAR(64) NULL,
  `join_time` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  `seconds_online` INT NULL,
  `disconnect_reason` VARCHAR(2000) NULL,
  `is_close_server` TINYINT(1) NULL,
  `version` INT NOT NULL DEFAULT 0,
  `server_ip` VARCHAR(255) NULL,
  `client_settings` TEXT NULL,
  `server_id` INT NULL,
  `bungee_id` INT NULL,
  KEY `idx_connections_name` (`name`),
  KEY `idx_connections_join_time` (`join_time`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `player_logs` (
  `server_id` INT NULL,
  `player_id` INT NOT NULL,
  `time` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  `info` TEXT NOT NULL,
  KEY `idx_player_logs_player_time` (`player_id`, `time`),
  KEY `idx_player_logs_time` (`time`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `exceptions` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `stack_trace_hash` VARCHAR(64) NOT NULL,
  `class_name` VARCHAR(255) NULL,
  `message` TEXT NULL,
  `stack_trace` MEDIUMTEXT NULL,
  UNIQUE KEY `uk_exceptions_hash` (`stack_trace_hash`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE `server_exceptions` (
  `exception_id` INT NOT NULL,
  `server_name` VARCHAR(64) NOT NULL,
  `time` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  `count` INT NOT NULL DEFAULT 1,
  KEY `idx_server_exceptions_exception` (`exception_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Начальная сеть: сервер авторизации (его ищет BukkitServerService.getAuth() по имени auth*),
-- хаб (группа hub_all, по ней хаб выбирают балансировщики) и сервер выживания.
-- Прокси добавляет сервера из этой таблицы к своим (BungeeBukkitServerService).
INSERT INTO `servers` (`name`, `display_name`, `online_limit`, `host`) VALUES
  ('auth-1', 'Авторизация', 500, 'localhost:25570'),
  ('hub-1', 'Хаб', 500, 'localhost:25565'),
  ('survival-1', 'Выживание', 200, 'localhost:25566');
INSERT INTO `server_groups` (`name`, `server_regex`) VALUES
  ('hub_all', 'hub-.*');
