/*
 * Lists the two audio output routes: loudspeaker and earpiece.
 */
package com.tencent.trro;

public enum AudioRoute {
    /**扬声器**/
    TXAudioRouteSpeakerphone,
    /**听筒**/
    TXAudioRouteEarpiece
}
