/*
 * Serves HTTP JSON routes for the releases of a distribution: reading, creating, forking,
 * patching, publishing and deleting releases, acting on their change requests and tickets, and
 * listing derived data such as change authors and ticket ids. Each handler looks up the
 * distribution with repo.getDistribution(distId), then the release by version, and then acts on
 * it. Several handlers that change stored data then call repo.fireUpdate with a fresh lookup of
 * the distribution. Longer work runs through srv.notif as a tracked activity whose callback
 * reports a step count and per-item progress. Writes go through repo.gt(), either commitDir around
 * a single change or a GitTransaction committed once after a batch.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.BuildVersion;
import com.dorsavia.psrv.DistribPublisher;
import com.dorsavia.psrv.GradleOverrideGenerator;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.api.ListCRTickets;
import com.dorsavia.psrv.api.MergeChangeRequestsResult;
import com.dorsavia.psrv.api.OperationChangeRequests;
import com.dorsavia.psrv.api.SetBuild;
import com.dorsavia.psrv.repo.ChangeRequest;
import com.dorsavia.psrv.repo.Customer;
import com.dorsavia.psrv.repo.CustomerTickets;
import com.dorsavia.psrv.repo.DistribClone;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.DistributionInfo;
import com.dorsavia.psrv.repo.Release;
import com.dorsavia.psrv.repo.impl.CfgRelease;
import com.dorsavia.psrv.repo.impl.CustomerTicketsImpl;
import com.dorsavia.psrv.repo.impl.DummyRelease;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.repo.ticket.Ticket;
import com.dorsavia.psrv.repo.ticket.TicketManager;
import com.dorsavia.psrv.util.vcs.GitTransaction;
import com.dorsavia.util.StringUtils;

import flak.Query;
import flak.annotations.Delete;
import flak.annotations.Patch;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.WithPermission;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * The srv and repo fields used throughout are inherited from AbstractHandler, and every route that
 * changes data requires the REPOSITORY permission.
 */
public class ReleaseHandler extends AbstractHandler {

    public ReleaseHandler(ProcessServer srv) {
        super(srv);
    }

    @JSON @Route("/api/distribution/release/:distId/:name")
    public Release getRelease(String distId, String name) {
        return repo.getDistribution(distId).getRelease(name);
    }

    @JSON @Route("/api/distribution/release/:distId")
    public Collection<Release> getReleases(String distId) {
        return repo.getDistribution(distId).getReleases();
    }

    @JSON @Post @Route("/api/distribution/release/:distId") @WithPermission("REPOSITORY")
    public Config addRelease(String distId) throws Exception {
        // The posted body is read against the release schema and wrapped in a DummyRelease only to
        // read its version, so a missing version or one rejected by Release.isVersionValid throws
        // IllegalArgumentException before createRelease touches the distribution.
        Config cfg = readPostConfig(S.Release._SCHEMA);
        CfgRelease r = new DummyRelease(distId, cfg);
        if (r.getVersion() == null || !Release.isVersionValid(r.getVersion()))
            throw new IllegalArgumentException("Invalid version");
        DistributionInfo info = repo.getDistribution(distId);
        Release release = info.createRelease(cfg);
        // Listeners receive a new lookup of the distribution made after createRelease, not the
        // info object fetched above.
        repo.fireUpdate(DistributionInfo.class, repo.getDistribution(distId));
        return release.asConfig();
    }

    @JSON @Post @Route("/api/distribution/forkRelease/:distId/:version") @WithPermission("REPOSITORY")
    public Release forkRelease(String distId, String version, Map<String,?> req) {
        DistributionInfo info = repo.getDistribution(distId);
        // The new version comes from the "version" key of the body; a non-string value makes the
        // cast throw ClassCastException.
        String newVersion = (String)req.get("version");
        Release release = info.getRelease(version);
        return info.forkRelease(release, newVersion);
    }

    @JSON @Post @Route("/api/distribution/publishRelease/:distId/:version") @WithPermission("REPOSITORY")
    public Release publishRelease(String distId, String version, PublishReleaseArgs req) {
        DistributionInfo info = repo.getDistribution(distId);
        Release release = info.getRelease(version);
        // notif.function runs the publish as a tracked activity and returns the Release it yields;
        // req.type is passed on to DistribPublisher to choose the kind of publish.
        return srv.notif.function("Publishing release", act -> new DistribPublisher(srv).publishRelease(act, release, req.type));
    }

