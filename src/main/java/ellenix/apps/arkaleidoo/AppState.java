/*
 * Process-wide static fields: imagePath, which MainActivity.onActivityResult sets, and a counter.
 */
package ellenix.apps.arkaleidoo;

public class AppState {
    public static String imagePath = "";
    public static int counter = 0;
}
