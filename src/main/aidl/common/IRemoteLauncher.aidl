package common;

// Served by the launcher (package app.cobo.launcher, action app.cobo.launcher.remote_service).
interface IRemoteLauncher {
    String getCurrentTheme();
    void applyTheme(String pkg);
    void setAsDefaultHome();
}
