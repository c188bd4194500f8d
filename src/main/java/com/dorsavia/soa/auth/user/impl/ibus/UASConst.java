/*
 * Shared names for the user and group auth protocol on the bus, used by the request classes and
 * the client. REQ_* values name request kinds, and UASCnxData turns all but REQ_LICENSE into
 * numeric server ids through getServerId. OP_* values are never resolved; they travel as the
 * operation string inside a UserGroupRequest or PermRequest and select the action within a request
 * kind.
 */
package com.dorsavia.soa.auth.user.impl.ibus;

public interface UASConst {

    /**
     * UASClientFactory passes this to setProtocolVersion; the server's own version is read
     * separately through UASClient.getServerProtocolVersion.
     */
    public static final int PROTOCOL_VERSION = 2;
    
    /**
     * Key of the boolean factory parameter that UASClient.connect reads into its supportsMetaInfo
     * flag.
     */
    public static final String SUPPORT_META_INFO = "support.MetaInfo";

    public static final String REQ_MISC_USER = "misc";

    public static final String OP_USER_CREATE = "createUser";
    public static final String OP_USER_UPDATE = "updateUser";
    public static final String OP_USER_GET_OR_CREATE = "getOrCreateUser";
    public static final String OP_USER_GET = "getUser";
    public static final String OP_USER_UPDATE_PASSWORD = "updatePassword";
    public static final String OP_USER_CHECK_PASSWORD = "checkPassword";
    public static final String OP_USER_ADD_GROUPS = "addGroups";
    public static final String OP_USER_REMOVE_GROUPS = "removeGroups";
    public static final String OP_USER_SET_PROPERTIES = "setUserProperties";
    public static final String OP_USER_ADD_PROPERTIES = "addUserProperties";
    public static final String OP_USER_REMOVE_PROPERTIES = "removeUserProperties";
    public static final String OP_USER_SET_INACTIVE = "setInactive";
    public static final String OP_USER_SET_BLOCKED = "setBlocked";
    public static final String OP_USER_SET_FAILED_LOGIN_COUNT = "setFailedLoginCount";
    public static final String OP_USER_SET_PASSWORD_UPDATE_TIMESTAMP = "setPasswordUpdateTimestamp";
    public static final String OP_USER_DELETE = "deleteUser";
    public static final String OP_USER_SET_AUTHENTICATION = "setAuthentication";

    public static final String REQ_GET_USERS = "getUsers";

    public static final String REQ_GET_GROUPS = "getGroups";

    public static final String REQ_MISC_GROUP = "miscGroup";

    public static final String OP_GROUP_CREATE = "createGroup";
    public static final String OP_GROUP_DELETE = "deleteGroup";
    public static final String OP_GROUP_GET_OR_CREATE = "getOrCreateGroup";
    public static final String OP_GROUP_ADD_PERMS = "groupAddPerms";
    public static final String OP_GROUP_REMOVE_PERMS = "groupRemovePerms";

    public static final String REQ_SUBSCRIBE_GROUPS = "subscribeGroups";

    /**
     * UASCnxData resolves only this one permission id; OP_PERM_REGISTER and OP_PERM_REMOVE inside
     * the PermRequest tell registering from removing.
     */
    public static final String REQ_PERM_REGISTER = "permRegister";
    public static final String OP_PERM_REGISTER = "registerPermissionSpecs";
    public static final String OP_PERM_REMOVE = "removePermissionSpecs";

    /**
     * Unlike the other names it starts with a capital letter; it is the exact key handed to
     * getServerId.
     */
    public static final String REQ_PROP_REGISTER = "PropRegister";

    public static final String REQ_LICENSE = "reqLicense";

    /**
     * UASClient sends the two group ones through GroupOperationClt, and checkLogin and
     * sendResetPassword through UserOperationClt.
     */
    public static final String OP_GROUP_GET = "getGroup";
    public static final String OP_GROUP_UPDATE = "updateGroup";
    public static final String OP_CHECK_LOGIN = "checkLogin";
    public static final String OP_SEND_RESET_PASSWORD = "sendResetPassword";
}
