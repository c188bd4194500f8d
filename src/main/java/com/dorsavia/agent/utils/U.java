/*
 * Groups configuration property declarations by feature: bug report options, further bug report
 * options for psrv, and the extbuilder settings used by GradleUtils. Each field names a property
 * through p, may give a default as a string, and sets its type.
 */
package com.dorsavia.agent.utils;

import static com.dorsavia.fmk2.util.cfg.P.p;

import com.dorsavia.agent.br.IncludeFiles;
import com.dorsavia.fmk2.util.cfg.BoolPty;
import com.dorsavia.fmk2.util.cfg.EnumPty;
import com.dorsavia.fmk2.util.cfg.ListPty;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.SizePty;
import com.dorsavia.fmk2.util.cfg.StringPty;

public interface U {
  
  interface BugReport {
    StringPty PROCESS_TYPE = p("processType").str();
    StringPty PROCESS_ID  = p("processId").str();
    ListPty RUN_IDS = p("runIds").list();
    EnumPty<IncludeFiles> INCLUDED_FILES = p("includedFiles").def("ALL").from(IncludeFiles.class);
    BoolPty PROCESS_LOGS = p("processLogs").def("true").bool();
    BoolPty PROCESS_CONFIGS = p("processConfigs").def("true").bool();
    BoolPty THREAD_DUMP     = p("threadDump").bool();
    BoolPty INCLUDE_HEAP_DUMPS = p("includeHeapDumps").def("true").bool();
    /**
     * Declared after the properties because interface fields are initialized in textual order, so
     * those fields already exist when Schema.create receives the class.
     */
    Schema _SCHEMA = Schema.create(BugReport.class);
  }
  
  interface BugReportPsrv {
    BoolPty INCLUDE_ENV  = p("includeEnv").def("true").bool();
    BoolPty EXPORT_SOA_USERS = p("exportSoaUsers").def("true").bool();
    BoolPty INCLUDE_REPO = p("includeRepo").bool();
    BoolPty FULL_HISTORY = p("fullHistory").bool();
    BoolPty INCLUDE_EXT_DEPS = p("includeExtDeps").bool();
    BoolPty INCLUDE_AUDIT    = p("includeAudit").def("true").bool();
    SizePty MAX_UNCOMPRESSED_SIZE = p("maxUncompressedSize").def("500mb").size();
    BoolPty HIDE_PASSWORDS  = p("hidePasswords").def("true").bool();
    StringPty SUFFIX = p("suffix").str();
    Schema _SCHEMA = Schema.create(BugReportPsrv.class);
  }
  
  interface ExtBuilder {
    StringPty EXTBUILDER_GRADLE_VERSION = p("extbuilder.gradleVersion").str();
    /**
     * Defaults to false, so downloads are redirected only when this is enabled. The Gradle version
     * has no default, and GradleUtils then keeps the URI's own version.
     */
    BoolPty   EXTBUILDER_REDIRECT_DOWNLOAD  = p("extbuilder.redirectDownload").def("false").bool();
    Schema _SCHEMA = Schema.create(ExtBuilder.class);
  }
  
  
  
}
