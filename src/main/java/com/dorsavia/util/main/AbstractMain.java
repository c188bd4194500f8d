package com.dorsavia.util.main;

import com.dorsavia.util.appctx.AppContext;

/**
 * Base for application entry points; subclasses get the app context and the command-line
 * arguments.
 */
public abstract class AbstractMain {

    public AbstractMain() {
    }

    /**
     * Runs the initialization of the application.
     * @param ctx The eider context for this application.
     */
    public abstract void main(final AppContext ctx, String[] args) throws Exception;
}
