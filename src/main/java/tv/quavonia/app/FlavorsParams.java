/*
 * Selects the install type for this build and exposes its server key as the device name.
 */
package tv.quavonia.app;

public class FlavorsParams {

    public static AppParams.InstallType INSTALL_TYPE = AppParams.InstallType.ANDROID_BOX;

    /**
     * Computed once at class load, so reassigning INSTALL_TYPE later does not update DEVICE.
     */
    public static String DEVICE = INSTALL_TYPE.getServerKey();
}
