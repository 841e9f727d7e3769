/*
 * Gives a session the channels of one connected client: its own TCP socket and streams, plus the
 * session's shared UDP socket with a packet aimed at the client's TCP peer address. Output goes
 * through one reusable buffer per channel. setupTcp or setupUdp resets the buffer and returns it,
 * the caller writes into it, and the matching no-argument send transmits its current bytes. The
 * Msg variants do all three steps with one serialized Message. Only Session creates these, in
 * addClient.
 */
package galvania.server;

import talnomex.OutputBuffer;

import galvania.Message;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketAddress;

public final class ClientRef<ClientData>
{
    public final int id;
    public final ClientData data;
    
    private final Socket sock;
    private final DataInputStream tcpIn;
    private final OutputStream tcpOut;
    private final OutputBuffer tcpBuff;
    
    private final OutputBuffer udpBuff;
    private final DatagramSocket dsock;
    private final DatagramPacket dpack;
    
    ClientRef (int id, ClientData data, Socket sock, DatagramSocket dsock) throws IOException
    {
        this.id = id;
        this.data = data;
        this.sock = sock;
        this.dsock = dsock;
        
        tcpBuff = new OutputBuffer();
        tcpIn = new DataInputStream( sock.getInputStream() );
        tcpOut = sock.getOutputStream();
        
        udpBuff = new OutputBuffer();
        // The UDP target is the exact host and port of the TCP peer, the same address
        // Session.receiveUdp demands of incoming datagrams.
        dpack = new DatagramPacket( new byte[]{}, 0, sock.getRemoteSocketAddress() );
    }
    
    void disconnect ()
    {
        try
        {
            sock.close();
        }
        catch (IOException ex) { /* Never */ }
    }
    
    public boolean isConnected () { return sock.isConnected() && !sock.isClosed(); }
    public SocketAddress getRemoteAddress () { return sock.getRemoteSocketAddress(); }
    
    public OutputBuffer setupUdp ()
    {
        udpBuff.reset();
        return udpBuff;
    }
    public void sendUdp () throws IOException
    {
        // buffer() is the backing array, so only the first size() bytes are sent and nothing is
        // copied. The buffer is not reset afterwards, so a second call resends the same bytes.
        dpack.setData( udpBuff.buffer(), 0, udpBuff.size() );
        dsock.send( dpack );
    }
    public void sendUdp (byte[] data) throws IOException
    {
        dpack.setData( data );
        dsock.send( dpack );
    }
    public void sendUdp (byte[] data, int offset, int length) throws IOException
    {
        dpack.setData( data, offset, length );
        dsock.send( dpack );
    }
    
    public void sendUdpMsg (Message msg) throws IOException
    {
        udpBuff.reset();
        // A fresh ObjectOutputStream for each message writes its own stream header, which matches
        // Session.readMessage opening a new ObjectInputStream for every message.
        new ObjectOutputStream( udpBuff ).writeObject( msg );
        dpack.setData( udpBuff.buffer(), 0, udpBuff.size() );
        dsock.send( dpack );
    }
    
    public OutputBuffer setupTcp ()
    {
        tcpBuff.reset();
        return tcpBuff;
    }
    public void sendTcp () throws IOException
    {
        tcpBuff.writeTo( tcpOut );
    }
    public void sendTcp (byte[] data) throws IOException
    {
        tcpOut.write( data );
    }
    public void sendTcp (byte[] data, int offset, int length) throws IOException
    {
        tcpOut.write( data, offset, length );
    }
    
    public void sendTcpMsg (Message msg) throws IOException
    {
        tcpBuff.reset();
        new ObjectOutputStream( tcpBuff ).writeObject( msg );
        tcpBuff.writeTo( tcpOut );
    }
    
    public DataInputStream receiveTcp () throws IOException
    {
        return tcpIn;
    }
    public Message receiveTcpMsg () throws IOException, ClassNotFoundException
    {
        return Session.readMessage( tcpIn );
    }
}
