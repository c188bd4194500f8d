/*
 * Finds an IPv4 address of this host that is not just loopback, and caches it in a static field
 * behind a synchronized getter. Candidates come, in this order of preference, from the interface
 * named by PsrvSysProps, from InetAddress.getLocalHost when that is not loopback, and otherwise
 * from every non-loopback interface. getAllNonLocalAddress returns the full IPv4 list with the
 * local host address placed first.
 */
package com.dorsavia.psrv.util;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.PsrvSysProps;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;

public class NetUtil
{
  static private final Log log = Logging.get(NetUtil.class);

  static private InetAddress NON_LOCAL_ADDRESS;

  static public synchronized InetAddress getNonLocalHostAddress() throws SocketException
  {
    // A null result is not cached, so a lookup that found nothing is tried again on the next call.
    if(NON_LOCAL_ADDRESS == null){
      NON_LOCAL_ADDRESS = getNonLocalHostAddress0();
    }
    return NON_LOCAL_ADDRESS;
  }

  private static InetAddress getNonLocalHostAddress0() throws SocketException
  {
    List<InetAddress> candidates = new ArrayList<>();

    // A specific network interface is given by the user?
    String ifaceName = PsrvSysProps.getNetworkInterface();
    if(ifaceName != null){
      NetworkInterface networkInterface = null;
      // A lookup failure is treated like an unknown name and leads to the warning below.
      try{
        networkInterface = NetworkInterface.getByName(ifaceName);
      }catch(SocketException e){
      }
      if(networkInterface == null){
        log.warn("No known network interface with name=" + ifaceName + ", please check your psrv.preferNetInterface property...");
      }else{
        addIPv4Addresses(candidates, networkInterface);
      }
    }

    if(candidates.isEmpty()){
      // see if 'any' local address will do (that is, not just 'localhost')
      try{
        InetAddress mainAddress = InetAddress.getLocalHost();
        if(!mainAddress.isLoopbackAddress()){
          candidates.add(mainAddress);
        }else{
          candidates.addAll(getAllIPv4Addresses());
        }
      }catch(UnknownHostException e){
        candidates.addAll(getAllIPv4Addresses());
      }
    }

    // no need to be fancy here, let's pick any address
    return candidates.stream().findAny().orElse(null);
  }

  private static List<InetAddress> getAllIPv4Addresses() throws SocketException
  {
    List<InetAddress> candidates = new ArrayList<>();
    Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
    while(e.hasMoreElements()){
      NetworkInterface ifc = e.nextElement();
      // Only loopback interfaces are skipped. Interfaces that are down are not filtered out.
      if(ifc.isLoopback()) continue;
      addIPv4Addresses(candidates, ifc);
    }
    return candidates;
  }

  private static void addIPv4Addresses(Collection<InetAddress> candidates, NetworkInterface ifc)
  {
    Enumeration<InetAddress> i = ifc.getInetAddresses();
    while(i.hasMoreElements()){
      InetAddress addr = i.nextElement();
      // IPv6 addresses are dropped. Every other address on the interface is kept.
      if(addr instanceof Inet6Address) continue;
      candidates.add(addr);
    }
  }

  public static List<InetAddress> getAllNonLocalAddress() throws SocketException, UnknownHostException
  {
    List<InetAddress> alls = getAllIPv4Addresses();
    // preferrably put the main interface on top...
    String mainAddress = InetAddress.getLocalHost().getHostAddress();
    alls.sort((o1, o2) -> {
      if(Objects.equals(mainAddress,o1.getHostAddress())) return -1;
      if(Objects.equals(mainAddress, o2.getHostAddress())) return 1;
      return o1.getHostAddress().compareTo(o2.getHostAddress());
    });
    return alls;
  }
}
