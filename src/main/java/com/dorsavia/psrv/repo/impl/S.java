/*
 * Declares the typed property constants and per-entry schemas for the records kept under this
 * package: processes, hosts, modules, packages, distributions, users, environment settings,
 * calendars and related items. Each nested interface lists constants built by a fluent chain that
 * starts at P.p with a key string and may add a default, a condition, required or custom flags,
 * and a type step. Each interface then ends with a _SCHEMA built from its own class literal.
 * Nested interfaces marked @Node carry min and max bounds and their own _SCHEMA. Interface
 * inheritance lets related records reuse keys. Conditions passed to enif name other keys as plain
 * strings, so renaming a key means searching for those strings by hand.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.BoolPty;
import com.dorsavia.fmk2.util.cfg.DurationPty;
import com.dorsavia.fmk2.util.cfg.EnumPty;
import com.dorsavia.fmk2.util.cfg.FilePty;
import com.dorsavia.fmk2.util.cfg.IntPty;
import com.dorsavia.fmk2.util.cfg.ListPty;
import com.dorsavia.fmk2.util.cfg.LongPty;
import com.dorsavia.fmk2.util.cfg.Node;
import com.dorsavia.fmk2.util.cfg.P;
import com.dorsavia.fmk2.util.cfg.PasswordPty;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.SizePty;
import com.dorsavia.fmk2.util.cfg.StringPty;
import com.dorsavia.fmk2.util.cfg.TextPty;
import com.dorsavia.fmk2.util.cfg.TimePty;
import com.dorsavia.fmk2.util.cfg.TimeZonePty;
import com.dorsavia.fmk2.util.cfg.TimestampPty;
import com.dorsavia.psrv.common.Authentication;
import com.dorsavia.psrv.repo.InstanceType;
import com.dorsavia.psrv.repo.ProcessType;
import com.dorsavia.psrv.repo.ReleaseType;
import com.dorsavia.psrv.repo.SchedulingType;

/**
 * S has no methods and is never instantiated; every member is an implicitly public static final
 * field or a member interface. None of these fields is a compile-time constant, so the first read
 * of any field in a nested interface runs that interface's static initializer in textual order.
 */
public interface S {
    /**
     * Keys for one process entry. NAME is the only constant here chained with reqd(), and the
     * scheduling group further down depends on the SCHEDULING_TYPE value.
     */
    interface Process {
        /**
         * Defaults in this file are always written as strings, whatever the property type: "true"
         * here, "08:00:00" for times, "10s" for durations, "1kb" for sizes, comma-separated text
         * for lists. ProcessGroup.ENABLED repeats this key and default.
         */
        BoolPty ENABLED = P.p("enabled").def("true").bool();
        /**
         * No default is given, unlike ModuleInstance.TYPE, which defaults to "INSTANCE", so an
         * entry may leave this enum unset.
         */
        EnumPty<ProcessType> TYPE = P.p("type").from(ProcessType.class);
        StringPty ID = P.p("id").str();
        StringPty NAME = P.p("name").reqd().str();
        BoolPty DUPLICATED = P.p("duplicated").bool();
        StringPty HOST_ID = P.p("hostId").str();
        IntPty PORT = P.p("port").num();
        BoolPty ENABLE_BACKUP = P.p("enableBackup").bool();
        BoolPty BIND_TO_HOST = P.p("bindToHost").bool();
        StringPty CUSTOM_RUN_DIR = P.p("customRunDir").str();
        StringPty MAIN_CLASS = P.p("mainClass").str();
        TextPty ARGS = P.p("args").text();
        StringPty CUSTOM_EXEC = P.p("customExec").str();
        StringPty INCLUDED_INDICATORS = P.p("includedIndicators").str();
        StringPty EXCLUDED_INDICATORS = P.p("excludedIndicators").str();
        StringPty PACKAGE_ID = P.p("packageId").str();
        StringPty ID_PREFIX = P.p("idPrefix").str();
        BoolPty CLONEABLE = P.p("cloneable").bool();
        StringPty KEY = P.p("key").str();
        StringPty GROUP_ID = P.p("groupId").str();
        StringPty MAIN_ID = P.p("mainId").str();
        StringPty SUPER_ID = P.p("superId").str();
        ListPty MERGED_IDS = P.p("mergedIds").list();
        TextPty JVM_ARGS = P.p("jvmArgs").text();
        /**
         * No default here, while ALLOW_ANY_JDK below defaults to true; EnvSettings.JDK_VERSION is
         * the constant in this file that carries a JDK default, "17".
         */
        IntPty JDK_VERSION = P.p("jdkVersion").num();
        BoolPty ALLOW_ANY_JDK = P.p("allowAnyJdk").def("true").bool();
        ListPty JVM_SETTINGS = P.p("jvmSettings").list();
        /**
         * XMX and XMS are plain strings with no default or format check in the chain; EnvSettings
         * declares the same two keys at environment level.
         */
        StringPty XMX = P.p("xmx").str();
        StringPty XMS = P.p("xms").str();
        BoolPty CLEAN_DIR = P.p("cleanDir").bool();
        BoolPty PROVIDE_SOA_PROPS = P.p("provideSoaProps").bool();
        StringPty DISTRIBUTION_VERSION = P.p("distributionVersion").str();
        BoolPty INCLUDE_EXTRA_LIBS = P.p("includeExtraLibs").bool();
        /**
         * The six constants START_TIME through PROCESS_DEPENDENCIES pass
         * enif("schedulingType=ON"), naming this key and its default value. The compiler never
         * checks those strings, so renaming this key or changing the "ON" spelling requires
         * editing each of them.
         */
        EnumPty<SchedulingType> SCHEDULING_TYPE = P.p("schedulingType").def("ON").from(SchedulingType.class);
        /**
         * CALENDAR_ID is the one scheduling-related key here without the schedulingType condition,
         * so it stays independent of SCHEDULING_TYPE.
         */
        StringPty CALENDAR_ID = P.p("calendarId").str();
        /**
         * The defaults for START_TIME, STOP_TIME, OPENING_DAYS and TIME_ZONE are the same literals
         * as EnvSettings DEFAULT_START_TIME, DEFAULT_STOP_TIME, DEFAULT_OPENING_DAYS and
         * DEFAULT_TIME_ZONE: "08:00:00", "17:00:00", "MON,TUE,WED,THU,FRI" and "Europe/Paris".
         */
        TimePty START_TIME = P.p("startTime").def("08:00:00").enif("schedulingType=ON").time();
        TimePty STOP_TIME = P.p("stopTime").def("17:00:00").enif("schedulingType=ON").time();
        ListPty OPENING_DAYS = P.p("openingDays").def("MON,TUE,WED,THU,FRI").enif("schedulingType=ON").list();
        TimeZonePty TIME_ZONE = P.p("timeZone").def("Europe/Paris").enif("schedulingType=ON").tz();
        /**
         * Defaults to "0" and shares the schedulingType=ON condition. PROCESS_DEPENDENCIES below
         * shares the condition but has no default.
         */
        IntPty MAX_RETRIES = P.p("maxRetries").def("0").enif("schedulingType=ON").num();
        ListPty PROCESS_DEPENDENCIES = P.p("processDependencies").enif("schedulingType=ON").list();
        /**
         * The logging defaults "0" for roll size and max files match EnvSettings DEFAULT_ROLL_SIZE
         * and DEFAULT_MAX_FILES. KEEP_LOGS_FOR at process level has no default, while the
         * environment key defaults to "15".
         */
        SizePty LOGGING_ROLL_SIZE = P.p("loggingRollSize").def("0").size();
        BoolPty LOGGING_COMPRESS = P.p("loggingCompress").bool();
        IntPty LOGGING_MAX_FILES = P.p("loggingMaxFiles").def("0").num();
        IntPty KEEP_LOGS_FOR = P.p("keepLogsFor").num();

