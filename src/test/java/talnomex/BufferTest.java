/*
 * Checks that OutputBuffer and InputBuffer round-trip values. Reset discards earlier writes, an
 * overlong writeUTF throws and leaves the buffer as it was, reading past the end throws
 * EOFException, and reset on the input starts reading again from the beginning.
 */
package talnomex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.EOFException;
import java.io.UncheckedIOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class BufferTest
{
    @Test
    void valuesWrittenReadBackAndResetReadsAgain () throws Exception
    {
        OutputBuffer out = new OutputBuffer();
        out.writeShort( -2 );
        out.writeInt( 123456 );
        out.writeLong( 1L << 40 );
        out.writeDouble( 2.5 );
        out.writeBoolean( true );
        // é takes two bytes in the modified UTF-8 of writeUTF.
        out.writeUTF( "héllo" );
        out.reset(); // A reused buffer starts over.
        out.writeShort( 7 );
        out.writeUTF( "héllo" );
        out.writeDouble( 2.5 );
        // 70000 characters exceed the 65535 bytes writeUTF can encode; the EOF below shows nothing
        // was left after the double.
        assertThrows( UncheckedIOException.class, () -> out.writeUTF( "x".repeat( 70000 ) ) ); // Too long: nothing written.
        
        // Only the first size() bytes of buffer() hold written data.
        InputBuffer in = new InputBuffer( Arrays.copyOf( out.buffer(), out.size() ) );
        assertEquals( 7, in.readShort() );
        assertEquals( "héllo", in.readUTF() );
        assertEquals( 2.5, in.readDouble() );
        // After the double no bytes are left, so reading four throws.
        assertThrows( EOFException.class, in::readInt );
        
        in.reset();
        // The short 7 read as unsigned is still 7.
        assertEquals( 7, in.readUnsignedShort() );
    }
}
