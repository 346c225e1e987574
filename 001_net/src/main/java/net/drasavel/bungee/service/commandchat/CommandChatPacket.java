/*
 * Holds one command-chat message and converts it to and from JSON through one shared Gson type
 * adapter, so sender id, display name, locale, chat name and text travel as a single string.
 */
package net.drasavel.bungee.service.commandchat;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;

@NoArgsConstructor
@Data
public class CommandChatPacket {

    private static Gson gson = new Gson();
    private static TypeAdapter<CommandChatPacket> typeAdapter = gson.getAdapter(CommandChatPacket.class);
    public static String toJson(CommandChatPacket packet){
        return typeAdapter.toJson(packet);
    }
    @SneakyThrows
    public static CommandChatPacket fromJson(String json){
        return typeAdapter.fromJson(json);
    }

    private int senderId; // id отправителя
    private String senderDisplayName; // имя отправителя
    private String senderLangName; // локаль отправителя сообщения
    private String chatName; // имя чата
    private String message; // сообщение

}
