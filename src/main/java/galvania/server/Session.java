/*
 * Holds a fixed array of client slots, indexed by the id each client receives on JOIN, and the UDP
 * socket that all clients share. Server.setSession calls open, Server.run calls addClient and
 * getInfo during handshakes, and closeSession calls close. All of these run under the server's
 * lock, which removeClient also takes. Subclasses customize the session through the protected
 * hooks; by default the void hooks do nothing and the others return null. Incoming datagrams begin
 * with a two-byte client id and are read on the caller's thread by receiveUdp or receiveUdpMsg.
 */
package galvania.server;

import talnomex.InputBuffer;

import galvania.Message;
import galvania.Settings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class Session<ClientData> implements Iterable<ClientRef<ClientData>>
{
    protected final ClientRef<ClientData>[] clients;
    private int clientsCount;
    
    private Settings settings;
    private InputBuffer udpIn;
    private DatagramSocket dsock;
    private DatagramPacket dpack;
    private Object lock;
    
    /**
     * Walks the live slot array and skips empty slots on every call, so it sees slots that are
     * filled or cleared during iteration. remove clears the slot last returned, through
     * removeClient.
     */
    private class ClientsIterator implements Iterator<ClientRef<ClientData>>
    {
        private int i;
        private int last = -1; // Index of the client last returned by next().
        
        public ClientsIterator ()
        {
            i = 0;
            skipNulls();
        }
        
        @Override
        public boolean hasNext ()
        {
            skipNulls();
            return ( i < clients.length );
        }
        
        @Override
        public ClientRef<ClientData> next () throws NoSuchElementException
        {
            skipNulls();
            if (i < clients.length)
            {
                ClientRef<ClientData> c = clients[i];
                last = i;
                i++;
                return c;
            }
            throw new NoSuchElementException();
        }
        
        @Override
        public void remove () throws IllegalStateException
        {
            if (last < 0) throw new IllegalStateException();
            removeClient( last );
        }
        
        private void skipNulls ()
        {
            while (i < clients.length && clients[i] == null) i++;
        }
    }
    
    public Session (int slotsCount) throws IllegalArgumentException
    {
        // Ids travel as a signed short, written by writeShort and read by readShort, so the
        // highest usable id is 32767: 32768 slots give ids 0 to 32767.
        if (slotsCount > 32768) throw new IllegalArgumentException( "The maximum number of slots allowed is 32768." );
        clients = new ClientRef[slotsCount];
        clientsCount = 0;
        settings = null;
    }
    
    @Override
    public final Iterator<ClientRef<ClientData>> iterator () { return new ClientsIterator(); }
    
    public final boolean isOpen () { return ( dsock != null && !dsock.isClosed() ); }
    
    public final int slotsCount () { return clients.length; }
    public final int clientsCount () { return clientsCount; }
    public final boolean isFull () { return ( clientsCount == clients.length ); }
    
    public final ClientRef<ClientData> getClient (int id) { return clients[id]; }
    
    public final Object getLock () { return lock; }
    /**
     * Runs the removing hook, closes the socket, frees the slot and then runs the removed hook,
     * all under the lock. An empty slot is a no-op, so removing the same id twice does nothing the
     * second time.
     */
    public final void removeClient (int id)
    {
        synchronized (lock)
        {
            if (clients[id] != null)
            {
                ClientRef<ClientData> ref = clients[id];
                clientRemoving( ref );
                ref.disconnect();
                clients[id] = null;
                clientsCount--;
                clientRemoved( ref );
            }
        }
    }
    /**
     * Removes the client only if its slot still holds this very reference, so a stale reference
     * cannot evict a newer client that reused the id.
     */
    public final void removeClient (ClientRef<ClientData> ref)
    {
        synchronized (lock)
        {
            if (clients[ref.id] == ref)
            {
                clientRemoving( ref );
                ref.disconnect();
                clients[ref.id] = null;
                clientsCount--;
                clientRemoved( ref );
            }
        }
    }
    
    /**
     * Blocks until a datagram passes the checks, or until the socket times out or closes; a
     * datagram that fails the checks is dropped and the loop waits again. The returned Datagram
     * wraps the session's single udpIn, whose bytes the next receive overwrites, so read it before
     * receiving again.
     */
    public final Datagram receiveUdp () throws IOException, IllegalStateException
    {
        while (true)
        {
            if (!isOpen()) throw new IllegalStateException( "Session not open." );
            dsock.receive( dpack );
            udpIn.reset();
            
            // Prevent anything malformed to screw up and slip out.
            int id;
            try
            {
                id = udpIn.readShort();
            }
            catch (IOException ex)
            {
                continue;
            }
            if (id < 0 || id >= clients.length) continue;
            ClientRef c = clients[id];
            // The sender must match the client's TCP peer address, host and port, so a datagram
            // that names another client's id but comes from elsewhere is dropped.
            if (c == null || !c.getRemoteAddress().equals( dpack.getSocketAddress() )) continue;
            
            return new Datagram( id, udpIn );
        }
    }
    public final Datagram receiveUdpMsg () throws IOException, ClassNotFoundException, IllegalStateException
    {
        while (true)
        {
            if (!isOpen()) throw new IllegalStateException( "Session not open." );
            dsock.receive( dpack );
            udpIn.reset();
            
            // Prevent anything malformed to screw up and slip out.
            int id;
            try
            {
                id = udpIn.readShort();
            }
            catch (IOException ex)
            {
                continue;
            }
            if (id < 0 || id >= clients.length) continue;
            ClientRef c = clients[id];
            if (c == null || !c.getRemoteAddress().equals( dpack.getSocketAddress() )) continue;
            
            Message msg = readMessage( udpIn );
            
            return new Datagram( id, msg );
        }
    }
    
    final void open (Settings settings, Object lock) throws IOException, IllegalStateException
    {
        if (dsock != null) throw new IllegalStateException( "Session already opened." );
        this.settings = settings;
        this.lock = lock;
        
        // dpack fills the same array that udpIn reads, so datagrams longer than udpBuffsize are
        // cut short. The UDP socket binds the same port number as the TCP listener.
        byte[] buffer = new byte[settings.udpBuffsize];
        dsock = new DatagramSocket( settings.port );
        dsock.setSoTimeout( settings.udpTimeout );
        dpack = new DatagramPacket( buffer, buffer.length );
        udpIn = new InputBuffer( buffer );
        sessionOpened();
    }
    final void close ()
    {
        sessionClosing();
        dsock.close();
        for (ClientRef c : this) c.disconnect();
        sessionClosed();
    }
    final void addClient (Socket sock, DataInputStream in, DataOutputStream out) throws IOException, ClassNotFoundException, IllegalStateException
    {
        if (isFull()) throw new IllegalStateException( "Server full." );
        int id;
        // isFull was checked, so this scan stops at the lowest free slot; for example, slots [A,
        // null, B] give id 1.
        for (id = 0; clients[id] != null; id++);
        // clientCheck reads the JOIN message before ACCEPT is sent. If it throws, Server replies
        // REJECT with its message, and nothing has been registered because the slot is filled only
        // after the reply is written.
        ClientRef<ClientData> ref = new ClientRef<>( id, clientCheck( in ), sock, dsock );
        out.writeUTF( settings.serverSign() + "ACCEPT" );
        out.writeShort( id );
        
        sock.setTcpNoDelay( true );
        sock.setKeepAlive( true );
        // The handshake timeout is replaced by tcpTimeout for the rest of the connection.
        sock.setSoTimeout( settings.tcpTimeout );
        clientsCount++;
        clients[id] = ref;
        clientAdded( ref );
    }
    
    protected void getInfo (DataInputStream in, DataOutputStream out) throws IOException, ClassNotFoundException
    {
        Message info = getInfoMsg( readMessage( in ) );
        new ObjectOutputStream( out ).writeObject( info );
    }
    protected ClientData clientCheck (DataInputStream in) throws IOException, ClassNotFoundException
    {
        return clientCheckMsg( readMessage( in ) );
    }
    
    // A peer's bytes build no class but messages and the plain values they hold.
    static Message readMessage (InputStream in) throws IOException, ClassNotFoundException
    {
        ObjectInputStream oin = new ObjectInputStream( in );
        // Each class in the stream, or an array's innermost component, must be primitive, an enum,
        // from java.lang, or a Message; anything else stops reading with an InvalidClassException.
        // A null class, which appears on filter checks that involve no class, passes.
        oin.setObjectInputFilter( info ->
        {
            Class<?> c = info.serialClass();
            while (c != null && c.isArray()) c = c.getComponentType();
            boolean plain = ( c == null || c.isPrimitive() || c.isEnum() || c.getPackageName().equals( "java.lang" ) );
            return ( plain || Message.class.isAssignableFrom( c ) ? ObjectInputFilter.Status.ALLOWED : ObjectInputFilter.Status.REJECTED );
        } );
        Object msg = oin.readObject();
        if (msg != null && !(msg instanceof Message)) throw new InvalidObjectException( "Not a message." );
        return (Message) msg;
    }
    
    protected Message getInfoMsg (Message infoReq) { return null; }
    protected ClientData clientCheckMsg (Message joinReq) throws IOException { return null; }
    
    protected void clientAdded (ClientRef<ClientData> ref) { return; }
    
    protected void sessionOpened () { return; }
    protected void sessionClosing () { return; }
    protected void sessionClosed () { return; }
    
    protected void clientRemoving (ClientRef<ClientData> ref) { return; }
    protected void clientRemoved (ClientRef<ClientData> ref) { return; }
}
