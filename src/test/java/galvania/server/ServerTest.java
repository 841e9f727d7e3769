/*
 * Tests a Server over real loopback sockets. Each test starts the server on its own thread on a
 * fresh port, sets the Game session itself, and plays clients through the Client class, which
 * writes the handshake and datagram formats by hand. Game appends each lifecycle callback to
 * events, so a test can check both what happened and in what order. Client registers its sockets
 * in sockets, and stop closes them before stopping the server and waiting for its thread.
 */
package galvania.server;

import static org.junit.jupiter.api.Assertions.*;

import galvania.Message;
import galvania.Settings;

import talnomex.OutputBuffer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServerTest
{
    /**
     * One-string message used for requests, names and replies, compared by value in the
     * assertions.
     */
    record Text (String s) implements Message {}
    
    /** A game's session: players join by name, INFO tells how many there are. */
    static final class Game extends Session<String>
    {
        /**
         * Synchronized because the callbacks may run on the server's thread while the test thread
         * reads the list.
         */
        final List<String> events = Collections.synchronizedList( new ArrayList<>() );
        
        Game (int slots) { super( slots ); }
        
        /**
         * Echoes the request's text before the counts, so the text players with one of two slots
         * taken gives players 1/2.
         */
        protected @Override Message getInfoMsg (Message req) { return new Text( ((Text) req).s() + " " + clientsCount() + "/" + slotsCount() ); }
        /**
         * The thrown message comes back to the client after "REJECT: ", as the empty-name case
         * expects.
         */
        protected @Override String clientCheckMsg (Message join) throws IOException
        {
            String name = ((Text) join).s();
            if (name.isEmpty()) throw new IOException( "Empty name." );
            return name;
        }
        /**
         * Test
         */
        protected @Override void clientAdded (ClientRef<String> ref) { events.add( "added " + ref.id + " " + ref.data ); }
        protected @Override void sessionOpened () { events.add( "opened" ); }
        protected @Override void sessionClosing () { events.add( "closing" ); }
        protected @Override void sessionClosed () { events.add( "closed" ); }
        protected @Override void clientRemoving (ClientRef<String> ref) { events.add( "removing " + ref.id ); }
        protected @Override void clientRemoved (ClientRef<String> ref) { events.add( "removed " + ref.id ); }
    }
    
    /** A client speaking the wire: its request and message in one write, UDP from its TCP local end. */
    final class Client
    {
        /**
         * Field initializers run before the constructor body, in order: connect, wrap the input,
         * then bind UDP to the same local address and port as the TCP end.
         */
        final Socket tcp = new Socket( "127.0.0.1", settings.port );
        final DataInputStream in = new DataInputStream( tcp.getInputStream() );
        final DatagramSocket udp = new DatagramSocket( tcp.getLocalSocketAddress() );
        final String answer;
        final int id;
        
        Client (String request, Object msg) throws IOException
        {
            // Registered first, so stop closes both sockets even when the handshake below throws.
            sockets.add( tcp );
            sockets.add( udp );
            // A missing answer then fails the test after five seconds instead of hanging it.
            tcp.setSoTimeout( 5000 );
            udp.setSoTimeout( 5000 );
            OutputBuffer out = new OutputBuffer();
            out.writeUTF( settings.clientSign() + request );
            new ObjectOutputStream( out ).writeObject( msg );
            out.writeTo( tcp.getOutputStream() );
            // The answer and the slot id are read from the same DataInputStream, so the id's two
            // bytes follow the answer directly.
            answer = in.readUTF().substring( settings.serverSign().length() );
            id = ( answer.equals( "ACCEPT" ) ? in.readShort() : -1 );
            // Assertions on events or getClient made right after a Client is built therefore see
            // the new client.
            synchronized (server.lock) {} // The server holds it until clientAdded has run.
        }
        
        /**
         * Makes a new ObjectInputStream for each call, so every message read starts with its own
         * stream header.
         */
        Message read () throws Exception { return (Message) new ObjectInputStream( in ).readObject(); }
        
        void sendUdp (DatagramSocket from, int id, Message msg) throws IOException
        {
            OutputBuffer out = new OutputBuffer();
            out.writeShort( id );
            // Without a message the payload is the int 42, which the datagram test reads back to
            // identify the datagram that got through.
            if (msg != null) new ObjectOutputStream( out ).writeObject( msg ); else out.writeInt( 42 );
            // Sent to the server's TCP address; start makes sure that port is free for UDP too.
            from.send( new DatagramPacket( out.buffer(), out.size(), tcp.getRemoteSocketAddress() ) );
        }
        
        byte[] receiveUdp () throws IOException
        {
            DatagramPacket p = new DatagramPacket( new byte[1024], 1024 );
            udp.receive( p );
            // Trims the 1024-byte buffer to the datagram's actual length, so larger datagrams
            // arrive cut short.
            return Arrays.copyOf( p.getData(), p.getLength() );
        }
    }
    
    /**
     * Filled by each Client and closed in stop before the server is stopped.
     */
    final List<AutoCloseable> sockets = new ArrayList<>();
    Settings settings;
    Server server;
    Thread thread;
    /**
     * Two slots, so the third join in a test is rejected as full; JUnit makes a new test instance,
     * and so a new Game, for each test.
     */
    Game game = new Game( 2 );
    
    @BeforeEach
    void start () throws IOException
    {
        int port;
        // Port 0 asks the system for a free TCP port, and binding a datagram socket to the same
        // number checks that UDP can use it too; both are closed before the server binds.
        try (ServerSocket s = new ServerSocket( 0 ); DatagramSocket d = new DatagramSocket( s.getLocalPort() ))
        {
            port = s.getLocalPort();
        }
        settings = new Settings( "Test", port, 0, 1000, 0, 5000 );
        server = new Server( settings );
        thread = new Thread( server );
        thread.start();
    }
    
    @AfterEach
    void stop () throws Exception
    {
        // Clients are closed first, then the server, and the join waits at most five seconds for
        // its thread.
        for (AutoCloseable s : sockets) s.close();
        server.stop();
        thread.join( 5000 );
    }
    
    @Test
    void serverAcceptsUntilStopWhichClosesTheSession () throws Exception
    {
        server.setSession( game );
        // An INFO handshake shows the server is accepting before it is stopped.
        assertEquals( "INFO", new Client( "INFO", new Text( "?" ) ).answer );
        server.stop();
        thread.join( 5000 );
        assertFalse( thread.isAlive() );
        // No one joined, so stopping closes the session with only the closing callbacks after
        // opened.
        assertEquals( List.of( "opened", "closing", "closed" ), game.events );
        // After stop nothing listens on the port any more.
        assertThrows( ConnectException.class, () -> new Socket( "127.0.0.1", settings.port ) );
    }
    
    @Test
    void sessionOpensAndClosesDisconnectingClientsOrIsDroppedWhenItCannotOpen () throws Exception
    {
        // Holding the UDP port makes opening the session fail; the session is then not set and no
        // callback runs.
        try (DatagramSocket taken = new DatagramSocket( settings.port ))
        {
            assertThrows( IOException.class, () -> server.setSession( game ) );
        }
        assertNull( server.getSession() );
        assertEquals( List.of(), game.events );
        
        server.setSession( game );
        assertTrue( game.isOpen() );
        Client ann = new Client( "JOIN", new Text( "ann" ) );
        server.closeSession();
        assertEquals( List.of( "opened", "added 0 ann", "closing", "closed" ), game.events );
        assertFalse( game.isOpen() );
        assertNull( server.getSession() );
        // Closing the session closed Ann's connection, so her stream is at its end.
        assertEquals( -1, ann.in.read() );
    }
    
    @Test
    void infoIsAnsweredFromTheRequestOrRejectedWithNoSession () throws Exception
    {
        // With no session yet, even INFO is rejected.
        assertEquals( "REJECT: No session available at the moment.", new Client( "INFO", new Text( "?" ) ).answer );
        server.setSession( game );
        new Client( "JOIN", new Text( "ann" ) );
        Client c = new Client( "INFO", new Text( "players" ) );
        assertEquals( "INFO", c.answer );
        assertEquals( new Text( "players 1/2" ), c.read() );
        // After the info message the server closes the connection.
        assertEquals( -1, c.in.read() );
    }
    
    @Test
    void joinGivesTheLowestFreeSlotOrTheRejectionReason () throws Exception
    {
        assertEquals( "REJECT: No session available at the moment.", new Client( "JOIN", new Text( "ann" ) ).answer );
        server.setSession( game );
        Client ann = new Client( "JOIN", new Text( "ann" ) );
        assertEquals( "ACCEPT", ann.answer );
        assertEquals( 0, ann.id );
        Client empty = new Client( "JOIN", new Text( "" ) );
        assertEquals( "REJECT: Empty name.", empty.answer );
        assertEquals( -1, empty.in.read() );
        // A Date is refused by the deserialization filter, and a String passes it but is not a
        // Message; neither takes a slot, so bob below still gets slot 1.
        assertEquals( "REJECT: filter status: REJECTED", new Client( "JOIN", new Date( 0 ) ).answer );
        assertEquals( "REJECT: Not a message.", new Client( "JOIN", "ann" ).answer );
        assertEquals( 1, new Client( "JOIN", new Text( "bob" ) ).id );
        assertEquals( "REJECT: Server full.", new Client( "JOIN", new Text( "cid" ) ).answer );
        assertEquals( List.of( "opened", "added 0 ann", "added 1 bob" ), game.events );
        assertEquals( "bob", game.getClient( 1 ).data );
    }
    
    @Test
    void strangersAreDroppedAndTheServerGoesOnAccepting () throws Exception
    {
        server.setSession( game );
        // A wrong sign, an unknown request and an INFO whose body is an int rather than a
        // serialized message.
        for (String request : new String[]{ "Someone.Else>JOIN", settings.clientSign() + "LEAVE", settings.clientSign() + "INFO" })
        {
            try (Socket s = new Socket( "127.0.0.1", settings.port ))
            {
                s.setSoTimeout( 5000 );
                DataOutputStream out = new DataOutputStream( s.getOutputStream() );
                out.writeUTF( request );
                out.writeInt( 0 ); // Not a serialized message.
                DataInputStream in = new DataInputStream( s.getInputStream() );
                // Only the INFO request is answered; all three connections are then closed without
                // more data.
                if (request.endsWith( "INFO" )) assertEquals( settings.serverSign() + "INFO", in.readUTF() );
                assertEquals( -1, in.read() );
            }
        }
        // This connection never sends its message, yet the next client must still be served.
        Socket stalled = new Socket( "127.0.0.1", settings.port ); // Greets, then sends nothing.
        sockets.add( stalled );
        new DataOutputStream( stalled.getOutputStream() ).writeUTF( settings.clientSign() + "JOIN" );
        assertEquals( "INFO", new Client( "INFO", new Text( "?" ) ).answer );
    }
    
    @Test
    void udpFromJoinedClientsIsReceivedAndTheRestSkipped () throws Exception
    {
        server.setSession( game );
        Client ann = new Client( "JOIN", new Text( "ann" ) );
        Client bob = new Client( "JOIN", new Text( "bob" ) );
        // A socket on another port of the same address stands for a sender whose address does not
        // match the slot.
        try (DatagramSocket other = new DatagramSocket( 0, ann.tcp.getLocalAddress() ))
        {
            ann.sendUdp( other, ann.id, null ); // Another address.
            // With two slots only 0 and 1 exist, so slot 2 and -1 are both unknown.
            ann.sendUdp( ann.udp, 2, null );    // No such slot.
            ann.sendUdp( ann.udp, -1, null );
        }
        bob.sendUdp( bob.udp, bob.id, null );
        // All three of Ann's datagrams are skipped, so the first one received is Bob's, from slot
        // 1.
        Datagram d = game.receiveUdp();
        assertEquals( 1, d.recipient );
        assertEquals( 42, d.data.readInt() );
        
        ann.sendUdp( ann.udp, ann.id, new Text( "hi" ) );
        d = game.receiveUdpMsg();
        assertEquals( 0, d.recipient );
        assertEquals( new Text( "hi" ), d.msg );
    }
    
    @Test
    void udpIsSentToTheClient () throws Exception
    {
        server.setSession( game );
        Client ann = new Client( "JOIN", new Text( "ann" ) );
        ClientRef<String> ref = game.getClient( ann.id );
        // sendUdp without arguments sends what was written after setupUdp: int 7 as four
        // big-endian bytes, with no slot id in front.
        ref.setupUdp().writeInt( 7 );
        ref.sendUdp();
        assertArrayEquals( new byte[]{ 0, 0, 0, 7 }, ann.receiveUdp() );
        ref.sendUdp( new byte[]{ 1, 2, 3 } );
        assertArrayEquals( new byte[]{ 1, 2, 3 }, ann.receiveUdp() );
        // Offset 1 and length 2 of {1, 2, 3} send {2, 3}.
        ref.sendUdp( new byte[]{ 1, 2, 3 }, 1, 2 );
        assertArrayEquals( new byte[]{ 2, 3 }, ann.receiveUdp() );
        ref.sendUdpMsg( new Text( "hi" ) );
        assertEquals( new Text( "hi" ), new ObjectInputStream( new ByteArrayInputStream( ann.receiveUdp() ) ).readObject() );
    }
    
    @Test
    void tcpGoesBothWays () throws Exception
    {
        server.setSession( game );
        Client ann = new Client( "JOIN", new Text( "ann" ) );
        ClientRef<String> ref = game.getClient( ann.id );
        // All four sends go out in order on one TCP stream: the four bytes of 7, then 1 2 3, then
        // 2 3, then the object.
        ref.setupTcp().writeInt( 7 );
        ref.sendTcp();
        ref.sendTcp( new byte[]{ 1, 2, 3 } );
        ref.sendTcp( new byte[]{ 1, 2, 3 }, 1, 2 );
        ref.sendTcpMsg( new Text( "hi" ) );
        assertEquals( 7, ann.in.readInt() );
        byte[] b = new byte[5];
        ann.in.readFully( b );
        assertArrayEquals( new byte[]{ 1, 2, 3, 2, 3 }, b );
        assertEquals( new Text( "hi" ), ann.read() );
        
        // The int and the message go out in one write, then receiveTcp and receiveTcpMsg take them
        // apart in order.
        OutputBuffer out = new OutputBuffer();
        out.writeInt( 9 );
        new ObjectOutputStream( out ).writeObject( new Text( "yo" ) );
        out.writeTo( ann.tcp.getOutputStream() );
        assertEquals( 9, ref.receiveTcp().readInt() );
        assertEquals( new Text( "yo" ), ref.receiveTcpMsg() );
        // A Date is again refused by the filter, here as InvalidClassException from receiveTcpMsg.
        new ObjectOutputStream( ann.tcp.getOutputStream() ).writeObject( new Date( 0 ) );
        assertThrows( InvalidClassException.class, ref::receiveTcpMsg );
    }
    
    @Test
    void rosterListsAndRemovesClientsOnceFreeingTheirSlots () throws Exception
    {
        server.setSession( game );
        Client ann = new Client( "JOIN", new Text( "ann" ) );
        Client bob = new Client( "JOIN", new Text( "bob" ) );
        assertTrue( game.isFull() );
        List<String> names = new ArrayList<>();
        // Iteration follows slot order: ann in slot 0, then bob in slot 1.
        for (ClientRef<String> ref : game) names.add( ref.data );
        assertEquals( List.of( "ann", "bob" ), names );
        
        game.removeClient( 0 );
        // Removing a slot that is already empty does nothing, so only one removing 0 and removed 0
        // appear in events.
        game.removeClient( 0 );
        assertEquals( 1, game.clientsCount() );
        assertEquals( 2, game.slotsCount() );
        assertNull( game.getClient( 0 ) );
        assertEquals( -1, ann.in.read() );
        // The freed slot 0 is the lowest free one and is given to cid.
        Client cid = new Client( "JOIN", new Text( "cid" ) );
        assertEquals( 0, cid.id );
        
        ClientRef<String> old = game.getClient( 0 );
        // Removing by reference twice likewise fires the callbacks once.
        game.removeClient( old );
        game.removeClient( old );
        Iterator<ClientRef<String>> it = game.iterator();
        assertEquals( "bob", it.next().data );
        // The iterator's remove takes bob out of slot 1 with the same callbacks and closes his
        // connection.
        it.remove();
        assertFalse( it.hasNext() );
        assertEquals( 0, game.clientsCount() );
        assertEquals( -1, bob.in.read() );
        assertEquals( List.of( "opened", "added 0 ann", "added 1 bob", "removing 0", "removed 0", "added 0 cid",
                "removing 0", "removed 0", "removing 1", "removed 1" ), game.events );
    }
}
