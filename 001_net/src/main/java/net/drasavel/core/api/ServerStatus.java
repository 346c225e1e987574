/*
 * Gson record of a server's keep-alive value, under key "keep-alive", and a map of port names to
 * numbers. Lombok's Data generates accessors, equals and toString.
 */
package net.drasavel.core.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class ServerStatus {

    @SerializedName("keep-alive")
    @Expose
    private long keepAlive;

    /**
     * Название порта и его номер.
     */
    @SerializedName("ports")
    @Expose
    private Map<String, Integer> ports = new HashMap<>();
}
