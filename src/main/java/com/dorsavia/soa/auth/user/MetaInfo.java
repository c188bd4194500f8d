package com.dorsavia.soa.auth.user;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dorsavia.soa.User;
import com.dorsavia.soa.auth.user.impl.MetaInfoImpl;

/**
 * Implementation-specific metadata of a user management call: who it is made by or on behalf of
 */
@JsonDeserialize(as = MetaInfoImpl.class)
public interface MetaInfo {

    MetaInfo DEFAULT = new MetaInfo() {
        @Override
        public String getOnBehalf() {
            return null;
        }

        @Override
        public User getUser() {
            return null;
        }
    };

    String getOnBehalf();

    User getUser();
}
