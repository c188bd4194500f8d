package com.dorsavia.ibus;

/**
 * <p>
 * This exception is thrown when a {@link IbusClient#sendRequest(int, byte[], int, int, boolean, RequestListener) blocking request} 
 * is dropped out from the thread that has issued the method call due to a logoff.
 * </p>
 *
 */
public class UserLoggedOutException extends IBusException {

	public UserLoggedOutException(String msg)
	{
		super(msg);
	}
	
	public UserLoggedOutException(int busID)
	{
		// This delegates to the String constructor, so busID 7 yields "User #7 logged out".
		this("User #"+busID+" logged out");
	}
}
