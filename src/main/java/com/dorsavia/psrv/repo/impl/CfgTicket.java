/*
 * Adapts a ticket's configuration tree to the `Ticket` interface and derives a customer-facing
 * copy of it. `convertToCustomer` decides visibility from the ticket's owning customer, its PUBLIC
 * and INTERNAL tags and its package list. It then strips internal fields from a clone and, when a
 * link for that customer exists, replaces the external id and URL with the linked ones. The
 * original tree is never modified by the conversion.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.ListPty;
import com.dorsavia.fmk2.util.cfg.P;
import com.dorsavia.psrv.repo.Customer;
import com.dorsavia.psrv.repo.CustomerDistrib;
import com.dorsavia.psrv.repo.UnicodeUtil;
import com.dorsavia.psrv.repo.ticket.Ticket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class CfgTicket implements Ticket {
    final private Config cfg;

    public CfgTicket(final Config cfg) {
        this.cfg = cfg;
    }

    @Override
    public String getId() {
        return S.Ticket.ID.get(this.cfg);
    }

    @Override
    public String getExtId() {
        return S.Ticket.EXT_ID.get(this.cfg);
    }

    @Override
    public String getTeam() {
        return S.Ticket.TEAM.get(this.cfg);
    }

    @Override
    public String getSummary() {
        // Stored summary text may hold escaped Unicode, so it is unescaped on every read.
        return UnicodeUtil.unescape(S.Ticket.SUMMARY.get(this.cfg));
    }

    @Override
    public String getReleaseNote() {
        return UnicodeUtil.unescape(S.Ticket.RELEASE_NOTE.get(this.cfg));
    }

    @Override
    public String getSamplePCS() {
        return S.Ticket.SAMPLE_PCS.get(this.cfg);
    }

    /**
     * Fallback list property used when no tags are stored under the primary tag property.
     */
    private final static ListPty LABELS = P.p("labels").list();

    @Override

    public Collection<Ticket.Tag> getTags() {
        // The primary tags property wins whenever it is set; otherwise tags come from `labels`.
        // Each raw value is parsed into a tag and duplicates collapse into a set.
        final ListPty pty = S.Ticket.TAGS.isSet(this.cfg) ? S.Ticket.TAGS : LABELS;
        return pty.getSet(this.cfg).stream().map(Ticket::parseTag).collect(Collectors.toSet());
    }

    @Override
    public Collection<String> getPackages() {
        return S.Ticket.PACKAGES.getList(this.cfg);
    }

    @Override
    public Collection<String> getFixVersion() {
        return S.Ticket.FIX_VERSION.getList(this.cfg);
    }

    /**
     * Returns null when the ticket must not be shown to the customer, otherwise a new ticket over
     * a cleaned clone.
     */
    @Override
    public Ticket convertToCustomer(final Customer customer) {
        final String customerId = customer.getId();
        // A ticket owned by another customer is shared only if tagged PUBLIC. A ticket with no
        // customer id passes this check for any customer.
        if (this.getCustomerId() != null && !customerId.equals(this.getCustomerId())) {
            if (!this.getTags().contains(Tag.PUBLIC)) {
                return null;
            }
        }
        // INTERNAL wins over everything else, including PUBLIC and ownership.
        if (this.getTags().contains(Tag.INTERNAL)) {
            return null;
        }
        // Edits go to a clone so the ticket this was called on keeps its internal fields.
        final Config clone = this.cfg.clone();
        final Collection<String> packages = this.getPackages();
        final Collection<String> keptPackages = filterPackages(customer, packages);
        S.Ticket.PACKAGES.remove(clone);
        S.Ticket.ASSIGNEE.remove(clone);
        S.Ticket.TEAM.remove(clone);
        S.Ticket.URL.remove(clone);
        // Package lists that are empty or contain "ALL" are left removed. Otherwise only the
        // customer's matching packages are written back, comma-joined, which can give an empty
        // string.
        if (!packages.isEmpty() && !packages.contains("ALL")) {
            S.Ticket.PACKAGES.set(clone, String.join(",", keptPackages));
        }
        // The first link whose customer id matches takes over: all links are dropped, the link's
        // external id replaces the ticket's, and the result is returned even if no packages
        // matched.
        for (final Config link : clone.getNodes("link")) {
            if (customerId.equals(link.get(S.Ticket.CUSTOMER_ID))) {
                clone.removeNodes("link");
                final String linkId = S.Ticket.EXT_ID.get(link);
                S.Ticket.EXT_ID.set(clone, linkId);
                if (linkId != null) {
                    // For a link id of "TS-4711" the URL ends in "4711", because the prefix is
                    // stripped before appending.
                    S.Ticket.URL.set(clone, "https://support.vendor.example/ticket/" + linkId.replace("TS-", ""));
                }
                return new CfgTicket(clone);
            }
        }
        clone.removeNodes("link");
        // Without a matching link, a ticket that listed packages but none the customer receives is
        // hidden. A ticket with no packages at all is still returned.
        if (!packages.isEmpty() && keptPackages.isEmpty()) {
            return null;
        }
        return new CfgTicket(clone);
    }

    @NotNull
    private static Collection<String> filterPackages(final Customer customer, final Collection<String> packages) {
        if (packages.contains("ALL")) {
            return Collections.singleton("ALL");
        }
        if (packages.isEmpty()) {
            return packages;
        }
        final ArrayList<String> kept = new ArrayList<>();
        final CustomerDistrib dist = customer.getDistribution();
        if (dist != null) {
            final Set<String> packageIds = dist.getPackageIds().stream().map(id -> id.replace("_", "-"))
                    .collect(Collectors.toSet());
            for (final String pkg : packages) {
                if (packageIds.contains(pkg.replace("_", "-"))) {
                    kept.add(pkg);
                }
            }
        }
        return kept;
    }

    @Override
    public String getUrl() {
        return S.Ticket.URL.get(this.cfg);
    }

    @Override
    public String getCustomerId() {
        return S.Ticket.CUSTOMER_ID.get(this.cfg);
    }

    @Override
    public String getEpicId() {
        return S.Ticket.EPIC_ID.get(this.cfg);
    }

    @Override
    public String getAssignee() {
        return S.Ticket.ASSIGNEE.get(this.cfg);
    }

    @Override
    public String getType() {
        return S.Ticket.TYPE.get(this.cfg);
    }

    @Override
    public Config asConfig() {
        return this.cfg;
    }
}
