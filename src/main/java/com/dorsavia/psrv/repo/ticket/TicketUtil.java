/*
 * Maintains id-keyed child node lists in a Config, such as tickets, kept unique by id and sorted
 * by id.
 */
package com.dorsavia.psrv.repo.ticket;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.repo.impl.S;

import java.util.Comparator;
import java.util.List;

public class TicketUtil {

    public static void addTicket(Ticket ticket, Config cfg) {
        addOrderedNode("ticket", ticket.asConfig(), cfg, S.Ticket.ID.getName());
    }

    public static void addOrderedNode(String nodeName, Config node, Config cfg, String idProperty) {
        String id = node.getString(idProperty);
        // Add the new node, eliminating any prior node with same id and sort them.
        List<Config> list = cfg.getNodes(nodeName);
        // Every existing node is detached here and re-added below, in sorted order.
        cfg.removeNodes(nodeName);
        // A node with the same id is dropped, so adding replaces rather than duplicates.
        list.removeIf(t -> id.equals(t.getString(idProperty)));
        list.add(node);
        // Ids compare as strings, so ET-10 sorts before ET-2 and ET-3.
        list.sort(Comparator.comparing(a -> a.getString(idProperty)));
        list.forEach(t -> cfg.addNode(nodeName, t));
    }

    public static void deleteTicket(String id, Config cfg) {
        cfg.removeNodeMatching("ticket", Configs.create(S.Ticket.ID, id));
    }
}
