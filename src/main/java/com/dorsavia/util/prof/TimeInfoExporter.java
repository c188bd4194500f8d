package com.dorsavia.util.prof;

/** Exports finished TimeInfo instances to handlers */
interface TimeInfoExporter {

    /**
     * Exports the finished timeInfo to the given handlers.
     *
     * @param timeInfo finished TimeInfo
     * @param handlers handlers to use
     * @param category category of the TimeInfo
     */
    void export(TimeInfo timeInfo, TimeInfoHandler[] handlers, String category);

}
