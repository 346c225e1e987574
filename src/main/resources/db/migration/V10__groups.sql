-- Группы прав, которые код и его настройки по умолчанию выдают по имени: награды за привязку бота
-- (BotService: pro, guru) и группы гильдии из конфига по умолчанию (GuildService: guilds.example.groups)
INSERT IGNORE INTO `permission_groups` (`name`) VALUES ('pro'), ('guru'), ('moder1'), ('moder2');
