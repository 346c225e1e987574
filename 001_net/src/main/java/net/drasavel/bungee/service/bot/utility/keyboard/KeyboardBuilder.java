/*
 * Builds a bot keyboard as a JSON string. Each section is one row, addressed by its zero-based
 * creation index in addButton. build() writes each section's buttons in insertion order into a
 * nested "buttons" array, beside the one_time and inline flags. Instances come only from create(),
 * and a section must be added before any button is added to its index.
 */
package net.drasavel.bungee.service.bot.utility.keyboard;

import com.google.common.collect.Lists;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeyboardBuilder {

    /**
     * Unless the setters are called, the keyboard is one-time and not inline.
     */
    private boolean oneTime = true;
    private boolean inline = false;


    private final List<KeyboardSection> keyboardSections = Lists.newArrayList();

    private KeyboardBuilder(){

    }

    public static KeyboardBuilder create(){
        return new KeyboardBuilder();
    }

    public KeyboardBuilder addNewSection(){
        keyboardSections.add(new KeyboardSection());
        return this;
    }

    /**
     * After two addNewSection calls, the only valid ids are 0 and 1; any other id makes List.get
     * throw IndexOutOfBoundsException.
     */
    public KeyboardBuilder addButton(int sectionId, KeyboardButton button){
        keyboardSections.get(sectionId).addButton(button);
        return this;
    }

    /**
     * Reads the current state without clearing it, so repeated calls give the same JSON; with no
     * sections the result has an empty "buttons" array.
     */
    public String build() {
        JSONObject source = new JSONObject();

        source.put("one_time", oneTime);
        source.put("inline", inline);

        JSONArray buttonsArray = new JSONArray();
        keyboardSections.forEach(keyboardSection -> {
            JSONArray keyboardSectionArray = new JSONArray();
            keyboardSection.getButtons().forEach(button -> {
                JSONObject buttonObject = new JSONObject();
                // Every button needs a non-null color, or this line throws NullPointerException.
                buttonObject.put("color", button.getKeyboardColor().toJSONFormat());

                JSONObject actionObject = new JSONObject();
                actionObject.put("type", "text");
                actionObject.put("label", button.getLabel());
                JSONObject payloadObject = new JSONObject();
                payloadObject.put("button", button.getPayLoad());

                // The payload goes out as a string holding JSON such as {"button":"x"}, not as a
                // nested object.
                actionObject.put("payload", payloadObject.toString());

                buttonObject.put("action", actionObject);

                keyboardSectionArray.put(buttonObject);
            });

            buttonsArray.put(keyboardSectionArray);
        });

        source.put("buttons", buttonsArray);

        return source.toString();
    }

    public KeyboardBuilder setOneTime(boolean oneTime) {
        this.oneTime = oneTime;
        return this;
    }

    public KeyboardBuilder setInline(boolean inline) {
        this.inline = inline;
        return this;
    }
}
