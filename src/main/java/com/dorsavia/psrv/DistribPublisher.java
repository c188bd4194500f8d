/*
 * Turns edited distribution clones and queued change requests into published distributions and git
 * commits. A clone from the workspace is either published directly as a new version, or reduced to
 * a delta and stored as a change request on a release. Later, mergeChanges folds a release's
 * change requests back onto a clone of its latest build, checks them for downgrades and publishes
 * the result as the next dev build. The three-argument publish opens and commits its own
 * GitTransaction, while the four-argument variant leaves committing to its caller. Each path
 * deletes the workspace clone once its contents are stored.
 */
package com.dorsavia.psrv;

import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.api.util.RevisionComparator;
import com.dorsavia.psrv.repo.ChangeRequest;
import com.dorsavia.psrv.repo.DistribClone;
import com.dorsavia.psrv.repo.DistribContents;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.DistributionInfo;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.InstalledDistrib;
import com.dorsavia.psrv.repo.IvyResolver;
import com.dorsavia.psrv.repo.IvyResolverManager;
import com.dorsavia.psrv.repo.PackageRule;
import com.dorsavia.psrv.repo.Release;
import com.dorsavia.psrv.repo.ReleaseType;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.repo.Variant;
import com.dorsavia.psrv.repo.VersionLock;
import com.dorsavia.psrv.repo.VersionLockCheck;
import com.dorsavia.psrv.repo.fs.FSWorkspace;
import com.dorsavia.psrv.repo.impl.CfgDistribContents;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.repo.ticket.Ticket;
import com.dorsavia.psrv.util.notif.ActivityManager;
import com.dorsavia.psrv.util.vcs.GitTransaction;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

public class DistribPublisher
{
   private static final Log log = Logging.get(DistribPublisher.class);
   
   /**
    * Kept for srv.opt, where every resolver id of a clone built from change requests is enabled.
    */
   private final ProcessServer srv;

   private final Repository repo;

   private final Environment env;

   private final FSWorkspace workspace;

   public DistribPublisher (ProcessServer srv)
   {
      this.repo = srv.getRepository();
      this.env = srv.getEnvironment();
      this.workspace = srv.workspace;
      this.srv = srv;
   }

   /**
    * Wraps the four-argument publish in its own git transaction and commits it with a message
    * built from the clone name, the version and, when present, the release notes, e.g. "Publish
    * distribution core-1.4.0 : fixes".
    */
   public Distribution publishDistribClone (ActivityManager act, DistribClone clone, String version)
   {
      String msg = "Publish distribution " + clone.getName() + "-" + version;
      if (clone.getReleaseNotes() != null)
         msg += " : " + clone.getReleaseNotes();
      GitTransaction trx = repo.gt().trx();
      Distribution dis = publishDistribClone(act, clone, version, trx);
      trx.commit(msg);
      return dis;
   }

   public Distribution publishDistribClone (ActivityManager act, DistribClone clone, String version,
         GitTransaction trx)
   {
      // A clone without a release takes it from the version string; a release already set is kept.
      if (clone.getRelease() == null)
         clone.setRelease(Release.extractRelease(version));

      ReleaseType type = ReleaseType.guessFromVersion(version);
      clone.setReleaseType(type);
      
      // Lock versions are checked against the guessed release type only when local artifacts are
      // not allowed.
      if(! PsrvSysProps.allowLocalArtifacts())
         VersionLockCheck.checkLockVersions(clone, type);
      
      // Replaces the clone's resolver list with the ids of the active resolvers compatible with
      // the release type, so resolver ids the clone carried in are dropped.
      clone.setResolverIds(repo.getIvyResolvers().getActiveResolvers().stream()
            .filter(r -> r.isCompatible(type)).map(IvyResolver::getId).collect(Collectors.toList()));
      
      Distribution res = repo.publishDistribution(act, clone, version, trx);

      // A non-official installed distribution is uninstalled before the clone is deleted, and the
      // just-published distribution is installed in its place inside the same transaction; an
      // official or absent installation is left alone.
      InstalledDistrib installedDistrib = env.getInstalledDistrib();
      boolean shouldInstall = false;
      if (installedDistrib != null && ! installedDistrib.isOfficial())
      {
         env.uninstall(installedDistrib.getId());
         shouldInstall = true;
      }
      workspace.deleteDistribClone(clone.getId());
      if (shouldInstall)
      { // installs the new version that was just built
         env.install(act, trx, res, false);
      }
      return res;
   }

   public ChangeRequest publishChangeRequest (Release r, DistribClone clone)
   {
      return publishChangeRequest(r, clone, false);
   }
   
