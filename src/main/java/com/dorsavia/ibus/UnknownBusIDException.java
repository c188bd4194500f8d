package com.dorsavia.ibus;

/**
 * <p>
 * This exception is thrown when an unknown busID has been selected (not in the busID tab)
 * to send a message or for a timeout
 * </p>
 *
 */
public class UnknownBusIDException extends IBusException {
	
	private final int busID;

	/**
	 * <p>
	 * This constructor just returns the {@code busID} back to the caller of the
	 * exception.
	 * </p>
	 */
	public UnknownBusIDException(int busID)
	{
		// The message embeds the ID, so busID 42 gives "Unknown bus ID: 42". getBusId returns it
		// without parsing the message.
		super("Unknown bus ID: "+busID);
		this.busID = busID;
	}

	  /**
	   * <p>
	   * Get the unknown busID this exception is about.
	   * </p>
	   * 
	   * @return The int associated with the data that we could not send.
	   */
	public int getBusId() {return busID;}
}
