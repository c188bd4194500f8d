/*
 * Keeps an in-memory list of UserModificationHook instances in registration order, registered in
 * the context as the UserModificationHookAPI. addHook appends to the list and getHooks hands out
 * that same list.
 */
package com.dorsavia.soa.auth.user.hook.impl;

import com.dorsavia.soa.AbstractAPI;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.auth.user.hook.UserModificationHook;
import com.dorsavia.soa.auth.user.hook.UserModificationHookAPI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class UserModificationHookAPIImpl extends AbstractAPI<UserModificationHookAPI> implements UserModificationHookAPI {

    private List<UserModificationHook> hooks = new ArrayList<>();

    public UserModificationHookAPIImpl(SOAContext ctx) {
        super(ctx, UserModificationHookAPI.class);
    }

    @Override
    public void addHook(UserModificationHook hook) {
        hooks.add(hook);
    }

    @Override
    public Collection<UserModificationHook> getHooks() {
        // Returns the backing list itself rather than a copy, so holders of the result see hooks
        // added later.
        return hooks;
    }

}
