/*
 * Reads polling settings for one service from properties filtered to that service's namespace,
 * falling back to the DEFAULT profile for any key the service leaves unset.
 */
package com.dorsavia.perf;

import com.dorsavia.util.PropUtils;
import com.dorsavia.util.appctx.AppContext;

import java.util.Properties;

public class PerfProfileImpl implements PerfProfile{
    private final AppContext ctx;
    private final Properties info;
    private final Service service;

    static PerfProfile createProfile(AppContext ctx, Service service){
        final String name = service.toString().toLowerCase();
        // DEFAULT reads namespace {"perf"}, and any other service adds its lowercase name, for
        // example SOA gives {"perf","soa"}.
        final String[] ns = service==Service.DEFAULT?
                new String[]{"perf"}:new String[]{"perf", name};
        //Try to find global props; if not found, default to system props directly
        SysPropProvider prov = ctx.getService(SysPropProvider.class, false);
        Properties props = prov != null ? prov.props : System.getProperties();
        return new PerfProfileImpl(ctx, 
            PropUtils.filterNamespace(props, ns), 
            service);
    }
    /**
     * Registering one of these in the context makes its properties, instead of System properties,
     * the source for every profile created afterwards.
     */
    public static class SysPropProvider{
        private final Properties props;
        public SysPropProvider(Properties props){
            this.props = props;
        }
    }
    
    public PerfProfileImpl(AppContext ctx, Properties info, Service service){
        this.ctx = ctx;
        this.info = info;
        this.service = service;
    }
    @Override
    public boolean     isDefault(){
        // True when no polling key is set in this profile's own filtered properties.
        return !(P.MAX_POLL.isSet(info) || P.MIN_POLL.isSet(info) || P.USE_POLLING.isSet(info));
    }

    @Override
    public Service     getService(){ 
        return service; 
    }

    @Override
    public boolean     usePolling(){ 
        // Only a non-DEFAULT profile with a context delegates; the DEFAULT profile, or one with a
        // null context, falls back to the key's own default of false.
        if(!P.USE_POLLING.isSet(info) && service != Service.DEFAULT && ctx != null)
            return PerfProfile.get(ctx, Service.DEFAULT).usePolling();
        return P.USE_POLLING.getBoolean(info);
    }

    @Override
    public long        getMinPollingNano(){ 
        if(!P.MIN_POLL.isSet(info) && service != Service.DEFAULT && ctx != null)
            return PerfProfile.get(ctx, Service.DEFAULT).getMinPollingNano();
        // Unset on DEFAULT, this is the key's 100ns default in nanoseconds; the max key likewise
        // defaults to 100ms.
        return P.MIN_POLL.getDurationNanos(info);
    }

    @Override
    public long        getMaxPollingNano(){
        if(!P.MAX_POLL.isSet(info) && service != Service.DEFAULT && ctx != null)
            return PerfProfile.get(ctx, Service.DEFAULT).getMaxPollingNano();
        return P.MAX_POLL.getDurationNanos(info);
    }
}
