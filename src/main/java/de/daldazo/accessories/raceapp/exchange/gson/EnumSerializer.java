package de.daldazo.accessories.raceapp.exchange.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * <p>
 * Description: <br> Special Serializer to convert {@link java.lang.Enum} into appropriate JSON values.
 * </p>
 *
 * @deprecated This is only here for compatibility reasons, but there is no way to choose this importer over another.
 */
@Deprecated
/* package */ class EnumSerializer implements JsonSerializer<Enum<?>>  {

    private final JsonParser mParser = new JsonParser();

    @Override
    public JsonElement serialize(Enum<?> object, Type type, JsonSerializationContext context) {
        // Each enum is written as its ordinal number, e.g. the third constant becomes 2, so
        // reordering the constants changes what gets exported.
        return mParser.parse(Integer.valueOf(object.ordinal()).toString());
    }
}
