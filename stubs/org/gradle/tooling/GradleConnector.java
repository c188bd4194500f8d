// Stand-in for the Gradle tooling API (Gradle cannot run here): only the members GradleResolver calls.
package org.gradle.tooling;

import java.io.File;

public class GradleConnector {
    private File projectDir;

    public static GradleConnector newConnector() {
        return new GradleConnector();
    }

    public GradleConnector forProjectDirectory(File projectDir) {
        this.projectDir = projectDir;
        return this;
    }

    public ProjectConnection connect() {
        File dir = projectDir;
        return new ProjectConnection() {
            @Override
            public <T> ModelBuilder<T> model(Class<T> modelType) {
                return new ModelBuilder<>(dir, modelType);
            }

            @Override
            public void close() {
            }
        };
    }
}
