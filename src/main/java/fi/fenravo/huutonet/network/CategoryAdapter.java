/*
 * Turns a category value into a Category whether the JSON holds a full object or a bare string;
 * JSON null gives null, and so does any other kind, such as an array.
 */
package fi.fenravo.huutonet.network;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import fi.fenravo.huutonet.model.Category;

import java.lang.reflect.Type;

public class CategoryAdapter implements JsonDeserializer<Category> {

  @Override
  public Category deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
      throws JsonParseException {

    if (json.isJsonNull()) {

      return null;

    } else if (json.isJsonObject()) {
      // A fresh Gson without this adapter parses the object, so parsing does not re-enter
      // deserialize and loop.
      return new Gson().fromJson(json, typeOfT);
    } else if (json.isJsonPrimitive()) {

      // A primitive such as "Books" gives a Category whose name is the only field set.
      String categoryName = json.getAsString();
      Category category = new Category();
      category.name = categoryName;
      return category;

    }

    return null;
  }

}
