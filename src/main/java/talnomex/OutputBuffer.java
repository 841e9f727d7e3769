/*
 * Extends an in-memory byte stream with the DataOutput methods by routing each one through a
 * DataOutputStream that writes back into this same buffer. Values are appended in big-endian
 * order, and the methods declare no checked exceptions. ClientRef resets one buffer per message,
 * fills it, and sends it using buffer() and size().
 */
package talnomex;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public class OutputBuffer extends ByteArrayOutputStream implements DataOutput
{
    private final DataOutputStream out = new DataOutputStream( this );
    
    public OutputBuffer () { super(); }
    public OutputBuffer (int size) { super(size); }
    
    /**
     * Returns the backing array itself, which is valid only up to size() and is replaced when the
     * buffer grows, so fetch it again after writing.
     */
    public synchronized byte[] buffer () { return buf; }
    
    /**
     * Narrows the inherited write(byte[]) so it declares no IOException.
     */
    public @Override void write (byte[] b) { write(b, 0, b.length); }
    
    public @Override void writeBoolean (boolean v)
    {
        try
        {
            // Writing to memory cannot fail, so the IOException catches in these methods are left
            // empty.
            out.writeBoolean( v );
        }
        catch (IOException ex) { /* Never */ }
    }
    
    public @Override void writeByte (int v)
    {
        try
        {
            out.writeByte( v );
        }
        catch (IOException ex) { /* Never */ }
    }
    
    public @Override void writeShort (int v)
    {
        try
        {
            out.writeShort( v );
        }
        catch (IOException ex) { /* Never */ }
    }
    
    public @Override void writeChar (int v)
    {
        try
        {
            out.writeChar( v );
        }
        catch (IOException ex) { /* Never */ }
    }
    
    public @Override void writeInt (int v)
    {
        try
        {
            out.writeInt( v );
        }
        catch (IOException ex) { /* Never */ }
    }
    
    public @Override void writeLong (long v)
    {
        try
        {
            out.writeLong( v );
        }
        catch (IOException ex) { /* Never */ }
    }
    
    public @Override void writeFloat (float v)
    {
        try
        {
            out.writeFloat( v );
        }
        catch (IOException ex) { /* Never */ }
    }
    
    public @Override void writeDouble (double v)
    {
        try
        {
            out.writeDouble( v );
        }
        catch (IOException ex) { /* Never */ }
    }
    
    public @Override void writeBytes (String s)
    {
        try
        {
            out.writeBytes( s );
        }
        catch (IOException ex) { /* Never */ }
    }
    
    public @Override void writeChars (String s)
    {
        try
        {
            out.writeChars( s );
        }
        catch (IOException ex) { /* Never */ }
    }
    
    public @Override void writeUTF (String s)
    {
        try
        {
            // writeUTF rejects a string whose encoded form exceeds 65535 bytes, and that error is
            // rethrown unchecked so callers still see it.
            out.writeUTF( s );
        }
        catch (IOException ex) { throw new UncheckedIOException( ex ); } // Too long for UTF.
    }
}
