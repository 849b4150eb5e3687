/*
 * Collects response members and prints them as one JSON object. Each constructor seeds "success"
 * and, where given, data, total or message; set and setSelected add or overwrite members; printTo
 * serializes the map.
 */
package com.evvivio.commons.web.json;

import com.google.gson.Gson;

import java.io.PrintWriter;
import java.util.LinkedHashMap;

/** JSON response envelope: success flag, optional data, total, message and extra members. */
public class JsonResult {

    /**
     * Shared by other classes for JSON reading and writing, such as OTPManager's trusted device
     * lists.
     */
    public static final Gson gson = new Gson();

    /**
     * LinkedHashMap keeps insertion order, so "success" comes first in the printed JSON.
     */
    private final LinkedHashMap<String, Object> members = new LinkedHashMap<>();

    public JsonResult() {
        members.put("success", true);
    }

    public JsonResult(Object data) {
        members.put("success", true);
        members.put("data", data);
    }

    public JsonResult(Object data, int total) {
        members.put("success", true);
        members.put("data", data);
        members.put("total", total);
    }

    public JsonResult(boolean success, String message) {
        members.put("success", success);
        members.put("message", message);
    }

    public JsonResult set(String key, Object value) {
        members.put(key, value);
        return this;
    }

    public JsonResult setSelected(Integer id) {
        members.put("selected", id);
        return this;
    }

    public void printTo(PrintWriter out) {
        out.print(gson.toJson(members));
    }
}
