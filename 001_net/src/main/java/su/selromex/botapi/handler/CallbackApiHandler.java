/*
 * Callback interface with one method per incoming event: a message, a chat user being invited,
 * joining or kicked, or a chat title change.
 */
package su.selromex.botapi.handler;

import su.selromex.botapi.objects.Message;

public interface CallbackApiHandler {

    void onMessage(Message message);

    void onChatUserInvite(int chatId, int invitedUserId, int userId);

    void onChatUserJoin(int chatId, int userId);

    void onChatUserKick(int chatId, int kickedUserId, int userId);

    void onChatTitleChange(int chatId, int userId, String title);
}
