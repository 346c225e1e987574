-- Тексты, которые код ищет, но которых не было в прошлых миграциях: почта бота (MailCommand бота: письмо удалено,
-- спецсимволы в письме), ответ на вопрос через бота (AnsCommand бота: письмо игроку с вопросом и ответом).
INSERT IGNORE INTO `messages` (`key`, `message`, `message_en`) VALUES
  ('письмо_удалено', '✅ Письмо удалено.', '✅ The letter is deleted.'),
  ('не_используй_спецсимволы', '⛔ В письме нельзя использовать эмодзи и спецсимволы.', '⛔ A letter can''t contain emoji or special characters.'),
  ('репорт_ответ_формат', '§b%player%, ваш вопрос: §f%text%\n§bОтвет %moder%§b: §f%reply%', '§b%player%, your question: §f%text%\n§bAnswer of %moder%§b: §f%reply%');
