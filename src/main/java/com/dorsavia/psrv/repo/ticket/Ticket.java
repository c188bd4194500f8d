package com.dorsavia.psrv.repo.ticket;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.Customer;

import java.util.Collection;

/**
 * A ticket, e.g. obtained through a TicketManager such as RestTicketManager.
 */
public interface Ticket {

    /**
     * Parses a string representation of a tag to the corresponding enum value.
     * Handles conversion of the 'default' string.
     *
     * @param s String to parse.
     * @return the corresponding Tag, or Tag.UNKNOWN if not recognized.
     */
    static Tag parseTag(String s) {
        try {
            // The check ignores case. "default" always maps to CLIENT, so parseTag never returns
            // DEFAULT.
            if ("default".equalsIgnoreCase(s))
                // Handle deprecated 'default' string
                s = "client";
            // Hyphens map to underscores, so "action-required" gives ACTION_REQUIRED. Only unknown
            // names fall back to UNKNOWN; a null s throws NullPointerException.
            return Tag.valueOf(s.toUpperCase().replace("-", "_"));
        } catch (IllegalArgumentException e) {
            return Tag.UNKNOWN;
        }
    }

    /**
     * Ticket id, e.g. ET-123
     * <p>
     * The getExtId() method provides a more UI friendly id.
     */
    String getId();

    /**
     * The extended id.
     *
     * @return the ext id.
     */
    String getExtId();

    /**
     * {@code @Nullable} Ticket summary
     */
    String getSummary();

    /**
     * {@code @Nullable}  {@code @schedule-friendly} release note
     *
     * SLOW - May require a network query
     */
    String getReleaseNote();

    /**
     * {@code @Nullable}  {@code @schedule-friendly} Sample PCS source of issue
     *
     * SLOW - May require a network query
     */
    @JsonProperty("samplePcs")
    String getSamplePCS();

    /**
     * {@code @Nullable} Url to link to a Jira representation of the ticket
     */
    String getUrl();

    /**
     * {@code @Nullable} Customer id
     * <p>
     * SLOW - May require Customer mapping
     *
     * @return customer id or null
     */
    String getCustomerId();

    /**
     * {@code @Nullable} Id of ET- epic or null (if this object represents an epic).
     */
    String getEpicId();

    /**
     * {@code @Nullable} Assignees UID
     */
    String getAssignee();

    /**
     * {@code @Nullable} Ticket issue type (e.g. story, epic, technical task)
     */
    String getType();

    /**
     * {@code @Nullable} Team (e.g. scrum team, or similar)
     */
    String getTeam();

    /**
     * All linked tag enum values. NEVER NULL
     */
    Collection<Tag> getTags();

    /**
     * Package ids associated with this ticket
     */
    Collection<String> getPackages();

    /**
     * "fixVersions" field from Jira
     */
    Collection<String> getFixVersion();

    /**
     * Special method that converts this ticket definition to a Ticket definition announced to a customer.
     * <p>
     * The customer definition may only contain a subset of information - as compared to the ticket.
     *
     * @param customer The {@linkplain Customer} to present
     * @return A ticket presented to the customer.
     */
    Ticket convertToCustomer(Customer customer);

    /**
     * returns this ticket as a portable Config object. We assume the Config conforms to S.Ticket._SCHEMA.
     */
    Config asConfig();

    /**
     * Constant names must match the label text after upper-casing and turning hyphens into
     * underscores.
     */
    enum Tag {
        /**
         * @deprecated This is a left-over from a deprecation of this tag as a rn tag.
         */
        @Deprecated
        DEFAULT,
        CLIENT,
        PUBLIC,
        INTERNAL,
        CONFIGURATION_CHANGE,
        BEHAVIOR_CHANGE,
        ACTION_REQUIRED,
        UNKNOWN,
    }

}