   /**
    * Stores the difference between the release's latest build and the clone as a change request
    * instead of publishing it.
    */
   public ChangeRequest publishChangeRequest (Release r, DistribClone clone, boolean allowDowngrade)
   {
      Distribution ver = r.getLatestBuild();
      CfgDistribContents delta = DistribPatchUtil.diff(r, ver, clone, repo);
      // Update delta
      Collection<String> resolverIds = new HashSet<>(clone.getResolverIds());
      IvyResolverManager mgr = repo.getIvyResolvers();
      for (IvyResolver res : mgr.getActiveResolvers())
         resolverIds.add(res.getId());
      delta.setResolverIds(resolverIds);
      for (Ticket ticket : clone.getTickets())
         delta.addTicket(ticket);
      delta.appendReleaseNote(clone.getReleaseNotes());

      // Adding the change request, deleting the clone and firing the update all run inside
      // commitDir on the release directory, logged with the detailed delta.
      return repo.gt().commitDir(r.getDir(), () ->
      {
         ChangeRequest patch = r.addChangeRequest(delta, allowDowngrade);
         workspace.deleteDistribClone(clone.getId());
         repo.fireUpdate(DistributionInfo.class, repo.getDistribution(clone.getDistributionId()));
         return patch;
      },
         // log message
         "New change request in %s-%s: %s", ver.getName(), r.getVersion(), delta.toDetailedString());
   }

   public Distribution mergeChanges (Release release)
   {
      return mergeChanges(ActivityManager.DUMMY, release);
   }

   public Distribution mergeChanges (ActivityManager act, Release release)
   {
      return mergeChanges(act, release, release.getChangeRequests(false));
   }

   /**
    * Builds, but does not publish, a preview clone of the latest build with the chosen change
    * requests applied and a version ending in -NEXT. A null crs selects getChangeRequests(false);
    * otherwise ids are matched against all change requests, so a call with no ids passes an empty
    * array and applies nothing.
    */
   public DistribClone getPendingRelease (Release release, String... crs)
   {
      Collection<ChangeRequest> changes;
      if (crs == null)
         changes = release.getChangeRequests(false);
      else
      {
         List<String> list = Arrays.asList(crs);
         changes = release.getChangeRequests().stream().filter(cr -> list.contains(cr.getId())).collect(Collectors.toList());
      }
      Distribution last = release.getLatestBuild();
      // Any downgrade makes checkInvalidDowngrade disable that change request and throw, so no
      // preview is built.
      for (ChangeRequest c : changes)
         checkInvalidDowngrade(release, c, last);

      DistribClone clone = workspace.editDistribution(last, false, false, false, null, null,
         release);
      clone.setVersion(last.getVersion() + "-NEXT");
      applyChangesToClone(changes, (CfgDistribContents)clone);
      // Every resolver the merged clone needs is enabled in the server options.
      for (String id : clone.getResolverIds())
         srv.opt.enableResolver(id);
      return clone;
   }

   /**
    * Merges the given change requests into a new dev build of the release and commits everything
    * in one transaction; an empty collection throws.
    */
   public Distribution mergeChanges (ActivityManager act, Release release, Collection<ChangeRequest> requests)
   {
      if (requests.isEmpty())
         throw new IllegalStateException("No changes to merge");

      // Later edits go to a copy of the release, and that copy is what release.save() and
      // commitMerge use.
      release = release.copy();
      Distribution last = release.getLatestBuild();
      // Computed before the merge so the same version names both the release-note heading and the
      // published build.
      String nextVersion = getNextVersion(release.getVersion(), last.getVersion());
      
      // All requests are checked before any clone is made; the first downgrade disables that
      // request and aborts the merge.
      for (ChangeRequest c : requests)
         checkInvalidDowngrade(release, c, last);
      DistribClone clone = workspace.editDistribution(last,
         false,
         false,
         false, 
         null, 
         null, 
         release);
      
      CfgDistribContents changes = applyChangesToClone(requests, (CfgDistribContents)clone);
      for (String id : clone.getResolverIds())
         srv.opt.enableResolver(id);

      // Merged notes are appended first, then a "### <nextVersion>" heading line.
      if (changes.getReleaseNotes() != null)
      {
         release.appendReleaseNote(changes.getReleaseNotes());
         release.appendReleaseNote("### " + nextVersion);
      }

      for (Ticket ticket : changes.getTickets())
         release.addTicket(ticket);
      for (Variant variant : changes.getVariants())
         release.addVariant(variant);
      release.save();

      //
      // Start a new transaction
      //
      GitTransaction trx = repo.gt().trx();
      // Uses the four-argument publish so the commit happens in commitMerge, together with the
      // release and change-request files.
      Distribution dis = publishDistribClone(act, clone, nextVersion, trx);
      // A DEV build being replaced is removed from git and disk, and the new build's file is
      // staged; failures here are only logged and the merge still commits.
      if (last.getType() == ReleaseType.DEV)
      {
         try
         {
            repo.gt().git().rm()
                  .addFilepattern(repo.gt().relativize(last.getFile()).iterator().next())
                  .call();
            repo.gt().git().add()
                  .addFilepattern(repo.gt().relativize(dis.getFile()).iterator().next())
                  .call();
            Files.deleteRecursively(last.getDir());
         }
         catch (Exception e)
         {
            log.error(e);
         }
      }
      // Attach the release's tickets to the published distribution
      dis = dis.copy();
      // Ticket nodes copied from the clone are removed first, so the build ends up with the
      // release's accumulated tickets.
      dis.asConfig().removeNodes("ticket");
      release.getTickets().forEach(dis::addTicket);
      dis.save();

      // commitMerge deletes the merged requests from the release and commits them with both builds
      // and the release file.
      commitMerge(trx, release, requests, last, dis);
      repo.fireUpdate(DistributionInfo.class, repo.getDistribution(release.getDistributionId()));
      return dis;
   }