        @Node(min = 0, max = 100)
        interface environmentVar {
            StringPty NAME = P.p("name").str();
            StringPty VALUE = P.p("value").str();
            Schema _SCHEMA = Schema.create(environmentVar.class);
        }

        /**
         * _SCHEMA is declared after every property constant. Interface fields initialize in
         * textual order, so all constants above are already assigned when
         * Schema.create(Process.class) runs; moving this line up would leave later constants null
         * during that call if they are read.
         */
        Schema _SCHEMA = Schema.create(Process.class);
    }

    /**
     * Keys for one host entry. ID is required here, whereas Process requires NAME and leaves its
     * ID optional.
     */
    interface Host {
        StringPty ID = P.p("id").reqd().str();
        StringPty NAME = P.p("name").str();
        ListPty ALIASES = P.p("aliases").list();
        /**
         * Defaults to the string "default". route.NETWORK below is required and has no default.
         */
        StringPty NETWORK = P.p("network").def("default").str();
        StringPty PORT_RANGE = P.p("portRange").str();
        StringPty BACKUP_HOST_ID = P.p("backupHostId").str();
        BoolPty HOST_DOWN = P.p("hostDown").bool();
        /**
         * PORT, TOKEN and CONNECT_PERIOD pass enif("acceptor"), naming this boolean key, which has
         * no default of its own. Renaming "acceptor" requires editing those three strings.
         */
        BoolPty ACCEPTOR = P.p("acceptor").bool();
        IntPty PORT = P.p("port").enif("acceptor").num();
        PasswordPty TOKEN = P.p("token").def("DEFAULT").enif("acceptor").passwd();
        /**
         * The acceptor-dependent duration defaults to "10s", against MONITOR_PERIOD's
         * unconditional "3s".
         */
        DurationPty CONNECT_PERIOD = P.p("connectPeriod").def("10s").enif("acceptor").dur();
        StringPty AGENT_HOME = P.p("agentHome").def("Horizon/Agent").str();
        StringPty AGENT_USER = P.p("agentUser").str();
        StringPty PSRV_HOST = P.p("psrvHost").str();
        StringPty SYSTEM = P.p("system").def("linux-x64").str();
        DurationPty MONITOR_PERIOD = P.p("monitorPeriod").def("3s").dur();
        StringPty LOG_ROOT_DIR = P.p("logRootDir").str();
        StringPty LOG_ARCHIVE_DIR = P.p("logArchiveDir").str();
        /**
         * Host-level executable as a plain string defaulting to "java". jdk.JAVA_EXECUTABLE below
         * uses the same key through file() with no default, and inside jdk the simple name refers
         * to that field, not this one.
         */
        StringPty JAVA_EXECUTABLE = P.p("javaExecutable").def("java").str();

        /**
         * Up to 16 route children, none by default; both keys in a route are required.
         */
        @Node(min = 0, max = 16)
        interface route {
            StringPty NETWORK = P.p("network").reqd().str();
            StringPty ADDRESS = P.p("address").reqd().str();
            Schema _SCHEMA = Schema.create(route.class);
        }

        /**
         * Up to 20 jdk children, each pairing a JDK_VERSION number with an executable file. These
         * fields shadow Host's JAVA_EXECUTABLE within the nested interface.
         */
        @Node(min = 0, max = 20)
        interface jdk {
            IntPty JDK_VERSION = P.p("jdkVersion").num();
            FilePty JAVA_EXECUTABLE = P.p("javaExecutable").file();
            Schema _SCHEMA = Schema.create(jdk.class);
        }

        Schema _SCHEMA = Schema.create(Host.class);
    }

    /**
     * Group record with ENABLED defaulting to true like Process.ENABLED; VERSION and
     * PREVIOUS_VERSION are unchecked strings.
     */
    interface ProcessGroup {
        StringPty ID = P.p("id").str();
        BoolPty ENABLED = P.p("enabled").def("true").bool();
        StringPty PACKAGE_ID = P.p("packageId").str();
        TextPty DESCRIPTION = P.p("description").text();
        StringPty VERSION = P.p("version").str();
        StringPty PREVIOUS_VERSION = P.p("previousVersion").str();
        Schema _SCHEMA = Schema.create(ProcessGroup.class);
    }

    /**
     * ORG is a single string and ORGS a list under separate keys, so setting one does not fill the
     * other.
     */
    interface ModuleInfo {
        StringPty ORG = P.p("org").str();
        ListPty ORGS = P.p("orgs").list();
        StringPty NAME = P.p("name").str();
        StringPty CATEGORY = P.p("category").str();
        BoolPty IS_PLUGIN = P.p("isPlugin").bool();
        BoolPty IS_DEPRECATED = P.p("isDeprecated").bool();
        Schema _SCHEMA = Schema.create(ModuleInfo.class);
    }