    @JSON @Post @Route("/api/distribution/getNextReleaseVersion/:distId/:version") @WithPermission("REPOSITORY")
    public String getNextReleaseVersion(String distId, String version, PublishReleaseArgs req) {
        DistributionInfo info = repo.getDistribution(distId);
        Release release = info.getRelease(version);
        // The next version is derived from the latest build of the release: its version string is
        // parsed into a BuildVersion, advanced with next(req.type) and turned back into a string.
        return BuildVersion.parse(release.getLatestBuild().getVersion()).next(req.type).toString();
    }

    @JSON @Post @Route("/api/distribution/release/:distId/:version") @WithPermission("REPOSITORY")
    public Release patchRelease(String distId, String version) throws Exception {
        DistributionInfo info = repo.getDistribution(distId);
        // Edits are applied to the object returned by copy(); the posted fields are dumped over
        // its config with the release schema set, then updateRelease stores it and a fresh lookup
        // of the release is returned.
        Release old = info.getRelease(version).copy();
        Config cfg = old.asConfig();
        cfg.setSchema(S.Release._SCHEMA);
        readPostConfig(S.Release._SCHEMA).dumpInto(cfg);
        info.updateRelease(old);
        repo.fireUpdate(DistributionInfo.class, repo.getDistribution(distId));
        return info.getRelease(version);
    }

    @JSON @Post @Route("/api/distribution/getCustomerTickets/:distId/:version") @WithPermission("REPOSITORY")
    public CustomerTickets getCustomerTickets(String distId, String version, Query req) {
        // The customer id comes from the query string, and the resolved Customer decides which
        // tickets survive conversion.
        String customerId = req.get("customerId");
        Customer customer = repo.getCustomerManager().getCustomer(customerId);

        DistributionInfo info = repo.getDistribution(distId);
        Release old = info.getRelease(version);
        return filterCustomerTickets(old, customer);
    }

    /**
     * Converts each ticket of the release for one customer and keeps only those for which
     * convertToCustomer returns non-null; res is filled by the callback handed to notif.start,
     * which sets one step per ticket and reports each ticket id as progress.
     */
    private CustomerTickets filterCustomerTickets(Release r, Customer customer) {
        CustomerTicketsImpl res = new CustomerTicketsImpl();
        String customerId = customer.getId();
        srv.notif.start("Filtering tickets for " + customerId,
                act -> {
                    Collection<Ticket> tickets = r.getTickets();
                    act.setStepCount(tickets.size());
                    for (Ticket t : tickets) {
                        act.step(1);
                        act.progress(t.getId());
                        Ticket conv = t.convertToCustomer(customer);
                        if (conv != null)
                            res.addTicket(conv);
                    }
        });
        return res;
    }

    @JSON @Post @Route("/api/distribution/changeRequest/:distId/:version") @WithPermission("REPOSITORY")
    public DistribClone editChangeRequest(String distId, String version) throws Exception {
        Map<String,Object> map = readMap();
        // The body must hold a "ticketIds" list and a "note" string; both are passed unchanged to
        // the workspace, which returns the DistribClone to edit in.
        List<String> ticketIds = (List<String>) map.get("ticketIds");
        String note = (String)map.get("note");
        DistributionInfo info = repo.getDistribution(distId);
        Release release = info.getRelease(version);
        return srv.workspace.editChangeRequest(release, ticketIds, note);
    }

    @JSON @Post @Route("/api/distribution/editVariants/:distId/:version") @WithPermission("REPOSITORY")
    public DistribClone editVariants(String distId, String version) {
        DistributionInfo info = repo.getDistribution(distId);
        Release release = info.getRelease(version);
        return srv.workspace.editVariants(release);
    }

    @JSON @Patch @Route("/api/distribution/changeRequest/:distId/:version/:id") @WithPermission("REPOSITORY")
    public ChangeRequest patchChangeRequest(String distId, String version, String id) throws Exception {
        DistributionInfo info = repo.getDistribution(distId);
        Release release = info.getRelease(version);
        ChangeRequest cr = release.getChangeRequest(id);
        Config patch = readPostConfig(S.ChangeRequest._SCHEMA, true);
        // The patch runs inside a commit of the change request's directory, and cr is reassigned
        // to the value commitDir returns from patchChangeRequest.
        cr = repo.gt().commitDir(cr.getDir(), () -> release.patchChangeRequest(id, patch), "Patch change request %s", id);
        // Unlike most handlers here, the update is fired with the info object fetched at the start
        // of the call.
        repo.fireUpdate(DistributionInfo.class, info);
        return cr;
    }

