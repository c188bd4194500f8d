package com.dorsavia.psrv.audit;

import com.dorsavia.psrv.http.WebServerRule;
import com.dorsavia.psrv.util.Json;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The audit log of a running server: one JSON line per event in the file of the event's day under &lt;home&gt;/audit.
 */
public class AuditLogTest {
	@Rule
	public WebServerRule server = new WebServerRule();

	@Test
	public void eventsAreJsonLinesInTheFileOfTheirDay() throws Exception {
		WebServerRule.Client admin = server.admin();
		admin.ok(admin.get("/api/logout"));
		LocalDate today = LocalDate.now(ZoneId.systemDefault());
		File file = new File(server.home, "audit/" + today);
		List<String> lines = Files.readAllLines(file.toPath());
		assertEquals(lines.toString(), 2, lines.size());
		Map<?, ?> login = Json.MAP.readValue(lines.get(0), Map.class), logout = Json.MAP.readValue(lines.get(1), Map.class);
		assertEquals("LOGIN", login.get("action"));
		assertEquals("LOGOUT", logout.get("action"));
		assertEquals("admin", logout.get("userId"));
		assertTrue(String.valueOf(logout.get("ip")), logout.get("ip") != null);

		// an event goes to the file of its own day; a broken line ends the reading, keeping what came before
		FSAuditManager audit = (FSAuditManager) server.boot.getAuditManager();
		AuditEventImpl old = new AuditEventImpl();
		old.action = AuditAction.SWITCH_ENV;
		old.userId = "ops";
		old.data = "PROD";
		old.time = System.currentTimeMillis() - 86_400_000L * 3;
		audit.addEvent(old);
		String day = today.minusDays(3).toString();
		Files.write(audit.getAuditFile(day).toPath(), "{broken\n".getBytes(), StandardOpenOption.APPEND);
		audit.addEvent(old);
		List<AuditEvent> read = audit.getAuditEvents(day);
		assertEquals(1, read.size());
		assertEquals(AuditAction.SWITCH_ENV, read.get(0).getAction());
		assertEquals("ops", read.get(0).getUserId());
		assertEquals(2, audit.getAuditEvents(null).size());
	}
}
