/*
 * Keeps tickets in an in-memory list in insertion order. Only adding and listing work; lookup and
 * deletion by id throw RuntimeException.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.psrv.repo.CustomerTickets;
import com.dorsavia.psrv.repo.ticket.Ticket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CustomerTicketsImpl implements CustomerTickets {
    private List<Ticket> tickets = new ArrayList<>();

    @Override
    public Collection<Ticket> getTickets() {
        // The live list is returned, so callers see later additions and can change it directly.
        return tickets;
    }

    @Override
    public void addTicket(Ticket ticket) {

        // Duplicates and null are appended as given.
        tickets.add(ticket);
    }

    @Override
    public void deleteTicket(String id) {
        throw new RuntimeException("N/A");
    }

    @Override
    public Ticket getTicket(String id) {
        throw new RuntimeException("N/A");
    }

}
