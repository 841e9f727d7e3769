/*
 * Holds the immutable connection settings that Server and Session read. Every constructor chains
 * to the six-argument one, where a zero port, UDP buffer size or connect timeout becomes 11000,
 * 1024 or 40000. The sign strings prefix every handshake line, so service "DefaultService" gives
 * "Galvania.Client@DefaultService>".
 */
package galvania;

public final class Settings
{
    public final String service;
    public final int port;
    public final int udpBuffsize;
    public final int connectTimeout;
    public final int tcpTimeout;
    public final int udpTimeout;
    
    public static Settings defaults () { return new Settings( "DefaultService" ); }
    
    public Settings (String service)
    {
        this(service, 0);
    }
    public Settings (String service, int port)
    {
        this(service, port, 0);
    }
    public Settings (String service, int port, int udpBuffsize)
    {
        this(service, port, udpBuffsize, 0, 0, 0);
    }
    public Settings (String service, int port, int udpBuffsize, int connectTimeout, int tcpTimeout, int udpTimeout)
    {
        this.service = service;
        this.port = ( port == 0 ? 11000 : port );
        this.udpBuffsize = ( udpBuffsize == 0 ? 1024 : udpBuffsize );
        // connectTimeout bounds the handshake reads in Server.run. All three timeouts go to
        // setSoTimeout in milliseconds, where 0 waits without limit.
        this.connectTimeout = ( connectTimeout == 0 ? 40000 : connectTimeout );
        this.tcpTimeout = tcpTimeout; // 0 is acceptable for TCP
        this.udpTimeout = udpTimeout; // 0 is acceptable for UDP
    }
    
    public String clientSign () { return "Galvania.Client@" + service + ">"; }
    public String serverSign () { return "Galvania.Server@" + service + ">"; }
}
