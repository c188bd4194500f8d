package com.dorsavia.psrv.repo.ticket;

import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.repo.impl.CfgTicket;
import com.dorsavia.psrv.repo.impl.S;

/**
 * A Fake ticket manager will return a value for every ticket, but it contains no other information than the id.
 */
public class FakeTicketManager implements TicketManager {

    @Override
    public Ticket getTicket(String id) {
        // Never null. Every id gets a ticket that holds only that id.
        return new CfgTicket(Configs.create(S.Ticket.ID, id));
    }

}
