/*
 * Presents one release of a distribution over its configuration tree, holding its version, notes,
 * tickets and variants. Tickets and variants live as child nodes of the same tree and are managed
 * through `TicketUtil` and `VariantUtil`. Every read builds new wrapper objects from the current
 * nodes, so edits made through those helpers show up on the next call.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.ChangeRequest;
import com.dorsavia.psrv.repo.Release;
import com.dorsavia.psrv.repo.Variant;
import com.dorsavia.psrv.repo.ticket.Ticket;
import com.dorsavia.psrv.repo.ticket.TicketUtil;

import java.util.Collection;
import java.util.stream.Collectors;

public abstract class CfgRelease extends OnSaveTool<Release> implements Release {
    private final String distributionId;

    protected Config cfg;

    public CfgRelease(final String distributionId, final Config cfg) {
        this.distributionId = distributionId;
        this.cfg = cfg;
    }

    public String getVersion() {
        return S.Release.VERSION.get(this.cfg);
    }

    @Override
    public String getDistributionId() {
        return this.distributionId;
    }

    @Override
    public Collection<Ticket> getTickets() {
        // Each `ticket` node is wrapped in a new `CfgTicket` on every call, so the wrappers share
        // nodes with this tree but not identity across calls.
        return this.cfg.getNodes("ticket").stream().map(CfgTicket::new).collect(Collectors.toList());
    }

    public Ticket getTicket(final String id) {
        // Scans all tickets linearly and returns the first whose id matches, or null if none does.
        // A null `id` throws, because it is the receiver of `equals`.
        return this.getTickets().stream().filter(t -> id.equals(t.getId())).findFirst().orElse(null);
    }

    public String getNotes() {
        return S.Release.NOTES.get(this.cfg);
    }

    @Override
    public void appendReleaseNote(final String note) {
        // Reads the current notes and stores the combined text back, so repeated calls accumulate
        // notes in call order.
        this.setNotes(CfgDistribContents.concatReleaseNotes(getNotes(), note));
    }

    @Override
    public ChangeRequest getChangeRequest(final String id, final boolean strict) {
        return null;
    }

    @Override
    public void addVariant(final Variant variant) {
        VariantUtil.addVariant(variant, this.cfg);
    }

    private void setNotes(final String notes) {
        S.Release.NOTES.set(this.cfg, notes);
    }

    @Override
    public Collection<String> getVariantNames() {
        return VariantUtil.getVariantNames(this.cfg);
    }

    @Override
    public Collection<Variant> getVariants() {
        return VariantUtil.getVariants(this.cfg);
    }

    @Override
    public Variant getVariant(final String name, final boolean strict) {
        return VariantUtil.getVariant(name, this.cfg, strict);
    }

    @Override
    public String toXML() {
        return this.cfg.toXML("release");
    }

    @Override
    public Config asConfig() {
        return this.cfg;
    }

    @Override
    public void addTicket(final Ticket ticket) {
        TicketUtil.addTicket(ticket, this.cfg);
    }

    @Override
    public void deleteTicket(final String id) {
        TicketUtil.deleteTicket(id, this.cfg);
    }

    @Override
    public String toString() {
        // Yields for example "Release:core-2.1" when the distribution id is "core" and the version
        // is "2.1".
        return "Release:" + this.distributionId + "-" + getVersion();
    }
}
