/*
 * Lists the tickets for a release or a set of change requests. It sends the parsed options to the
 * listTickets endpoint and prints the returned strings on one line, separated by spaces.
 */
package com.dorsavia.psrv.cli.cmd.distrib;

import com.dorsavia.psrv.api.ListCRTickets;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.OptionHelper;

import java.util.List;

public class ListTickets extends Command
{
  public ListTickets()
  {
    super("listTickets", false);
    setHelp("List tickets referenced in a release or in a set of change requests");
    // Options are declared from ListCRTickets so that OptionHelper.parse in selfExecute can read
    // them back into the same class.
    OptionHelper.addOptions(this, ListCRTickets.class);
  }

  @Override
  protected void selfExecute(ParseContext context) throws Exception
  {
    SimpleClient clt = PsrvClient.get(this).newHttpClient();
    ListCRTickets req = OptionHelper.parse(context, ListCRTickets.class);
    // The parsed request is folded into the path, because getList takes only a path and no body.
    String path = OptionHelper.appendURL("/api/distribution/listTickets", req);
    List<String> list = clt.getList(path);
    // An empty list joins to "", so the command then prints an empty line.
    println(String.join(" ", list));
  }
}
