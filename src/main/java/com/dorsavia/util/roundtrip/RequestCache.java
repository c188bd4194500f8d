package com.dorsavia.util.roundtrip;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.prof.TimeInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is an utility class which allows to measure the full-trip time
 * of a message passed to remote side and replied by it.
 *
 * The REQ-REPLY model implies that each REPLY message is in a certain sense
 * <i>bound</i> to the REQ which caused it. This class is used to measure
 * the event occurrence times at each side and to
 * get statistics in real-time.
 *
 */
public class RequestCache <K, R> {
	private static final Log log = Logging.get(RequestCache.class);

	/**
	 * ConcurrentHashMap lets put and reply run on different threads. It rejects null keys, hence
	 * the null check in reply.
	 */
	private final Map<K, RoundtripInfo<R>> map = new ConcurrentHashMap<K, RoundtripInfo<R>>();

	/**
	 * Called when a request is sent, so that its {@link #reply(Object, TimeInfo) reply} can be matched later.
	 * @param id the id being passed to the {@link #reply(Object, TimeInfo)} method to find the request
	 * @param req the request object
	 * @param ti time info of the send instant
	 * @return The argument transformed into {@link RoundtripInfo} object, which finds the request to the corresponding reply
	 */
	public RoundtripInfo<R> put(K id, R req, TimeInfo ti){
		RoundtripInfo<R> info = new RoundtripInfo<R>(req, ti);
		// A duplicate id replaces the earlier entry, which can then never be matched. Only a
		// warning is logged.
		if (map.put(id, info) != null){
			log.warn("A request was already active with id " + id);
		}
		return info;
	}
	
	/**
	 * Called when a REPLY from other side with the {@code id} is received
	 * @param id the identifier which was {@link #put(Object, Object, TimeInfo) put} into the map
	 * @param ti the time info of the instant when the REPLY is received from the other side
	 * @return info instance corresponding to the request-response pair, or {@code null} when
	 * not found
	 */
	public RoundtripInfo<R> reply(K id, TimeInfo ti){
		if (id == null)
			return null;
		// The entry is removed, so a second reply with the same id returns null.
		RoundtripInfo<R> info = map.remove(id);
		// A null ti has updateReceiveInfo stamp a fresh info of its own.
		if (info != null)
			info.updateReceiveInfo(ti);
		return info;
		
	}
	
	/**
	 * Returns the number of requests which didn't receive a reply
	 * @return the number of pending requests
	 */
	public int size(){
		return map.size();
	}
}
