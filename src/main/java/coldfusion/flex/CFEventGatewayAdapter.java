package coldfusion.flex;

import coldfusion.eventgateway.flex.rmi.CFToFlexProxyServer;
import coldfusion.eventgateway.flex.rmi.FlexToCFProxy;
import coldfusion.flex.rmi.DataServicesRMIRegistry;

import flex.management.runtime.messaging.MessageDestinationControl;
import flex.messaging.Destination;
import flex.messaging.FlexContext;
import flex.messaging.FlexRemoteCredentials;
import flex.messaging.FlexSession;
import flex.messaging.MessageDestination;
import flex.messaging.MessageException;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.ConfigurationException;
import flex.messaging.log.Log;
import flex.messaging.log.Logger;
import flex.messaging.messages.AsyncMessage;
import flex.messaging.messages.Message;
import flex.messaging.services.MessageService;
import flex.messaging.services.Service;
import flex.messaging.services.ServiceAdapter;
import flex.messaging.services.ServiceException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.StringTokenizer;

// 供flex 发送给coldfusion 使用

/**
 * This adapter delivers messages from Flex to ColdFusion Event Gateways via an
 * intermediate Java RMI step. When the Event Gateway for ColdFusion runs on a
 * separate server from the Flex server, the two communicate over RMI.
 *
 * The CFEventGatewayAdapter accepts only AsyncMessages. It does not do anything with
 * the headers, other than insert a few of its own.
 */
public class CFEventGatewayAdapter extends ServiceAdapter
{
    //--------------------------------------------------------------------------
    //
    // Class constants
    //
    //--------------------------------------------------------------------------

    // CFEventGatewayAdapter specific configuration properties
    public static final String GATEWAYID = "gatewayid";
    public static final String GATEWAYHOST = "gatewayhost";
    public static final String ALLOWEDIPS = "allowedIPs";

    // Property names for the ColdFusion credentials and the headers they are sent in
    private final String REMOTE_USERNAME = "remote-username";
    private final String REMOTE_PASSWORD = "remote-password";
    private final String CFUSERNAME = "CFusername";
    private final String CFPASSWORD = "CFpassword";

    // The name of the log that all messages sent via this Adapter are logged to
    private String LOG_CATEGORY = "Message.coldfusion";

    // The log is where all error and debugging messages from the adapter are written.
    private Logger log = Log.getLogger(LOG_CATEGORY);

    //--------------------------------------------------------------------------
    //
    // Private properties
    //
    //--------------------------------------------------------------------------

    /** The ColdFusion gateway ID to send all messages to */
    private String gatewayid;

    /** The host on which the remote ColdFusion gateway lives */
    private String host = null;

    /** Is ColdFusion in the same VM as Flex? */
    private boolean localCF = true;

    /** This is the local server-side proxy to ColdFusion */
    private FlexToCFProxy localCFProxy;

    /** This is the RMI port used to communicate between Flex and ColdFusion */
    private int rmiport = DataServicesRMIRegistry.getDefaultPort();

    /** This is the list of allowed IP addresses allowed to initiate RMI
        callbacks from ColdFusion. */
    private String[] allowedIPs = null;

    /** The default ColdFusion username */
    private String username;

    /** The default ColdFusion password */
    private String password;

    //--------------------------------------------------------------------------
    //
    // Constructor
    //
    //--------------------------------------------------------------------------

    /**
     * Instantiates the CFEventGatewayAdapter
     */
    public CFEventGatewayAdapter()
    {
        // Management is switched off again in start() via setManaged(false), and
        // setupAdapterControl() does nothing.
        super(false);
    }

    //--------------------------------------------------------------------------
    //
    // Initialization
    //
    //--------------------------------------------------------------------------

