-- Social and records (friends, guilds, party, mail, donate, statistics, command queue).

-- Guilds: /guild add inserts a row without a level, and SessionGuild.checkUpdate drops a member whose level is
-- below 1 (down-time lowers it by one), so a new member starts at level 1, the guild's first group.
ALTER TABLE `player_guilds` MODIFY `level` INT NOT NULL DEFAULT 1;

-- Command queue: CommandQueService.addCommand(playerName, ...) stores the player's name in `player_id`;
-- BotService and DefaultBotCommand store the player's id there. A text column holds both.
ALTER TABLE `commands_que` MODIFY `player_id` VARCHAR(64) NOT NULL;
