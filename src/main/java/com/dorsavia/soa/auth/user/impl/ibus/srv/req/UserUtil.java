/*
 * Helpers the request handlers share to attach the acting user to a request's meta info and to the
 * service. The deprecated method handles only the on-behalf case. normalizeMetaInfo handles both
 * the session-user and the on-behalf cases and returns the meta info that handlers pass on to the
 * service.
 */
package com.dorsavia.soa.auth.user.impl.ibus.srv.req;

import com.dorsavia.soa.User;
import com.dorsavia.soa.auth.user.MetaInfo;
import com.dorsavia.soa.auth.user.UserAuthService;
import com.dorsavia.soa.auth.user.impl.MetaInfoImpl;
import com.dorsavia.soa.impl.AbstractService;
import com.dorsavia.soa.impl.UserImpl;

class UserUtil {
    @Deprecated
    public static void checkSetOnBehalfUser(User sessionUser, UserAuthService service, MetaInfo meta) {
        // This acts only when there is no session user, the meta info names an on-behalf user, and
        // the service is an AbstractService.
        if (sessionUser == null && meta != null && meta.getOnBehalf() != null && service instanceof AbstractService) {
            ((AbstractService) service).setCallingUser(new UserImpl(99999, meta.getOnBehalf(), null));
        }
    }

    public static MetaInfo normalizeMetaInfo(UserAuthService service, MetaInfo meta, User sessionUser) {
        if (meta == null) {
            // A null meta becomes MetaInfo.DEFAULT, so callers always get a non-null value back.
            meta = MetaInfo.DEFAULT;
        }
        // Only MetaInfoImpl instances are updated. Any other MetaInfo is returned as given.
        if (meta instanceof MetaInfoImpl) {
            final MetaInfoImpl metaInfo = (MetaInfoImpl) meta;
            if (sessionUser == null) {
                if (meta.getOnBehalf() != null && service instanceof AbstractService) {
                    // In the on-behalf case, one user built from the on-behalf name is recorded
                    // both in the meta info and as the service's calling user.
                    final UserImpl user = new UserImpl(99999, meta.getOnBehalf());
                    metaInfo.setUser(user);
                    ((AbstractService) service).setCallingUser(user);
                }
            }else{
                //We have a session user then we set that as the current user.
                ((AbstractService) service).setCallingUser(sessionUser);
                metaInfo.setUser(sessionUser);
                //On behalf value is disregarded when an actual user is provided
                metaInfo.setOnBehalf(null);
            }
        }
        return meta;
    }
}
