/*
 * Builds a customer's HTML release-notes page from a distribution's releases, writing every
 * element through the one XMLWriter held in w. generate creates that writer and then writes the
 * head (title, inlined CSS, charset) and the body. The body starts at the requested release and
 * steps to earlier ones, up to nbVersions of them. Each release gets a heading and then its
 * customer-visible tickets, grouped by category and type; only the requested release also gets its
 * variants' market-support tables. Markdown fields are rendered to HTML and added as CDATA, and
 * the final string drops the CDATA markers so that HTML is emitted as-is.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.ThrowingRunnable;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.repo.Customer;
import com.dorsavia.psrv.repo.CustomerDistrib;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.DistributionInfo;
import com.dorsavia.psrv.repo.PackageRule;
import com.dorsavia.psrv.repo.Release;
import com.dorsavia.psrv.repo.Repository;
import com.dorsavia.psrv.repo.Variant;
import com.dorsavia.psrv.repo.VersionLock;
import com.dorsavia.psrv.repo.VersionedModule;
import com.dorsavia.psrv.repo.VersionedPackage;
import com.dorsavia.psrv.repo.impl.CustomerTicketsImpl;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.repo.ticket.Ticket;
import com.dorsavia.psrv.util.ivy.BasicDependency;
import com.dorsavia.util.StringUtils;
import com.dorsavia.xml.XMLWriter;
import com.vladsch.flexmark.ext.gfm.strikethrough.StrikethroughExtension;
import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.data.MutableDataSet;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class ReleaseNoteGenerator {


	private static final Log log = Logging.get(ReleaseNoteGenerator.class);
	private final Repository repo;
	private final DistributionInfo dis;
	private final Customer customer;
	private final String releaseVersion;
	private final int nbVersions;
	private final List<Release> releases;
	private final CustomerDistrib distrib;
	private final Set<String> customerPackageIds;
	/**
	 * Assigned only in generate, and every el helper writes to it, so the page-building methods
	 * work only while generate is running.
	 */
	private XMLWriter w;

	private final Parser markdownParser;
	private final HtmlRenderer htmlRenderer;

	public ReleaseNoteGenerator(Repository repo, DistributionInfo dis, Customer customer, String version, int nbVersions) {
		this.repo = repo;
		this.dis = dis;
		this.releases = dis.getReleases();
		this.customer = customer;
		this.distrib = customer.getDistribution();
		// Copied into a HashSet so the package filter in collectModulesWithMarketSupport can look
		// ids up quickly.
		this.customerPackageIds = new HashSet<>(distrib.getPackageIds());
		// The argument may name a release or a build version; when no release has that name, the
		// build's release is used instead.
		this.releaseVersion = dis.getRelease(version, false) != null? version : dis.getVersion(version).getRelease();
		this.nbVersions = nbVersions;
		MutableDataSet options = new MutableDataSet();

		// Parser and renderer share these options, so tables and strikethrough are both parsed and
		// rendered.
		options.set(Parser.EXTENSIONS, Arrays.asList(TablesExtension.create(), StrikethroughExtension.create()));

		markdownParser = Parser.builder(options).build();
		htmlRenderer = HtmlRenderer.builder(options).build();
	}

	public String generate() throws IOException {
		w = XMLWriter.get("UTF-8");
		w.setPrintHeader(false);
		w.setIndent(false);
		el("html", () -> {
			el("head", this::addHeader);
			el("body", this::addReleases);
		});
		// Removing the CDATA markers lets the HTML from addMarkdown appear as raw markup instead
		// of escaped text.
		return w.toString("UTF-8").replace("<![CDATA[", "").replace("]]>", "");
	}

	private void addHeader() throws IOException {
		Release release = dis.getRelease(releaseVersion);
		// For example, distribution id "core" and version "5.1" give the title "core-5.1 Release
		// Notes".
		String title = String.format("%s-%s Release Notes", release.getDistributionId(), release.getVersion());
		el("title", title);
		el("style", new String(Files.load("/psrv/release-note.css")));
		el("meta", ()-> w.addAttribute("charset", "UTF-8"));
	}

	public void addReleases() {
		el("div", "content", ()-> {
			Release release = dis.getRelease(releaseVersion);
			int i=0;
			// Stops after nbVersions releases or when there is no earlier release; a count of zero
			// or less leaves the content div empty.
			while (i<nbVersions && release!= null) {
				addRelease(release);
				i++;
				release = getPreviousRelease(release);
			}
		});
	}

	/**
	 * Returns the entry that follows the release with the same version in the releases list, or
	 * null if it is last or absent. With the list [3.0, 2.0, 1.0] and release 2.0, previous is 2.0
	 * when r is 1.0, so 1.0 is returned.
	 */
	private Release getPreviousRelease(Release release) {
		Release previous = null;
		for (Release r:releases){
			if (previous!=null && previous.getVersion().equals(release.getVersion())) return r;
			previous = r;
		}
		return null;
	}

	private void addRelease(Release r) {
		Collection<Ticket> tickets = r.getTickets();
		CustomerTicketsImpl res = new CustomerTicketsImpl();
		for (Ticket t:tickets){
			// A null conversion means the ticket is not shown to this customer, so it is dropped.
			Ticket conv = t.convertToCustomer(customer);
			if (conv !=null) res.addTicket(conv);
		}
		el("h1", ()-> w.addText(r.getLatestBuild().getVersion()));
		Collection<Variant> variants = r.getVariants().stream()
				.filter(v->v.isIncluded(distrib)).collect(Collectors.toList());
		// Variant tables appear only for the requested release; earlier releases list only their
		// tickets.
		if (r.getVersion().equals(releaseVersion)) {
			Distribution d = r.getLatestBuild();
			variants.forEach(variant-> addVariant(variant, d));
		}
		addTickets(res.getTickets(), r);
	}

	/**
	 * Writes two sets of tables, one per version lock in each: the baseline uses the build's own
	 * rules and locks, and the variant uses the variant's rule and lock maps.
	 */
	private void addVariant(Variant variant, Distribution d) {
		el("p", "This release contains an alternative build that may be applied at process level. Here are the differences between the baseline distribution and the " + variant.getName() + " build:");
		el("h2", "Contents of " + d.getRelease());
		el("p", "The baseline distribution contains the following components:");
		for (VersionLock v: variant.getVersionLocks()) {
			addMarketSupport(v.getOrg(), d, d.getPackageRulesMap(), d.getVersionLockMap());
		}
		el("h2", "Contents of " + d.getRelease() + "-VARIANT-" + variant.getName());
		el("div", ()-> addMarkdown(variant.getDescription()));
		for (VersionLock v: variant.getVersionLocks()) {
			addMarketSupport(v.getOrg(), d, variant.getPackageRulesMap(), variant.getVersionLockMap());
		}
	}

	/**
	 * One table per organisation, with one row per module: name-version, connectivity,
	 * compatibility level, and notes (empty when absent).
	 */
	private void addMarketSupport(String org, Distribution d, Map<String, PackageRule> packages, Map<String, VersionLock> locks) {
		el("table", "market-support", ()->
				el("tbody", ()->
						collectModulesWithMarketSupport(org, d, packages, locks)
						.forEach(i->el("tr", ()-> {
							Config md = i.getMetadata();
							el("td", "module", i.getName() + "-" + i.getVersion());
							el("td", "connectivity", S.VersionedModule.metadata.CONNECTIVITY.get(md));
							el("td", "compatibility-level", S.VersionedModule.metadata.COMPATIBILITY_LEVEL.get(md));
							el("td", "notes", S.VersionedModule.metadata.NOTES.get(md, ""));
						}))
				));
	}

	/**
	 * Keeps the build's package rules for packages the customer receives that the given map does
	 * not mark deleted. It resolves each rule to a package version, expands it into instance
	 * models and keeps only this organisation's module dependencies. It then applies the version
	 * lock and looks the module up in the repository, dropping unknown modules (with a warning)
	 * and modules without metadata.
	 */
	@NotNull
	private List<VersionedModule> collectModulesWithMarketSupport(String org, Distribution d, Map<String, PackageRule> packages, Map<String, VersionLock> locks) {
		return d.getPackageRules().stream()
				.filter(r -> {
					if (!customerPackageIds.contains(r.getPackageId())) return false;
					PackageRule pr = packages.get(r.getPackageId());
					// A package with no entry in the map is kept; an entry flagged as deleted
					// removes it.
					return pr == null || !pr.isDelete();
				})
				.map(r->getPackage(r, packages))
				.flatMap(VersionedPackage::streamInstanceModels)
				.filter(i->org.equals(i.getModuleDependency().getOrg()))
				.map(i->lock(i.getModuleDependency(), d, locks))
				.map(dep-> {
					VersionedModule module = repo.modules().getModule(dep, false);
					if (module == null) log.warn("Unknown module " + dep);
					return module;
				})
				.filter(Objects::nonNull)
				.filter(i->i.getMetadata() != null)
				.collect(Collectors.toList());
	}

	/**
	 * The build's locked version for the organisation is overridden by the map's lock. For
	 * example, a build lock of 2.1 and a map lock of 2.3 give 2.3. With neither, the dependency is
	 * returned unchanged.
	 */
	private Dependency lock(Dependency dep, Distribution d, Map<String, VersionLock> locks) {
		String version = d.getLockedVersion(dep.getOrg());
		VersionLock vl = locks.get(dep.getOrg());
		if (vl != null) version = vl.getVersion();
		if (version == null) return dep;
		return new BasicDependency(dep.getOrg(), dep.getName(), version, dep.getConf());
	}

	/**
	 * The version in the rule map's entry for the same package id takes precedence over the rule's
	 * own version.
	 */
	private VersionedPackage getPackage(PackageRule r, Map<String, PackageRule> ruleMap) {
		String version = r.getVersion();
		PackageRule pr = ruleMap.get(r.getPackageId());
		if (pr!=null) {
			version = pr.getVersion();
		}
		return repo.getPackage(r.getPackageId())
				.getVersion(version);
	}

	private void addTickets(Collection<Ticket> tickets, Release r) {
		// Tickets with a URL form the "Client" group; those without a URL form the second group.
		addTicketsCategory(tickets.stream().filter(t->t.getUrl()!=null), "Client",  r);
		addTicketsCategory(tickets.stream().filter(t->t.getUrl()==null), "Horizon",  r);
	}

	private void addTicketsCategory(Stream<Ticket> stream, String category, Release r) {
		// A TreeSet gives one table per distinct type, in sorted order.
		TreeSet<String> types = new TreeSet<>();
		// peek fills types as collect runs, so the set is complete only after this statement.
		List<Ticket> list = stream
				.peek(t -> types.add(t.getType()))
				.collect(Collectors.toList());
		if (!list.isEmpty()){
			// The counter puts a divider before every type table except the first; it is an
			// AtomicInteger only so the lambda can change it.
			AtomicInteger separator = new AtomicInteger();
			el("h2", category + " tickets");
			types.forEach(type->{
				if (separator.getAndIncrement() > 0) el("div", "hr", " ");
				addTicketTable(list, type, r);
			});
		}
	}

	private void addTicketTable(List<Ticket> list, String type, Release r) {
		el("table", ()->
				el("tbody", ()-> list.stream().filter(t-> type.equals(t.getType()))
						.forEach(ticket->addTicketRow(ticket, r))
				)
		);
	}

	private void addTicketRow(Ticket ticket, Release r) {
		// The row's class is the ticket's tags joined by spaces, so the stylesheet can style rows
		// by tag.
		el("tr", StringUtils.join(" ", ticket.getTags()), ()->{
			el("td", "ticket-id", addTicketId(ticket));
			el("td", "ticket-type", ticket.getType());
			el("td", "ticket-contents", addTicketContents(ticket, r));
		});
	}

	private ThrowingRunnable addTicketContents(Ticket ticket, Release r) {
		return ()-> {
			el("div", "ticket-header", ()->{
				el("div", "summary", ticket.getSummary());
				el("div", "package-tags", ()->{
					String patchVersion = getPatchVersion(ticket, r);
					if (patchVersion != null)
					addTag("patch-version", patchVersion,
							"This ticket was added in patch " + patchVersion);
					// PUBLIC, CLIENT and UNKNOWN are left out of the visible labels but remain in
					// the row's class.
					ticket.getTags().stream()
							.filter(t->t!=Ticket.Tag.PUBLIC && t!=Ticket.Tag.CLIENT && t!=Ticket.Tag.UNKNOWN)
							.forEach(tag->addTag("label", String.valueOf(tag), "Release tag"));
					ticket.getPackages().forEach(tag->addTag("package", tag, "Impacted package"));
				});
			});
			addMarkdown(ticket.getReleaseNote());
			addMarkdown(pcsToMarkdown(ticket.getSamplePCS()));
		};
	}

	/**
	 * Checks fix versions in order, after removing any prefix up to the first hyphen. An exact
	 * match with the release returns null, meaning the ticket belongs to the base release. A
	 * release followed by a dot is a patch: for release "4.2", "x-4.2.3" returns "4.2.3", while
	 * "4.20" is skipped because the next character is not a dot.
	 */
	private static String getPatchVersion(Ticket ticket, Release r) {
		String mainRelease = r.getVersion();
		for (String ver: ticket.getFixVersion()){
			ver = ver.replaceAll("^(?:[^-]*-)?", "");
			if (ver.equals(mainRelease)) return null;
			// charAt cannot go out of range here, because a string that starts with the release
			// but is not equal to it is longer than it.
			if (ver.startsWith(mainRelease) && ver.charAt(mainRelease.length()) == '.') return ver;
		}
		return null;
	}

	private String pcsToMarkdown(String src) {
		if (src==null) return null;
		// Wraps the trimmed sample in a fenced code block under a level-five heading; a null
		// sample gives null, so addMarkdown writes nothing.
		return "" +
				"##### Sample configuration change (PCS)\n" + // Breaks markdown if there is no empty line before
				"\n" +
				"```\n" +
				src.trim() + "\n" +
				"```";
	}

	private void addMarkdown(String src) {
		if (src != null) {
			// Added as CDATA so the writer does not escape the rendered HTML; generate removes the
			// markers afterwards.
			el("div", "markdown", ()->w.addCData(htmlRenderer.render(markdownParser.parse(src))));
		}
	}

	private void addTag(String className, String label, String title) {
		el("div", "tag " + className,
				()-> {
					if (title != null) w.addAttribute("title", title);
					w.addText(label);
				});
	}

	@NotNull
	private ThrowingRunnable addTicketId(Ticket ticket) {
		return ()->
		{
			// Tickets without a URL show their plain id. Linked tickets show the external id when
			// there is one, with the internal id as the link's tooltip.
			if (ticket.getUrl() == null){
				el("span", ticket.getId());
			} else {
				el("a", () -> {
					w.addAttribute("href", ticket.getUrl());
					if (ticket.getExtId() != null) {
						w.addAttribute("title", "Internal ticket: " + ticket.getId());
						w.addText(ticket.getExtId());
					} else {
						w.addText(ticket.getId());
					}
				});
			}
		};
	}


	private void el(String elementName, String text){
		el(elementName, null, ()->w.addText(text));
	}


	private void el(String elementName, String className, String text){
		el(elementName, className, ()->w.addText(text));
	}


	private void el(String elementName, ThrowingRunnable cons){
		el(elementName, null, cons);
	}

	/**
	 * Every el overload ends here: it opens the element, sets the class if one is given, runs the
	 * body and closes the element. An IOException is rethrown through ExceptUtils so the nested
	 * lambdas do not have to declare it.
	 */
	private void el(String elementName, String className, ThrowingRunnable cons){
		try {
			w.startElement(elementName);
			if (className != null) w.addAttribute("class", className);
			cons.run();
			w.endElement(elementName);
		} catch (IOException e) {
			throw ExceptUtils.rethrow(e);
		}
	}
}
