/*
 * Converts ColorCode values to and from JSON for Gson. A JSON null becomes a null ColorCode, and
 * any other element is read as a string and passed to the ColorCode constructor. Serialization
 * writes the value's toString() back as a JSON primitive.
 */
package fi.fenravo.kit.sanomakit_fue_v2.parser;

import android.support.annotation.NonNull;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import fi.fenravo.kit.sanomakit_fue_v2.model.ColorCode;

import java.lang.reflect.Type;

public class ColorCodeAdapter implements JsonDeserializer<ColorCode>, JsonSerializer<ColorCode> {

    @Override
    public ColorCode deserialize(@NonNull final JsonElement json, @NonNull final Type typeOfT, final
    @NonNull JsonDeserializationContext context) throws JsonParseException {
        if (json.isJsonNull()) {
            return null;
        }

        // A number or boolean primitive is read here as its text form, so it reaches the
        // constructor as a string.
        String jsonString = json.getAsString();
        return new ColorCode(jsonString);
    }

    @Override
    public JsonElement serialize(@NonNull final ColorCode src,
                                 @NonNull final Type typeOfSrc,
                                 @NonNull final JsonSerializationContext context) {
        return new JsonPrimitive(src.toString());
    }
}
