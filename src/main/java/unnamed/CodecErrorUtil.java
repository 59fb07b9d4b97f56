package unnamed;

/**
 * Messages for the JL audio codec's error codes.
 */
public class CodecErrorUtil {
    public static String getMessage(int code) {
        switch (code) {
            case 3:
                return "Codec is already running.";
            case 128:
                return "Codec released.";
            default:
                return "Codec error " + code + ".";
        }
    }
}