    /**
     * Module revision record. IS_PLUGIN and IS_DEPRECATED repeat keys from ModuleInfo, but these
     * are distinct constant objects because VersionedModule does not extend ModuleInfo.
     */
    interface VersionedModule {
        StringPty CONFIG_BUILDER_CLASS = P.p("configBuilderClass").str();
        StringPty ORG = P.p("org").str();
        StringPty NAME = P.p("name").str();
        StringPty LABEL = P.p("label").str();
        StringPty REV = P.p("rev").str();
        StringPty CATEGORY = P.p("category").str();
        TextPty DESCRIPTION = P.p("description").text();
        BoolPty DEV = P.p("dev").bool();
        BoolPty IS_WEB_APP = P.p("isWebApp").bool();
        BoolPty IS_HOT_BACKUP = P.p("isHotBackup").bool();
        BoolPty IS_PLUGIN = P.p("isPlugin").bool();
        BoolPty IS_CONFIGURABLE_IN_TARGET = P.p("isConfigurableInTarget").bool();
        ListPty EXTRA_CONFS = P.p("extraConfs").list();
        StringPty JAVA_AGENT = P.p("javaAgent").str();
        BoolPty IS_EXPORT_SYSTEM_PROPERTIES = P.p("isExportSystemProperties").bool();
        ListPty EXPORTED_SYSTEM_PROPERTIES = P.p("exportedSystemProperties").list();

        @Node(min = 0, max = 1)
        interface metadata {
            StringPty CONNECTIVITY = P.p("connectivity").str();
            StringPty COMPATIBILITY_LEVEL = P.p("compatibilityLevel").str();
            StringPty NOTES = P.p("notes").str();
            Schema _SCHEMA = Schema.create(metadata.class);
        }

        Schema _SCHEMA = Schema.create(VersionedModule.class);
    }

    /**
     * TYPE defaults to the string "INSTANCE", which the from(InstanceType.class) step pairs with
     * the InstanceType enum.
     */
    interface ModuleInstance {
        EnumPty<InstanceType> TYPE = P.p("type").def("INSTANCE").from(InstanceType.class);
        StringPty ID = P.p("id").str();
        StringPty ID_PREFIX = P.p("idPrefix").str();
        StringPty PACKAGE_ID = P.p("packageId").str();
        StringPty NAME = P.p("name").str();
        StringPty CONTAINER_ID = P.p("containerId").str();
        StringPty DUPLICATE_ID = P.p("duplicateId").str();
        StringPty ADAPTER_VERSION = P.p("adapterVersion").str();
        BoolPty DUPLICATED = P.p("duplicated").bool();
        ListPty TARGET_INSTANCES = P.p("targetInstances").list();
        StringPty KEY = P.p("key").str();

        @Node(min = 1, max = 1)
        interface module {
            StringPty ORG = P.p("org").str();
            StringPty NAME = P.p("name").str();
            StringPty REV = P.p("rev").str();
            Schema _SCHEMA = Schema.create(module.class);
        }

        Schema _SCHEMA = Schema.create(ModuleInstance.class);
    }

    /**
     * MAX_INSTANCES defaults to "1" and PLUG_BY_DEFAULT to "true". The three module lists below
     * add allowCustom(), which VersionedPackage.REQUIRES and RECOMMENDS do not.
     */
    interface InstancePkgInfo {
        StringPty LABEL = P.p("label").str();
        TextPty DESCRIPTION = P.p("description").text();
        StringPty CATEGORY = P.p("category").str();
        BoolPty ALLOW_RENAMING = P.p("allowRenaming").bool();
        IntPty MAX_INSTANCES = P.p("maxInstances").def("1").num();
        BoolPty PLUG_BY_DEFAULT = P.p("plugByDefault").def("true").bool();
        BoolPty HIDDEN = P.p("hidden").bool();
        BoolPty HIDDEN_NODES = P.p("hiddenNodes").bool();
        ListPty INCOMPATIBLE_MODULES = P.p("incompatibleModules").allowCustom().list();
        ListPty UNPLUGGED_MODULES = P.p("unpluggedModules").allowCustom().list();
        ListPty PLUGGED_MODULES = P.p("pluggedModules").allowCustom().list();
        Schema _SCHEMA = Schema.create(InstancePkgInfo.class);
    }

    /**
     * TAGS adds allowCustom(), while Ticket.TAGS, with the same key, does not.
     */
    interface RepoPackage {
        StringPty ID = P.p("id").str();
        StringPty NAME = P.p("name").str();
        StringPty CATEGORY = P.p("category").str();
        ListPty TAGS = P.p("tags").allowCustom().list();
        Schema _SCHEMA = Schema.create(RepoPackage.class);
    }

    interface Customer {
        StringPty ID = P.p("id").str();
        TextPty DESCRIPTION = P.p("description").text();
        StringPty DISTRIBUTION_ID = P.p("distributionId").str();
        StringPty GIT_URL = P.p("gitUrl").str();
        Schema _SCHEMA = Schema.create(Customer.class);
    }

    interface CustomerDistrib {
        StringPty ID = P.p("id").str();
        Schema _SCHEMA = Schema.create(CustomerDistrib.class);
    }

    /**
     * Only IS_ENABLED_BY_DEFAULT has a default ("true"); IS_INSTALLED_BY_DEFAULT stays unset
     * unless given.
     */
    interface CustomerPackage {
        StringPty ID = P.p("id").str();
        BoolPty IS_INSTALLED_BY_DEFAULT = P.p("isInstalledByDefault").bool();
        BoolPty IS_ENABLED_BY_DEFAULT = P.p("isEnabledByDefault").def("true").bool();
        Schema _SCHEMA = Schema.create(CustomerPackage.class);
    }

    interface CustomerModuleInstance {
        StringPty KEY = P.p("key").str();
        Schema _SCHEMA = Schema.create(CustomerModuleInstance.class);
    }

    /**
     * CATEGORY is the only string constant in this interface with allowCustom(); MAX_INSTANCES
     * repeats InstancePkgInfo's default of "1".
     */
    interface VersionedPackage {
        StringPty ID = P.p("id").str();
        StringPty PACKAGE_ID = P.p("packageId").str();
        StringPty VERSION = P.p("version").str();
        BoolPty IS_DEPRECATED = P.p("isDeprecated").bool();
        StringPty NAME = P.p("name").str();
        StringPty GROUP_ID_PREFIX = P.p("groupIdPrefix").str();
        StringPty CATEGORY = P.p("category").allowCustom().str();
        ListPty REQUIRES = P.p("requires").list();
        ListPty RECOMMENDS = P.p("recommends").list();
        StringPty PACKAGE_CLASS = P.p("packageClass").str();
        IntPty MAX_INSTANCES = P.p("maxInstances").def("1").num();
        TimestampPty PUBLICATION_TIME = P.p("publicationTime").ts();
        TextPty RELEASE_NOTES = P.p("releaseNotes").text();
        TextPty DESCRIPTION = P.p("description").text();
        Schema _SCHEMA = Schema.create(VersionedPackage.class);
    }

