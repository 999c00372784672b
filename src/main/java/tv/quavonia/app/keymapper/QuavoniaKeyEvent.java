/*
 * Holds the favourite action's key code, used in KeyManager's default and name tables.
 */
package tv.quavonia.app.keymapper;

public class QuavoniaKeyEvent {
    public static final int KEYCODE_FAVOURITE = 279;
}
