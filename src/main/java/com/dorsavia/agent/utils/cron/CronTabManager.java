/*
 * Reads and replaces the current crontab as one block of text.
 */
package com.dorsavia.agent.utils.cron;

public interface CronTabManager {
  public String getCronTab();
  public void   setCronTab(String data);
}
