/*
 * Holds the path patterns of the application's HTTP routes, plus helpers that turn a pattern into
 * a concrete path. A colon name marks a variable segment and an asterisk name marks a path-valued
 * part. Many patterns are built by concatenating shorter constants such as ENV and REPO, so
 * changing a base string moves every route derived from it. Each helper takes its matching
 * constant and either fills placeholders with String.replace, which substitutes literal text, or
 * appends a segment or query string. Nothing is encoded, so argument values appear in the result
 * exactly as given.
 */
package com.dorsavia.psrv.common;

import com.dorsavia.fmk2.util.cfg.Config;

/**
 * Interface fields are implicitly public static final, and each here is a string literal or a
 * concatenation of such, so each is a compile-time constant. Helpers share names with the
 * constants they fill; Java keeps fields and methods in separate namespaces, so Urls.PROCESS is
 * the pattern and Urls.PROCESS(id) is the filled path.
 */
@SuppressWarnings({"ConstantConditions"})
public interface Urls {
    // Base prefix reused by many routes below; for example ENV_HOST expands to /api/env/host/:id.
    String ENV = "/api/env";

    String ENV_INFO = "/api/envInfo";
    String WORKSPACE = "/api/workspace";
    String REPO = "/api/repository";
    // Resolves to /api/repository/module and is itself a base: SCAN_MODULE becomes
    // /api/repository/module/rescan/:org/:name.
    String REPO_MODULE_INFO = REPO+"/module";
    // The *repo form is filled by replacing the literal text including the asterisk, as REPO_PULL
    // does further down.
    String REPO_GIT_INFO = REPO+"/gitInfo/*repo";
    String KILL_CLIENT = "/api/killClient/:processId";
    String PROCESS_CLASSPATH = ENV+"/process/:processId/classpath";
    String ENV_START_STOP_PROCESSES = ENV + "/process/startStop";
    String ENV_START_PROCESS = ENV + "/process/:processId/agent/start";
    String ENV_STOP_PROCESS = ENV + "/process/:processId/agent/stop";
    String AGENT_STOP_ALL = "/api/agent/process/stopAll";
    String AGENT_START_ALL = "/api/agent/process/startAll";
    String BUG_REPORT = "/api/bugReport";
    String UNINSTALL_PACKAGE = REPO + "/package/:id/uninstall";
    String LOGIN = "/api/login";
    String LOGOUT = "/api/logout";
    String PROPERTIES = "/properties";
    String ENV_MANAGER = "/api/envManager";
    String MANAGE_ENV = ENV_MANAGER + "/:id";
    String ENV_SET_USERS = ENV + "/setUsers";
    String ENV_USERS = ENV + "/user";
    String ENV_USER = ENV_USERS + "/:userId";
    String ENV_USERS_WITH_LDAP_CHECK = ENV + "/ldap";
    String UNLOCK_USER = ENV_USER + "/unlock";
    String HINTS = "/api/hint";
    String USER_HINTS = "/api/hint/user";
    String UPDATE_PASSWORD = "/api/settings/password";
    String SETTINGS = "/api/settings";
    String APP_STATUS = "/api/getStatus";
    String BOOT = "/api/boot";
    String ENV_PACKAGES = ENV + "/package";
    String ENV_PACKAGE = ENV_PACKAGES + "/:packageId";
    String PROFILER = "/api/profiler";
    String CLI = "/api/cli";
    String CLI_WORKSPACE = CLI + "/workspace";
    String PROCESS_GET_PROPERTIES = "/api/config/properties/:processId";
    String GET_AUDIT_EVENTS = "/api/audit/getEvents";
    String UPLOAD_PSRV_JAR = "/api/uploadPsrvJar";
    String REBOOT_WITH_VERSION = "/api/rebootWithVersion";
    String SOA_USERS = "/api/soa/user";
    String SOA_GROUPS = "/api/soa/group";
    String SOA_SET_GROUPS = "/api/soa/setGroups";
    String SOA_SET_USERS = "/api/soa/setUsers";
    String ENV_VARIABLES = "/environmentVariables";
    String ENV_MACROS = ENV +"/macro";
    String AGENT_THREAD_DUMP = "/api/agent/process/threadDump/:processId";
    String CLIENT_THREAD_DUMP = "/api/threadDump/:processId";
    String HEAP_DUMP = "/api/heapDump/:processType/:processId";
    String START_PROCESSES = "/api/processes/start";
    String STOP_PROCESSES = "/api/processes/stop";
    String PROCESSES = "/process";
    String PROCESS = "/process/:processId";
    String PROCESS_STATUS = "/process/:processId/status";
    String MONITOR_PROCESS_STATUS = "/api/monitor/processStatus";
    String MONITOR_TREE = "/api/monitor/tree";
    String ACK_MONITOR_ALERTS = "/api/monitor/ackAlerts/:packageId/:processName";
    String MONITOR_PRTG = "/api/monitor/prtg";
    String PROCESS_DEPS = "/process/:processId/deps";
    String PROCESS_UPDATE_HOST = "/process/:processId/host/:hostId";
    String RUNS = "/api/run/:processId";
    String RUN_DETAIL = "/api/run/:processId/:runId";
    String CLIENT_RUNS = "/api/clientRun/:processId";
    String CLIENT_RUN_DETAIL = "/api/clientRun/:processId/:runId";
    String ENV_PROCESSES = ENV + "/process";
    String ENV_HOSTS = ENV + "/host";
    String ENV_HOST = ENV_HOSTS + "/:id";
    String HOST_SET_JAVA = ENV_HOSTS + "/:id/setJava";
    String ENV_SETTINGS = ENV + "/settings";
    String INSTANCES = "/instance";
    String INSTANCE = INSTANCES + "/:instanceId";
    String ENV_CALENDARS = ENV + "/calendar";
    String SCHEMA = "/schema";
    String SCHEMA_MODIFIER_SCHEMA = "/schemaModifierSchema";
    // Joins two constants into /api/env/instance; WORKSPACE_INSTANCES likewise yields
    // /api/workspace/instance.
    String ENV_INSTANCES = ENV + INSTANCES;
    String WORKSPACE_INSTANCES = WORKSPACE + INSTANCES;
    String CONFIG_SEARCH = "/api/config/search";
    String PACKAGE_CLONE = "/api/workspace/packageClone/:id";
    String PACKAGE_CLONES = "/api/workspace/packageClone";
    String DISTRIB_CLONE = "/api/workspace/distribClone/:distId";
    String DISTRIB_CLONES = "/api/workspace/distribClone";
    String PACKAGE = REPO+"/package/:packageId";
    String PACKAGES = REPO+"/package";
    String PACKAGE_EDIT = PACKAGE+"/edit";
    String REPO_ORGANISATION = "/api/repo/organisation";
    String REPO_PULL = "/api/repo/pull/*repo";
    String REPO_PUSH = "/api/repo/push/*repo";
    String REPO_RESET = "/api/repo/reset/*repo";
    String REPO_SET_PREFIX = "/api/repo/setPrefix";
    // Placeholders here are :id and :version, while PACKAGE above uses :packageId, so each helper
    // must replace the exact token spelled in its own pattern or the placeholder stays in the
    // output unchanged.
    String VERSIONED_PACKAGE = PACKAGES+"/:id/:version";

