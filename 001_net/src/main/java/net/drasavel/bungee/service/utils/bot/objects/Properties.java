/*
 * Wraps a Gson JsonObject as a string-keyed bag built from JSON text, one pair or a string map,
 * and written back with toString. Typed get overloads choose their return type from the default's
 * type and return that default when the key is absent. Put overloads replace any earlier value
 * under the key.
 */
package net.drasavel.bungee.service.utils.bot.objects;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class Properties {

  /**
   * Optional minus, then digits without leading zeros: -12 and 0 match; 012, +5 and 1.5 do not.
   */
  private static final Pattern INT = Pattern.compile("-?(0|[1-9][0-9]*)");
  private static final JsonParser JSON_PARSER = new JsonParser();

  private JsonObject properties;

  public Properties(String json) {
    try {
      // Valid JSON that is not an object, such as an array, fails the cast and lands in the silent
      // ClassCastException branch with an empty object.
      this.properties = (JsonObject) Properties.JSON_PARSER.parse(json);
    } catch (JsonSyntaxException ex) {
      // Malformed text still leaves a usable empty object; the raw input is printed for diagnosis.
      this.properties = new JsonObject();
      System.out.println("Ошибка парсинга параметров: `" + json + "`");
      ex.printStackTrace();
    } catch (ClassCastException ignored) {
      this.properties = new JsonObject();
    }
  }

  public Properties(String key, String value) {
    // The delegated constructor must run first so that properties exists before addProperty.
    this();
    this.properties.addProperty(key, value);
  }

  public Properties(Map<String, String> params) {
    this.properties = new JsonObject();
    params.forEach(this.properties::addProperty);
  }

  public Properties() {
    this.properties = new JsonObject();
  }

  public JsonObject getProperties() {
    return this.properties;
  }

  public void remove(String key) {
    this.properties.remove(key);
  }

  public String get(String key) {
    return get(key, "");
  }

  public String get(String key, String defParam) {
    if (!this.properties.has(key)) {
      return defParam;
    }
    return this.properties.get(key).getAsString();
  }

  public List<String> get(String key, List<String> defParam) {
    if (!this.properties.has(key)) {
      return defParam;
    }

    List<String> result = new ArrayList<>();
    for (JsonElement jsonElement : this.properties.get(key).getAsJsonArray()) {
      result.add(jsonElement.getAsString());
    }
    return result;
  }

  public int get(String key, int defParam) {
    if (!this.properties.has(key)) {
      return defParam;
    }
    // Reads the value as text and checks it against INT, so a stored 5 or "5" gives 5, while 5.0
    // or abc return the default. A matching value outside int range still makes parseInt throw.
    String text = this.properties.get(key).getAsString();
    if ( !Properties.INT.matcher(text).matches()) {
      return defParam;
    }
    return Integer.parseInt(text);
  }

  public long get(String key, long defParam) {
    if (!this.properties.has(key)) {
      return defParam;
    }
    // Same check with Long.parseLong, so 3000000000 parses here although the int overload throws
    // on it.
    String text = this.properties.get(key).getAsString();
    if ( !Properties.INT.matcher(text).matches()) {
      return defParam;
    }
    return Long.parseLong(text);
  }

  public String[] get(String key, String[] defParam) {
    if (!this.properties.has(key)) {
      return defParam;
    }
    JsonArray jsonArray = this.properties.get(key).getAsJsonArray();
    String[] array = new String[jsonArray.size()];
    for(int i = 0; i < jsonArray.size(); i++)
      array[i] = jsonArray.get(i).getAsString();
    return array;
  }

  public int[] get(String key, int[] defParam) {
    if (!this.properties.has(key)) {
      return defParam;
    }
    JsonArray jsonArray = this.properties.get(key).getAsJsonArray();
    int[] array = new int[jsonArray.size()];
    for(int i = 0; i < jsonArray.size(); i++)
      array[i] = jsonArray.get(i).getAsInt();
    return array;
  }

  public boolean get(String key, boolean def) {
    if (!this.properties.has(key)) {
      return def;
    }
    // A string value counts as true only if it equals true ignoring case, so a stored 1 reads as
    // false.
    return this.properties.get(key).getAsBoolean();
  }

  public void put(String key, String value) {
    this.properties.addProperty(key, value);
  }

  public void put(String key, List<String> value) {
    JsonArray array = new JsonArray();
    for (String s : value) {
      array.add(s);
    }
    this.properties.add(key, array);
  }

  public void put(String key, Number value) {
    this.properties.addProperty(key, value);
  }

  public void put(String key, String[] value) {
    JsonArray jsonArray = new JsonArray();
    for(String s : value)
      jsonArray.add(s);
    this.properties.add(key, jsonArray);
  }

  public void put(String key, Integer[] value) {
    JsonArray jsonArray = new JsonArray();
    // Unboxing throws NullPointerException on a null element.
    for(int i : value)
      jsonArray.add(i);
    this.properties.add(key, jsonArray);
  }

  public void put(String key, boolean value) {
    this.properties.addProperty(key, value);
  }

  @Override
  public String toString() {
    return this.properties.toString();
  }
}
