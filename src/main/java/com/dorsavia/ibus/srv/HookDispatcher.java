/*
 * Passes each server hook event to the added hooks in the order they were added. An exception from
 * one hook is logged, and the remaining hooks are still called. Disposal hands every hook to
 * Dispose.dispose.
 */
package com.dorsavia.ibus.srv;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Dispose;

import java.util.ArrayList;

/**
 * Dispatches events to multiple objects.
 */
public class HookDispatcher extends ServerHook
{
	private static final Log log = Logging.get(HookDispatcher.class);
	
	
	private ArrayList<ServerHook> hooks = new ArrayList<ServerHook>();
	
	public HookDispatcher()
	{
	}

	public void addHook(ServerHook hook){
		hooks.add(hook);
	}
	
	@Override
	public void onNewClient(ClientSession client)
	{
		for(ServerHook hook : hooks)
		{
			try
			{
				hook.onNewClient(client);
			}
			catch(Exception e)
			{
				log.error(e);
			}
		}
	}

	@Override
	public void onNewTopic(int topicId, String ns, String topic)
	{
		for(ServerHook hook : hooks)
		{
			try
			{
				hook.onNewTopic(topicId, ns, topic);
			}
			catch(Exception e)
			{
				log.error(e);
			}
		}
	}

	@Override
	public void dispose() throws Exception
	{
		// Each hook is disposed in order, through the shared Dispose helper.
		hooks.stream().forEach(Dispose::dispose);
	}

}
