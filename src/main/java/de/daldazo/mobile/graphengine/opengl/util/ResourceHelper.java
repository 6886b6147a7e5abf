package de.daldazo.mobile.graphengine.opengl.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads text resources, such as the raw GLSL shader sources.
 */
public class ResourceHelper {

    /**
     * Returns the whole text of a raw resource, one "\n" after each line.
     */
    public static String readTextFileFromResource(Context context, int resourceId) {
        final StringBuilder body = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getResources().openRawResource(resourceId), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line).append('\n');
            }
        } catch (IOException e) {
            throw new RuntimeException("Could not open resource: " + resourceId, e);
        }
        return body.toString();
    }
}
