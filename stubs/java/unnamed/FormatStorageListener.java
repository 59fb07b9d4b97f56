/* Stand-in for the JieLi file-browse library (obfuscated in the vendor build, not served by any registry): only the members the project calls. */
package unnamed;

public interface FormatStorageListener {
    void onSuccess();

    void onError(int code);
}
