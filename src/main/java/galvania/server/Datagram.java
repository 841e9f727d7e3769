/*
 * Holds one received UDP datagram: recipient is the sending client's id, and each constructor
 * fills either data or msg and leaves the other null.
 */
package galvania.server;

import talnomex.InputBuffer;

import galvania.Message;

public final class Datagram
{
    public final int recipient;
    public final InputBuffer data;
    public final Message msg;
    
    public Datagram (int recipient, InputBuffer data)
    {
        this.recipient = recipient;
        this.data = data;
        msg = null;
    }
    public Datagram (int recipient, Message msg)
    {
        this.recipient = recipient;
        data = null;
        this.msg = msg;
    }
}
