// Stand-in for the Gradle tooling API (Gradle cannot run here): only the members GradleResolver calls.
package org.gradle.tooling.events;

public interface OperationDescriptor {
    String getDisplayName();
}