    String PROCESS_GROUPS = ENV + "/group";
    String PROCESS_GROUP = PROCESS_GROUPS + "/:id";
    String DISTRIB_INFOS = REPO+"/distribution";
    String DISTRIB_INFO = DISTRIB_INFOS+"/:distId";
    String SCAN_MODULE = REPO_MODULE_INFO+"/rescan/:org/:name";
    String MODULE_REVISIONS = REPO_MODULE_INFO+"/organisation/:org/:module/revision";

    String UPLOAD_SERVICEPACK = REPO+"/uploadServicePack";
    String INSTALL_SERVICEPACK = REPO+"/installServicePack";
    String UPLOAD_EXTENSION = "/api/uploadExtension";

    String ENV_EXTENSIONS = ENV+"/ext";
    String ENV_EXTENSION = ENV+"/ext/:id";
    String ENV_EXTENSION_VERSION = ENV+"/ext/:id/:version";

    String IVY_RESOLVERS = REPO+"/ivyResolver";
    String IVY_RESOLVER = IVY_RESOLVERS+"/:id";
    String JVM_SETTINGS = REPO+"/jvmSetting";
    String JVM_SETTING = JVM_SETTINGS+"/:id";
    String CUSTOMER = REPO+"/customer/:id";
    String CUSTOMERS = REPO+"/customer";
    String CUSTOMERS_NAMELIST = REPO+"/customer_namelist";
    String CUSTOMER_ADD_REMOVE_PACKAGES = CUSTOMERS+"/addRemovePackages";
    String CUSTOMER_RESET_JARS = CUSTOMERS+"/:customerId/resetDeliveredJars/:distribId";
    // Expands through CUSTOMER to /api/repository/customer/:id/release/:distId/:version.
    String CUSTOMER_RELEASE = CUSTOMER+"/release/:distId/:version";
    String CUSTOMER_CREATE_ENV = CUSTOMER+"/createEnv/:name";
    String CUSTOMER_UPDATE_ENV = CUSTOMER+"/updateEnv/:name";
    String CUSTOMER_DELETE_ENV = CUSTOMER+"/deleteEnv/:name";

