-- Тексты, которые код ищет, но которых не было в прошлых миграциях: почта бота (MailCommand бота: письмо удалено,
-- спецсимволы в письме), ответ на вопрос через бота (AnsCommand бота: письмо игроку с вопросом и ответом), префиксы
-- групп прав из V10 (BungeePermissionService: объявление о выдаче группы, ключ префикс_<группа>).
INSERT IGNORE INTO `messages` (`key`, `message`, `message_en`) VALUES
  ('письмо_удалено', '✅ Письмо удалено.', '✅ The letter is deleted.'),
  ('не_используй_спецсимволы', '⛔ В письме нельзя использовать эмодзи и спецсимволы.', '⛔ A letter can''t contain emoji or special characters.'),
  ('репорт_ответ_формат', '§b%player%, ваш вопрос: §f%text%\n§bОтвет %moder%§b: §f%reply%', '§b%player%, your question: §f%text%\n§bAnswer of %moder%§b: §f%reply%'),
  ('префикс_pro', '§bPro', '§bPro'),
  ('префикс_guru', '§dGuru', '§dGuru'),
  ('префикс_moder1', '§9Модератор 1', '§9Moderator 1'),
  ('префикс_moder2', '§9Модератор 2', '§9Moderator 2');
