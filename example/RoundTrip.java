/*
 * Reads a file of raw RGB24 frames and encodes each whole frame through one codec. For each frame
 * it prints the index, whether the frame is a key or delta frame, and the encoded size, then
 * decodes the frame on the same codec and writes the result to the output file. Because one
 * instance does both jobs, decoding runs in the same order as encoding.
 */
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import os.coders.video.ON26Codec;
import os.coders.video.ON26CodecFormat;
import os.coders.video.On26EncodedData;

/**
 * Encodes a file of raw RGB24 frames, prints a line a frame, decodes them back and writes them
 * out. Usage: RoundTrip IN W H OUT
 */
public class RoundTrip {

    public static void main(String[] args) throws Exception {
        byte[] in = Files.readAllBytes(Path.of(args[0]));
        int width = Integer.parseInt(args[1]);
        int height = Integer.parseInt(args[2]);
        // Each pixel takes three bytes, so 320x240 gives 230400 bytes a frame.
        int frameSize = width * height * 3;

        if (!ON26Codec.loadLibrary(null)) {
            System.err.println("cannot load the codec library");
            System.exit(1);
        }
        ON26Codec codec = new ON26Codec();
        if (!codec.create(ON26CodecFormat.BF_RGB24, width, height, 25, 10, 500000)) {
            System.err.println("cannot create the codec");
            System.exit(1);
        }
        try (OutputStream out = new FileOutputStream(args[3])) {
            // Only whole frames are processed: a 500000-byte input at 230400 bytes a frame runs
            // for i = 0 and 1 and ignores the last 39200 bytes.
            for (int i = 0; (i + 1) * frameSize <= in.length; i++) {
                // A new array of exactly frameSize bytes is needed for each frame, because the
                // tests expect encode to return null for any other length.
                byte[] frame = new byte[frameSize];
                System.arraycopy(in, i * frameSize, frame, 0, frameSize);
                On26EncodedData data = codec.encode(frame, (byte) 0);
                System.out.println(i + " " + (data.IS_KEY_FRAME ? "key" : "delta") + " "
                        + data.VIDEO_ENCODED.length);
                out.write(codec.decode(data.VIDEO_ENCODED));
            }
        }
        codec.destroy();
    }
}
