package com.dorsavia.ibus;

import java.util.Collection;

/**
 * Lookups go through the server, so callers need not know where an object runs. findRemote and
 * findRemotes do not wait for discovery. findRemotes is filled asynchronously, and iterating it
 * yields only what has arrived so far, which may miss slower peers. findAll is the blocking form
 * to use when a complete Collection is needed.
 */
public interface RPCv2
{
    /**
     * <p>
     * Find object implementation with the structure given by the implemented interface {@code Ifc}.
     * The registration facility is managed by the server. Meaning an object can be remote without
     * knowing where it runs. Use Interface IbusClientFacility to use this functionality between
     * services.
     * </p>
     * 
     * {@code endPoint} is used in case we want to find the object in a specific peer not on the
     * best available peer.
     * 
     * @param ifcClass The class of the implemented interface.
     */
    public <Ifc> Ifc findRemote(Class<Ifc> ifcClass);

    /**
     * This targets the peer on endPointTopic instead of the best available one; exportRemote is
     * what places objects on such a topic.
     */
    public <Ifc> Ifc findRemote(Class<Ifc> ifcClass, String endPointTopic);

    /**
     * <p>
     * Find objects implementation with the structure given by the implemented interface {@code Ifc}.
     * The registration facility is managed by the server. Meaning an object can be remote without
     * knowing where it runs. Use Interface IbusClientFacility to use this functionality between
     * services.
     * </p>
     * 
     * Iterable element are not always available. The discovering process should not block the application
     * process. It is possible to iterate only on available element and get immediately a sort of snapshot.
     * But on the other side we can loose some elements depending the performance. If we wait we might 
     * loose the flexibility of the distributed services (robustness, discovering force).
     * </br>
     * This process is a "push" system: the Iterable object potentially receives information asynchronously.
     * Many applications might need a "pull" system (list).
     * 
     * {@code endPoint} is used in case we want to find the object in a specific peer not on the
     * best available peer.
     * 
     * @param ifcClass The class of the implemented interface.
     */
    public <Ifc> Iterable<Ifc> findRemotes(Class<Ifc> ifcClass);

    public <Ifc> Iterable<Ifc> findRemotes(Class<Ifc> ifcClass, String permission);
    
    /**
     * <p>
     * Find objects implementation with the structure given by the implemented interface {@code Ifc}.
     * The registration facility is managed by the server. Meaning an object can be remote without
     * knowing where it runs. Use Interface IbusClientFacility to use this functionality between
     * services.
     * </p>
     * 
     * @param ifcClass The class of the implemented interface.
     * 
     * Warning @BlockingCall
     * </p>
     */
    public <Ifc> Collection<Ifc> findAll(Class<Ifc> ifcClass);
    
    /**
     * <p>
     * Bind the given object implementation to its given API specification.
     * This type of remote object registration is
     * useful if the caller wants to expose a service as the registrar
     * of a remote object (i.e. the registry is still able to maintain
     * its own service).
     * </p>
     *
     * @param remote    The remote object implementation with the structure given by the implemented interface {@code Ifc}
     * @param ifcClass  The class of the interface to use for the remote object registration
     * @param endPointTopic The end point topic to export the remote object on
     */
    public <Ifc, C extends Ifc> void exportRemote(C remote,  Class<Ifc> ifcClass, String endPointTopic);

}
