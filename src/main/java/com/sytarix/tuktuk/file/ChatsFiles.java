package com.sytarix.tuktuk.file;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Small text files in the app's private storage that cache the Chats list. readFromFile gives the
 * text with each line ended by "\n", or the marker its callers test for when there is no file.
 */
public class ChatsFiles {

    protected String missingFileMarker() {
        return "exception123456789123456789";
    }

    public void writeInFile(String name, Context context, String text) {
        try (OutputStreamWriter writer = new OutputStreamWriter(context.openFileOutput(name, Context.MODE_PRIVATE))) {
            writer.write(text);
        } catch (IOException ignored) {
        }
    }

    public String readFromFile(String name, Context context) {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(name)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append("\n");
            }
        } catch (IOException e) {
            return missingFileMarker();
        }
        return text.toString();
    }

    public void deleteThisFile(String name, Context context) {
        context.deleteFile(name);
    }
}
