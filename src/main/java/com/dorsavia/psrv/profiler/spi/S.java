/*
 * Declares the Config property constants used by the profiler adapters: S.ProfileInfo for stored
 * profile results and S.ProfileCommand for commands. Each constant binds a key name and a value
 * type, and some carry def values. Each nested interface also builds a Schema from its own class.
 */
package com.dorsavia.psrv.profiler.spi;

import com.dorsavia.fmk2.util.cfg.BoolPty;
import com.dorsavia.fmk2.util.cfg.DurationPty;
import com.dorsavia.fmk2.util.cfg.IntPty;
import com.dorsavia.fmk2.util.cfg.LongPty;
import com.dorsavia.fmk2.util.cfg.P;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.StringPty;

public interface S {
    interface ProfileInfo {
        StringPty PROCESS_TYPE = P.p("processType").str();
        StringPty PROCESS_ID = P.p("processId").str();
        IntPty RUN_ID = P.p("runId").num();
        StringPty PID = P.p("pid").str();

        StringPty ID = P.p("id").str();
        StringPty ERROR = P.p("error").str();
        BoolPty PENDING = P.p("pending").bool();
        StringPty INTERVAL = P.p("interval").str();
        BoolPty LIVE = P.p("live").bool();
        LongPty START_TIME = P.p("startTime").lng();
        LongPty STOP_TIME = P.p("stopTime").lng();
        /**
         * Both profileType constants carry def "cpu". This outputType carries "summary", while the
         * command's carries "flamegraph".
         */
        StringPty PROFILE_TYPE = P.p("profileType").def("cpu").str();
        StringPty OUTPUT_TYPE = P.p("outputType").def("summary").str();

        Schema _SCHEMA = Schema.create(ProfileInfo.class);
    }

    interface ProfileCommand {
        StringPty PROCESS_ID = P.p("processId").str();
        StringPty PROCESS_TYPE = P.p("processType").str();
        IntPty RUN_ID = P.p("runId").num();
        StringPty PID = P.p("pid").str();
        DurationPty DURATION = P.p("duration").dur();
        StringPty PROFILE_TYPE = P.p("profileType").def("cpu").str();
        StringPty OUTPUT_TYPE = P.p("outputType").def("flamegraph").str();
        /**
         * LIVE is the only constant here declared with enif, given the condition text
         * profileType=alloc.
         */
        BoolPty LIVE = P.p("live").enif("profileType=alloc").bool();
        StringPty INTERVAL = P.p("interval").def("10ms").str();
        BoolPty PER_THREAD = P.p("perThread").bool();

        Schema _SCHEMA = Schema.create(ProfileCommand.class);
    }
}
