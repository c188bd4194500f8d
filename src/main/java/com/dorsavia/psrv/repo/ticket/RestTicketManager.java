/*
 * Builds Ticket objects from an issue tracker's REST service: getTicket fetches one issue with a
 * fixed field list, copies selected fields into a Config under S.Ticket's schema and wraps it in
 * CfgTicket. Tickets are cached by id for the lifetime of the manager, and getTicket calls itself
 * for linked CSS- tickets and for an epic, so the cache also ends recursion on cycles. CSS-
 * tickets only get their TS- extended id; other tickets also get links, fix versions, tags,
 * packages, assignee, type and, if missing, the epic's customer. setH3Build writes a version back
 * to ET- tickets.
 */
package com.dorsavia.psrv.repo.ticket;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.ListPty;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.fmk2.util.rest.RestTool;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.repo.impl.CfgTicket;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.util.Maps;
import com.dorsavia.util.StringUtils;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Ticket manager that obtains ticket information using a REST connection.
 */
public class RestTicketManager implements TicketManager {

    private static final Log log = Logging.get(RestTicketManager.class);

    public static final String FLD_SUMMARY = "summary";
    public static final String FLD_FIX_VERSIONS = "fixVersions";
    public static final String FLD_NOTES = "customfield_11111";
    public static final String FLD_CUSTOMER = "customfield_11001";
    public static final String FLD_EPIC = "customfield_10002";
    public static final String FLD_TS = "customfield_11004";
    public static final String FLD_SAMPLE_PCS = "customfield_11436";
    public static final String FLD_LABELS = "customfield_11425";
    public static final String FLD_PACKAGES = "customfield_11303";
    public static final String FLD_ISSUE_LINKS = "issuelinks";
    public static final String FLD_ISSUE_TYPE = "issuetype";
    public static final String FLD_ASSIGNEE = "assignee";
    public static final String FLD_TEAM = "scrum";
    /**
     * Every field that getTicket reads must be listed here, since only these fields are requested.
     */
    private static final String[] ALL_FIELDS = {FLD_SUMMARY, FLD_NOTES, FLD_ISSUE_LINKS, FLD_CUSTOMER, FLD_TS, FLD_EPIC, FLD_LABELS, FLD_PACKAGES, FLD_FIX_VERSIONS, FLD_ISSUE_TYPE, FLD_ASSIGNEE, FLD_SAMPLE_PCS, FLD_TEAM};

    private final RestTool client;
    /**
     * Base for the browse link stored as the ticket URL.
     */
    private final String jiraUrl;
    private final Hashtable<String, Ticket> cache = new Hashtable<>(); // supports duplicate links and / or circular links between tickets

    public RestTicketManager(String restUrl, String jiraUrl) {
        this.client = new RestTool(restUrl);
        this.jiraUrl = jiraUrl;
    }

    @Override
    public Ticket getTicket(String id) {
        Ticket cached = cache.get(id); // break recursion
        if (cached != null)
            return cached;

        // For id ET-5 the path is "/issues/ET-5?output=md&fields=summary,customfield_11111,..."
        // with the fields in ALL_FIELDS order.
        String path = "/issues/" + id + "?output=md&fields=" + StringUtils.join(",", ALL_FIELDS);
        Map<String, Object> map = client.getMap(path);
        Config cfg = Configs.create(
                S.Ticket.ID, id,
                S.Ticket.SUMMARY, map.get(FLD_SUMMARY),
                S.Ticket.EPIC_ID, map.get(FLD_EPIC),
                S.Ticket.RELEASE_NOTE, map.get(FLD_NOTES),
                S.Ticket.SAMPLE_PCS, map.get(FLD_SAMPLE_PCS),
                S.Ticket.TEAM, map.get(FLD_TEAM),
                S.Ticket.URL, jiraUrl + "/browse/" + id
        );
        cfg.setSchema(S.Ticket._SCHEMA);

        Ticket ticket = new CfgTicket(cfg);
        // Cached before links and the epic are fetched, so a ticket reached again through them
        // returns this instance instead of recursing without end.
        cache.put(id, ticket);
        // The customer field is an object whose "value" entry holds the customer id.
        Map customer = (Map) map.get(FLD_CUSTOMER);
        if (customer != null) {
            String customerId = (String) customer.get("value");
            S.Ticket.CUSTOMER_ID.set(cfg, customerId);
        }

        if (id.startsWith("CSS-")) {
            // This is actually a link to TS-xxx
            Number ts = (Number) map.get(FLD_TS);
            // A numeric value such as 42 becomes the extended id "TS-42".
            if (ts != null)
                S.Ticket.EXT_ID.set(cfg, "TS-" + ts.intValue());
        } else {
            // only for non-CSS tickets:
            browseLinkedTickets(map, cfg);
            readFixVersion(map, cfg);

            // A ticket without its own customer takes the customer of its epic, which is fetched
            // and cached like any other ticket.
            if (ticket.getCustomerId() == null && ticket.getEpicId() != null) {
                Ticket epic = getTicket(ticket.getEpicId());
                if (epic != null && epic.getCustomerId() != null)
                    S.Ticket.CUSTOMER_ID.set(cfg, epic.getCustomerId());
            }

            readRNTags(map, cfg);

            // Additional fields, only set if defined:
            readArray(map, cfg, FLD_PACKAGES, S.Ticket.PACKAGES);
            // Assignee and type are the "name" entries of their field objects, or null when
            // absent.
            S.Ticket.ASSIGNEE.set(cfg, readSubField(map, FLD_ASSIGNEE, "name"));
            S.Ticket.TYPE.set(cfg, readSubField(map, FLD_ISSUE_TYPE, "name"));
        }
        cfg.setSchema(S.Ticket._SCHEMA);
        return ticket;
    }

