// Stand-in for the Gradle tooling API (Gradle cannot run here): only the members GradleResolver calls.
package org.gradle.tooling;

public interface ProjectConnection extends AutoCloseable {
    <T> ModelBuilder<T> model(Class<T> modelType);

    @Override
    void close();
}
