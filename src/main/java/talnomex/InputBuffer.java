/*
 * Reads binary values from a byte array by forwarding every DataInput method to a DataInputStream
 * wrapped around the buffer itself. Because that stream reads through this object's own read
 * methods, the typed reads and the inherited ByteArrayInputStream position, mark and reset share
 * one cursor. So reset makes reading start again from the mark, which is the start of the array
 * unless mark was called.
 */
package talnomex;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

public class InputBuffer extends ByteArrayInputStream implements DataInput
{
    /**
     * Built over this object, so it adds no buffering of its own and each typed read moves this
     * stream's position; a typed read that runs out of bytes throws EOFException.
     */
    private final DataInputStream in = new DataInputStream( this );
    
    /**
     * ByteArrayInputStream uses the array as given without copying it, so the array must not
     * change while it is being read.
     */
    public InputBuffer (byte[] buf) { super(buf); }
    
    public @Override void readFully (byte[] b) throws IOException { in.readFully( b ); }
    
    public @Override void readFully (byte[] b, int off, int len) throws IOException { in.readFully( b, off, len ); }
    
    public @Override int skipBytes (int n) throws IOException { return in.skipBytes( n ); }
    
    public @Override boolean readBoolean () throws IOException { return in.readBoolean(); }
    
    public @Override byte readByte () throws IOException { return in.readByte(); }
    
    public @Override int readUnsignedByte () throws IOException { return in.readUnsignedByte(); }
    
    public @Override short readShort () throws IOException { return in.readShort(); }
    
    public @Override int readUnsignedShort () throws IOException { return in.readUnsignedShort(); }
    
    public @Override char readChar () throws IOException { return in.readChar(); }
    
    public @Override int readInt () throws IOException { return in.readInt(); }
    
    public @Override long readLong () throws IOException { return in.readLong(); }
    
    public @Override float readFloat () throws IOException { return in.readFloat(); }
    
    public @Override double readDouble () throws IOException { return in.readDouble(); }
    
    /**
     * DataInputStream.readLine is deprecated, but DataInput still requires the method.
     */
    @SuppressWarnings("deprecation")
    public @Override String readLine () throws IOException { return in.readLine(); }
    
    public @Override String readUTF () throws IOException { return in.readUTF(); }
}
