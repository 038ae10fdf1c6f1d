// Stand-in for Agora RTC 3.x EncryptionConfig (native SDK, not usable here): the mode and key the
// app passes to RtcEngine.enableEncryption.
package io.agora.rtc.internal;

public class EncryptionConfig {

    /**
     * Only AES_256_XTS exists here; Agora's enum also offers other modes.
     */
    public enum EncryptionMode {
        AES_256_XTS
    }

    public EncryptionMode encryptionMode;
    public String encryptionKey;
}