    /**
     * Account record. HASH, SALT and ALGORITHM are plain strings, while TMP_PASSWORD goes through
     * passwd(). previousPassword below repeats HASH and SALT per history entry.
     */
    interface User {
        StringPty LOGIN = P.p("login").str();
        StringPty FIRST_NAME = P.p("firstName").str();
        StringPty LAST_NAME = P.p("lastName").str();
        StringPty EMAIL = P.p("email").str();
        BoolPty SUPER_USER = P.p("superUser").bool();
        ListPty PERMISSIONS = P.p("permissions").list();
        /**
         * The default ".*", read as a Java regular expression, matches every string, including the
         * empty one.
         */
        StringPty AUTHORIZED_PROCESSES_REGEX = P.p("authorizedProcessesRegex").def(".*").str();
        EnumPty<Authentication> AUTHENTICATION = P.p("authentication").from(Authentication.class);
        PasswordPty TMP_PASSWORD = P.p("tmpPassword").passwd();
        StringPty HASH = P.p("hash").str();
        StringPty SALT = P.p("salt").str();
        /**
         * Defaults to "0" through lng(). SOAUser.PASSWORD_UPDATE_TIMESTAMP uses the same key
         * without a default.
         */
        LongPty PASSWORD_UPDATE_TIMESTAMP = P.p("passwordUpdateTimestamp").def("0").lng();
        BoolPty LOCKED = P.p("locked").bool();
        StringPty ALGORITHM = P.p("algorithm").str();

        @Node(min = 0, max = 12)
        interface previousPassword {
            StringPty HASH = P.p("hash").str();
            StringPty SALT = P.p("salt").str();
            /**
             * TIMESTAMP takes the key "timestamp" and, through alias, also names
             * "passwordUpdateTimestamp", the key of User.PASSWORD_UPDATE_TIMESTAMP in the parent
             * interface.
             */
            LongPty TIMESTAMP = P.p("timestamp").alias("passwordUpdateTimestamp").lng();
            Schema _SCHEMA = Schema.create(previousPassword.class);
        }

        Schema _SCHEMA = Schema.create(User.class);
    }

    interface PluginRule {
        StringPty PLUGIN_ID = P.p("pluginId").str();
        StringPty TARGET_ID = P.p("targetId").str();
        Schema _SCHEMA = Schema.create(PluginRule.class);
    }

    /**
     * Three passwd() constants, none chained with reqd() or given a default.
     */
    interface Password {
        PasswordPty OLD_PASSWORD = P.p("oldPassword").passwd();
        PasswordPty NEW_PASSWORD = P.p("newPassword").passwd();
        PasswordPty NEW_PASSWORD2 = P.p("newPassword2").passwd();
        Schema _SCHEMA = Schema.create(Password.class);
    }

    interface IvyResolver {
        StringPty ID = P.p("id").str();
        StringPty NAME = P.p("name").str();
        TextPty DESCRIPTION = P.p("description").text();
        TextPty XML_SOURCE = P.p("xmlSource").text();
        IntPty POSITION = P.p("position").num();
        BoolPty DISABLED_BY_DEFAULT = P.p("disabledByDefault").bool();
        BoolPty DEPRECATED = P.p("deprecated").bool();
        Schema _SCHEMA = Schema.create(IvyResolver.class);
    }

    /**
     * Ticket fields, where TYPE defaults to the string "Unknown". Release.ticket and
     * DistribContents.ticket extend this interface, so they inherit these constants and the member
     * interface Link.
     */
    interface Ticket {
        StringPty ID = P.p("id").str();
        StringPty EXT_ID = P.p("extId").str();
        ListPty TAGS = P.p("tags").list();
        ListPty PACKAGES = P.p("packages").list();
        StringPty CUSTOMER_ID = P.p("customerId").str();
        ListPty FIX_VERSION = P.p("fixVersion").list();
        StringPty EPIC_ID = P.p("epicId").str();
        StringPty SUMMARY = P.p("summary").str();
        StringPty URL = P.p("url").str();
        StringPty ASSIGNEE = P.p("assignee").str();
        StringPty TEAM = P.p("team").str();
        StringPty TYPE = P.p("type").def("Unknown").str();
        TextPty RELEASE_NOTE = P.p("releaseNote").text();
        TextPty SAMPLE_PCS = P.p("samplePcs").text();

        /**
         * Up to 999 Link children, one fewer than the 1000 ticket children allowed under Release
         * and DistribContents.
         */
        @Node(min = 0, max = 999)
        interface Link {
            StringPty ID = P.p("id").str();
            StringPty EXT_ID = P.p("extId").str();
            StringPty CUSTOMER_ID = P.p("customerId").str();
            Schema _SCHEMA = Schema.create(Link.class);
        }

        Schema _SCHEMA = Schema.create(Ticket.class);
    }

    interface DistribInfo {
        StringPty ID = P.p("id").str();
        StringPty NAME = P.p("name").str();
        TextPty DESCRIPTION = P.p("description").text();
        StringPty VARIANT_ORG_PATTERN = P.p("variantOrgPattern").def("drv-.*").str();
        Schema _SCHEMA = Schema.create(DistribInfo.class);
    }

    interface Release {
        StringPty VERSION = P.p("version").str();
        TextPty NOTES = P.p("notes").text();

        /**
         * This interface adds no keys but declares its own _SCHEMA. That field hides the inherited
         * Ticket._SCHEMA, so ticket._SCHEMA is built from ticket.class and not shared with Ticket.
         */
        @Node(min = 0, max = 1000)
        interface ticket extends Ticket {
            Schema _SCHEMA = Schema.create(ticket.class);
        }

        Schema _SCHEMA = Schema.create(Release.class);
    }

    interface VersionLock {
        StringPty ORG = P.p("org").str();
        StringPty VERSION = P.p("version").str();
        StringPty NAME = P.p("name").str();
        StringPty PACKAGE_ID = P.p("packageId").str();
        BoolPty IS_JAR_LEVEL = P.p("isJarLevel").bool();
        BoolPty IS_MODIFIED = P.p("isModified").bool();
        Schema _SCHEMA = Schema.create(VersionLock.class);
    }

    /**
     * Base with the two keys that PackageRule and Variant.packageRule both inherit; the 0 suffix
     * keeps its simple name apart from PackageRule.
     */
    interface PackageRule0 {
        StringPty PACKAGE_ID = P.p("packageId").str();
        StringPty VERSION = P.p("version").str();
        Schema _SCHEMA = Schema.create(PackageRule0.class);
    }