    String INSTALLED_DISTRIBS = ENV+"/installedDistribs";
    String SECONDARY_DISTRIBS = ENV+"/secondaryDistribs";

    // Unlike most routes above, this group sits outside the /api prefix, and three entries have no
    // leading slash at all.
    String WS_PROCESS_STATUS = "/process/status";
    String WS_PROCESS_SCHEDULE_COMPLIANCE = "/process/scheduleCompliance";
    String WS_HOST_STATUS = "/host/status";
    String WS_HOST_MONITOR = "/monitor/host";
    String WS_INSTANCE_PROGRESS = INSTANCES+"/monitor";
    String WS_CLIENT_PROCESS = "clientProcess";
    String WS_CONTAINER_INIT = "containerInit";
    String WS_RUN_INFO = "/runInfo";
    String WS_PROCESS_MONITOR = "monitor";
    String WS_FAILOVER_STATUS = "/failover";
    String WS_ACTIVITY = "/activity";

    String DOC = "/api/doc/*path";
    String PSRVDOC = "/api/psrvdoc/*path";

    String FILES = "/files";
    String FILE = "/file/*path";
    String FILE_UPLOAD = "/fileUpload";
    String FILE_UPLOAD_TO_AGENT = "/fileUploadToAgent/*path";
    String FILE_RENAME = "/renameFile/*path";
    String DUPLICATE = "/duplicate";
    String CONFIG = "/config";
    String ADAPTER_CONFIG = "/adapterConfig";
    String CONFIG_XML = CONFIG+"/xml";

    String FAILOVER_STATUS = "/api/failover/status";
    String FAILOVER_ACTIVATE = "/api/failover/activate";
    String FAILOVER_DETACH = "/api/failover/detach";
    String FAILOVER_RESOLVE = "/api/failover/resolve";

    String EXPORT_DISTRIBUTION = "/api/export/distribution/:id";
    String EXPORT_CUSTOMER_DISTRIBUTION = "/api/export/customerDistribution/:customerId/:distribId/:version";
    String EXPORT_CUSTOMER_RELEASE_NOTES = "/api/export/releaseNotes/:customerId/:distribId/:version";

    String AGENT_REMOTE_START = "/api/agent/launchAgent";
    String AGENT_REMOTE_STOP = "/api/agent/stopAgent";

    String RENEW_KEYS = ENV+"/renewKeys";
    String UPLOAD_KEYS = ENV+"/uploadKeys";

    String PRUNE_REPO = "/api/pruneRepo";

    // Appends the login as a new segment instead of replacing a placeholder; a null login is
    // concatenated as the text null, giving /api/soa/user/null.
    static String SOA_USER(String login) {
        return SOA_USERS+"/"+login;
    }

    static String SOA_GROUP(String name) {
        return SOA_GROUPS+"/"+name;
    }

    // String.replace swaps every occurrence of the token and throws NullPointerException when the
    // value is null, unlike the concatenating helpers such as SOA_USER.
    static String PROCESS_GET_PROPERTIES(String processId) {
        return PROCESS_GET_PROPERTIES.replace(":processId", processId);
    }

