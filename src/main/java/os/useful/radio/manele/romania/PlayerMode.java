/*
 * Playback modes; streaming is the single constant defined here.
 */
package os.useful.radio.manele.romania;

enum PlayerMode {
    STREAM
}
