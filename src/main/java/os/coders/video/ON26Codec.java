package os.coders.video;

/**
 * Thin wrapper over a native codec handle; every native call runs under the lock on this and only
 * while the handle is nonzero.
 */
public class ON26Codec {

    /**
     * Load the native library
     *
     * @param path is the library path, null for default
     *
     * @return true if success, false otherwise
     */
    public static boolean loadLibrary(final String path) {
        boolean result = false;

        try {
            // System.loadLibrary maps the name to the platform's file naming and searches
            // java.library.path, while System.load takes a full file path.
            if (path == null) {
                System.loadLibrary("libOn26");
            } else {
                System.load(path);
            }
            result = true;
        } catch (Exception | UnsatisfiedLinkError ex) {
            result = false;
        }
        return result;
    }

    /**
     * Zero means no native codec exists; create sets it and destroy clears it.
     */
    private long mCodecHandle = 0;

    /**
     * Mode values passed to resetCodec to choose which side is reset.
     */
    private final static byte RESET_ALL = 0;
    private final static byte RESET_ENCODER_ONLY = 1;
    private final static byte RESET_DECODER_ONLY = 2;

    private native void resetCodec(long codecHandle, byte mode);

    private native byte[] encodeVideo(long handleContext,
            byte[] data, byte forceKeyFrame);

    private native byte[] encodeVideoInt(long handleContext,
            int[] data, byte forceKeyFrame);

    private native byte[] decodeVideo(long handleContext,
            byte[] data);

    private native int[] decodeVideoInt(long handleContext,
            byte[] data);

    private native long createCodec(byte videoFormatIdx,
            int width, int height, int FPS,
            int KFI, int bitRate);

    private native void destroyCodec(long handleContext);

    /**
     * Create a new video codec
     *
     * @param videoFormatIdx ON26CodecFormat
     * @param width canvas width
     * @param height canvas height
     * @param FPS framerate
     * @param KFI keyframe interval
     * @param bitRate bitrate
     *
     * @return true if a codec has been allocated
     */
    public boolean create(byte videoFormatIdx, int width, int height,
            int FPS, int KFI, int bitRate) {
        try {
            synchronized (this) {
                // Release any earlier codec first, so calling create twice does not leave the old
                // native handle allocated.
                if (mCodecHandle != 0) {
                    destroyCodec(mCodecHandle);
                    mCodecHandle = 0;
                }
                // A zero handle from the native side means allocation failed, which makes create
                // return false.
                mCodecHandle = createCodec(videoFormatIdx, width, height,
                        FPS, KFI, bitRate);
            }
        } catch (Exception e) { }
        return (mCodecHandle != 0);
    }

    /**
     * Reset the codec for another video stream
     *
     * Requires a create
     */
    public void reset() {
        synchronized (this) {
            try {
                // Without a codec this is a silent no-op.
                if (mCodecHandle != 0) {
                    resetCodec(mCodecHandle, RESET_ALL);
                }
            } catch (Exception e) { }
        }
    }

    /**
     * Reset only the encoder part
     *
     * Requires a create
     */
    public void resetEncoder() {
        try {
            synchronized (this) {
                if (mCodecHandle != 0) {
                    resetCodec(mCodecHandle, RESET_ENCODER_ONLY);
                }
            }
        } catch (Exception e) { }
    }

    /**
     * Reset only the decoder part
     *
     * Requires a create
     */
    public void resetDecoder() {
        try {
            synchronized (this) {
                if (mCodecHandle != 0) {
                    resetCodec(mCodecHandle, RESET_DECODER_ONLY);
                }
            }
        } catch (Exception e) { }
    }

    /**
     * Destroy the video codec and release memory
     */
    public final void destroy() {
        synchronized (this) {
            if (mCodecHandle != 0) {
                destroyCodec(mCodecHandle);
            }
            // Zeroed even when already zero, so a second destroy or any later call skips the
            // native side.
            mCodecHandle = 0;
        }
    }

