/*
 * Configuration schema for a host: required id and name, a network that defaults to "default", and
 * from 0 to 16 route nodes, each with a required network and address, as DefaultHostInfo reads and
 * writes them.
 */
package com.dorsavia.soa.impl;

import com.dorsavia.fmk2.util.cfg.Node;
import com.dorsavia.fmk2.util.cfg.P;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.StringPty;

public interface H {
    StringPty ID = P.p("id").reqd().str();
    StringPty NAME = P.p("name").reqd().str();
    StringPty NETWORK = P.p("network").def("default").str();

    @Node(min = 0, max = 16)
    interface route {
        StringPty NETWORK = P.p("network").reqd().str();
        StringPty ADDRESS = P.p("address").reqd().str();

        Schema _SCHEMA = Schema.create(H.route.class);
    }

    Schema _SCHEMA = Schema.create(H.class);
}
