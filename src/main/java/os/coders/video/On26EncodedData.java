/*
 * Result of ON26Codec.encode: the native output's first byte becomes the key frame flag, and the
 * remaining bytes become the payload.
 */
package os.coders.video;

public class On26EncodedData {

    public boolean IS_KEY_FRAME = false;
    public byte[] VIDEO_ENCODED = null;

}