    /**
     * Decode a video encoded frame
     *
     * @param encodedVideo encoded video frame
     *
     * @return decoded video; the input itself if no codec exists
     *         or an error occurred.
     *
     * @throws Exception is nothing special
     */
    public final byte[] decode(final byte[] encodedVideo)
            throws Exception {
        // Starts as the input, so with no codec, null input or a native exception the caller gets
        // the input back unchanged.
        byte[] videoDecoded = encodedVideo;

        try {
            synchronized (this) {
                if (mCodecHandle != 0) {
                    if (encodedVideo != null) {
                        videoDecoded = decodeVideo(mCodecHandle, encodedVideo);
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return videoDecoded;
    }

    /**
     * Decode a video encoded frame
     *
     * @param encodedVideo encoded video frame
     *
     * @return decoded video int packing, null if an error occurred.
     *
     * @throws Exception is nothing special
     */
    public final int[] decodeInt(final byte[] encodedVideo)
            throws Exception {
        // Stays null for no codec, null input or a native exception.
        int[] videoDecoded = null;

        try {
            synchronized (this) {
                if (mCodecHandle != 0) {
                    if (encodedVideo != null) {
                        videoDecoded = decodeVideoInt(mCodecHandle,
                                encodedVideo);
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return videoDecoded;
    }

    /**
     * Encode a video frame
     *
     * @param videoRGB24 video frame data
     * @param forceKeyFrame key frame flag passed to the encoder
     *
     * @return On26EncodedData if there is one, null otherwise
     *
     * @throws Exception is nothing special
     */
    public final On26EncodedData encode(
            final byte[] videoRGB24, final byte forceKeyFrame)
            throws Exception {
        byte[] videoEncoded = null;
        On26EncodedData encData = null;

        try {
            synchronized (this) {
                if (mCodecHandle != 0) {
                    if (videoRGB24 != null) {
                        videoEncoded = encodeVideo(mCodecHandle, videoRGB24,
                                forceKeyFrame);
                        // A zero-length result throws on index 0, and the catch turns that into a
                        // null return.
                        if (videoEncoded != null) {
                            // first byte is the key frame marker, the rest is the payload
                            encData = new On26EncodedData();
                            // Only a marker byte equal to 1 means key frame; any other value
                            // counts as a delta frame.
                            encData.IS_KEY_FRAME = (videoEncoded[0] == 1);
                            // Payload drops the marker byte, e.g. a 101-byte native result gives a
                            // 100-byte payload.
                            encData.VIDEO_ENCODED = new byte[videoEncoded.length - 1];
                            System.arraycopy(videoEncoded, 1,
                                    encData.VIDEO_ENCODED, 0,
                                    encData.VIDEO_ENCODED.length);
                            videoEncoded = null;
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return encData;
    }

    /**
     * Encode a video frame
     *
     * @param videoInt video data int packing
     * @param forceKeyFrame key frame flag passed to the encoder
     *
     * @return On26EncodedData if there is one, null otherwise
     *
     * @throws Exception is nothing special
     */
    public final On26EncodedData encode(
            final int[] videoInt, final byte forceKeyFrame)
            throws Exception {
        byte[] videoEncoded = null;
        On26EncodedData encData = null;

        try {
            synchronized (this) {
                if (mCodecHandle != 0) {
                    if (videoInt != null) {
                        videoEncoded = encodeVideoInt(mCodecHandle, videoInt,
                                forceKeyFrame);
                        // Same layout as the byte[] overload: one marker byte, then the payload.
                        if (videoEncoded != null) {
                            // first byte is the key frame marker, the rest is the payload
                            encData = new On26EncodedData();
                            encData.IS_KEY_FRAME = (videoEncoded[0] == 1);
                            encData.VIDEO_ENCODED = new byte[videoEncoded.length - 1];
                            System.arraycopy(videoEncoded, 1,
                                    encData.VIDEO_ENCODED, 0,
                                    encData.VIDEO_ENCODED.length);
                            videoEncoded = null;
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return encData;
    }

}
