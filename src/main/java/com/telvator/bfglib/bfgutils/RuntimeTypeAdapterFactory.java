/*
 * Lets Gson write an object declared as a base class together with its actual subclass, and read
 * it back as that subclass. Each registered class is stored under its simple name, and the base
 * class registers itself. For the exact base type, create builds one adapter per registered class.
 * Writing looks up the adapter by the value's runtime class and puts a "type" member holding its
 * simple name in front of the fields. Reading removes that member and hands the rest of the object
 * to the matching adapter.
 */
package com.telvator.bfglib.bfgutils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lets Gson save a field declared as the base class with the subclass it really holds, and load
 * it back as that subclass. The subclass's simple name is written under TYPE_FIELD.
 */
public class RuntimeTypeAdapterFactory<T> implements TypeAdapterFactory {
    private static final String TYPE_FIELD = "type";

    private final Class<?> mBaseType;
    private final Map<String, Class<?>> mLabelToSubtype = new LinkedHashMap<>();

    private RuntimeTypeAdapterFactory(Class<?> baseType) {
        mBaseType = baseType;
        // Registering the base class lets plain base instances be written and read as well as
        // subclasses.
        mLabelToSubtype.put(baseType.getSimpleName(), baseType);
    }

    public static <T> RuntimeTypeAdapterFactory<T> of(Class<T> baseType) {
        return new RuntimeTypeAdapterFactory<>(baseType);
    }

    /**
     * Registering the same class again changes nothing.
     */
    public RuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> type) {
        // The label is the simple name only, so registering a class whose simple name is already
        // used replaces the earlier class for that label.
        mLabelToSubtype.put(type.getSimpleName(), type);
        return this;
    }

    @Override
    public <R> TypeAdapter<R> create(Gson gson, TypeToken<R> type) {
        // Only the exact base type matches. A field declared as a subclass gets Gson's usual
        // adapter and carries no type member.
        if (type.getRawType() != mBaseType) {
            return null;
        }
        final Map<String, TypeAdapter<?>> labelToDelegate = new LinkedHashMap<>();
        final Map<Class<?>, TypeAdapter<?>> subtypeToDelegate = new LinkedHashMap<>();
        for (Map.Entry<String, Class<?>> entry : mLabelToSubtype.entrySet()) {
            // getDelegateAdapter skips this factory, so each class's own adapter is used instead
            // of this one calling itself.
            TypeAdapter<?> delegate = gson.getDelegateAdapter(this, TypeToken.get(entry.getValue()));
            labelToDelegate.put(entry.getKey(), delegate);
            subtypeToDelegate.put(entry.getValue(), delegate);
        }

        return new TypeAdapter<R>() {
            @Override
            public R read(JsonReader in) throws IOException {
                JsonElement element = Streams.parse(in);
                if (element.isJsonNull()) {
                    return null;
                }
                // The label is removed before delegating, so the subtype's adapter never sees it;
                // for example {"type":"Foo","x":1} is read as Foo from {"x":1}.
                JsonElement label = element.getAsJsonObject().remove(TYPE_FIELD);
                if (label == null) {
                    throw new JsonParseException("no " + TYPE_FIELD + " in " + mBaseType.getSimpleName());
                }
                @SuppressWarnings("unchecked")
                TypeAdapter<R> delegate = (TypeAdapter<R>) labelToDelegate.get(label.getAsString());
                if (delegate == null) {
                    throw new JsonParseException("unregistered subtype " + label.getAsString());
                }
                return delegate.fromJsonTree(element);
            }

            @Override
            public void write(JsonWriter out, R value) throws IOException {
                if (value == null) {
                    out.nullValue();
                    return;
                }
                Class<?> srcType = value.getClass();
                @SuppressWarnings("unchecked")
                TypeAdapter<R> delegate = (TypeAdapter<R>) subtypeToDelegate.get(srcType);
                if (delegate == null) {
                    throw new JsonParseException("unregistered subtype " + srcType.getName());
                }
                JsonObject object = delegate.toJsonTree(value).getAsJsonObject();
                JsonObject clone = new JsonObject();
                // The type member is added first, so it comes before the subtype's own fields in
                // the output.
                clone.add(TYPE_FIELD, new JsonPrimitive(srcType.getSimpleName()));
                for (Map.Entry<String, JsonElement> e : object.entrySet()) {
                    clone.add(e.getKey(), e.getValue());
                }
                Streams.write(clone, out);
            }
        }.nullSafe();
    }
}
