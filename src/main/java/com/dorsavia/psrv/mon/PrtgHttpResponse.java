package com.dorsavia.psrv.mon;

import java.util.Collections;
import java.util.List;

/**
 * Body for a PRTG "HTTP data advanced" sensor: one channel, the status severity, with the messages as text.
 */
public class PrtgHttpResponse {
	public final Prtg prtg;

	private PrtgHttpResponse(Prtg prtg) {
		this.prtg = prtg;
	}

	public static PrtgHttpResponse of(ExtendedStatus status, String path) {
		Prtg p = new Prtg();
		p.result = Collections.singletonList(new Channel(path, status.monitoringStatus.severity));
		p.text = status.monitoringStatus + ": " + MonUtils.concatMessages(status.messages);
		return new PrtgHttpResponse(p);
	}

	public static class Prtg {
		public List<Channel> result;
		public String text;
	}

	public static class Channel {
		public final String channel;
		public final int value;

		Channel(String channel, int value) {
			this.channel = channel;
			this.value = value;
		}
	}
}
