package com.appyet.manager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;

/**
 * The module the user is in, and module look-ups by id.
 */
public class ModuleManager {
    private final ApplicationContext app;
    public Long currentModuleId;

    public ModuleManager(ApplicationContext app) {
        this.app = app;
    }

    public Module getModule(long moduleId) {
        return app.db.getModule(moduleId);
    }

    public void setCurrentModule(long moduleId) {
        currentModuleId = moduleId;
    }
}
