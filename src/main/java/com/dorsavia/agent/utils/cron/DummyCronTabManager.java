/*
 * Keeps crontab text in memory only; getCronTab returns null until something is set.
 */
package com.dorsavia.agent.utils.cron;

public class DummyCronTabManager implements CronTabManager {
  
  private String data;
  
  @Override
  public String getCronTab() {
    return data;
  }

  @Override
  public void setCronTab(String data) {
    this.data = data;
  }

}
