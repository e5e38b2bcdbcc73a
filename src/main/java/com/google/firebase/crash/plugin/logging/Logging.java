/*
 * Sends log messages to the Gradle logger of the project passed to the constructor, at quiet or
 * info level.
 */
package com.google.firebase.crash.plugin.logging;

import org.gradle.api.Project;

public class Logging implements LoggingInterface {
    Project mProject;

    public Logging(Project project) {
        mProject = project;
    }

    @Override
    public void logQuiet(String msg) {
        // Gradle shows quiet-level messages even when run with --quiet.
        mProject.getLogger().quiet(msg);
    }

    @Override
    public void logInfo(String msg) {
        mProject.getLogger().info(msg);
    }
}
