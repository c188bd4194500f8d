/*
 * Builds a ReconnecterManager from an IXS element's attributes: retry period, attempt limit,
 * background mode, maximum connect time and an optional regex filter, with a default for every
 * attribute left out.
 */
package com.dorsavia.net.xml;

import com.dorsavia.ixs.parse.AbstractBuilder;
import com.dorsavia.ixs.parse.IXSReadContext;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.ReconnecterManager;
import com.dorsavia.util.ParseUtils;

import java.util.regex.Pattern;

public class ReconnecterBuilder extends AbstractBuilder<ReconnecterManager>
{
    private static final Log log = Logging.get (ReconnecterBuilder.class);

    @Override
    public ReconnecterManager getInstance (IXSReadContext ctx)
    {
        boolean bg = ctx.getBooleanAttribute ("bg", false);
        int maxAttempts = ctx.getIntAttribute ("maxAttempts", 0);
        // Durations are parsed from text by ParseUtils, so "5s" is the retry period when no period
        // attribute is given.
        long period = ParseUtils.parseDuration (ctx.getAttribute ("period", "5s"));
        long mxTime =  ParseUtils.parseDuration (ctx.getAttribute ("maxConnectTime", "0"));
        // The check only logs; mxTime is set on the manager either way.
        if (mxTime > 0 && !bg)
            log.warn ("Ignoring maxConnectTime: must be used with bg=\"true\"");

        ReconnecterManager mgr = new ReconnecterManager (period, maxAttempts, bg);
        mgr.setMaxConnectTime (mxTime);
        if (ctx.hasAttribute ("filter"))
            mgr.setPattern (Pattern.compile (ctx.getAttribute ("filter")));
        return mgr;
    }
}
