/*
 * Reads and replaces the user's crontab by running the crontab command.
 */
package com.dorsavia.agent.utils.cron;

import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.io.StringReader;

public class UnixCronTabManager implements CronTabManager {
  private final static Log log = Logging.get(UnixCronTabManager.class);

  @Override
  public String getCronTab() {
    try {
      Process ps = Runtime.getRuntime().exec("crontab -l");
      ps.waitFor();
      // On any failure, returns an error message as the crontab text instead of throwing.
      return new String(Files.readFully(ps.getInputStream()));
    } catch(Exception e) {
      log.error(e);
      return "ERROR: could not get current cron tab: "+e.toString();
    }
  }
  
  private String filter(String line) {
    // Passes each line through unchanged.
    return line;
  }
  
  @Override
  public void setCronTab(String data) {
    if (!data.endsWith("\n"))
      data += "\n";
    try (BufferedReader reader = new BufferedReader(new StringReader(data))) {
        Process ps = Runtime.getRuntime().exec("crontab ");
        PrintStream printStream = new PrintStream(ps.getOutputStream());
        reader.lines().map(this::filter).forEach(printStream::println);
        // Closing the stream ends the command's input, so the command can finish before waitFor.
        printStream.close();
        int exit = ps.waitFor();
        if (exit != 0)
          throw new IllegalStateException("crontab exited with status " + exit);
    } catch (Exception e){ 
      // A non-zero exit, and every other failure, reaches the caller wrapped in a
      // RuntimeException.
      throw new RuntimeException(e);      
    }
  }

}
