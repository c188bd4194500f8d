/*
 * Serves HTTP routes that build .spk archives of a distribution, optionally tailored to one
 * customer's service pack, plus a route that renders a release note. Each download route resolves
 * a Distribution and writes the archive to a temp file under srv.tmpDir through exportDistrib. It
 * then sets the download file name, schedules the temp file's removal and returns a stream over
 * it. exportDistrib writes through one ExportHelper over that file: pack info, main packages,
 * included non-empty variants, JVM settings, customer envs and, unless noJars, dependency jars.
 * For incremental customer packs it skips jars already delivered by earlier releases and records
 * the new jar list in the customer's release.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.http.export.ExportHelper;
import com.dorsavia.psrv.repo.Customer;
import com.dorsavia.psrv.repo.CustomerDistrib;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.DistributionInfo;
import com.dorsavia.psrv.repo.PackageRule;
import com.dorsavia.psrv.repo.ServicePackInfo;
import com.dorsavia.psrv.repo.Variant;
import com.dorsavia.psrv.repo.VersionedPackage;
import com.dorsavia.psrv.repo.impl.CfgServicePackInfo;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.util.FileUtil;
import com.dorsavia.psrv.util.notif.ActivityManager;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.timer.ll.SharedTimer;

import flak.Query;
import flak.Request;
import flak.Response;
import flak.annotations.Route;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class ExportHandler extends AbstractHandler {
    private static final Log log = Logging.get(ExportHandler.class);


    public ExportHandler(ProcessServer srv) {
        super(srv);
    }

    /**
     * Uses the requested version when one is given, otherwise the distribution's latest version.
     */
    private Distribution getDistribution(String distribId, String reqVersion) {
        DistributionInfo info = srv.getRepository().getDistribution(distribId);
        return reqVersion != null ? info.getVersion(reqVersion) : repo.getDistribution(distribId).getLatestVersion();
    }


    @Route("/api/export/distribution/:id")
    public InputStream exportDistrib(String id) {
        // The work runs as a named notification activity that supplies act, and the lambda's
        // return value becomes the response body.
        return srv.notif.function("Downloading distribution " + id, act -> {
            Distribution dis = getDistribution(id, getArg("version"));
            // For example, name "core" and version "2.1" give "core-2.1.spk", written first to
            // "core-2.1.spk.tmp".
            String fileName = dis.getName() + "-" + dis.getVersion() + ".spk";
            File tmp = new File(srv.tmpDir, fileName + ".tmp");
            exportDistrib(act, dis, getBooleanArg("noJars"), null, null, tmp);

            setFileNameHeader(fileName);
            // Removal is scheduled rather than done here because the returned stream still reads
            // from this file.
            deleteLater(srv.getContext(), tmp);
            return new FileInputStream(tmp);
        });
    }

    /**
     * Deletes tmp one minute after the call, on the application's shared timer.
     */
    static void deleteLater(SOAContext ctx, File tmp) {
        SharedTimer.getDefault(ctx.getAppContext())
                .scheduleIn(() -> FileUtil.delete(tmp), TimeUnit.MINUTES.toMillis(1));
    }

    @Route("/api/export/customerDistribution/:customerId/:distribId/:version")
    public InputStream exportCustomerDistrib(String customerId, String id, String version) {
        return srv.notif.function("Downloading distribution " + id +" for " + customerId + ", version " + version, act -> {
            Distribution dis = getDistribution(id, version);
            Customer customer = repo.getCustomerManager().getCustomer(customerId);

            // Rejects a customer who is not bound to the requested distribution.
            if (!Objects.equals(customer.getDistributionId(), id)) throw new IllegalArgumentException("Invalid distribution");
            CustomerDistrib dist = customer.getDistribution();
            ServicePackInfo info =dist.getRelease(version);
            if (info == null) throw new IllegalArgumentException("Service pack not found: " + version);
            // For example, customer "c1", distribution "core" 2.1 and an incremental pack give
            // "c1-core-2.1-patch.spk"; a non-incremental pack drops "-patch".
            String fileName = String.format("%s-%s-%s%s.spk",
                customerId, dis.getName(), dis.getVersion(), info.isIncremental() ? "-patch" : "");
            File tmp = new File(srv.tmpDir, fileName + ".tmp");

            exportDistrib(act, dis, getBooleanArg("noJars"), customer, info, tmp);

            Request req = srv.getApp().getRequest();
            // The file name header is set only when getRequest returns a request.
            if (req != null) setFileNameHeader(fileName);
            deleteLater(srv.getContext(), tmp);
            return new FileInputStream(tmp);
        });
    }


    @Route("/api/export/releaseNotes/:customerId/:distribId/:version")
    public String exportCustomerReleaseNote(Response r, String customerId, String id, String version, Query q) {
        return srv.notif.function("Generating release note " + id +" for " + customerId + ", version " + version, act -> {
            DistributionInfo dis = repo.getDistribution(id);
            Customer customer = repo.getCustomerManager().getCustomer(customerId);

            if (!Objects.equals(customer.getDistributionId(), id)) throw new IllegalArgumentException("Invalid distribution");
            HttpHeaderUtil.addSecurityHeadersForDoc(r);
            // Applies the same customer check, adds document security headers and passes the
            // "versions" query value, which is 5 when absent.
            return new ReleaseNoteGenerator(repo, dis, customer, version, q.getInt("versions", 5)).generate();
        });
    }


    /**
     * customer and pack may both be null, which gives a plain export with every package and
     * variant. Entries are written in this order: pack info, main packages and distribution,
     * variants, JVM settings, envs (customer only), then jars. On any exception the stream is
     * closed, the partial file is deleted and the exception is rethrown.
     */
    public void exportDistrib(ActivityManager act, Distribution dis, boolean noJars,
                              Customer customer, ServicePackInfo pack, File tmpFile) throws Exception {
        CustomerDistrib customerDistrib = customer != null ? customer.getDistribution() : null;
        // The parent directory must exist before the FileOutputStream opens the file.
        Files.createEnclosingDir(tmpFile);

        OutputStream out = new BufferedOutputStream(new FileOutputStream(tmpFile));
        try {

        ExportHelper helper = new ExportHelper(srv, customerDistrib, act, out);

        // Without a pack, one is built from the customer id (null when there is no customer) and
        // the distribution version.
        if (pack == null) pack = new CfgServicePackInfo(
                S.ServicePackInfo.CUSTOMER_ID, customer != null ? customer.getId() : null,
                S.ServicePackInfo.VERSION, dis.getVersion());

        // Export package info
        helper.zipServicePackInfo(pack);

        // Export main distribution
        List<VersionedPackage> mainPackages =  packagesForCustomer(dis, customerDistrib);

        // The same filtered list feeds both the package entries and the distribution entry.
        helper.zipPackages(mainPackages);
        helper.zipDistribution(act, dis, mainPackages);


        // Export variants / customized distributions
        Collection<Variant> variants = dis.getVariants();

        // For a customer, variants that its distribution does not include are dropped; with no
        // customer every variant is kept.
        if (customerDistrib != null){
            // Remove not included variant if customized version
            variants = variants.stream().filter(v -> v.isIncluded(customerDistrib)).collect(Collectors.toList());
        }

        for (Variant variant : variants) {
            // Empty variants are logged and produce no entries.
            if (variant.isEmpty()){
                log.info("Variant is empty: " + variant.getName());
                continue;
            }

            // For example, "2.1-VARIANT-lite" for variant "lite" of version 2.1.
            String version = dis.getVersion() + "-VARIANT-" + variant.getName();

            // Reuses the stored variant version when it exists, otherwise publishes the variant
            // now.
            Distribution vd = repo.hasDistribution(dis.getDistributionId(), version)
                    ? repo.getDistribution(dis.getDistributionId(), version)
                    : repo.publishVariant(act, dis, variant);

            List<VersionedPackage> packages =  packagesForCustomer(vd, customerDistrib);

            // Export variant packages
            helper.zipPackages(packages);
            helper.zipDistribution(act, vd, packages);
        }

        // Export jvm settings
        helper.zipJvmSettings();

        // Env entries are written only for a customer, using the pack resolved above.
        if (customer != null) helper.zipEnvs(customer, pack);


        // Export dependencies
        if (!noJars) {
            // This is null unless there is a customer distribution and the pack is incremental.
            Map<String, Dependency> alreadyDeliveredJars = getAlreadyDeliveredJars(customerDistrib, pack, customer);

            Collection<Dependency> zippedDeps = helper.zipDeps(act, dis, alreadyDeliveredJars);

            // Stores the zipped jars on the pack and commits the updated release in the customer's
            // directory. finalPack exists because pack is reassigned above, so the lambda cannot
            // capture pack itself.
            if (customer != null && customerDistrib != null) {
                pack.setDownloadedJars(zippedDeps);
                ServicePackInfo finalPack = pack;
                repo.gt().commitDir(customer.getDir(),
                        () -> customerDistrib.updateRelease(finalPack),
                    "Update list of delivered jars in %s-%s-%s",
                        pack.getCustomerId(), pack.getDistributionId(), pack.getVersion());
            }
        }


        // This is reached only on success; the failure path below closes the raw stream instead.
        helper.close();
        } catch (Exception e) {
            // A failure on close is attached as suppressed so the original exception is the one
            // thrown.
            try { out.close(); } catch (Exception ce) { e.addSuppressed(ce); }
            FileUtil.delete(tmpFile);
            throw e;
        }
    }

    @NotNull
    private List<VersionedPackage> packagesForCustomer(Distribution dis, CustomerDistrib customerDistrib) {
        // With no customer distribution every package rule passes.
        Predicate<PackageRule> acceptsPackage = p -> customerDistrib == null || customerDistrib.acceptsPackage(p.getPackageId());

        // Each accepted rule is resolved to its versioned package through the repository, keeping
        // rule order.
        return dis.getPackageRules().stream()
                .filter(acceptsPackage)
                .map(repo::getVersionedPackage)
                .collect(Collectors.toList());
    }


    /**
     * Walks back through required versions until a non-incremental release. For example, pack 3.0
     * requiring incremental 2.5, which requires full 2.0, collects jars from 2.5 and 2.0 and then
     * stops. It returns null when there is no customer distribution or the pack is not
     * incremental.
     */
    private Map<String, Dependency> getAlreadyDeliveredJars(CustomerDistrib dist, ServicePackInfo pack, Customer customer) {
        if (dist == null || !pack.isIncremental()) return null;
        HashMap<String, Dependency> res = new HashMap<>();
        String cur = pack.getRequiredVersion();

        while (cur != null) {
            ServicePackInfo info = dist.getRelease(cur);
            // A base release with no recorded jars is exported once as a full archive, and that
            // temp file is deleted. That export records its jar list, and for an incremental
            // release it walks its own chain in turn.
            if (info.getDownloadedJars().isEmpty()) {
                // need to compute the list of jars
                String finalCur = cur;
                srv.notif.start("Computing the list of jars in base release " + cur, act -> {
                    String fileName = String.format("%s-%s-%s.spk", customer.getId(), dist.getId(), finalCur);
                    File tmp = new File(srv.tmpDir, fileName + ".tmp");
                    exportDistrib(act, repo.getDistribution(dist.getId(), finalCur), false, customer, info, tmp);
                    FileUtil.delete(tmp);
                });
            }

            // Jars are keyed by their shorthand string, so the same jar seen in several releases
            // is kept once, and the older release's entry overwrites.
            info.getDownloadedJars().forEach(jar -> res.put(jar.toShortHandString(), jar));
            // The chain ends at the first non-incremental release.
            cur = info.isIncremental()? info.getRequiredVersion() : null;
        }

        return res;
    }

}
