/*
 * Contract for components that own a Git repository: run an action and commit its effects under a
 * message with arguments, either for the whole tree, one directory or one deleted file, or through
 * a GitTransaction, and also report status and expose the Git handle.
 */
package com.dorsavia.psrv.util.vcs;

import com.dorsavia.fmk2.util.ThrowingConsumer;
import com.dorsavia.fmk2.util.ThrowingFunction;
import com.dorsavia.fmk2.util.ThrowingRunnable;
import com.dorsavia.fmk2.util.ThrowingSupplier;

import java.io.File;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;

public interface HasGit {

	<T> T commitDir(File dir, ThrowingSupplier<T> action, String message, Object... args);

	<T> T commitDelete(File file, ThrowingSupplier<T> action, String message, Object... args);

	void commitDir(File dir, ThrowingRunnable action, String message, Object... args);

	void commit(ThrowingRunnable action, String message, Object... args);

	@Deprecated
	<T> T commit(ThrowingSupplier<T> action, String message, Object... args);

	<T> T commit(ThrowingFunction<GitTransaction, T> action, String message, Object... args);

	void commitTrx(ThrowingConsumer<GitTransaction> action, String message, Object... args);

	boolean isClean();

	void printStatus() throws GitAPIException;

	/**
	 * The handle used by the other operations.
	 */
	Git git();
}
