/*
 * Handles CMD_AUTH_TOKEN messages by reading a JSON string from the payload and passing the tokens
 * to the ServerIbusLink parent. A JSON array replaces the whole token collection; any other value
 * is bound as a single AuthToken and passed to replaceAuthToken.
 */
package com.dorsavia.psrv.failover.handler;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsavia.agent.common.CSConst;
import com.dorsavia.agent.common.Command;
import com.dorsavia.io.BAIO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.impl.ibus.AuthToken;
import com.dorsavia.soa.impl.ibus.srv.ServerIbusLink;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;

import java.util.Collection;

public class SyncAuthToken extends Command<ServerIbusLink>
{
   private static final Log log = Logging.get(SyncAuthToken.class);

   public SyncAuthToken(ServerIbusLink parent)
   {
      super(parent, "CMD_AUTH_TOKEN", CSConst.CMD_AUTH_TOKEN);
   }

   @Override
   public void exec(byte[] buf, int off, int len) throws Exception
   {
      ObjectMapper mapper = JsonUtils.MAPPER;
      // The string is read starting at off; len is not used.
      String content = BAIO.readString(buf, new int[]{off});

      if (log.isDebugEnabled())
         log.debug("receive AUTH_TOKEN msg: " + content);

      // The tree is parsed only to choose the shape; content is then bound again to the typed
      // target, so the text is parsed twice.
      JsonNode jsonNode = mapper.readTree(content);
      if (jsonNode.isArray())
      {
         Collection<AuthToken> authTokens = mapper.readValue(content, new TypeReference<Collection<AuthToken>>()
         {
         });
         parent.replaceAuthTokens(authTokens);
      }
      else
      {
         AuthToken authToken = mapper.readValue(content, AuthToken.class);
         parent.replaceAuthToken(authToken);
      }
   }
}
