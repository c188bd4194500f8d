/*
 * Release note text together with the tickets it covers.
 */
package com.dorsavia.psrv.repo;

import com.dorsavia.psrv.repo.ticket.Ticket;

import java.util.List;

public interface ReleaseNote {
    List<Ticket> getTickets();

    String getNotes();
}
