/*
 * Answers whether one user may act for another, from the updates SuperUserManager sends: each
 * master id maps to its latest PermissionOverUser, written under the write lock and read under the
 * read lock.
 */
package com.dorsavia.soa.auth.user.impl.util;

import com.dorsavia.soa.User;
import com.dorsavia.soa.auth.user.UserPerms;
import com.dorsavia.util.IntHashMap3;
import com.dorsavia.util.IntMap;

import java.util.Collection;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SuperUserPermCache implements SuperUserManager.Listener {
    private final ReadWriteLock lock = new ReentrantReadWriteLock(false);
    private final IntMap<PermissionOverUser> rights = new IntHashMap3<>(1024);

    @Override
    public void userUpdated(boolean active, UserPerms master, Collection<UserPerms> slaves) {
        Lock lock = this.lock.writeLock();
        lock.lock();
        try {
            // Replaces the master's previous record whole; an inactive update is stored rather
            // than removed, so later checks deny it.
            rights.put(master.getId(), new PermissionOverUser(active, toIds(slaves)));
        } finally {
            lock.unlock();
        }
    }

    private IntMap<Object> toIds(Collection<UserPerms> slaves) {
        IntHashMap3<Object> res = new IntHashMap3<>(slaves.size());
        for (UserPerms u: slaves) res.put(u.getId(), Boolean.TRUE);
        return res;

    }

    public PermissionOverUser getRights(User master) {
        Lock lock = this.lock.readLock();
        lock.lock();
        PermissionOverUser r = rights.get(master.getId());
        lock.unlock();
        return r;
    }

    public boolean isSuperUser(User master, int slave) {
        // A user always passes for itself, e.g. master id 7 and slave 7, without a lookup; a
        // master with no record fails.
        if (master.getId() == slave) return true;
        PermissionOverUser perm = getRights(master);
        return perm != null && perm.appliesTo(slave);
    }
}
