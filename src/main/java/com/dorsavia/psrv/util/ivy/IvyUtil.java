/*
 * Queries Ivy for a module's names and revisions, and reads declared dependencies from ivy files
 * in the local jar cache. The dependency reading parses XML with IXS. IvyDepsBuilder handles the
 * document and hands each dependency element to DepBuilder, which creates a BasicDependency from
 * its attributes. A single static builder instance serves every parse.
 */
package com.dorsavia.psrv.util.ivy;

import com.dorsavia.ixs.parse.AbstractBuilder;
import com.dorsavia.ixs.parse.IXS;
import com.dorsavia.ixs.parse.IXSBuilder;
import com.dorsavia.ixs.parse.IXSReadContext;
import com.dorsavia.ixs.parse.builders.NullBuilder;
import com.dorsavia.ixs.parse.builders.ObjectListBuilder;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.CSOptions;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.util.RevisionComparator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.ivy.core.search.SearchEngine;
import org.apache.ivy.core.settings.IvySettings;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class IvyUtil {

	private static final Log log = Logging.get(IvyUtil.class);

	public static List<String> listModules(IvySettings ivySettings, String org) {
		if (log.isDebugEnabled()) {
			log.debug("Listing modules of %s", org);
		}
		String[] arr = new SearchEngine(ivySettings).listModules(org);
		// Module names are returned in natural string order.
		Arrays.sort(arr);
		return Arrays.asList(arr);
	}

	public static List<String> listRevisions(IvySettings ivySettings, String org, String name) {
		if (log.isDebugEnabled()) {
			log.debug("Listing revisions of %s:%s", org, name);
		}
		String[] arr = new SearchEngine(ivySettings).listRevisions(org, name);
		List<String> list = Arrays.asList(arr);

		// Keep only revisions starting with a digit
		list = list.stream()
				.filter(r -> r.matches("\\d.*"))
				.collect(Collectors.toList());
		list.sort(new RevisionComparator().reversed());
		return list;
	}

	public static Collection<Dependency> readIvyDeps(CSOptions opt, Dependency d) {
		// Layout is `<cache>/<org>/<name>/<rev>/ivys/ivy-<rev>.xml`, for example
		// `<cache>/org.example/lib/1.2/ivys/ivy-1.2.xml`.
		Path ivy = opt.getPsrvJarCache().toPath().resolve(d.getOrg())
				.resolve(d.getName())
				.resolve(d.getRevision()).resolve("ivys").resolve("ivy-"+d.getRevision()+".xml");
		File file = ivy.toFile();
		if (!file.exists()) {
			// Returns null both when the file is missing and when parsing fails; a failure is
			// logged first.
			return null;
		}
		try {
			return readIvyDeps(file);
		}
		catch (Exception e) {
			log.error(e);
		}
		return null;
	}
	public static List<Dependency> readIvyDeps(File file) throws IOException, SAXException {

		try (FileInputStream in = new FileInputStream(file);) {
			InputSource src = new InputSource(in);
			// The system id ties the input to the file path, which the XML parser uses to resolve
			// relative references.
			src.setSystemId(file.getAbsolutePath());
			return IXS.parse(src, IVY_DEPS_BUILDER).deps;
		}
	}
	private static class IvyDeps {
		/**
		 * deps stays null when the file has no dependencies element.
		 */
		List<Dependency> deps;
	}
	private static class IvyDepsBuilder extends AbstractBuilder<IvyDeps> {

		public IvyDepsBuilder() {
			setStoreObjects(false);
			setCloneAttributes(false);
		}

		@Override
		public IvyDeps init(IXSReadContext ctx) throws Exception {
			return new IvyDeps();
		}

		@Override
		public IXSBuilder<?> getSubBuilder(IXSReadContext context,String name) {
			// Only "dependencies" gets a real builder, a list of "dependency" entries; every other
			// element is ignored.
			switch (name) {
				case "dependencies": return new ObjectListBuilder<>("dependency",new DepBuilder());
			}
			return NullBuilder.INSTANCE;
		}

		@Override
		public void objectCreated(IXSReadContext ctx, String name, Object object) {
			// The object built for "dependencies" is the list from ObjectListBuilder, stored on
			// this builder's IvyDeps.
			if (name.equals("dependencies")) {
				get(ctx).deps = (List<Dependency>) object;
			}
		}
	}

	private static class DepBuilder extends AbstractBuilder<Dependency> {

		public DepBuilder() {
			setStoreObjects(false);
			setCloneAttributes(false);
		}

		@Override
		public IXSBuilder<?> getSubBuilder(IXSReadContext context, String name, Attributes attrs) {
			return NullBuilder.INSTANCE;
		}

		@Override
		public Dependency init(IXSReadContext ctx) throws Exception {
			// Takes the org, name, rev and conf attributes; path is left null.
			return new BasicDependency(ctx.getAttribute("org"),ctx.getAttribute("name"),ctx.getAttribute("rev"),ctx.getAttribute("conf"));

		}

	}

	/**
	 * One builder instance is shared by every readIvyDeps call.
	 */
	private static final IvyDepsBuilder IVY_DEPS_BUILDER = new IvyDepsBuilder();

}
