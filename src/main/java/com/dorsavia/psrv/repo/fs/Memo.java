/*
 * Computes a value lazily on the first get and caches it; get is synchronized. A null result is
 * not cached, so func runs again on the next get.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.ThrowingSupplier;

public class Memo<T> {
		private final ThrowingSupplier<T> func;
		private T res;

		public Memo(ThrowingSupplier<T> func) {
			this.func = func;
		}

		public synchronized T get() {
			if (res == null)
				res = func.get();
			return res;
		}
	}
