/*
 * Manages Ivy resolvers stored as files in one directory, through a collection obtained from FS
 * that also receives the event sink. Listing sorts resolvers by position and then by ID. The
 * active subset filters that sorted list through the options' per-resolver enable flag. Updates
 * first check FS read-only mode, then rewrite the resolver's file via FSIvyResolver.update and
 * fire an update event; create and delete go straight to the collection.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.fmk2.util.FSCollectionIfc;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.PtyConfig;
import com.dorsavia.fmk2.util.evt.FireListEvents;
import com.dorsavia.psrv.CSOptions;
import com.dorsavia.psrv.repo.IvyResolver;
import com.dorsavia.psrv.repo.IvyResolverManager;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.stream.Collectors;

public class FSIvyResolverManager implements IvyResolverManager {
    private final FireListEvents events;
    private FS fs;
    private final FSCollectionIfc<IvyResolver> resolvers;
    private CSOptions opt;

    public FSIvyResolverManager(CSOptions opt, Path dir, FireListEvents events, FS fs) {
        this.opt = opt;
        this.events = events;
        this.fs = fs;
        this.resolvers = fs.resolvers(dir, this.events);
    }

    @Override
    public Collection<IvyResolver> getIvyResolvers() {
        return resolvers.getAll().stream().sorted((a, b) -> {
            // Positions are compared by subtraction: positions 2 and 5 give -3, so the position-2
            // resolver comes first, and equal positions fall back to ID order.
            int res = a.getPosition() - b.getPosition();
            if (res == 0) {
                return a.getId().compareTo(b.getId());
            }
            return res;
        }).collect(Collectors.toList());
    }

    @Override
    public IvyResolver getById(String id) {
        return resolvers.get(id);
    }

    @Override
    public IvyResolver updateResolver(String id, Config cfg, String source) {
        this.fs.checkReadOnly();
        // The cast requires the stored resolver to be an FSIvyResolver, because only that type has
        // the file-backed update used next.
        FSIvyResolver res = (FSIvyResolver) this.getById(id);
        res.update(cfg, source);
        events.fireUpdate(IvyResolver.class, res);
        return res;
    }

    @Override
    public IvyResolver createResolver() {
        return resolvers.addFromConfig(new PtyConfig());
    }

    @Override
    public IvyResolver createResolver(Config cfg) {
        return resolvers.addFromConfig(cfg);
    }


    @Override
    public void deleteResolver(String id) {
        resolvers.remove(id);
    }

    @Override
    public File getDir() {
        return this.resolvers.getDir();
    }

    @Override
    public Collection<IvyResolver> getActiveResolvers() {
        return getIvyResolvers().stream()
                .filter(r -> opt.isResolverEnabled(r.getId()))
                .collect(Collectors.toList());
    }
}