    static String ENV_PACKAGE(String id) {
        return ENV_PACKAGE.replace(":packageId", id);
    }

    static String UNINSTALL_PACKAGE(String id) {
        return UNINSTALL_PACKAGE.replace(":id", id);
    }

    static String ENV_START_PROCESS(String processId) {
        return ENV_START_PROCESS.replace(":processId", processId);
    }

    static String ENV_STOP_PROCESS(String processId) {
        return ENV_STOP_PROCESS.replace(":processId", processId);
    }

    // Builds /api/agent/output/<processId>? and then one name=value& pair per property name
    // returned by config.propertyNames(), each value taken from config.getString. A trailing & is
    // always left after the last pair, and with no properties the result ends in a bare ?. For
    // example, process p1 with properties a=1 and b=2 yields /api/agent/output/p1?a=1&b=2& (pair
    // order follows the iteration order of propertyNames()).
    static String GET_PROCESS_OUTPUT(String processId, Config config) {
        StringBuilder s = new StringBuilder(("/api/agent/output/:processId".replace(":processId", processId))+"?");
        for (String name : config.propertyNames()) {
            s.append(name).append("=").append(config.getString(name)).append("&");
        }
        return s.toString();
    }

    static String MANAGE_ENV(String id) {
        return MANAGE_ENV.replace(":id", id);
    }

    static String ENV_USER(String id){
        return ENV_USER.replace(":userId", id);
    }

    static String UNLOCK_USER(String id){
        return UNLOCK_USER.replace(":userId", id);
    }

    static String AGENT_THREAD_DUMP(String id){
        return AGENT_THREAD_DUMP.replace(":processId", id);
    }

    static String CLIENT_THREAD_DUMP(String id){
        return CLIENT_THREAD_DUMP.replace(":processId", id);
    }

    // The two tokens do not contain one another, so the replace order does not matter;
    // HEAP_DUMP("agent", "p1") gives /api/heapDump/agent/p1.
    static String HEAP_DUMP(String processType, String processId){
        return HEAP_DUMP.replace(":processType", processType).replace(":processId", processId);
    }

    static String PROCESS(String id){
        return PROCESS.replace(":processId", id);
    }

    static String PROCESS_STATUS(String id){
        return PROCESS_STATUS.replace(":processId", id);
    }

    // PROCESS_UPDATE_HOST("p1", "h2") gives /process/p1/host/h2.
    static String PROCESS_UPDATE_HOST(String id, String host){
        return PROCESS_UPDATE_HOST.replace(":processId", id).replace(":hostId", host);
    }

    static String RUN_DETAIL(String processId, String runId) {
        return RUN_DETAIL.replace(":processId", processId).replace(":runId", runId);
    }

    static String ENV_HOST(String id){
        return ENV_HOST.replace(":id", id);
    }

    static String HOST_SET_JAVA(String id) {
        return HOST_SET_JAVA.replace(":id", id);
    }

    static String PACKAGE_CLONE(String id){
        return PACKAGE_CLONE.replace(":id", id);
    }

    static String DISTRIB_CLONE(String distId){
        return DISTRIB_CLONE.replace(":distId", distId);
    }

    static String PACKAGE_EDIT(String packageId){
        return PACKAGE_EDIT.replace(":packageId", packageId);
    }