    /**
     * Returns the sub entry of an object-valued field, interned, or null when the field or the
     * entry is absent.
     */
    private String readSubField(Map<String, Object> map, String fld, String sub) {
        Map fieldMap = (Map) map.get(fld);
        if (fieldMap != null) {
            String text = (String) fieldMap.get(sub);
            return text == null ? null : text.intern();
        }
        return null;
    }

    private void readArray(Map<String, Object> map, Config cfg, String fld, ListPty pty) {
        // A list such as ["a", "b"] is stored as "a,b"; an absent field leaves the property unset.
        List<String> list = (List<String>) map.get(fld);
        if (list != null)
            pty.set(cfg, StringUtils.join(",", list));
    }

    private void readRNTags(Map<String, Object> map, Config cfg) {
        try {
            // Any failure here, such as a label without a "value" entry, is logged and leaves the
            // tags unset, so the rest of the ticket is still built.
            List<Map<String, String>> rnTagsList = (List<Map<String, String>>) map.get(FLD_LABELS);
            if (rnTagsList == null)
                return;
            String[] rnTags = rnTagsList.stream().map(tagMap -> {
                String rnTag = tagMap.get("value");
                // Keeps the part before ':' as a tag. For example, "Behavior Change: x" gives
                // "behavior-change", which parseTag reads as BEHAVIOR_CHANGE. A label without ':'
                // is skipped.
                int colon = rnTag.indexOf(":");
                if (colon < 0)
                    return null;
                return rnTag.substring(0, colon).trim().replaceAll("\\s", "-").toLowerCase();
            }).filter(Objects::nonNull).toArray(String[]::new);
            S.Ticket.TAGS.set(cfg, rnTags);
        } catch (Exception e) {
            log.error("Can't set Release Note tags, caused by " + e);
        }
    }

    /**
     * Only outward links to CSS- tickets are followed; each becomes a "link" node carrying the
     * linked key, its extended id and its customer id.
     */
    public void browseLinkedTickets(Map<String, Object> map, Config cfg) {
        // skip inward issues:
        List<Map<String, Object>> links = (List<Map<String, Object>>) map.get(FLD_ISSUE_LINKS);
        if (links != null) {
            for (Map<String, Object> link : links) {
                Map<String, Object> issue = (Map<String, Object>) link.get("outwardIssue");
                if (issue != null) {
                    String key = (String) issue.get("key");
                    if (key != null) {
                        if (key.startsWith("CSS-")) {
                            // Goes through getTicket, so the linked ticket is cached and a link
                            // back to this ticket hits the cache.
                            Ticket ticket = getTicket(key);
                            if (ticket == null)
                                continue;
                            Config n = Configs.create(
                                    S.Ticket.Link.ID, key,
                                    S.Ticket.Link.EXT_ID, ticket.getExtId(),
                                    S.Ticket.Link.CUSTOMER_ID, ticket.getCustomerId()
                            );
                            n.setSchema(S.Ticket.Link._SCHEMA);
                            cfg.addNode("link", n);
                        }
                    }
                }
            }
        }
    }

    private void readFixVersion(Map<String, Object> map, Config cfg) {
        // Names are upper-cased, sorted and comma-joined, so "2.1" and "1.0b" give "1.0B,2.1";
        // entries without a name are dropped.
        List<Map<String, Object>> list = (List<Map<String, Object>>) map.get(FLD_FIX_VERSIONS);
        if (list == null)
            return;

        String versions = list.stream()
                .map(item -> (String) item.get("name"))
                .filter(Objects::nonNull).map(String::toUpperCase).sorted()
                .collect(Collectors.joining(","));
        S.Ticket.FIX_VERSION.set(cfg, String.join(",", versions));
    }

    @Override
    public void setH3Build(Ticket ticket, String version) {
        String id = ticket.getId();
        // Only ET- tickets are updated; any other ticket is logged and skipped.
        if (!id.startsWith("ET-")) {
            log.warn("Ticket is not an ET-xxx ticket. Will not set H3 Build in %s", id);
            return;
        }
        log.info("Setting H3 Build = %s in %s", version, id);
        // Sends the version as the single field of a PUT on the issue.
        client.put("/issues/" + id, Maps.mapify("customfield_11439", version));
    }
}
