// An example game server built on Galvania, with as much of a client, in the same process, as it takes to show it.

import galvania.Message;
import galvania.Settings;
import galvania.server.ClientRef;
import galvania.server.Datagram;
import galvania.server.Server;
import galvania.server.Session;

import talnomex.OutputBuffer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;

/**
 * Runs a Galvania server on its own thread with a four-slot Lobby session, then plays its clients
 * over local sockets in the same process. One socket asks for info, and three try to join, the
 * last with an empty name. Ann's id then prefixes a UDP datagram, which the server takes from the
 * lobby and answers to her over TCP.
 */
public class Example
{
    record Text (String s) implements Message {}
    
    static class Lobby extends Session<String>
    {
        Lobby (int slots) { super( slots ); }
        
        /**
         * Any info request gets this answer, whatever it holds, so the "?" sent by main is
         * ignored.
         */
        protected @Override Message getInfoMsg (Message infoReq) { return new Text( clientsCount() + " of " + slotsCount() + " players" ); }
        /**
         * The returned name is the client's String data, printed later as player.data.
         */
        protected @Override String clientCheckMsg (Message joinReq) throws IOException
        {
            String name = ((Text) joinReq).s();
            // The third join in main sends "" to show this refusal; join then reports id -1.
            if (name.isEmpty()) throw new IOException( "A player needs a name." );
            return name;
        }
    }
    
    public static void main (String[] args) throws Exception
    {
        Settings settings = new Settings( "Example", 11000, 0, 0, 5000, 5000 );
        Server server = new Server( settings );
        new Thread( server ).start();
        Lobby lobby = new Lobby( 4 );
        server.setSession( lobby );
        
        // The clients' side.
        Socket info = new Socket( "127.0.0.1", settings.port );
        // The handshake gives the answer word; the info text follows it on the same socket.
        System.out.println( "INFO: " + handshake( info, settings, "INFO", new Text( "?" ) ) + ", " + read( info ) );
        Socket ann = new Socket( "127.0.0.1", settings.port );
        Socket bob = new Socket( "127.0.0.1", settings.port );
        Socket nameless = new Socket( "127.0.0.1", settings.port );
        int annId = join( ann, settings, "Ann" );
        join( bob, settings, "Bob" );
        join( nameless, settings, "" );
        // The datagram leaves from the same local address and port as Ann's TCP connection and
        // goes to the server's end of it.
        try (DatagramSocket udp = new DatagramSocket( ann.getLocalSocketAddress() ))
        {
            OutputBuffer out = new OutputBuffer();
            // Two bytes of Ann's id come before the serialized message.
            out.writeShort( annId );
            new ObjectOutputStream( out ).writeObject( new Text( "Hello!" ) );
            udp.send( new DatagramPacket( out.buffer(), out.size(), ann.getRemoteSocketAddress() ) );
        }
        
        // The server's side: a datagram from a player, answered over TCP.
        Datagram d = lobby.receiveUdpMsg();
        ClientRef<String> player = lobby.getClient( d.recipient );
        System.out.println( "Server got UDP from " + player.data + ": " + ((Text) d.msg).s() );
        // With data "Ann", the reply reads "Ann said Hello!".
        player.sendTcpMsg( new Text( player.data + " said " + ((Text) d.msg).s() ) );
        
        System.out.println( "Ann got over TCP: " + read( ann ) );
        server.stop();
        for (Socket s : new Socket[]{ info, ann, bob, nameless }) s.close();
    }
    
    /** A client's handshake: the request and its message in one write, then the server's answer. */
    static String handshake (Socket sock, Settings settings, String request, Message msg) throws IOException
    {
        OutputBuffer out = new OutputBuffer();
        // Sign and request travel as one UTF string, for example the client sign followed by
        // "JOIN".
        out.writeUTF( settings.clientSign() + request );
        new ObjectOutputStream( out ).writeObject( msg );
        out.writeTo( sock.getOutputStream() );
        // The server sign is cut off by its length, leaving only the answer word.
        return new DataInputStream( sock.getInputStream() ).readUTF().substring( settings.serverSign().length() );
    }
    
    static int join (Socket sock, Settings settings, String name) throws IOException
    {
        String answer = handshake( sock, settings, "JOIN", new Text( name ) );
        // Only an ACCEPT is followed by a short id; -1 marks a refusal.
        int id = ( answer.equals( "ACCEPT" ) ? new DataInputStream( sock.getInputStream() ).readShort() : -1 );
        System.out.println( "JOIN \"" + name + "\": " + answer + ( id < 0 ? "" : ", id " + id ) );
        return id;
    }
    
    static String read (Socket sock) throws Exception
    {
        return ((Text) new ObjectInputStream( sock.getInputStream() ).readObject()).s();
    }
}