    @JSON @Post @Route("/api/distribution/mergeChangeRequests/:distId/:release") @WithPermission("REPOSITORY")
    public MergeChangeRequestsResult mergeChangeRequests(String distId, String release, OperationChangeRequests req) {
        DistributionInfo info = repo.getDistribution(distId);
        Release rel = info.getRelease(release);
        MergeChangeRequestsResult res = new MergeChangeRequestsResult();
        // A null id list becomes empty so the later contains, isEmpty and forEach calls work; an
        // empty list means merge every change request that is not disabled.
        if (req.changeRequestIds == null)
            req.changeRequestIds = Collections.emptyList();
        // Ticket ids are collected from the requested change requests before merging, so with an
        // empty id list res.ticketIds is empty.
        res.ticketIds = getCRTickets(req.changeRequestIds, rel, req.strict);
        if (req.strict) {
            // In strict mode every requested id is looked up first, so an exception from an
            // unknown id is raised before the merge activity starts.
            req.changeRequestIds.forEach(rel::getChangeRequest);
        }
        return srv.notif.function("Merging change requests", act -> {
            Stream<ChangeRequest> requests = rel.getChangeRequests(true).stream();
            // Explicit ids select change requests by id even if disabled; for example ids [a] with
            // a disabled still merges a, while an empty list merges only those whose isDisabled()
            // is false.
            if (!req.changeRequestIds.isEmpty())
                requests = requests.filter(r -> req.changeRequestIds.contains(r.getId()));
            else
                requests = requests.filter(r -> !r.isDisabled());
            Distribution dis = new DistribPublisher(srv).mergeChanges(act, rel, requests.collect(Collectors.toList()));
            // The version of the merged Distribution is copied into the same result object that
            // already holds the ticket ids.
            res.version = dis.getVersion();
            return res;
        });
    }

    @JSON @Post @Route("/api/distribution/mergeChangeRequests/:distId") @WithPermission("REPOSITORY")
    public void mergeAllChangeRequests(String distId, OperationChangeRequests req) {
        DistributionInfo info = repo.getDistribution(distId);
        if (req.changeRequestIds == null)
            req.changeRequestIds = Collections.emptyList();
        // An empty id list matches every change request; no disabled check is applied in this
        // route.
        Predicate<ChangeRequest> filter = r -> req.changeRequestIds.isEmpty() || req.changeRequestIds.contains(r.getId());
        // Releases with no matching change request are skipped, and each remaining release is
        // merged in its own notif.run activity.
        for (Release release : info.getReleases()) {
            Collection<ChangeRequest> requests = release.getChangeRequests(false).stream().filter(filter).collect(Collectors.toSet());
            if (!requests.isEmpty())
                srv.notif.run("Merge all change requests", act -> new DistribPublisher(srv).mergeChanges(act, release, requests));
        }
    }

    @JSON @Delete @Route("/api/distribution/deleteChangeRequests/:distId/:version") @WithPermission("REPOSITORY")
    public void deleteChangeRequests(String distId, String version, OperationChangeRequests req) {
        // The delete route forces the operation to delete, ignoring any operation in the body, and
        // then shares the common path.
        req.operation = OperationChangeRequests.Operation.delete;
        operationChangeRequests(distId, version, req);
    }

