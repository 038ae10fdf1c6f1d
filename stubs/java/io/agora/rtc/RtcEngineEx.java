// Stand-in for Agora RTC 3.x RtcEngineEx (native SDK, not usable here): the extended engine type.
// The app only reaches the static CreateRendererView inherited from RtcEngine through it.
package io.agora.rtc;

public abstract class RtcEngineEx extends RtcEngine {
    RtcEngineEx() {
    }
}