    /**
     * Initializes the CFEventGatewayAdapter
     */
    public void initialize(String id, ConfigMap properties)
    {
        super.initialize(id, properties);

        // Nothing to configure for an empty property map.
        if (properties == null || properties.size() == 0)
            return;

        log.info("[CFEventGatewayAdapter] Configuring ColdFusion Event Gateway adapter for destination " + getDestination().getId());

        // Find the actual ColdFusion Event Gateway id to where messages are sent
        gatewayid = properties.getPropertyAsString(GATEWAYID, gatewayid);
        // Trimmed so stray whitespace in the config can't break the "*" wildcard test or become
        // part of the RMI lookup name.
        if (gatewayid != null)
            gatewayid = gatewayid.trim();

		host = properties.getPropertyAsString(GATEWAYHOST, host);

		// Setting gatewayhost at all, even to a blank value, switches the adapter to RMI mode;
		// localCF stays true only while no host has been read.
		if (host != null)
		{
			localCF = false;
			host = host.trim();
		}

        // Get optional username/password to ColdFusion
        username = properties.getPropertyAsString(REMOTE_USERNAME, username);
        // The password is read on its own, but invoke() only sends it when a username is also
        // configured.
        password = properties.getPropertyAsString(REMOTE_PASSWORD, password);

        // Get optional list of allowed IP addresses where a ColdFusion
        // callback might originate.
        String iplist = properties.getProperty(ALLOWEDIPS);
        if (iplist != null)
        {
            StringTokenizer tok = new StringTokenizer(iplist, ",");
            String ipArray[] = new String[tok.countTokens()];
            int i = 0;
            while (tok.hasMoreTokens())
            {
                ipArray[i++] = tok.nextToken().trim();
            }

            // A list with no tokens (only commas) becomes null, so verifyHost() falls back to the
            // localhost rule.
            if (ipArray.length > 0)
                allowedIPs = ipArray;
            else
                allowedIPs = null;
        }
    }

    //--------------------------------------------------------------------------
    //
    // Public methods
    //
    //--------------------------------------------------------------------------

    /**
     * Sends any message from Flex to ColdFusion
     */
    public Object invoke(Message message)
    {
        // If this destination uses a wildcard for the destination, then we would
        // expect the client to specify the destination. Otherwise, we'll look for
        // the configured CF id as the destination.
        String gwid = gatewayid;

        // If the gatewayid is * then we require header/gatewayid to be set
        // by the client. Otherwise, we just assert that header/gatewayid is
        // set to our currently configured gatewayid.
        if ("*".equals(gatewayid))
        {
            // A missing header (null) or a non-String value is rejected; only a String names the
            // target gateway.
            Object o =  message.getHeader(GATEWAYID);
            if (!(o instanceof String))
            {
                throw new MessageException("Message header '" + GATEWAYID +
                    "' required in message when sending to destination '" + getDestination().getId() + "'");
            }
            gwid = (String)o;
        }
        else // Ensure header/gatewayid is set
        {
            // Whatever gatewayid the client put in the header is overwritten, so the message
            // always carries the configured id.
            message.setHeader(GATEWAYID, gwid);
        }

        // Only AsyncMessages are accepted; any other message type fails the cast.
        AsyncMessage asyncMessage = (AsyncMessage)message;

        log.debug("[CFEventGatewayAdapter] Sending message to ColdFusion Event Gateway '" + gwid + "':\n" + asyncMessage.toString());

        // Add the username and password, if any, to the message for use by
        // the remote ColdFusion.
        if (username != null)
        {
            // When a username is configured, the password header is set too, even if the password
            // is null.
            asyncMessage.setHeader(CFUSERNAME, username);
            asyncMessage.setHeader(CFPASSWORD, password);
        }

        // If the session holds remote credentials for this destination, send
        // them along to ColdFusion as CFusername/CFpassword headers, replacing
        // the configured defaults.
        FlexSession session = FlexContext.getFlexSession();
        if (session != null)
        {
            Service service = (Service)getDestination().getParent();
            FlexRemoteCredentials creds = session.getRemoteCredentials(service.getId(), getDestination().getId());
            if (creds != null)
            {
                asyncMessage.setHeader(CFUSERNAME, creds.getUsername());
                asyncMessage.setHeader(CFPASSWORD, creds.getCredentials());
            }
        }

        // Now dig up the appropriate proxy and send the message over!
        FlexToCFProxy proxy = findCFProxy(gwid);
        // findCFProxy() is called outside this try, so its MessageExceptions reach the caller
        // unwrapped; only failures of the send itself are wrapped here.
        try
        {
            return proxy.sendToCFGateway(asyncMessage);
        }
        catch (Throwable ex)
        {
            // Throwable is caught so RemoteException and runtime errors from the proxy all reach
            // Flex as a MessageException that keeps the cause.
            throw new MessageException("Unable to send message to CF Gateway '" + gwid + "': " + ex.getMessage(), ex);
        }
    }

