// Stand-in for the Gradle tooling API (Gradle cannot run here): only the members GradleResolver calls.
package org.gradle.tooling;

public class GradleConnectionException extends RuntimeException {
    public GradleConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
