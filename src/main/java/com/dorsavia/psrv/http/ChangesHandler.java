/*
 * Computes changes between two versions, either of an organisation or of a customer's
 * distribution, and can store a generated release note on that customer's release. Each request
 * starts an ActivityManager on the server's notifier and runs its work through it, so progress is
 * reported under a formatted title. The customer routes treat a missing, "null" or "undefined"
 * original version as the version preceding the requested one in the customer's distribution.
 * After every computation the file-system project resolver is committed in a finally block,
 * whether generation succeeded or threw.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.changes.OrgChange;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.repo.Customer;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.ServicePackInfo;
import com.dorsavia.psrv.util.notif.ActivityManager;
import com.dorsavia.psrv.util.relnote.ChangeUtil;
import com.dorsavia.psrv.util.relnote.DistChanges;
import com.dorsavia.psrv.util.relnote.DistReleaseNote;
import com.dorsavia.psrv.util.relnote.FSProjectResolver;
import com.dorsavia.psrv.util.relnote.NoteGenerator;

import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.WithPermission;

public class ChangesHandler extends AbstractHandler {

	public ChangesHandler(ProcessServer srv) {
		super(srv);
	}

	@JSON
	@Route("/api/orgChanges/:org/:version/:orig")
	public OrgChange getOrgChanges(String org, String version, String orig) {
		ActivityManager act = srv.notif.start("Computing changes in %s between %s and %s", org, version, orig);
		return act.run(() -> getOrgChange(org, version, orig, act));
	}

	@JSON
	@Route("/api/customerDistribChanges/:cust/:dist/:version/:orig")
	public DistChanges getDistribChanges(String customerId, String distId, String version, String orig) {
		Customer customer = repo.getCustomerManager().getCustomer(customerId);
		if(isNull(orig)) {
			orig = customer.getDistribution().getPreviousVersion(version);
		}
		ActivityManager act = srv.notif.start("Computing changes in %s between %s and %s", distId, version, orig);

		// The lambda needs an effectively final copy because orig may have been reassigned above.
		String finalOrig = orig;
		// Only the changes part of the full release note is returned to the caller.
		return act.run(() -> getDistChange(customerId, distId, version, finalOrig, act).getChanges());
	}

	@JSON
	@Post
	@WithPermission("CUSTOMERS")
	@Route("/api/customerDistribReleaseNotes/:cust/:dist/:version/:orig")
	public DistReleaseNote generateDistribNotes(String customerId, String distId, String version, String orig) {
		Customer customer = repo.getCustomerManager().getCustomer(customerId);
		if(isNull(orig)) {
			orig = customer.getDistribution().getPreviousVersion(version);
		}
		ActivityManager act = srv.notif.start("Generating release note for %s-%s", distId, version);

		String finalOrig = orig;
		return act.run(() -> {
			DistReleaseNote notes = getDistChange(customerId, distId, version, finalOrig, act);
			// The note is attached to the release of this version in the customer's distribution,
			// then the customer is reported to the repository as updated.
			ServicePackInfo info = customer.getDistribution().getRelease(version);
			info.setReleaseNote(notes);
			repo.fireUpdate(Customer.class, customer);
			return notes;
		});
	}

	/**
	 * Loads the distribution at both versions plus the customer, and has a NoteGenerator report
	 * its progress through the given activity.
	 */
	private DistReleaseNote getDistChange(String customerId, String distId, String version, String orig, ActivityManager act) {
		Distribution dist = repo.getDistribution(distId, version);
		Customer customer = repo.getCustomerManager().getCustomer(customerId);
		Distribution prev = repo.getDistribution(distId, orig);
		try {
			NoteGenerator gen = new NoteGenerator(repo, dist, prev, customer, srv.getProjectResolver());
			gen.setActivity(act);
			return gen.generateReleaseNote();
		} finally {
			// Runs even when note generation throws, so resolver state is committed on failure
			// too.
			commitChanges();
		}
	}

	// Path segments may carry the literal text "null" or "undefined" when no value was given
	private boolean isNull(String s) {
		return s==null || s.equals("null") || s.equals("undefined");
	}

	private OrgChange getOrgChange(String org, String version, String orig, ActivityManager act) {
		// An empty DistChanges built with four null arguments is handed to ChangeUtil along with
		// the other inputs.
		DistChanges changes = new DistChanges(null, null, null, null);
		try {
			return ChangeUtil.getOrgChange(org, version, orig, act, srv.getProjectResolver(), changes);
		} finally {
			commitChanges();
		}
	}

	/**
	 * The cast throws ClassCastException unless the server's project resolver is an
	 * FSProjectResolver; repo.gt() is passed through to commit.
	 */
	private void commitChanges() {
		((FSProjectResolver) srv.getProjectResolver()).commit(repo.gt());
	}
}
