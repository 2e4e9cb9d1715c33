/*
 * Stand-in for the platform's resource manager: the text is its own translation.
 */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project) {
        return text;
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        return String.format(text, args);
    }
}
