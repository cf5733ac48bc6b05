package stubs;

import common.IRemoteLauncher;

/**
 * Stands in for the launcher's remote service (package app.cobo.launcher): it keeps the current
 * theme, which starts as the launcher's own, and records a request to become the default home.
 */
public class LauncherStub extends IRemoteLauncher.Stub {

    public String currentTheme = "app.cobo.launcher";

    public boolean defaultHomeSet = false;

    @Override
    public String getCurrentTheme() {
        return currentTheme;
    }

    @Override
    public void applyTheme(String pkg) {
        currentTheme = pkg;
    }

    @Override
    public void setAsDefaultHome() {
        defaultHomeSet = true;
    }
}
