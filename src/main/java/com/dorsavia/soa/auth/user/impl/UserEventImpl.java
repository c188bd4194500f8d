package com.dorsavia.soa.auth.user.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.soa.User;
import com.dorsavia.soa.auth.user.Group;
import com.dorsavia.soa.auth.user.MetaInfo;
import com.dorsavia.soa.auth.user.PermissionSpec;
import com.dorsavia.soa.auth.user.UserEvent;
import com.dorsavia.soa.impl.UserImpl;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Event that can either be passed to the Soa or sent by the Soa to
 * notify of manipulation of users, groups or permissions.
 */
public class UserEventImpl implements UserEvent {
	/**
	 * The type is not checked against which collection is filled. The collections are kept by
	 * reference, so a caller who changes its collection after construction also changes this
	 * event.
	 */
	private final Type type;
	private final Action action;
	private final Collection<User> users;
	private final Collection<Group> groups;
	private final Collection<PermissionSpec> perms;
	private final Collection<Property> props;

	/**
	 * These two fields are not constructor or creator parameters. They stay null and false until
	 * meta(MetaInfo) or setLoginEvent is called.
	 */
	private MetaInfo meta;
	private boolean isLoginEvent;

	/**
	 * Create a new UserEvent.
	 * @param type     Type of the event.
	 * @param action   Action of the event.
	 * @param users    Collection of Users. Can be empty or {@code null}.
	 * @param groups   Collection of Groups. Can be empty or {@code null}.
	 * @param perms    Collection of PermissionSpecs. Can be empty or {@code null}.
	 * @param props    Collection of UserProperties. Can be empty or {@code null}.
	 */
	@JsonCreator
	public UserEventImpl(@JsonProperty("type") final Type type,
						 @JsonProperty("action") final Action action,
						 @JsonDeserialize(contentAs = UserImpl.class)
						 @JsonProperty("users") final Collection<User> users,
						 @JsonDeserialize(contentAs = GroupImpl.class)
						 @JsonProperty("groups") final Collection<Group> groups,
						 @JsonDeserialize(contentAs = PermSpecImpl.class)
						 @JsonProperty("permSpecs") final Collection<PermissionSpec> perms,
						 @JsonDeserialize(contentAs = Property.class)
						 @JsonProperty("userProperties") final Collection<Property> props
	) {
		this.type = type;
		this.action = action;
		this.users = users;
		this.groups = groups;
		this.perms = perms;
		this.props = props;
	}

	/**
	 * Create a new UserEvent with registered Groups and registered action.
	 * This constructor is for use when the type of the event can be inferred
	 * from the used types, such as Group here.
	 *
	 * @param action     Action associated with the event.
	 * @param groups     Registered Groups associated with the event.
	 */
	public UserEventImpl(final Action action, final Group... groups) {
		// Arrays.asList wraps the varargs array, so the list has a fixed size and add or remove
		// throw UnsupportedOperationException. Calling with no groups gives an empty list, not
		// null. The other collections stay null.
		this(Type.GROUP, action, null, Arrays.asList(groups), null, null);
	}

	/**
	 * Create a new UserEvent with registered Users and registered action.
	 * This constructor is for use when the type of the event can be inferred
	 * from the used types, such as User here.
	 *
	 * @param action   Action associated with the event.
	 * @param users    Registered Users associated with the event.
	 */
	public UserEventImpl(final Action action, final User... users) {
		// Same wrapping as the Group variant: a fixed-size list over the varargs array, and the
		// other collections stay null.
		this(Type.USER, action, Arrays.asList(users), null, null, null);
	}

	/**
	 * Create a new UserEvent with PermissionSpecs and registered action.
	 * This constructor is for use when the type of the event can be inferred
	 * from the used types, such as PermissionSpec here.
	 *
	 * @param action   Action associated with the event.
	 * @param perms   Registered PermissionSpecs associated with the event.
	 */
	public UserEventImpl(final Action action, final PermissionSpec... perms) {
		this(Type.PERM, action, null, null, Arrays.asList(perms), null);
	}

