/*
 * Storage and lookup of tickets by id.
 */
package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.psrv.repo.ticket.Ticket;

import java.util.Collection;
import java.util.stream.Collectors;

public interface HasTickets {
    Collection<Ticket> getTickets();
    /**
     * Duplicate ids are collapsed and the rest sorted in natural string order; excluded from JSON.
     */
    @JsonIgnore default  Collection<String> getTicketIds() {return getTickets().stream().map(Ticket::getId).distinct().sorted().collect(Collectors.toList());}
    void addTicket(Ticket ticket);
    void deleteTicket(String id);
    Ticket getTicket(String id);
}
