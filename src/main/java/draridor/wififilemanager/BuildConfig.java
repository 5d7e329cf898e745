package draridor.wififilemanager;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
