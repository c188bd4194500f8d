/*
 * Renders a Gradle snippet of ext properties for a release's pending change requests. It picks the
 * named release, or the first listed one when none is named, and aggregates that release's change
 * requests over the latest build's data through DistribPublisher. Each resulting version lock is
 * then written as an entry in overriddenVersions.
 */
package com.dorsavia.psrv;

import com.dorsavia.psrv.repo.ChangeRequest;
import com.dorsavia.psrv.repo.DistribContents;
import com.dorsavia.psrv.repo.DistributionInfo;
import com.dorsavia.psrv.repo.Release;
import com.dorsavia.psrv.repo.VersionLock;
import com.dorsavia.psrv.repo.fs.FSRepository;

import java.util.Collection;
import java.util.stream.Collectors;

public class GradleOverrideGenerator
{
   private final FSRepository repo;

   private final ProcessServer srv;

   public GradleOverrideGenerator (ProcessServer srv)
   {
      this.srv = srv;
      this.repo = srv.getRepository();
   }

   public String generate (String distribId, String release, String version)
   {
      DistributionInfo dist = repo.getDistribution(distribId);
      // When release is null, the first name from getReleaseNames is used and the psrvRelease and
      // psrvChangeRequests lines below are left out.
      Release r = release == null
            ? dist.getRelease(dist.getReleaseNames().get(0))
            : dist.getRelease(release);
      
      Collection<ChangeRequest> changeRequests = r.getChangeRequests(false);
      DistribPublisher dp = new DistribPublisher(srv);
      DistribContents c = dp.aggregateChanges(changeRequests, r.getLatestBuild(), true);
      StringBuilder s = new StringBuilder(2048);
      
      if (release != null)
      {
         s.append("ext.psrvRelease = '").append(release).append("'\n");
         s.append("ext.psrvChangeRequests = [")
            .append(changeRequests.stream().map(ChangeRequest::getId).map(id -> "'" + id + "'")
               .collect(Collectors.joining(",")))
            .append("]\n");
      }
      if (version != null)
      {
         s.append("ext.psrvReleaseVersion = '").append(version).append("'\n");
      }
      s.append("ext.overriddenVersions = [\n");
      for (VersionLock vl : c.getVersionLocks())
      {
         // The key is the org after its last dot, e.g. org.example.core becomes 'core'; an org
         // without a dot is kept whole.
         s.append("  '").append(vl.getOrg().replaceAll(".*\\.", ""))
            .append("':'").append(vl.getVersion()).append("',\n");
      }
      s.append("]\n");
      return s.toString();
   }
   
}