   /**
    * Derives the next build version. A plain numeric release such as 2.1 delegates to
    * BuildVersion.parse(last).nextDev(). For a labelled release such as 2.1-rc, the release name
    * is stripped from last: last 2.1-rc.7 leaves .7, the separator '.' is kept and 7 goes to
    * BuildVersion, giving 2.1-rc. plus its next dev form. Names without a dot, like 3, match
    * neither pattern and throw, and last must extend the release name with a separator.
    */
   private static String getNextVersion (String release, String last)
   {
      if (release.matches("\\d+(\\.\\d+)+"))
         return BuildVersion.parse(last).nextDev().toString();

      if (release.matches("\\d+(\\.\\d+)+[.\\-][A-Za-z]+"))
      {
         String suffix = last.replace(release, "");
         String withoutPrefix = suffix.substring(1); // drop the separator
         return release + suffix.charAt(0) + BuildVersion.parse(withoutPrefix).nextDev();
      }
      throw new RuntimeException("Invalid release name. Use X.Y or X.Y.Z or X.Y.Z-LABEL or X.Y.Z.LABEL");
   }

   /**
    * Compares each version lock and package rule of the change request with the latest build and
    * collects the org or package ids whose requested version is older. Requests flagged
    * allowDowngrade skip the check, and a component absent from the latest build never counts.
    */
   public void checkInvalidDowngrade (Release release, ChangeRequest c, Distribution latest)
   {
      if (c.isAllowDowngrade())
         return;
      HashSet<String> components = new HashSet<>();
      for (VersionLock vl : c.getVersionLocks())
      {
         VersionLock old = latest.getVersionLock(vl.getOrg());
         if (old != null && RevisionComparator.INSTANCE.isOlder(vl.getVersion(), old.getVersion()))
            components.add(vl.getOrg());
      }
      for (PackageRule pr : c.getPackageRules())
      {
         PackageRule old = latest.getPackageRule(pr.getPackageId());
         if (old != null && RevisionComparator.INSTANCE.isOlder(pr.getVersion(), old.getVersion()))
            components.add(pr.getPackageId());
      }
      if (! components.isEmpty())
      { // If there are invalid downgrades, disable the CR and raise an exception
         String msg = String
            .format("Disable CR %s because it would downgrade %s", c.getId(), components);
         // The disabling patch is committed before throwing, so the change request stays disabled
         // after the caller sees the exception.
         repo.gt().commitDir(release.getDir(), () ->
         {
            release.patchChangeRequest(c.getId(), Configs
                  .create(S.ChangeRequest.DISABLED, true, S.ChangeRequest.DISABLE_REASON,
                        "Would downgrade version of " + components));
         },
            // log message
            msg);
         throw new IllegalStateException(msg);
      }
   }

   public Release publishRelease (Release release, ReleaseType type)
   {
      return publishRelease(ActivityManager.DUMMY, release, type);
   }

