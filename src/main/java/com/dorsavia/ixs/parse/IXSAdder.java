package com.dorsavia.ixs.parse;

/**
 * Equivalent of {@link IXSBuilder#objectCreated(IXSReadContext, String, Object)} for lambdas.
 * 
 *
 * @param <T> type of the received object
 */
public interface IXSAdder<T> {

	/**
	 * Takes the same arguments as objectCreated, with the object typed as T.
	 */
	void onObject(IXSReadContext ctx, String name, T object) throws Exception;
	
}