    /**
     * Inherits PACKAGE_ID and VERSION from PackageRule0, and its own _SCHEMA hides
     * PackageRule0._SCHEMA.
     */
    interface PackageRule extends PackageRule0 {
        StringPty PACKAGE_CLASS = P.p("packageClass").str();
        BoolPty REQUIRED = P.p("required").bool();
        BoolPty ONE_REQUIRED = P.p("oneRequired").bool();
        BoolPty IS_MODIFIED = P.p("isModified").bool();
        BoolPty INSTALLED_BY_DEFAULT = P.p("installedByDefault").bool();

        /**
         * Per-rule version locks, up to 1000. DistribContents.packageRule extends PackageRule, so
         * this member interface is inherited there too.
         */
        @Node(min = 0, max = 1000)
        interface versionLock extends VersionLock {
            Schema _SCHEMA = Schema.create(versionLock.class);
        }

        Schema _SCHEMA = Schema.create(PackageRule.class);
    }

    interface Variant {
        StringPty NAME = P.p("name").str();
        TextPty DESCRIPTION = P.p("description").text();
        ListPty RELATED_PACKAGES = P.p("relatedPackages").list();

        /**
         * Variant locks are bounded at 100, against 1000 for the versionLock children of
         * PackageRule and DistribContents.
         */
        @Node(min = 0, max = 100)
        interface versionLock extends VersionLock {
            Schema _SCHEMA = Schema.create(versionLock.class);
        }

        /**
         * Extends PackageRule0 rather than PackageRule, so a variant rule has only PACKAGE_ID,
         * VERSION and IS_DELETE and none of PackageRule's flags.
         */
        @Node(min = 0, max = 100)
        interface packageRule extends PackageRule0 {
            BoolPty IS_DELETE = P.p("isDelete").bool();
            Schema _SCHEMA = Schema.create(packageRule.class);
        }

        Schema _SCHEMA = Schema.create(Variant.class);
    }

    interface DistribContents {
        StringPty VERSION = P.p("version").str();
        TextPty RELEASE_NOTES = P.p("releaseNotes").text();
        IntPty REQUIRED_PSRV_VERSION = P.p("requiredPsrvVersion").num();
        ListPty RESOLVER_IDS = P.p("resolverIds").list();
        StringPty SUPPORTED_JDK_VERSIONS = P.p("supportedJdkVersions").str();
        StringPty WARN_JDK_VERSIONS = P.p("warnJdkVersions").str();

        /**
         * The largest bound in this file, 9999 rules. Through PackageRule it inherits the keys of
         * PackageRule0 and PackageRule plus the nested PackageRule.versionLock.
         */
        @Node(min = 0, max = 9999)
        interface packageRule extends PackageRule {
            Schema _SCHEMA = Schema.create(packageRule.class);
        }

        @Node(min = 0, max = 1000)
        interface versionLock extends VersionLock {
            Schema _SCHEMA = Schema.create(versionLock.class);
        }

        @Node(min = 0, max = 1000)
        interface ticket extends Ticket {
            Schema _SCHEMA = Schema.create(ticket.class);
        }

        /**
         * Up to 10 variants, each inheriting Variant's keys and its nested versionLock and
         * packageRule interfaces.
         */
        @Node(min = 0, max = 10)
        interface variant extends Variant {
            Schema _SCHEMA = Schema.create(variant.class);
        }

        Schema _SCHEMA = Schema.create(DistribContents.class);
    }

    /**
     * Inherits every DistribContents key and its four nested interfaces. Its own _SCHEMA hides the
     * parent's, so ChangeRequest._SCHEMA is created from ChangeRequest.class.
     */
    interface ChangeRequest extends DistribContents {
        StringPty ID = P.p("id").str();
        StringPty AUTHOR = P.p("author").str();
        StringPty EMAIL = P.p("email").str();
        BoolPty DISABLED = P.p("disabled").bool();
        BoolPty ALLOW_DOWNGRADE = P.p("allowDowngrade").bool();
        StringPty DISABLE_REASON = P.p("disableReason").str();
        Schema _SCHEMA = Schema.create(ChangeRequest.class);
    }

    interface DistribCommon {
        StringPty NAME = P.p("name").str();
        EnumPty<ReleaseType> TYPE = P.p("type").from(ReleaseType.class);
        StringPty ORIG_VERSION = P.p("origVersion").str();
        StringPty DISTRIBUTION_ID = P.p("distributionId").str();
        TextPty DESCRIPTION = P.p("description").text();
        Schema _SCHEMA = Schema.create(DistribCommon.class);
    }

    /**
     * VERSION, TYPE, RESOLVER_IDS and REQUIRED_PSRV_VERSION repeat keys and chains from the
     * parents. As redeclarations they hide the inherited constants, so Distribution.VERSION and
     * DistribContents.VERSION are separate objects with the same key.
     */
    interface Distribution extends DistribContents, DistribCommon {
        StringPty VERSION = P.p("version").str();
        StringPty RELEASE = P.p("release").str();
        EnumPty<ReleaseType> TYPE = P.p("type").from(ReleaseType.class);
        BoolPty IS_VARIANT = P.p("isVariant").bool();
        TimestampPty PUBLICATION_TIME = P.p("publicationTime").ts();
        ListPty RESOLVER_IDS = P.p("resolverIds").list();
        IntPty REQUIRED_PSRV_VERSION = P.p("requiredPsrvVersion").num();
        /**
         * Both parents declare _SCHEMA. Without this redeclaration the simple name _SCHEMA would
         * be ambiguous in Distribution, and any reference to it by that name would fail to
         * compile.
         */
        Schema _SCHEMA = Schema.create(Distribution.class);
    }

    /**
     * Redeclares none of the parents' property keys, so VERSION resolves to
     * DistribContents.VERSION and TYPE to DistribCommon.TYPE. The _SCHEMA below is needed for the
     * same ambiguity reason as in Distribution.
     */
    interface DistribClone extends DistribContents, DistribCommon {
        StringPty ID = P.p("id").str();
        BoolPty IS_RESOLVED = P.p("isResolved").bool();
        StringPty RELEASE = P.p("release").str();
        BoolPty IS_VARIANT_EDITION = P.p("isVariantEdition").bool();
        BoolPty IS_CHANGE_REQUEST = P.p("isChangeRequest").bool();
        Schema _SCHEMA = Schema.create(DistribClone.class);
    }

    interface InstalledDistrib {
        StringPty ID = P.p("id").str();
        StringPty VERSION = P.p("version").str();
        BoolPty OFFICIAL = P.p("official").bool();
        StringPty NON_OFFICIAL_ID = P.p("nonOfficialId").str();
        Schema _SCHEMA = Schema.create(InstalledDistrib.class);
    }

