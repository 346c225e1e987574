/*
 * Holds one queue request: the player id, plus an optional group and map list, and converts it to
 * and from JSON. All instances share one Gson adapter, which asJSON and fromJSON both use. The
 * player id is fixed at construction, while the group and maps can be set later.
 */
package net.drasavel.bungee.service.minigame;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import java.io.IOException;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

final class PlayGameCreateRequest {

    private static final Logger log = Logger.getLogger(PlayGameCreateRequest.class.getName());
    private static final Gson gson = new Gson();
    /**
     * The adapter is looked up once and reused for both writing and reading. It maps the private
     * fields by reflection, so renaming a field changes the JSON key.
     */
    private static final TypeAdapter<PlayGameCreateRequest> requestAdapter = gson.getAdapter(PlayGameCreateRequest.class);

    private final int playerId;
    @Nullable private String searchGroup;
    @Nullable private String[] maps;

    /**
     * If only playerId and searchGroup are passed, maps becomes an empty array, not null.
     */
    public PlayGameCreateRequest(int playerId, @Nullable String searchGroup, @Nullable String... maps) {
        this.playerId = playerId;
        this.searchGroup = searchGroup;
        this.maps = maps;
    }

    public String asJSON() {
        return requestAdapter.toJson(this);
    }

    /**
     * On IOException the input is logged and null is returned, so callers must check for null.
     */
    public static PlayGameCreateRequest fromJSON(String json) {
        PlayGameCreateRequest request = null;
        try {
            request = requestAdapter.fromJson(json);
        } catch (IOException e) {
            log.severe(String.format("Ошибка десериализации сообщения: %s", json));
            e.printStackTrace();
        }
        return request;
    }

    public int getPlayerId() {
        return playerId;
    }

    @Nullable
    public String getSearchGroup() {
        return searchGroup;
    }

    public void setSearchGroup(@Nullable String searchGroup) {
        this.searchGroup = searchGroup;
    }

    @Nullable
    public String[] getMaps() {
        return maps;
    }

    public void setMaps(@Nullable String[] maps) {
        this.maps = maps;
    }
}