   /**
    * Promotes the latest build to the next version of the given type and publishes it in its own
    * transaction. It refuses while getChangeRequests(true) is non-empty, or when the latest build
    * already parses as GA.
    */
   public Release publishRelease (ActivityManager act, Release release, ReleaseType type)
   {
      if (!release.getChangeRequests(true).isEmpty())
         throw new IllegalStateException("Release has pending change requests");

      Distribution last = release.getLatestBuild();
      if (BuildVersion.parse(last.getVersion()).getType() == ReleaseType.GA)
         throw new IllegalStateException("Need at least a DEV or RC version to publish");
      String nextVersion = BuildVersion.parse(last.getVersion()).next(type).toString();

      // Create new version
      DistribClone clone = workspace.editDistribution(last,
         true,
         false, 
         false, 
         null, 
         null, 
         release);
      // The new build takes the release notes and the release's tickets, replacing the tickets
      // copied from the latest build.
      clone.setReleaseNotes(release.getNotes());
      clone.clearTickets();
      release.getTickets().forEach(clone::addTicket);
      // Returns the release passed in, not the published distribution.
      publishDistribClone(act, clone, nextVersion);
      return release;
   }

   /**
    * Stages the old build directory, the new build directory and the release file, removes each
    * merged change request from the release and stages its file, then commits once. The message
    * counts the requests and lists their distinct authors.
    */
   private void commitMerge (GitTransaction trx, Release release, Collection<ChangeRequest> requests,
         Distribution last, Distribution dis)
   {
      trx.addDir(last.getDir());
      trx.addDir(dis.getDir()); // add new version
      trx.addDir(release.getFile());
      for (ChangeRequest r : requests)
      {
         release.deleteChangeRequest(r.getId());
         trx.addDir(r.getFile());
      }

      trx.commit("%s-%s: Merge %d change request(s) by %s in %s-%s", dis.getName(), dis.getVersion(),
         requests.size(), getAuthors(requests), dis.getName(), release.getVersion());
   }

   private String getAuthors (Collection<ChangeRequest> req)
   {
      // Keeps distinct authors in first-seen order, e.g. a, b, a becomes "a, b".
      return req.stream().map(ChangeRequest::getAuthor).distinct().collect(Collectors.joining(", "));
   }

   /**
    * Aggregates the changes without the clone's own data, then writes the winning rules, locks and
    * tickets onto the clone; the clone's resolver ids become its own plus those of every change
    * request.
    */
   public CfgDistribContents applyChangesToClone (Collection<ChangeRequest> changes,
         CfgDistribContents clone)
   {
      CfgDistribContents res = aggregateChanges(changes, clone, false);
      clone.setResolverIds(res.getResolverIds());
      for (PackageRule pr : res.getPackageRules())
         clone.setPackageRule(pr);
      for (VersionLock vl : res.getVersionLocks())
         clone.addVersionLock(vl);
      for (Ticket ticket : res.getTickets())
         clone.addTicket(ticket);
      for (Variant variant : res.getVariants())
         clone.addVariant(variant);
      return res;
   }
   
   /**
    * Folds the change requests, in collection order, into a single contents object. With
    * includeLatestData it starts from a clone of the latest build's config, otherwise from an
    * empty one; resolver ids always start from the latest's.
    */
   public CfgDistribContents aggregateChanges (Collection<ChangeRequest> changes, DistribContents latest,
         boolean includeLatestData)
   {
      HashSet<String> resolverIds = new HashSet<>(latest.getResolverIds());
      CfgDistribContents res = new CfgDistribContents(
         includeLatestData ? latest.asConfig().clone() : Configs.create(), repo);
      // Tracks the highest version seen so far per org and per package, taken only from the change
      // requests and not from the latest build.
      HashMap<String, String> orgVersions = new HashMap<String, String>();
      HashMap<String, String> pkgRules = new HashMap<String, String>();
      for (ChangeRequest c : changes)
      {
         resolverIds.addAll(c.getResolverIds());
         
         // Keep the highest version of each package rule.
         for (PackageRule pr : c.getPackageRules())
         {
            String prev = pkgRules.get(pr.getPackageId());
            // isNewer must hold strictly, so if one request sets package A to 1.2 and a later one
            // sets it to 1.1 or 1.2, the first 1.2 rule is kept.
            if (prev == null || RevisionComparator.INSTANCE.isNewer(pr.getVersion(), prev))
            {
               pkgRules.put(pr.getPackageId(), pr.getVersion());
               res.setPackageRule(pr);
            }
         }

         for (VersionLock vl : c.getVersionLocks())
         {
            String prev = orgVersions.get(vl.getOrg());
            if (prev == null || RevisionComparator.INSTANCE.isNewer(vl.getVersion(), prev))
            {
               orgVersions.put(vl.getOrg(), vl.getVersion());
               res.addVersionLock(vl);
            }
         }
         for (Ticket ticket : c.getTickets())
            res.addTicket(ticket);
         // Release notes and tickets from every request are appended in order, without the
         // highest-version filter.
         res.appendReleaseNote(c.getReleaseNotes());
      }
      res.setResolverIds(resolverIds);
      return res;
   }
}