    /**
     * RELEASE_TYPE is a plain string defaulting to "DEV", not an EnumPty like DistribCommon.TYPE.
     * VERSION and RELEASE_NOTES are the two required keys.
     */
    interface PublishDistrib {
        StringPty RELEASE_TYPE = P.p("releaseType").def("DEV").str();
        IntPty RELEASE_SCOPE = P.p("releaseScope").def("2").num();
        StringPty VERSION = P.p("version").reqd().str();
        TextPty RELEASE_NOTES = P.p("releaseNotes").reqd().text();
        Schema _SCHEMA = Schema.create(PublishDistrib.class);
    }

    /**
     * Same four schedule keys as Process and EnvSettings, but without defaults or enif conditions,
     * so every value may be absent.
     */
    interface ScheduleInfo {
        ListPty OPENING_DAYS = P.p("openingDays").list();
        TimePty START_TIME = P.p("startTime").time();
        TimePty STOP_TIME = P.p("stopTime").time();
        TimeZonePty TIME_ZONE = P.p("timeZone").tz();
        Schema _SCHEMA = Schema.create(ScheduleInfo.class);
    }

    interface JVMSettingRule {
        ListPty COMPATIBLE_SYSTEMS = P.p("compatibleSystems").list();
        IntPty MIN_JDK = P.p("minJdk").num();
        TextPty ARGS = P.p("args").text();
        Schema _SCHEMA = Schema.create(JVMSettingRule.class);
    }

    interface JVMSetting {
        StringPty ID = P.p("id").str();
        StringPty NAME = P.p("name").str();
        TextPty DESCRIPTION = P.p("description").text();
        BoolPty DEPRECATED = P.p("deprecated").bool();
        /**
         * Chained with enif("deprecated"), naming the DEPRECATED key just above; renaming that key
         * means editing this string.
         */
        StringPty REPLACEMENT_ID = P.p("replacementId").enif("deprecated").str();
        TextPty ARGS = P.p("args").text();
        BoolPty APPLY_BY_DEFAULT = P.p("applyByDefault").bool();

        /**
         * Up to 50 rules, each inheriting MIN_JDK, COMPATIBLE_SYSTEMS and ARGS from
         * JVMSettingRule.
         */
        @Node(min = 0, max = 50)
        interface rule extends JVMSettingRule {
            Schema _SCHEMA = Schema.create(rule.class);
        }

        Schema _SCHEMA = Schema.create(JVMSetting.class);
    }

    /**
     * CUSTOMER_ID and VERSION are required, ID is not; the nested env allows at most 5 children.
     */
    interface ServicePackInfo {
        StringPty CUSTOMER_ID = P.p("customerId").reqd().str();
        StringPty ID = P.p("id").str();
        StringPty DISTRIBUTION_ID = P.p("distributionId").str();
        StringPty VERSION = P.p("version").reqd().str();
        BoolPty IS_INCREMENTAL = P.p("isIncremental").bool();
        BoolPty DELIVERED = P.p("delivered").bool();
        StringPty REQUIRED_VERSION = P.p("requiredVersion").str();

        @Node(min = 0, max = 5)
        interface env {
            StringPty NAME = P.p("name").str();
            StringPty REVISION = P.p("revision").str();
            Schema _SCHEMA = Schema.create(env.class);
        }

        Schema _SCHEMA = Schema.create(ServicePackInfo.class);
    }

    interface FailoverInfo {
        StringPty MAIN_HOST_ID = P.p("mainHostId").str();
        IntPty MAIN_PORT = P.p("mainPort").num();
        StringPty BACKUP_HOST_ID = P.p("backupHostId").str();
        IntPty BACKUP_PORT = P.p("backupPort").num();
        IntPty BACKUP_HTTP_PORT = P.p("backupHttpPort").num();
        Schema _SCHEMA = Schema.create(FailoverInfo.class);
    }

    /**
     * CREATED goes through ts(), while LAST_SWITCH_TIMESTAMP is a plain string, so the two
     * timestamps are stored in different property types. MIN_WIDTH defaults to "150".
     */
    interface EnvInfo {
        StringPty ID = P.p("id").str();
        IntPty MODEL_VERSION = P.p("modelVersion").num();
        TimestampPty CREATED = P.p("created").ts();
        StringPty ORIG_NAME = P.p("origName").str();
        StringPty ORIGIN = P.p("origin").str();
        StringPty CUSTOMER_ID = P.p("customerId").str();
        StringPty COLOR = P.p("color").str();
        IntPty MIN_WIDTH = P.p("minWidth").def("150").num();
        BoolPty MAXIMIZE_BUTTON = P.p("maximizeButton").bool();
        BoolPty RESET_DIST_VERSION = P.p("resetDistVersion").bool();
        StringPty ACTIVE_ROLE = P.p("activeRole").str();
        StringPty LAST_SWITCH_TIMESTAMP = P.p("lastSwitchTimestamp").str();
        Schema _SCHEMA = Schema.create(EnvInfo.class);
    }