    @JSON @Post @Route("/api/distribution/changeRequests/:distId/:version") @WithPermission("REPOSITORY")
    public Object operationChangeRequests(String distId, String version, OperationChangeRequests req) {
        // Merge is delegated and its result returned; every other operation returns null.
        if (req.operation == OperationChangeRequests.Operation.merge)
            return mergeChangeRequests(distId, version, req);
        DistributionInfo info = repo.getDistribution(distId);
        Release release = info.getRelease(version);
        HashSet<String> authors = new HashSet<>();
        // One transaction covers the release directory, so all changes made in the loop are
        // committed together once the loop ends.
        GitTransaction trx = repo.gt().trx().addDir(release.getDir());
        for (String id : req.changeRequestIds) {
            // Ids that resolve to null are skipped; only change requests that are found add their
            // author to the commit message.
            ChangeRequest cr = release.getChangeRequest(id, req.strict);
            if (cr == null)
                continue;
            authors.add(cr.getAuthor());
            switch (req.operation) {
                case check:
                    // Check only calls checkInvalidDowngrade against the latest build and changes
                    // nothing, yet the commit below still runs.
                    new DistribPublisher(srv).checkInvalidDowngrade(release, cr, release.getLatestBuild());
                    break;
                case delete:
                    release.deleteChangeRequest(id);
                    break;
                case enable:
                case disable:
                    // Enable and disable share one patch: DISABLED is true only for disable, and
                    // req.reason is written as the disable reason in both cases.
                    release.patchChangeRequest(id, Configs.create(
                            S.ChangeRequest.DISABLED, req.operation == OperationChangeRequests.Operation.disable,
                            S.ChangeRequest.DISABLE_REASON, req.reason));
                    break;

                default:
                    throw new IllegalArgumentException("Unsupported operation: " + req.operation);
            }
        }
        // For distribution core, release 2.1, operation delete and authors {dev1} the message
        // reads "core-2.1: Delete change request(s) by dev1"; with several authors their order
        // follows HashSet iteration.
        trx.commit("%s-%s: %s change request(s) by %s", info.getName(), release.getVersion(), StringUtils.capitalize(req.operation.name()), String.join(", ", authors));
        repo.fireUpdate(DistributionInfo.class, repo.getDistribution(distId));
        return null;
    }

    @JSON @Delete @Route("/api/distribution/release/:distId/:version") @WithPermission("REPOSITORY")
    public void deleteRelease(String distId, String version) {
        DistributionInfo info = repo.getDistribution(distId);
        Release release = info.getRelease(version);
        info.deleteRelease(release);
        repo.fireUpdate(DistributionInfo.class, repo.getDistribution(distId));
    }

    @JSON @Delete @Route("/api/distribution/releases/:distId") @WithPermission("REPOSITORY")
    public void deleteReleases(String distId, List<String> versions) {
        DistributionInfo info = repo.getDistribution(distId);
        for (String version : versions) {
            // The non-strict lookup returns null for unknown versions, so those are skipped, and
            // one update is fired after all deletions.
            Release release = info.getRelease(version, false);
            if (release != null)
                info.deleteRelease(release);
        }
        repo.fireUpdate(DistributionInfo.class, repo.getDistribution(distId));
    }

    @Post @JSON @Route("/api/distribution/releaseDiff/:distId") @WithPermission("REPOSITORY")
    public ReleaseDiff diffReleases(String distId, List<String> releases) {
        DistributionInfo info = repo.getDistribution(distId);
        return ReleaseDiffUtil.diff(releases, info, repo);
    }

    @Post @JSON @Route("/api/distribution/release/:distId/:version/tickets") @WithPermission("REPOSITORY")
    public void addOrSyncTickets(String distId, String version, Collection<String> _ticketIds) {
        Release release = repo.getDistribution(distId).getRelease(version).copy();
        // An empty body refreshes every ticket already in the release; otherwise only the given
        // ids are fetched and added.
        Collection<String> ticketIds = _ticketIds.isEmpty() ? release.getTicketIds() : _ticketIds;
        srv.notif.start("Updating tickets in " + release,
                act -> {
                    act.setStepCount(ticketIds.size());
                    // A single TicketManager serves the whole loop, and each fetched ticket is
                    // added to the copy before one commit saves its file.
                    TicketManager ticketManager = srv.newTicketManager();
                    for (String ticketId : ticketIds) {
                        release.addTicket(ticketManager.getTicket(ticketId));
                        act.step(1);
                        act.progress(ticketId);
                    }
                    repo.gt().commitDir(release.getFile(), release::save, "Refresh tickets in %s: %s", release, ticketIds);
                    // The update is fired from inside the activity, after the commit has saved the
                    // release file.
                    repo.fireUpdate(DistributionInfo.class, repo.getDistribution(distId));
                });
    }

    @Post @JSON @Route("/api/scanTickets") @WithPermission("REPOSITORY")
    public Map<String, Ticket> scanTickets(Collection<String> ticketIds) {
        // res maps each requested id to whatever getTicket returns for it and is filled by the
        // activity callback.
        Map<String, Ticket> res = new HashMap<>();
        srv.notif.start("Scanning tickets",
                act -> {
                    act.setStepCount(ticketIds.size());
                    TicketManager ticketManager = srv.newTicketManager();
                    for (String ticketId : ticketIds) {
                        res.put(ticketId, ticketManager.getTicket(ticketId));
                        act.step(1);
                        act.progress(ticketId);
                    }
                    
                });
        return res;
    }

