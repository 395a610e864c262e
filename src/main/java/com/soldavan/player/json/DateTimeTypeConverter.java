/*
 * Gson adapter that writes Joda DateTime values as ISO-8601 strings and reads them back from
 * strings.
 */
package com.soldavan.player.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.DateTime;

public class DateTimeTypeConverter implements JsonSerializer<DateTime>, JsonDeserializer<DateTime> {
    @Override
    public JsonElement serialize(final DateTime src, final Type typeOfSrc, final JsonSerializationContext context) {
        // DateTime.toString gives ISO-8601 with milliseconds and zone offset, a form the
        // constructor in deserialize accepts.
        return new JsonPrimitive(src.toString());
    }

    @Override
    public DateTime deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        // Text that is not ISO-8601 makes the DateTime constructor throw IllegalArgumentException,
        // which propagates out of deserialization.
        return new DateTime(json.getAsString());
    }
}
