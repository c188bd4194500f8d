/*
 * Collects one message's named values between startMessage and flush, then sends them to the
 * server peer as a single bus payload. startMessage must come before any add call, and each call
 * replaces the map, so values never carry over between messages.
 */
package com.dorsavia.agent.monitor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsavia.fmk2.util.monitor.Sink;
import com.dorsavia.ibus.clt.tcp.BusConnection;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * Sends each message as [cmdId][JSON {id, data}] to the server.
 */
class BusSink implements Sink {
	private static final ObjectMapper JSON = new ObjectMapper();
	private final BusConnection bus;
	private final IntSupplier srvId;
	private final int cmdId;
	private final Supplier<String> id;
	/**
	 * Per-message state shared by the add methods and flush, so one sink fills only one message at
	 * a time.
	 */
	private Map<String, Object> data;

	BusSink(BusConnection bus, IntSupplier srvId, int cmdId, Supplier<String> id) {
		this.bus = bus;
		this.srvId = srvId;
		this.cmdId = cmdId;
		this.id = id;
	}

	@Override
	public void startMessage() {
		data = new HashMap<>();
	}

	@Override
	public void flush() throws Exception {
		Map<String, Object> msg = new HashMap<>();
		// The id and server id suppliers are read here, once per message.
		msg.put("id", id.get());
		msg.put("data", data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// OutputStream.write(int) keeps only the low byte, so the payload starts with one byte of
		// cmdId followed directly by the JSON.
		out.write(cmdId);
		// Jackson closes the target stream by default; closing a ByteArrayOutputStream has no
		// effect, so toByteArray below still works.
		JSON.writeValue(out, msg);
		bus.sendToPeer(srvId.getAsInt(), out.toByteArray());
	}

	@Override
	public void addLong(String name, long value) {
		data.put(name, value);
	}

	@Override
	public void addInt(String name, int value) {
		data.put(name, value);
	}

	@Override
	public void addDouble(String name, double value) {
		data.put(name, value);
	}

	@Override
	public void addString(String name, String value) {
		data.put(name, value);
	}

	@Override
	public void addBoolean(String name, Boolean value) {
		data.put(name, value);
	}
}
