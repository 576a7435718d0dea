package im.crisp.client.internal.json;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import im.crisp.client.internal.content.MessageContent;

import java.io.IOException;
import java.util.Date;

/**
 * Holds the one {@link Gson} instance the library uses for its stored and exchanged JSON.
 * Dates are written as epoch milliseconds, so they survive a round trip whatever the locale.
 */
public final class GsonHolder {

    @NonNull
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, new DateAdapter().nullSafe())
            .registerTypeHierarchyAdapter(MessageContent.class, new MessageContent.Adapter())
            .create();

    private GsonHolder() {
    }

    /**
     * @return the shared, configured Gson instance.
     */
    @NonNull
    public static Gson getGson() {
        return GSON;
    }

    /**
     * Reads a date from epoch milliseconds (a number, or a string of digits) and writes it back as
     * a number.
     */
    private static final class DateAdapter extends TypeAdapter<Date> {

        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            out.value(value.getTime());
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.STRING) {
                return new Date(Long.parseLong(in.nextString()));
            }
            return new Date(in.nextLong());
        }
    }
}
