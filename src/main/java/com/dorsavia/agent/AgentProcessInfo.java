package com.dorsavia.agent;

/**
 * Per-process information kept by the agent.
 *
 */
public class AgentProcessInfo {
    final String id;
    private int purgeDays;

    public AgentProcessInfo(String id) {
        this.id = id;
    }

    /**
     * Null and 0 both mean "not set".
     */
    public void setPurgeDays(Integer days) {
        purgeDays = days == null ? 0 : days;
    }

    /**
     * @return the configured purgeDays, or {@code defaultDays} if none is set.
     */
    public int getPurgeDays(int defaultDays) {
        // Any value not above zero falls back: with 0 or -3 and defaultDays 7, the result is 7.
        return purgeDays > 0 ? purgeDays : defaultDays;
    }

    public String toString() {
        return "{purgeDays=" + purgeDays + '}';
    }
}
