/*
 * Crontab access for Windows: reading returns a fixed notice and writing ignores the data.
 */
package com.dorsavia.agent.utils.cron;

public class WindowsCronTabManager implements CronTabManager {

  @Override
  public String getCronTab() {
    return "crontab not supported under windows";
  }

  @Override
  public void setCronTab(String data) {

  }

}
