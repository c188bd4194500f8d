package com.dorsavia.ibus;

@Deprecated
public interface RPCv1 {

    /**
     * <p>
     * Bind the given object implementation to its given API specification using the implemented interface name. This type of remote object registration is
     * useful if the caller wants to expose a service as the registrar of a remote object (i.e. the registry is still able to maintain its own service).
     * </p>
     *
     * @param remote The remote object implementation with the structure given by the implemented interface {@code Ifc}
     * @param ifcClass The class of the interface to use for the remote object registration
     */
    public <Ifc, C extends Ifc> void registerRPC(C remote, Class<Ifc> ifcClass);

    /**
     * <p>
     * Bind the given object implementation to its given API specification using the given hostname. This type of remote object registration is useful if the
     * caller wants to provide several different implementations with the same API specification (i.e. multiple data providers).
     * </p>
     *
     * @param remote The remote object implementation with the structure given by the implemented interface {@code Ifc}
     * @param ifcClass The class of the interface to use for the remote object registration
     * @param host The hostname to use for the remote object
     */
    public <Ifc, C extends Ifc> void registerRPC(C remote, Class<Ifc> ifcClass, String host);

    /**
     * <p>
     * Bind the given object implementation to its generic API specification. This type of remote object registration is useful if the caller provides a
     * remote object that inherits from one or more interfaces. Note that {@code rpc} here must contain a "default" constructor, i.e., with no argument. This
     * method will use reflection to obtain the API
     * specification. The object will then be registered by the I-Bus Server with combination of the endpoint UID + I-Bus client ID + the object interface.
     * </p>
     *
     * @param remote The remote object implementation with the structure given by the implemented interface {@code Ifc}
     */
    public void registerRPC(Object remote);

    /**
     * <p>
     * Map the remote object on the specified bus ID to a dynamic proxy (i.e. a local object that just act as a dispatcher to the remote object). The
     * returned proxy is not associated to any specific host but always to the same peer.
     * </p>
     *
     * <p>
     * This method has the same effect as calling {@link #createProxy(int,String,Class,boolean)} with {@code version} = {@code null} and {@code remote} =
     * {@code false} however the proxy object returned will report that the container is not clean (I-Bus interfaces declared {@link Remote} are far more
     * likely to remain unclean than standard I-Bus interfaces) if some of your parameters (excluding primitive types like byte, int, Short, etc... and String
     * which are considered as authorized values for remote parameters) or the return type miss the {@link Remote} annotation.
     * </p>
     *
     * @param busID The bus ID for which the remote call is destined
     * @param ifcClass The class of the remote object API to use for the remote object call
     * @return The dynamically-generated local proxy object (implementing {@code rpcClass} interface by dispatching the API call to the real remote object)
     */
    public <T> T createProxy(int busID, Class<T> ifcClass);

    /**
     * <p>
     * Same as {@link #createProxy(int,Class)} with the given {@code version} and {@code remote} flag.
     * </p>
     *
     * @param busID The bus ID for which the remote call is destined
     * @param version The version of the remote object API
     * @param ifcClass The class of the remote object API to use for the remote object call
     * @param remote Whether remote calls are used for this remote proxy (if {@code true}).
     * @return The dynamically-generated local proxy object (implementing {@code rpcClass} interface by dispatching the API call to the real remote object)
     */
    public <T> T createProxy(int busID, String version, Class<T> ifcClass, boolean remote);

}