    /**
     * Environment-wide settings, the largest interface here. Many keys mirror per-process or
     * per-host keys under a DEFAULT_ prefix or with the same name.
     */
    interface EnvSettings {
        BoolPty START_LOCAL_AGENT = P.p("startLocalAgent").bool();
        BoolPty PAIRING_ENABLED = P.p("pairingEnabled").def("true").bool();
        /**
         * Defaults to the range string "14000-14999", whereas Host.PORT_RANGE has no default.
         */
        StringPty DEFAULT_PORT_RANGE = P.p("defaultPortRange").def("14000-14999").str();
        BoolPty FORCE_AUTHENTICATION = P.p("forceAuthentication").def("true").bool();
        DurationPty AUTH_TOKEN_TIME = P.p("authTokenTime").def("30s").dur();
        DurationPty SESSION_TOKEN_MAX_AGE = P.p("sessionTokenMaxAge").def("2h").dur();
        DurationPty KILL_DELAY = P.p("killDelay").def("30s").dur();
        /**
         * JDK_VERSION defaults to "17", which is one of the three entries in the
         * ALLOWED_JDK_VERSIONS default "8,17,21"; both accept values outside their defaults
         * through allowCustom().
         */
        IntPty JDK_VERSION = P.p("jdkVersion").def("17").allowCustom().num();
        ListPty ALLOWED_JDK_VERSIONS = P.p("allowedJdkVersions").def("8,17,21").allowCustom().list();
        StringPty XMX = P.p("xmx").str();
        StringPty XMS = P.p("xms").str();
        /**
         * ENABLE_SCHEDULING has no default, so it stays unset unless given; the DEFAULT_* schedule
         * keys below have defaults of their own regardless.
         */
        BoolPty ENABLE_SCHEDULING = P.p("enableScheduling").bool();
        ListPty DEFAULT_OPENING_DAYS = P.p("defaultOpeningDays").def("MON,TUE,WED,THU,FRI").list();
        StringPty DEFAULT_CALENDAR_ID = P.p("defaultCalendarId").str();
        TimePty DEFAULT_START_TIME = P.p("defaultStartTime").def("08:00:00").time();
        TimePty DEFAULT_STOP_TIME = P.p("defaultStopTime").def("17:00:00").time();
        TimeZonePty DEFAULT_TIME_ZONE = P.p("defaultTimeZone").def("Europe/Paris").tz();
        DurationPty FAILURE_TIME_RANGE = P.p("failureTimeRange").def("10m").dur();
        DurationPty MAX_RANDOM_DELAY = P.p("maxRandomDelay").def("30s").dur();
        DurationPty MIN_DELAY = P.p("minDelay").def("5s").dur();
        DurationPty BATCH_START_DELAY = P.p("batchStartDelay").def("5s").dur();
        /**
         * The password policy keys below carry defaults (length 12, 5 failed attempts, 3
         * categories, history 12, minimum age "1d", maximum age "90d"), while this enabling flag
         * has no default of its own.
         */
        BoolPty ENABLE_PASSWORD_RESTRICTIONS = P.p("enablePasswordRestrictions").bool();
        IntPty MIN_PASSWORD_LENGTH = P.p("minPasswordLength").def("12").num();
        IntPty MAX_FAILED_LOGIN_ATTEMPTS = P.p("maxFailedLoginAttempts").def("5").num();
        IntPty MIN_MATCHED_CATEGORIES = P.p("minMatchedCategories").def("3").num();
        IntPty MAX_PASSWORD_HISTORY_SIZE = P.p("maxPasswordHistorySize").def("12").num();
        DurationPty MIN_PASSWORD_AGE = P.p("minPasswordAge").def("1d").dur();
        DurationPty MAX_PASSWORD_AGE = P.p("maxPasswordAge").def("90d").dur();
        TextPty LICENCE_CONTENT = P.p("licenceContent").text();
        BoolPty AUTHENTICATION_LDAP_ENABLED = P.p("authentication.ldap.enabled").bool();
        /**
         * The LDAP keys from here to the connect timeout pass enif("authentication.ldap.enabled").
         * URL, DN_BASE, BIND_SECURITY_AUTHENTICATION and SEARCH_ATTRIBUTE also add reqd(), while
         * the bind DN, stores and passwords do not.
         */
        StringPty AUTHENTICATION_LDAP_URL = P.p("authentication.ldap.url").enif("authentication.ldap.enabled").reqd().str();
        StringPty AUTHENTICATION_LDAP_DN_BASE = P.p("authentication.ldap.dnBase").enif("authentication.ldap.enabled").reqd().str();
        /**
         * Required like the other core LDAP keys, but with the default "simple" in the chain.
         */
        StringPty AUTHENTICATION_LDAP_BIND_SECURITY_AUTHENTICATION = P.p("authentication.ldap.bindSecurityAuthentication").def("simple").enif("authentication.ldap.enabled").reqd().str();
        StringPty AUTHENTICATION_LDAP_BIND_DN = P.p("authentication.ldap.bindDN").enif("authentication.ldap.enabled").str();
        PasswordPty AUTHENTICATION_LDAP_BIND_PASSWORD = P.p("authentication.ldap.bindPassword").enif("authentication.ldap.enabled").passwd();
        StringPty AUTHENTICATION_LDAP_SEARCH_ATTRIBUTE = P.p("authentication.ldap.searchAttribute").enif("authentication.ldap.enabled").reqd().str();
        StringPty AUTHENTICATION_LDAP_BIND_TRUST_STORE = P.p("authentication.ldap.bindTrustStore").enif("authentication.ldap.enabled").str();
        PasswordPty AUTHENTICATION_LDAP_BIND_TRUST_STORE_PASSWORD = P.p("authentication.ldap.bindTrustStorePassword").enif("authentication.ldap.enabled").passwd();
        StringPty AUTHENTICATION_LDAP_BIND_EXTERNAL_KEY_STORE = P.p("authentication.ldap.bindExternalKeyStore").enif("authentication.ldap.enabled").str();
        PasswordPty AUTHENTICATION_LDAP_BIND_EXTERNAL_KEY_STORE_PASSWORD = P.p("authentication.ldap.bindExternalKeyStorePassword").enif("authentication.ldap.enabled").passwd();
        /**
         * Both timeouts default to "1000" through lng() and share the ldap.enabled condition.
         */
        LongPty AUTHENTICATION_LDAP_READ_TIMEOUT = P.p("authentication.ldap.read.timeout").def("1000").enif("authentication.ldap.enabled").lng();
        LongPty AUTHENTICATION_LDAP_CONNECT_TIMEOUT = P.p("authentication.ldap.connect.timeout").def("1000").enif("authentication.ldap.enabled").lng();
        BoolPty EXTBUILDER_REDIRECT_DOWNLOAD = P.p("extbuilder.redirectDownload").def("false").bool();
        BoolPty EXTBUILDER_OVERRIDE_VERSION = P.p("extbuilder.overrideVersion").def("false").bool();
        /**
         * Gated by enif on "extbuilder.overrideVersion", which defaults to "false" two lines up;
         * the key string must match that key exactly.
         */
        StringPty EXTBUILDER_GRADLE_VERSION = P.p("extbuilder.gradleVersion").def("6.8.3").enif("extbuilder.overrideVersion").str();
        IntPty KEEP_LOGS_FOR = P.p("keepLogsFor").def("15").num();
        SizePty DEFAULT_ROLL_SIZE = P.p("defaultRollSize").def("0").size();
        BoolPty LOGGING_COMPRESS = P.p("loggingCompress").bool();
        IntPty DEFAULT_MAX_FILES = P.p("defaultMaxFiles").def("0").num();
        /**
         * Defaults to ".*(NONE).*", while Process.INCLUDED_INDICATORS has no default and
         * EXCLUDED_INDICATORS has none at either level.
         */
        StringPty INCLUDED_INDICATORS = P.p("includedIndicators").def(".*(NONE).*").str();
        StringPty EXCLUDED_INDICATORS = P.p("excludedIndicators").str();