    /**
     * Sends a message received from the remote ColdFusion to the Flex clients.
     * This is the prime purpose of the CFEventGatewayAdapter - to receive
     * message from gateways in the remote ColdFusion Server and deliver them
     * to client applications.
     */
    public void send(AsyncMessage flexMessage)
    {
        // A null message from ColdFusion is silently dropped.
        if (flexMessage != null)
        {
            log.debug("[CFEventGatewayAdapter] Received message from ColdFusion Event Gateway:\n" + flexMessage.toString());

            MessageService service = (MessageService)getDestination().getParent();
            
            if (service.isManaged())
            {
	            // When the service is managed, count the message on the
	            // control of the target destination if that is managed too.
            	
            	MessageDestination destination = (MessageDestination)service.getDestination(flexMessage.getDestination());
            	
            	// The target is looked up by the message's own destination id, which can differ
            	// from this adapter's destination; an unknown id just skips the count.
            	if (destination != null)
            	{
            		if (destination.isManaged())
            		{
            			MessageDestinationControl destinationControl = (MessageDestinationControl)destination.getControl();
            			if (destinationControl != null)
            			{
    						destinationControl.incrementServiceMessageFromAdapterCount();
            			}
            		}
            	}
            }
            
            // The message goes to this server's clients first, then to cluster peers.
            service.pushMessageToClients(flexMessage, true);

            // Ensure that any clusters also receive this message.
            service.sendPushMessageFromPeer(flexMessage, true);

        }
    }

    //--------------------------------------------------------------------------
    //
    // Adapter lifecycle and helpers
    //
    //--------------------------------------------------------------------------

    /**
     * No adapter control is set up for this adapter.
     */
    public void setupAdapterControl(Destination destination)
    {
    }

    /**
     * Starts the CFEventGatewayAdapter service
     */
    public void start()
    {
        // start() may be called more than once; a second call does nothing.
        if (isStarted())
            return;

        setManaged(false);

        super.start();

        // If the ColdFusion Event Gateway is in this server
        // then set up the local connection to it.
        if (localCF)
        {
            // Fails with ServiceException when the ColdFusion class can't be loaded, so a missing
            // <gatewayhost> shows up at startup instead of on the first send.
            setupLocalProxy();
        }
        // Otherwise, register with the RMI registry on the localhost.
        else
        {
            // Ensure that the RMI registry has been started for us
            DataServicesRMIRegistry.startRegistry();

            // Register our proxy with the registry for the ColdFusion adapters
            registerAdapter();
        }
    }

    /**
     * Stops the adapter.
     */
    public void stop()
    {
        super.stop();

        // When we stop, unregister our proxy from the registry, so that
        // if we get started again it will be re-registered.
        if (!localCF)
        {
            // Unbind failures are only logged, so stop() never fails because the binding is
            // already gone.
            unregisterAdapter();
        }
    }

    /**
     * Ensure that the properties of this adapter are sane before we try to
     * use it.
     */
    protected void validate()
    {
        if (isValid())
            return;

        // Can't validate when no gatewayid is configured.
        if (gatewayid == null)
        {
                // Thrown before super.validate(), so the base checks never run without a
                // gatewayid. initialize() returns early on an empty property map, which also ends
                // here.
                ConfigurationException err = new ConfigurationException();
                err.setMessage("Destination [" + getDestination().getId() + "]: Unable to find <" + GATEWAYID + "> property - don't know where to send messages");
            throw err;
        }

        super.validate();
    }

    /**
     * Register this adapter with the local RMI registry so that all remote
     * proxies can find it.
     */
    private void registerAdapter()
        throws MessageException
    {
        try
        {
            CFToFlexProxyServer proxy = new CFToFlexProxyServer(this);

            // With rmiport 1099 and destination "cfgw", this is
            // "//localhost:1099/cfeventadapter/cfgw". ColdFusion finds the adapter under this name
            // to call back.
            String name = "//localhost:" + rmiport + "/" +
                "cfeventadapter/" + getDestination().getId();

            // rebind replaces any existing binding, so a restart or the retry in findCFProxy()
            // doesn't fail on a name that is already bound.
            Naming.rebind(name, proxy);

            log.debug("[CFEventGatewayAdapter] Registered ColdFusion Event Gateway adapter at " + name);
        }
        catch (Exception e)
        {
            String msg = "Problem registering RMI proxy for destination '" + getDestination().getId() + "': " + e.toString();
            log.error(msg, e);
            throw new MessageException(msg, e);
        }
    }

    private void unregisterAdapter() throws MessageException
    {
        try
        {
            // Must match the name built in registerAdapter() exactly, or the unbind misses.
            String name = "//localhost:" + rmiport + "/" +
                "cfeventadapter/" + getDestination().getId();

            Naming.unbind(name);
            log.debug("[CFEventGatewayAdapter] Unregistered ColdFusion Event Gateway adapter at " + name);
        }
        catch (Exception e)
        {
            String msg = "Problem unregistering RMI proxy for destination '" + getDestination().getId() + "': " + e.toString();
            log.debug(msg, e);
        }
    }

