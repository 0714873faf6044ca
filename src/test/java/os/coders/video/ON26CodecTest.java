/*
 * Checks ON26Codec's public calls: loading the library, create, byte and int round trips,
 * key-frame placement, the three resets, and destroy. The library is loaded once per class. Each
 * test then gets a fresh 4x2 RGB24 codec from setUp, which tearDown destroys. Several tests use
 * one instance as both encoder and decoder, so the order of their encode and decode calls carries
 * the codec state they assert on.
 */
package os.coders.video;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ON26CodecTest {

    /** RGB24, 4x2 pixels: 24 bytes a frame */
    private static final int W = 4;
    private static final int H = 2;

    private ON26Codec codec;

    @BeforeClass
    public static void load() {
        assertTrue(ON26Codec.loadLibrary(null));
    }

    @Before
    public void setUp() {
        codec = new ON26Codec();
        assertTrue(codec.create(ON26CodecFormat.BF_RGB24, W, H, 25, 3, 100000));
    }

    @After
    public void tearDown() {
        codec.destroy();
    }

    /**
     * Builds a deterministic pattern, so equal seeds give equal frames. For example, seed 1 at i =
     * 2 gives 31 + 4 = 35.
     */
    private static byte[] frame(int seed) {
        byte[] frame = new byte[W * H * 3];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) (seed * 31 + i * i);
        }
        return frame;
    }

    @Test
    public void loadLibraryReturnsFalseForALibraryItCannotLoad() {
        assertFalse(ON26Codec.loadLibrary("/no/such/lib.so"));
        // The default load is asserted again after the failed path.
        assertTrue(ON26Codec.loadLibrary(null));
    }

    @Test
    public void createAllocatesOnlyForAValidLayoutAndCanBeRepeated() {
        // setUp has already created this codec, so a second create is expected to succeed. A zero
        // width is expected to fail.
        assertTrue(codec.create(ON26CodecFormat.BF_RGB24, W, H, 25, 3, 100000));
        ON26Codec other = new ON26Codec();
        assertFalse(other.create(ON26CodecFormat.BF_RGB24, 0, H, 25, 3, 100000));
    }

    @Test
    public void byteStreamRoundTripsWithKeyAndDeltaFrames() throws Exception {
        // Frames 0 and 1 are identical, which is why the delta checked below must be smaller than
        // the key.
        byte[][] frames = { frame(1), frame(1), frame(2), frame(3), frame(3), frame(4) };
        boolean[] keys = { true, false, true, false, false, true };
        // A separate decoder keeps decoding state apart from the encoder's.
        ON26Codec decoder = new ON26Codec();
        assertTrue(decoder.create(ON26CodecFormat.BF_RGB24, W, H, 25, 3, 100000));
        On26EncodedData first = null;
        for (int i = 0; i < frames.length; i++) {
            // frame 2 is forced; with KFI 3 the next key frame comes three frames after it
            On26EncodedData data = codec.encode(frames[i], (byte) (i == 2 ? 1 : 0));
            assertEquals("frame " + i, keys[i], data.IS_KEY_FRAME);
            assertArrayEquals("frame " + i, frames[i], decoder.decode(data.VIDEO_ENCODED));
            if (i == 0) {
                first = data;
            } else if (i == 1) {
                assertTrue(data.VIDEO_ENCODED.length < first.VIDEO_ENCODED.length);
            }
        }
        decoder.destroy();
    }

    @Test
    public void intStreamRoundTrips() throws Exception {
        // This re-creates the codec as 2x2 RGB32, taking one int a pixel and four ints a frame.
        // With the fifth argument at 0, only the first frame is expected to be a key frame.
        assertTrue(codec.create(ON26CodecFormat.BF_RGB32, 2, 2, 25, 0, 100000));
        // Negative values and high-bit values check that full 32-bit pixels survive the round
        // trip.
        int[][] frames = { { 1, -2, 3, 0x7f00ff00 }, { 1, -2, 4, 0x7f00ff00 } };
        for (int i = 0; i < frames.length; i++) {
            On26EncodedData data = codec.encode(frames[i], (byte) 0);
            assertEquals(i == 0, data.IS_KEY_FRAME);
            assertArrayEquals(frames[i], codec.decodeInt(data.VIDEO_ENCODED));
        }
    }

    @Test
    public void resetsDropTheChosenSide() throws Exception {
        On26EncodedData key = codec.encode(frame(1), (byte) 0);
        On26EncodedData delta = codec.encode(frame(2), (byte) 0);
        // The decoder needs the key frame as its reference before the resets below.
        codec.decode(key.VIDEO_ENCODED);

        codec.resetEncoder();
        assertTrue(codec.encode(frame(2), (byte) 0).IS_KEY_FRAME);
        // Resetting the encoder leaves decoding alone, so the earlier delta still decodes against
        // the key.
        assertArrayEquals(frame(2), codec.decode(delta.VIDEO_ENCODED));

        codec.resetDecoder();
        assertFalse(codec.encode(frame(2), (byte) 0).IS_KEY_FRAME);
        // With no reference, decode is expected to return the very same input array, while
        // decodeInt returns null.
        assertSame(delta.VIDEO_ENCODED, codec.decode(delta.VIDEO_ENCODED));
        assertNull(codec.decodeInt(delta.VIDEO_ENCODED));

        codec.decode(key.VIDEO_ENCODED);
        // The key is decoded again so that reset is seen to clear both sides.
        codec.reset();
        assertTrue(codec.encode(frame(2), (byte) 0).IS_KEY_FRAME);
        assertSame(delta.VIDEO_ENCODED, codec.decode(delta.VIDEO_ENCODED));
    }

    @Test
    public void destroyedCodecPassesDataThrough() throws Exception {
        byte[] payload = codec.encode(frame(1), (byte) 0).VIDEO_ENCODED;
        codec.destroy();
        // After destroy, decode passes the input array back unchanged.
        assertSame(payload, codec.decode(payload));
        assertNull(codec.encode(frame(1), (byte) 0));
        assertNull(codec.decodeInt(payload));
    }

    @Test
    public void frameOfTheWrongSizeGivesNull() throws Exception {
        assertNull(codec.encode(new byte[W * H * 3 - 1], (byte) 0));
        // An int frame is rejected on this RGB24 codec even at one int a pixel.
        assertNull(codec.encode(new int[W * H], (byte) 0));
    }
}
