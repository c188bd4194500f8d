/*
 * Base for server-side client sessions. It keeps the bus id, logon and close flags, the server and
 * client login maps, a service id, an identifier and the creation time. It also holds the
 * session's key management object, created by the server sink when the session is built and
 * replaced once the remote key arrives through setRemoteKey. The encryption helpers read that key
 * once per call, so a concurrent replacement cannot mix two keys in one operation.
 */
package com.dorsavia.ibus.srv;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.crypt.AsymetricCodec;

import java.security.PublicKey;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractClientSession implements ClientSession
{

    private static final Log log = Logging.get(AbstractClientSession.class);

    protected final ServerSink server;

    private final long creationTime;

    protected volatile boolean closed = false;
    protected volatile boolean loggedOn;
    /**
     * Zero means not yet assigned; setId relies on this.
     */
    protected int id;

    private Map<String,Object> srvData;
    protected Map<String,Object> loginData;
    protected final AtomicInteger nbMsgRec = new AtomicInteger();

    private String serviceId;
    /**
     * Volatile because setRemoteKey can swap it while other threads encrypt or decrypt.
     */
    private volatile SrvKeyMgmt.SessionKeyMgmt key;
    private String identifier;

    public AbstractClientSession(ServerSink server)
    {
        this.server = server;
        // The first key is created with a null map, before any remote key material exists.
        key = server.create(this, null);
        creationTime = System.currentTimeMillis();
    }

    @Override
    public int getId()
    {
        return id;
    }
    
    @Override
    public void setId(int id)
    {
        // Only a non-zero id blocks a later call, so setId(0) leaves the id open to a real
        // assignment.
        if (this.id != 0)
        {
            throw new IllegalStateException("ID already set");
        }
        this.id = id;
    }

    public synchronized boolean isClosed()
    {
        return closed;
    }

    @Override
    public void setServerData(Map<String,Object> srvData)
    {
        this.srvData = srvData;
    }

    @Override
    public Map<String,Object> getServerLoginData()
    {
        return srvData;
    }

    @Override
    public Object getServerLoginData(String key)
    {
        // setServerData must have run first; otherwise srvData is null and this throws
        // NullPointerException.
        return srvData.get(key);
    }

    @Override
    public Map<String,Object> getLoginData()
    {
        return loginData;
    }

    @Override
    public Object getClientData(String key)
    {
        // loginData is only assigned by subclasses; before that this throws NullPointerException.
        return loginData.get(key);
    }

    @Override
    public String toString()
    {
        // The id is shown only once logged on, for example "Clt-<ip>(=42)", and "Clt-<ip> [not
        // logged]" before.
        return "Clt-" + getIP() + (loggedOn ? "(=" + id + ")" : " [not logged]");
    }

    @Override
    public synchronized void setLoggedOn()
    {
        if (log.isDebugEnabled())
        {
            log.debug(this + " logged on");
        }
        loggedOn = true;
    }

    public boolean isLoggedOn()
    {
        return loggedOn;
    }

    @Override
    public boolean isProxy()
    {
        return false;
    }

    @Override
    public String getServiceId()
    {
        return serviceId;
    }
    
    @Override
    public void setServiceId(String serviceId)
    {
        this.serviceId = serviceId;
    }

    @Override
    public long getBytesSent()
    {
        return -1;
    }

    public boolean isEncryptionEnabled()
    {
        return server.isEncryptionEnabled();
    }

    public boolean isRemoteEncryptionEnabled()
    {
        return key.isEnabled();
    }

    public byte[] encryptToRemote(byte[] data) throws Exception
    {
        // With encryption off for this session, the input array is returned unchanged rather than
        // copied.
        SrvKeyMgmt.SessionKeyMgmt k = key;
        if (!k.isEnabled())
        {
            return data;
        }
        return k.encryptToRemote(data);
    }

    protected Map<String,Object> decryptMap(Map<String,Object> map)
    {
        SrvKeyMgmt.SessionKeyMgmt k = key;
        // Unlike encryptToRemote, a null key is tolerated here and the map passes through as is.
        if (k == null || !k.isEnabled())
        {
            return map;
        }
        return k.decryptMap(map);
    }

    public PublicKey getServerPublicKey()
    {
        return server.getPublicKey();
    }

    public byte[] getCryptedCookie()
    {
        return key.getCryptedCookie();
    }

    public AsymetricCodec getCodec()
    {
        return key.getCodec();
    }

    public void setRemoteKey(Map<String,Object> map)
    {
        // Builds a new key management object from the remote's map and replaces the current one
        // for all later calls.
        key=server.create(this,map);
    }

    @Override
    public long getCreationTime()
    {
        return creationTime;
    }

    @Override
    public void setIdentifier(String identifier)
    {
        this.identifier=identifier;
    }
    
    @Override
    public String getIdentifier() { return identifier; }
    
}