    @Delete @JSON @Route("/api/distribution/release/:distId/:version/tickets") @WithPermission("REPOSITORY")
    public void deleteTickets(String distId, String version, Collection<String> ticketIds) {
        Release release = repo.getDistribution(distId).getRelease(version).copy();
        // All ids are removed from the copy first, then its file is saved in a single commit whose
        // message lists the ids.
        ticketIds.forEach(release::deleteTicket);
        repo.gt().commitDir(release.getFile(), release::save, "Delete tickets in %s: %s", release, ticketIds);
        repo.fireUpdate(DistributionInfo.class, repo.getDistribution(distId));
    }

    @Post
    @Route("/api/distribution/genGradleOverride/:distId")
    @WithPermission("REPOSITORY")
    public String getGradleOverride(String distId) throws Exception {
        // The body keys "release" and "version" are passed to GradleOverrideGenerator, whose text
        // is returned as the response.
        Map<String, Object> map = readMap();
        String rel = (String)map.get("release");
        String version = (String) map.get("version");
        return new GradleOverrideGenerator(srv).generate(distId, rel, version);

    }

    @Post
    @Route("/api/distribution/listChangeAuthors/:distId")
    @WithPermission("REPOSITORY")
    public String listChangeAuthors(String distId) throws Exception {
        DistributionInfo dis = repo.getDistribution(distId);
        Map<String, Object> map = readMap();
        String rel = (String) map.get("release");
        Stream<Release> stream;
        // A named release limits the listing to that release; without one, every release with
        // change requests is used.
        if (rel != null)
            stream = Stream.of(dis.getRelease(rel));
        else
            stream = releasesWithChanges(dis);
        // Emails are deduplicated, sorted and joined by spaces, so b, a, b gives "a b".
        return stream
                .flatMap(release -> release.getChangeRequests(true).stream())
                .map(ChangeRequest::getEmail)
                .distinct()
                .sorted()
                .collect(Collectors.joining(" "));
    }

    @Route("/api/distribution/listReleasesWithChanges/:distId")
    @WithPermission("REPOSITORY")
    public String listReleasesWithChanges(String distId) {
        DistributionInfo dist = repo.getDistribution(distId);
        // Versions of releases with change requests are returned one per line.
        return releasesWithChanges(dist).map(Release::getVersion)
                .collect(Collectors.joining("\n"));
    }

    @Route("/api/distribution/listTickets")
    @WithPermission("REPOSITORY") @JSON
    public Collection<String> listCRTickets(Query q) throws Exception {
        ListCRTickets req = QueryHelper.read(q, ListCRTickets.class);
        Release release = repo.getDistribution(req.distributionId).getRelease(req.release);
        // With no change request ids the whole ticket list of the release is returned; otherwise
        // only tickets of the named change requests.
        if (req.changeRequests == null || req.changeRequests.isEmpty())
            return release.getTicketIds();
        return getCRTickets(req.changeRequests, release, false);
    }

    @NotNull
    private static List<String> getCRTickets(Collection<String> changeRequests, Release release, boolean strict) {
        return changeRequests.stream()
                .map(id -> release.getChangeRequest(id, strict))
                .filter(Objects::nonNull)
                .flatMap(r -> r.getTicketIds().stream())
                .distinct()
                .sorted()
                .collect(Collectors.toList());
    }

    @Route("/api/distribution/setBuildInTickets")
    @WithPermission("REPOSITORY")
    @JSON @Post
    public void setBuildInTickets(SetBuild req) {
        // One TicketManager fetches each ticket in req.tickets and calls setH3Build on it with
        // req.build.
        TicketManager tkt = srv.newTicketManager();
        for (String ticket : req.tickets) {
            tkt.setH3Build(tkt.getTicket(ticket), req.build);
        }
    }

    /**
     * Keeps only releases whose getChangeRequests(false) is non-empty; listChangeAuthors and
     * listReleasesWithChanges both use it.
     */
    private Stream<Release> releasesWithChanges(DistributionInfo dist) {
        return dist.getReleases().stream()
                .filter(r -> !r.getChangeRequests(false).isEmpty());
    }
}