        /**
         * Up to 333 rows. ITEM is required, and RESULT is required with the default "ERROR", so an
         * entry without an explicit result still has one.
         */
        @Node(min = 0, max = 333)
        interface Configuration {
            StringPty ITEM = P.p("item").reqd().str();
            StringPty TARGET_INDICATOR = P.p("targetIndicator").str();
            StringPty VALUE = P.p("value").str();
            StringPty RESULT = P.p("result").def("ERROR").reqd().str();
            Schema _SCHEMA = Schema.create(Configuration.class);
        }

        /**
         * Up to 333 grace-period rows keyed by a required ITEM; GRACE_PERIOD has no default.
         */
        @Node(min = 0, max = 333)
        interface SchedulingGracePeriod {
            StringPty ITEM = P.p("item").reqd().str();
            IntPty GRACE_PERIOD = P.p("gracePeriod").num();
            Schema _SCHEMA = Schema.create(SchedulingGracePeriod.class);
        }

        Schema _SCHEMA = Schema.create(EnvSettings.class);
    }

    interface CliGenerator {
        BoolPty GENERATE_HEADER = P.p("generateHeader").def("true").bool();
        BoolPty SINGLE_LINE_PROPS = P.p("singleLineProps").def("true").bool();
        BoolPty USE_INSTANCE_ID = P.p("useInstanceId").def("true").bool();
        /**
         * Defaults to "1kb" through size(). Most other flags here default to "true", except
         * ENABLE_PROPERTY_FILTER.
         */
        SizePty MAX_INLINE_FILE_SIZE = P.p("maxInlineFileSize").def("1kb").size();
        BoolPty INCLUDE_ENV_PROPERTIES = P.p("includeEnvProperties").def("true").bool();
        BoolPty INCLUDE_HOST_CHANGES = P.p("includeHostChanges").def("true").bool();
        BoolPty ENABLE_PROPERTY_FILTER = P.p("enablePropertyFilter").bool();
        /**
         * The default "login,password,host,port" applies under enif("enablePropertyFilter"), a key
         * that has no default.
         */
        ListPty IGNORED_PROPERTIES = P.p("ignoredProperties").def("login,password,host,port").enif("enablePropertyFilter").list();
        Schema _SCHEMA = Schema.create(CliGenerator.class);
    }

    interface Extension {
        StringPty ID = P.p("id").str();
        StringPty VERSION = P.p("version").str();
        StringPty DISTRIB_VERSION = P.p("distribVersion").str();
        StringPty TYPE = P.p("type").def("algo").str();

        /**
         * Declares ORG, VERSION, NAME and IS_JAR_LEVEL directly instead of extending VersionLock,
         * so it lacks PACKAGE_ID and IS_MODIFIED and its constants are distinct from
         * VersionLock's.
         */
        @Node(min = 0, max = 1000)
        interface versionLock {
            StringPty ORG = P.p("org").str();
            StringPty VERSION = P.p("version").str();
            StringPty NAME = P.p("name").str();
            BoolPty IS_JAR_LEVEL = P.p("isJarLevel").bool();
            Schema _SCHEMA = Schema.create(versionLock.class);
        }

        Schema _SCHEMA = Schema.create(Extension.class);
    }

    /**
     * ID is numeric through num(), unlike the string IDs elsewhere in this file. PASSWORD goes
     * through passwd() alongside plain HASH and SALT strings.
     */
    interface SOAUser {
        IntPty ID = P.p("id").num();
        StringPty LOGIN = P.p("login").str();
        PasswordPty PASSWORD = P.p("password").passwd();
        StringPty HASH = P.p("hash").str();
        StringPty SALT = P.p("salt").str();
        ListPty GROUP_NAMES = P.p("groupNames").list();
        BoolPty TECHNICAL = P.p("technical").bool();
        BoolPty INACTIVE = P.p("inactive").bool();
        BoolPty BLOCKED = P.p("blocked").bool();
        LongPty PASSWORD_UPDATE_TIMESTAMP = P.p("passwordUpdateTimestamp").lng();
        LongPty LAST_CONNECTION_TIMESTAMP = P.p("lastConnectionTimestamp").lng();
        IntPty FAILED_LOGIN_COUNT = P.p("failedLoginCount").num();
        StringPty AUTHENTICATION = P.p("authentication").str();

        /**
         * Up to 100 name-value property children, the same shape and bound as
         * Process.environmentVar.
         */
        @Node(min = 0, max = 100)
        interface property {
            StringPty NAME = P.p("name").str();
            StringPty VALUE = P.p("value").str();
            Schema _SCHEMA = Schema.create(property.class);
        }

        Schema _SCHEMA = Schema.create(SOAUser.class);
    }

    interface SOAGroup {
        StringPty NAME = P.p("name").str();
        StringPty LABEL = P.p("label").str();
        BoolPty TECHNICAL = P.p("technical").bool();
        Schema _SCHEMA = Schema.create(SOAGroup.class);
    }

    interface SOAPermission {
        StringPty NAME = P.p("name").str();
        StringPty LABEL = P.p("label").str();
        BoolPty TRANSITIVE = P.p("transitive").bool();
        StringPty ARGUMENT = P.p("argument").str();
        Schema _SCHEMA = Schema.create(SOAPermission.class);
    }

    interface EnvMacro {
        StringPty ID = P.p("id").reqd().str();
        StringPty DESCRIPTION = P.p("description").str();
        BoolPty AUDIT = P.p("audit").bool();
        StringPty REQUIRED_PERMISSION = P.p("requiredPermission").def("ADMIN").str();
        /**
         * Defaults to "ADMIN" like REQUIRED_PERMISSION; allowEmpty() appears on this list and
         * nowhere else in the file.
         */
        ListPty GRANTED_PERMISSIONS = P.p("grantedPermissions").def("ADMIN").allowEmpty().list();
        TextPty SCRIPT = P.p("script").text();
        Schema _SCHEMA = Schema.create(EnvMacro.class);
    }

    interface Calendar {
        StringPty ID = P.p("id").str();
        StringPty NAME = P.p("name").str();

        /**
         * Between 1 and 100 day children. MONTH and DAY are required, while YEAR falls back to the
         * string default "0".
         */
        @Node(min = 1, max = 100)
        interface day {
            IntPty YEAR = P.p("year").def("0").num();
            IntPty MONTH = P.p("month").reqd().num();
            IntPty DAY = P.p("day").reqd().num();
            BoolPty WORK = P.p("work").bool();
            StringPty LABEL = P.p("label").str();
            Schema _SCHEMA = Schema.create(day.class);
        }

        Schema _SCHEMA = Schema.create(Calendar.class);
    }
}