    /**
     * This method instantiates the local ColdFusion proxy class so that
     * remote send() requests are sent to the correct place.
     */
    private void setupLocalProxy()
    {
        try
        {
            // Loaded by name, so this class needs ColdFusion only when it shares the VM;
            // ClassNotFoundException means ColdFusion isn't in this server.
            Class pClass = Class.forName("coldfusion.eventgateway.flex.FlexGatewayLocalProxy");
            localCFProxy = (FlexToCFProxy)pClass.newInstance();
        }
        catch (ClassNotFoundException e)
        {
            ServiceException se = new ServiceException();
            se.setDetails("[CFEventGatewayAdapter] Unable to find ColdFusion in this server, perhaps you need to set <gatewayhost> in the '" + getDestination().getId() + "' destination config?");
            throw se;
        }
        catch (Exception e)
        {
            ServiceException se = new ServiceException();
            se.setDetails("[CFEventGatewayAdapter] Unable to create ColdFusion proxy class: " + e);
            se.setRootCause(e);
            throw se;
        }
    }

    /**
     * Returns the proxy for the given gateway ID: the local proxy when
     * ColdFusion is in this server, otherwise the result of an RMI lookup
     * on the configured host. If no proxy is found then we throw a
     * MessageException.
     */
    private synchronized FlexToCFProxy findCFProxy(String gwid)
        throws MessageException
    {
        if (localCF)
        {
            if (localCFProxy == null)
                throw new MessageException("Unable to find ColdFusion in this server, perhaps you need to set <gatewayhost> in the '" + getDestination().getId() + "' destination config?");

            return localCFProxy;
        }

        // The lookup runs on every message and is never cached. With host "cfhost", port 1099 and
        // gateway "orders" it is "//cfhost:1099/cfeventgateway/orders".
        String name = "//" + host + ":" + rmiport + "/" + "cfeventgateway/" + gwid;
        try
        {
            return (FlexToCFProxy)Naming.lookup(name);
        }
        catch (NotBoundException nbe)
        {
            String msg = "Unable to find ColdFusion gateway '" + gwid + "' in RMI registry" +
                (host != null ? " on host " + host : "") + ". The gateway may not be running.";
            throw new MessageException(msg);
        }
        catch (RemoteException remex)
        {
            // For a local host, restart the RMI registry, register this
            // adapter again and retry the lookup.
            if (host == null || host.equals("localhost") || host.equals("127.0.0.1"))
            {
                try
                {
                    // For a local host the registry is assumed gone: restart it, re-bind this
                    // adapter, then retry the lookup once. A second failure is final.
                    DataServicesRMIRegistry.forceStartRegistry();
                    registerAdapter();
                    // Try once again.
                    return (FlexToCFProxy)Naming.lookup(name);
                }
                catch (Exception e)
                {
                    throw new MessageException("Unable to find gateway '" + gwid + "' in RMI registry: " + e.toString(), e);
                }
            }
            else
            {
                // Remote hosts get no retry, and only the text of the RemoteException is kept, not
                // the exception itself.
                throw new MessageException("Unable to contact the RMI registry on host " + host + " to look for gateway " + gwid + ": " + remex.toString());
            }
        }
        catch (Exception e)
        {
            throw new MessageException("Unable to find gateway '" + gwid + "' in RMI registry: " + e.toString(), e);
        }
    }

    /**
     * This method is used to ensure that the ColdFusion callback originates
     * from a trusted host. If the allowedIPs list is set, the host address
     * must be in it; otherwise it must be the localhost address.
     */
    public boolean verifyHost(String host)
    {
        try
        {
            // Check the CF proxy IP address and ensure it is in our list, or
            // if our list is empty, make sure it is the localhost
            InetAddress addr = InetAddress.getByName(host);
            // Textual addresses are compared, so allowedIPs entries must be literal IPs in the
            // form getHostAddress() returns; host names in the list never match.
            String remote = addr.getHostAddress();

            // If we have our allowedIPs list, use it to exclusively check incoming.
            if (allowedIPs != null && allowedIPs.length > 0)
            {
                for (int i=0; i < allowedIPs.length; i++)
                {
                    if (allowedIPs[i].equals(remote))
                        return true;
                }

                // Not found.
                return false;
            }

            // Hasn't been specified, ensure that the caller is from the LocalHost
            InetAddress localhost = InetAddress.getLocalHost();
            if (!localhost.getHostAddress().equals(remote))
                return false;

            return true;
        }
        catch (UnknownHostException e)
        {
            // A host that can't be resolved is always rejected.
            return false;
        }
    }

}
