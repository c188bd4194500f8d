/*
 * Creates a user through UserAuthService unless one with the same login exists. Its primary group
 * is obtained or created first and given the requested permissions, then the user is created in
 * that group plus any additional groups, with imsShortId stored under the ims.shortId property
 * key. The overloads only gather their arguments into a UserConf.
 */
package com.dorsavia.soa.auth.util;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.User;
import com.dorsavia.soa.auth.user.UserAuthService;
import com.dorsavia.soa.auth.user.impl.UserInfoImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Deprecated
public class AuthUtils {
	/**
	 * properties can only be set through setProperties, as no argument-list overload fills it.
	 */
	public static final class UserConf {
		final String login;
		String group;
		String[] additionalGroups;
		String imsShortId;
		boolean technical;
		Config properties;
		String[] perms;
		public UserConf(String login) {
			this.login = login;
		}
		public void setAdditionalGroups(String[] additionalGroups) {
			this.additionalGroups = additionalGroups;
		}
		public void setGroup(String group) {
			this.group = group;
		}
		public void setImsShortId(String imsShortId) {
			this.imsShortId = imsShortId;
		}
		public void setPerms(String[] perms) {
			this.perms = perms;
		}
		public void setProperties(Config properties) {
			this.properties = properties;
		}
		public void setTechnical(boolean technical) {
			this.technical = technical;
		}
	}
	private static final String IMS_SHORT_ID = "ims.shortId";
	public static Promise<User> createUser(SOAContext soa, String login, String group, String imsShortId, boolean technical, String ... perms) {
		return createUser(soa, login, group, null, imsShortId, technical, perms);
	}
	public static Promise<User> createUser(SOAContext soa, String login, String group, String[] additionalGroups, String imsShortId, boolean technical, String ... perms){
		UserConf uc = new UserConf(login);
		uc.group = group;
		uc.additionalGroups = additionalGroups;
		uc.imsShortId = imsShortId;
		uc.technical = technical;
		uc.perms = perms;
		return createUser(soa, uc);
	}
	public static Promise<User> createUser(SOAContext soa, UserConf conf) {
		// An existing user with this login is returned as found: its group, permissions and
		// properties are not changed.
		return soa.queryService(UserAuthService.class).thenCompose(s->getUser(s, conf.login).thenCompose(u->{
			if(u==null){
				return createUser(s, conf);
			}
			else{
				return Promise.resolvedPromise(u);
			}
		}));
	}
	public static Promise<User> getUser(UserAuthService s, String name) {
		return s.getUsers().thenApply(users -> {
			// Scans the full user list; a missing login resolves to null rather than failing.
			return users.stream().filter(u -> name.equals(u.getLogin())).findFirst().orElse(null);
		});
	}
	public static Promise<User> createUser(UserAuthService s, String login, String group, String[] additionalGroups,
											  String imsShortId, boolean technical, String... perms) {
		UserConf uc = new UserConf(login);
		uc.group = group;
		uc.additionalGroups = additionalGroups;
		uc.imsShortId = imsShortId;
		uc.technical = technical;
		uc.perms = perms;
		return createUser(s, uc);
	}
	public static Promise<User> createUser(UserAuthService s, UserConf conf) {
		// The group name also serves as the second argument of getOrCreateGroup; permissions are
		// added only when at least one is given, else the group passes through unchanged.
		return s.getOrCreateGroup(conf.group, conf.group, conf.technical).thenCompose(g -> {
			if (conf.perms != null && conf.perms.length > 0)
				return s.addPermissions(g.getName(), conf.perms);
			return Promise.resolvedPromise(g);
		}).thenCompose(g -> {
			// The primary group comes first, followed by additionalGroups in their given order.
			List<String> groups = new ArrayList<>();
			groups.add(conf.group);
			if (conf.additionalGroups != null) {
				groups.addAll(Arrays.asList(conf.additionalGroups));
			}

			// The login fills both of the first two UserInfoImpl arguments.
			UserInfoImpl user = new UserInfoImpl(conf.login, conf.login, Configs.create(IMS_SHORT_ID, conf.imsShortId), conf.technical,
					groups.toArray(new String[0]));
			if (conf.properties != null)
				user.setProperties(conf.properties);
			return s.createUser(user);
		});
	}
}
