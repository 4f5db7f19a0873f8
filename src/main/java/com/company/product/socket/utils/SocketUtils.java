/*
 * Holds one Gson instance, shared by every caller, that carries java.io.File values as plain path
 * strings.
 */
package com.company.product.socket.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;

public class SocketUtils {

    /**
     * Writes a java.io.File as its path and reads it back as a File
     */
    private static final Gson SHARED_GSON = new GsonBuilder()
            .registerTypeHierarchyAdapter(File.class, new TypeAdapter<File>() {
                @Override
                public void write(JsonWriter out, File file) throws IOException {
                    out.value(file.getPath());
                }

                @Override
                public File read(JsonReader in) throws IOException {
                    return new File(in.nextString());
                }
            }.nullSafe())
            .create();

    public static Gson getSharedGsonInstance() {
        return SHARED_GSON;
    }
}
