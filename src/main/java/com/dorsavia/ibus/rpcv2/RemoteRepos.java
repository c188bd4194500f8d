/*
 * Holds the remote object wrappers known to a bus client, indexed first by interface class name
 * and then by object name, with several wrappers allowed under one name. New wrappers get their
 * RPC info from the shared cache if they lack it. Lookups turn wrappers into interface instances
 * for a client and then attach each dependency class to its cached info. When a bus goes away, all
 * of its wrappers are marked disconnected and dropped. Every public method locks the repository,
 * so lookups, additions and removals never interleave.
 */
package com.dorsavia.ibus.rpcv2;

import com.dorsavia.ibus.clt.AbstractClient;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Empty;
import com.dorsavia.util.ListMap;
import com.dorsavia.xml.XMLWriter;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class RemoteRepos
{
	private static final Log log = Logging.get(RemoteRepos.class);

	/**
	 * Keys are Class.getName() values, so lookups by Class and additions by interface name must
	 * use the same binary name form.
	 */
	private final Map<String, ListMap<String,RPCWrapper<?>>> byIfc = new Hashtable<String, ListMap<String,RPCWrapper<?>>>();

	protected final RPCInfoCache rpcInfo;

	public RemoteRepos(RPCInfoCache rpcInfo)
	{
		super();
		this.rpcInfo = rpcInfo;
	}

	public synchronized <Ifc extends Object> RPCWrapper<Ifc> getWrapper(Class<Ifc> cls, String name)
	{
		ListMap<String, RPCWrapper<?>> l = byIfc.get(cls.getName());
		List<RPCWrapper<?>> list = (l==null) ? null : l.getList(name);
		// Lists can be present but empty, because remove drops wrappers and leaves their names
		// behind, so both cases count as not found.
		if(list==null || list.isEmpty())
		{
			throw new NoSuchElementException("Remote object not found: " + name);
		}
		if(list.size()>1)
		{
			log.warn("Several objects matching '%s' found: %s",name,list);
		}
		// With duplicates the first wrapper added under that name wins. The unchecked cast holds
		// only because the wrapper was filed under cls's name.
		return (RPCWrapper<Ifc>) list.get(0);
	}

	public synchronized <Ifc extends Object> List<RPCWrapper<?>> getWrappers(Class<Ifc> cls, String name)
	{
		ListMap<String, RPCWrapper<?>> l = byIfc.get(cls.getName());
		List<RPCWrapper<?>> list = (l==null) ? null : l.getList(name);
		if(list==null)
		{
			return Collections.emptyList();
		}
		// A copy is returned so callers can iterate while later adds or removes change the stored
		// list.
		return new ArrayList<RPCWrapper<?>>(list);
	}

	private synchronized <Ifc extends Object> Collection<RPCWrapper<?>> getAll(Class<Ifc> cls)
	{
		ListMap<String, RPCWrapper<?>> l = byIfc.get(cls.getName());
		Collection<RPCWrapper<?>> list = (l==null) ? null : l.getAllInOne();
		if(list==null)
		{
			return Collections.emptyList();
		}
		return list;
	}	

	public synchronized void add(RPCWrapper<?> w)
   {
	   log.info("Adding remote object in repository: %s",w);
	   // Info is filled in before filing, so every stored wrapper carries the cached info for its
	   // interface name when the cache has one.
	   if(w.getInfo()==null)
	   {
		   w.setInfo(rpcInfo.getRPCInfo(w.getIfcName()));
	   }
	   ListMap<String, RPCWrapper<?>> byName = byIfc.get(w.getIfcName());
	   if(byName == null)
	   {
		   byIfc.put(w.getIfcName(), byName = new ListMap<String, RPCWrapper<?>>());
	   }
	   byName.add(w.getName(), w);
   }

	public synchronized Collection<RPCWrapper<?>> remove(int busId)
	{
		ArrayList<RPCWrapper<?>> res = new ArrayList<RPCWrapper<?>>();
		// Interface and name keys are copied to arrays first, and wrappers are dropped through the
		// list iterator, so removing entries does not break the loops.
		for(String ifc : byIfc.keySet().toArray(Empty.STRING_ARRAY))
		{
			ListMap<String, RPCWrapper<?>> byName = byIfc.get(ifc);
			if(byName != null)
			{
				for(String key : byName.keySet().toArray(Empty.STRING_ARRAY))
				{
					for(Iterator<RPCWrapper<?>> it = byName.iterator(key);it.hasNext() ; )
					{
						RPCWrapper<?> wrap = it.next();
						if(wrap.getBusId()==busId)
						{
							log.info("Removing remote object from repository: %s",wrap);
							// The wrapper is marked disconnected before it leaves the repository,
							// so code still holding it sees the host as gone.
							wrap.setHostDisconnected();
							it.remove();
							res.add(wrap);
						}
					}
				}
			}
		}
		return res;
	}

	public synchronized byte[] toBytes()
	{		
		try
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// Output is UTF-8 XML with one "objects" root holding each wrapper's own XML. Any
			// failure is rethrown unchecked.
			XMLWriter w = new XMLWriter(new OutputStreamWriter(bout, "UTF-8"));
			w.startElement("objects");
			for(String ifc : byIfc.keySet().toArray(Empty.STRING_ARRAY))
			{
				ListMap<String, RPCWrapper<?>> byName = byIfc.get(ifc);
				if(byName != null)
				{
					for(RPCWrapper<?> wrap : byName.getAllInOne())
					{
						wrap.toXML(w);
					}
				}
			}
			w.endElement("objects");
			// The OutputStreamWriter buffers characters, and without this flush the byte array
			// would be missing the tail of the document.
			w.flush();
			return bout.toByteArray();
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	public synchronized <Ifc extends Object> Ifc get(Class<Ifc> ifc, String name, AbstractClient client)
	{
		RPCWrapper<Ifc> w = getWrapper(ifc, name);
		Ifc res = w.get(ifc, client);
		checkDeps(w);
		return res;
	}

	public synchronized <Ifc extends Object> List<Ifc> getAll(Class<Ifc> ifc, String name, AbstractClient client)
	{
		List<RPCWrapper<?>> list = getWrappers(ifc, name);
		ArrayList<Ifc> res = new ArrayList<Ifc>(list.size());
		for(RPCWrapper<?> w : list)
		{
			res.add(((RPCWrapper<Ifc>) w).get(ifc, client));
			checkDeps(w);
		}
		return res;
	}

	public synchronized <Ifc extends Object> List<Ifc> getAll(Class<Ifc> ifc, AbstractClient client)
	{
		Collection<RPCWrapper<?>> list = getAll(ifc);
		ArrayList<Ifc> res = new ArrayList<Ifc>(list.size());
		for(RPCWrapper<?> w : list)
		{
			res.add(((RPCWrapper<Ifc>) w).get(ifc, client));
			checkDeps(w);
		}
		return res;
	}

	/**
	 * For each dependency class of the wrapper's RPC, the cached info with that class name, if
	 * any, gets the Class itself. Every caller already holds the repository lock.
	 */
	private void checkDeps(RPCWrapper<?> w)
	{
		for(Class dep : w.getRPC().getDeps())
		{
			RPCInfo info = rpcInfo.getRPCInfo(dep.getName());
			if(info != null)
			{
				info.setIfc(dep);
			}			
		}
	}

	/**
	 * Unlike remove, clearing does not mark any wrapper disconnected.
	 */
	public synchronized void clear()
	{		
		byIfc.clear();
	}
}
