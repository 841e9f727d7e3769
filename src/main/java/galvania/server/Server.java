/*
 * Accepts TCP connections on the settings port and runs each handshake on the thread calling run,
 * one at a time. A client first sends a UTF string made of its sign followed by INFO or JOIN.
 * Under lock the server then replies with its own sign plus INFO, ACCEPT from the session, or a
 * REJECT reason, and hands the streams to the installed session. setSession installs and opens a
 * session, and closeSession tears it down. stop also closes the listening socket, which ends run.
 */
package galvania.server;

import galvania.Settings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

public final class Server implements Runnable
{
    public final Settings settings;
    /**
     * Guards the session field and is handed to the session, which takes it for client changes, so
     * handshakes and removals never run at once.
     */
    public final Object lock;
    
    private final ServerSocket srv;
    private volatile boolean stop;
    
    private Session session;
    
    public Server () throws IOException { this(null); }
    public Server (Settings settings) throws IOException
    {
        if (settings == null) settings = Settings.defaults();
        this.settings = settings;
        this.lock = new Object();
        this.srv = new ServerSocket();
        // Set before bind, where it takes effect, so a restarted server can bind the port while
        // old connections still linger.
        this.srv.setReuseAddress( true );
        this.srv.bind( new InetSocketAddress( settings.port ) );
        session = null;
        stop = false;
    }
    
    public SocketAddress getLocalAddress () { return srv.getLocalSocketAddress(); }
    
    public Session getSession () { return session; }
    public void setSession (Session session) throws IOException, IllegalStateException
    {
        synchronized (lock)
        {
            closeSession();
            this.session = session;
            try
            {
                session.open( settings, lock ); // This can call overridden methods.
            }
            catch (IOException ex)
            {
                if (session.isOpen()) session.close();
                this.session = null;
                throw ex;
            }
        }
    }
    public void closeSession ()
    {
        synchronized (lock)
        {
            if (session != null)
            {
                session.close();
                session = null;
            }
        }
    }
    
    public void stop ()
    {
        stop = true;
        
        closeSession();
        try
        {
            // Closing the listening socket makes a blocked accept throw SocketException, which
            // ends run.
            srv.close();
        }
        catch (IOException ex) {}
    }
    
    @Override
    public void run ()
    {
        while (!stop)
        {
            Socket cli;
            try
            {
                cli = srv.accept();
            }
            catch (SocketException ex)
            {
                break; // Server stopped.
            }
            catch (IOException ex)
            {
                // Socket failed in a different way.
                ex.printStackTrace();
                // Any other accept failure shuts the whole server down, session included.
                stop();
                break;
            }
            
            try
            {
                DataInputStream in = new DataInputStream( cli.getInputStream() );
                DataOutputStream out = new DataOutputStream( cli.getOutputStream() );
                // Bounds the handshake reads by connectTimeout so a silent client cannot hold the
                // accept loop. A timeout is an IOException and drops only this client.
                cli.setSoTimeout( settings.connectTimeout );
                
                String req = in.readUTF();
                if ( !req.startsWith( settings.clientSign() ) )
                {
                    cli.close(); // Not a Galvania client.
                    continue;
                }
                
                // Dispatches on what follows the sign: for "Galvania.Client@DefaultService>JOIN"
                // the rest is "JOIN". Any other rest closes the socket without a reply.
                switch (req.substring( settings.clientSign().length() ))
                {
                    case "INFO":
                        synchronized (lock)
                        {
                            if (session == null)
                            {
                                out.writeUTF( settings.serverSign() + "REJECT: No session available at the moment." );
                                cli.close();
                            }
                            else
                            {
                                out.writeUTF( settings.serverSign() + "INFO" );
                                // The session reads the request and writes the reply, and the
                                // socket is closed either way, so INFO is a single exchange per
                                // connection.
                                session.getInfo( in, out );
                                cli.close();
                            }
                        }
                        break;
                    
                    case "JOIN":
                        synchronized (lock)
                        {
                            if (session == null)
                            {
                                out.writeUTF( settings.serverSign() + "REJECT: No session available at the moment." );
                                cli.close();
                            }
                            else
                            {
                                try
                                {
                                    // On success the socket stays open and belongs to the session.
                                    // On failure the exception message goes to the client as the
                                    // REJECT reason.
                                    session.addClient( cli, in, out );
                                }
                                catch (IOException | ClassNotFoundException | IllegalStateException ex)
                                {
                                    out.writeUTF( settings.serverSign() + "REJECT: " + ex.getMessage() );
                                    cli.close();
                                }
                            }
                        }
                        break;
                    
                    default:
                        cli.close();
                        break;
                }
            }
            catch (IOException | ClassNotFoundException ex)
            {
                // Malformed handshake: drop this client, but keep accepting and checking others.
                try { cli.close(); } catch (IOException ep) { /* Don't care. */ }
            }
        }
    }
}
