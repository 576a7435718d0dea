package im.crisp.client.internal.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Content of a chat message. Its JSON form tells its kind: a string is a {@link TextContent}, an
 * object with choices a {@link PickerContent}; anything else can't be read and gives null.
 */
public abstract class MessageContent {

    /**
     * Reads and writes message contents in their JSON form; registered on the shared Gson.
     */
    public static final class Adapter implements JsonSerializer<MessageContent>, JsonDeserializer<MessageContent> {

        @Override
        public JsonElement serialize(MessageContent src, Type typeOfSrc, JsonSerializationContext context) {
            if (src instanceof TextContent) {
                return context.serialize(((TextContent) src).getText());
            }
            final PickerContent picker = (PickerContent) src;
            final JsonObject json = new JsonObject();
            json.addProperty("text", picker.getText());
            json.add("choices", context.serialize(picker.getChoices()));
            return json;
        }

        @Nullable
        @Override
        public MessageContent deserialize(@NonNull JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) {
                return new TextContent(json.getAsString());
            }
            if (json.isJsonObject() && ((JsonObject) json).has("choices")) {
                final JsonObject object = (JsonObject) json;
                final List<PickerContent.Choice> choices = context.deserialize(object.get("choices"),
                        new TypeToken<List<PickerContent.Choice>>() { }.getType());
                return new PickerContent(object.has("text") ? object.get("text").getAsString() : "", choices);
            }
            return null;
        }
    }
}