    // The value replaces *repo as is, so a name containing slashes such as a/b yields
    // /api/repo/pull/a/b with extra path segments.
    static String REPO_PULL(String repo) {
        return REPO_PULL.replace("*repo", repo);
    }
    // Adds the customer_ prefix before delegating; REPO_PULL_CUSTOMER("42") gives
    // /api/repo/pull/customer_42. The push and reset variants below follow the same scheme.
    static String REPO_PULL_CUSTOMER(String id) {
        return REPO_PULL("customer_"+id);
    }
    static String REPO_PUSH(String repo) {
        return REPO_PUSH.replace("*repo", repo);
    }
    static String REPO_PUSH_CUSTOMER(String id) {
        return REPO_PUSH("customer_"+id);
    }
    static String REPO_RESET(String repo) {
        return REPO_RESET.replace("*repo", repo);
    }
    static String REPO_RESET_CUSTOMER(String id) {
        return REPO_RESET("customer_"+id);
    }
    static String PROCESS_GROUP(String id) {
        return PROCESS_GROUP.replace(":id", id);
    }
    static String ENV_EXTENSION(String id) {
        return ENV_EXTENSION.replace(":id", id);
    }
    static String ENV_EXTENSION_VERSION(String id, String version) {
        return ENV_EXTENSION_VERSION.replace(":id", id).replace(":version", version);
    }
    static String CUSTOMER(String id) {
        return CUSTOMER.replace(":id", id);
    }
    // Each replace runs on the previous result, so :id is filled before :name;
    // CUSTOMER_CREATE_ENV("7", "test") gives /api/repository/customer/7/createEnv/test.
    static String CUSTOMER_CREATE_ENV(String id, String name) {
        return CUSTOMER_CREATE_ENV.replace(":id", id).replace(":name", name);
    }
    static String CUSTOMER_UPDATE_ENV(String id, String name) {
        return CUSTOMER_UPDATE_ENV.replace(":id", id).replace(":name", name);
    }
    // Fills three tokens in turn; CUSTOMER_RELEASE("7", "d1", "2.0") gives
    // /api/repository/customer/7/release/d1/2.0.
    static String CUSTOMER_RELEASE(String id, String distId, String version){
        return CUSTOMER_RELEASE.replace(":id", id).replace(":distId", distId).replace(":version", version);
    }
    static String JVM_SETTING(String id) {
        return JVM_SETTING.replace(":id", id);
    }
    static String IVY_RESOLVER(String id) {
        return IVY_RESOLVER.replace(":id", id);
    }
    static String SCAN_MODULE(String org, String name) {
        return SCAN_MODULE.replace(":org", org).replace(":name", name);
    }
    static String MODULE_REVISIONS(String org, String module) {
        return MODULE_REVISIONS.replace(":org", org).replace(":module", module);
    }
    static String DISTRIB_INFO(String id) {
        return DISTRIB_INFO.replace(":distId", id);
    }
    // VERSIONED_PACKAGE("pkg", "1.3") gives /api/repository/package/pkg/1.3.
    static String VERSIONED_PACKAGE(String id, String version) {
        return VERSIONED_PACKAGE.replace(":id", id).replace(":version", version);
    }
    static String INSTANCE(String id) {
        return INSTANCE.replace(":instanceId", id);
    }
    // Replaces the literal *path, asterisk included; FILE_RENAME("conf/app.xml") gives
    // /renameFile/conf/app.xml.
    static String FILE_RENAME(String path) {
        return FILE_RENAME.replace("*path", path);
    }
    // Passes the choice as a query parameter rather than a path segment, giving
    // /api/failover/resolve?use=<value>.
    static String FAILOVER_RESOLVE(String use) {
        return FAILOVER_RESOLVE+"?use="+use;
    }
    static String EXPORT_DISTRIBUTION(String id){
        return EXPORT_DISTRIBUTION.replace(":id", id);
    }

    // The three tokens are distinct, so the result does not depend on replace order;
    // EXPORT_CUSTOMER_DISTRIBUTION("c1", "d1", "2.0") gives
    // /api/export/customerDistribution/c1/d1/2.0.
    static String EXPORT_CUSTOMER_DISTRIBUTION(String customerId, String distribId, String version){
        return EXPORT_CUSTOMER_DISTRIBUTION.replace(":customerId", customerId).replace(":distribId", distribId).replace(":version", version);
    }

    static String EXPORT_CUSTOMER_RELEASE_NOTES(String customerId, String distribId, String version){
        return EXPORT_CUSTOMER_RELEASE_NOTES.replace(":customerId", customerId).replace(":distribId", distribId).replace(":version", version);
    }

    // The flag picks between the launch and stop routes, and the host goes in the query string;
    // AGENT_REMOTE("h1", true) gives /api/agent/launchAgent?hostId=h1, and false gives the
    // stopAgent path with the same query.
    static String AGENT_REMOTE(String hostId, boolean start) {
        String baseUrl = start ? AGENT_REMOTE_START : AGENT_REMOTE_STOP;
        return baseUrl+"?hostId="+hostId;
    }
}