	/**
	 * Create a new UserEvent.
	 * This constructor is for use when the type of the event can be inferred
	 * from the used types, such as UserProperty here.
	 * @param action   Action associated with the event.
	 * @param props   UserProperties associated with the event.
	 */
	public UserEventImpl(final Action action, final Property... props) {
		this(Type.PROP, action, null, null, null, Arrays.asList(props));
	}

	/**
	 * The collection of Users associated with the event.
	 *
	 * <b>For incoming events</b> (passed to {@link UserService#trigger(UserEvent)},
	 * this field may be {@code null} or empty.
	 *
	 * <b>For outgoing events</b> (passed to the {@link UserEvent.Handler}),
	 * the bottom line is that the field cannot be {@code null}, but may be empty.
	 * {@link #getType()} is {@link Type#USER} when the field has a value.
	 *
	 * @return Collection of Users.
	 */
	@Override
	public Collection<User> getUsers() {
		return users;
	}

	/**
	 * The collection of Groups associated with the event.
	 *
	 * <b>For incoming events</b> (passed to {@link UserService#trigger(UserEvent)},
	 * this field may be {@code null} or empty.
	 *
	 * <b>For outgoing events</b> (passed to the {@link UserEvent.Handler}),
	 * the bottom line is that the field cannot be {@code null}, but may be empty.
	 * {@link #getType()} is {@link Type#GROUP} when the field has a value.
	 *
	 * @return Collection of Groups.
	 */
	@Override
	public Collection<Group> getGroups() {
		return groups;
	}

	/**
	 * The collection of PermSpecs associated with the event.
	 *
	 * <b>For incoming events</b> (passed to {@link UserService#trigger(UserEvent)},
	 * this field may be {@code null} or empty.
	 *
	 * <b>For outgoing events</b> (passed to the {@link UserEvent.Handler}),
	 * the bottom line is that the field cannot be {@code null}, but may be empty.
	 * {@link #getType()} is {@link Type#PERM} when the field has a value.
	 *
	 * @return Collection of PermissionSpecs.
	 */
	@Override
	public Collection<PermissionSpec> getPermSpecs() {
		return perms;
	}

	/**
	 * @return The collection of UserProperties associated with the event (empty if none).
	 */
	@Override
	public Collection<Property> getUserProperties() {
		// Only this getter replaces null with an empty list. getUsers, getGroups and getPermSpecs
		// return null when the event was built with null there.
		return props != null ? props : Collections.emptyList();
	}

	/**
	 * @return The type of the event.
	 */
	@Override
	public Type getType() {
		return type;
	}

	/**
	 * @return The action associated with the event.
	 */
	@Override
	public Action getAction() {
		return action;
	}

	@Override
	public boolean isLoginEvent() {
		return isLoginEvent;
	}

	/**
	 * Treats null and empty alike, so toString prints neither.
	 */
	static boolean isSet(Collection<?> coll) {
		return  coll != null && !coll.isEmpty();
	}

	@Override
	public String toString() {
		// 128 is only the initial capacity; the builder grows for longer output.
		StringBuilder s = new StringBuilder(128);
		// The output is "UserEvent{" + type + "/" + action, then one " name=[...]" part for each
		// non-empty collection, then "}".
		s.append("UserEvent{").append(type).append('/').append(action);
		if ( isSet( users)) s.append(" users=").append(users);
		if ( isSet(groups)) s.append(" groups=").append(groups);
		if ( isSet( perms)) s.append(" perms=").append(perms);
		if ( isSet( props)) s.append(" props=").append(props);
		return s.append('}').toString();
	}

	/**
	 * @param meta a data set describing where the event is coming from
	 * @return this UserEvent
	 */
	public UserEventImpl meta(MetaInfo meta) {
		// Returns this, so meta can be chained right after the constructor.
		this.meta = meta;
		return this;
	}

	/**
	 * Keeps meta out of the JSON form. Since no creator parameter fills it, a deserialized event
	 * has null meta.
	 */
	@JsonIgnore
	public MetaInfo meta() {
		return meta;
	}

	public void setLoginEvent(boolean loginEvent) {
		isLoginEvent = loginEvent;
	}
}
