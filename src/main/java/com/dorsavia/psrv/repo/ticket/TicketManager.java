package com.dorsavia.psrv.repo.ticket;

/**
 * getTicket may return null. setH3Build does nothing unless an implementation overrides it.
 */
public interface TicketManager {

    /**
     * Resolve Jira ticket.
     *
     * @param id The ticket id to resolve
     * @return the ticket, or null if not found or not possible to resolve.
     */
    Ticket getTicket(String id);

    /**
     * Sets the corresponding H3 build id in the corresponding jira ticket.
     *
     * @param ticket  The ticket to update with H3 id
     * @param version The H3 build version to set in the ticket.
     */
    default void setH3Build(Ticket ticket, String version) {
    }
}
