// Stand-in for the Gradle tooling API (Gradle cannot run here): only the members GradleResolver calls.
package org.gradle.tooling.events.task;

import org.gradle.tooling.events.OperationDescriptor;

public interface TaskOperationDescriptor extends OperationDescriptor {
    String getTaskPath();
}
