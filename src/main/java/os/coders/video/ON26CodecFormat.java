/*
 * Byte codes 0 to 7 for frame layouts; ON26Codec.create passes one of them to the native codec as
 * its videoFormatIdx.
 */
package os.coders.video;

/*
    COLOR SPACES WE CAN USE
*/

public class ON26CodecFormat {

    public final static byte BF_RGB24 = 0;
    public final static byte BF_RGB32 = 1;

    public final static byte BF_YV12  = 2;
    public final static byte BF_I420  = 3;
    public final static byte BF_YVU9  = 4;
    
    public final static byte BF_YUY2  = 5;
    public final static byte BF_YVYU  = 6;  
    
    public final static byte BF_VP71 = 7; 
}
