/*
 * Exposes the platform's audio-recording permission string as a compile-time constant.
 */
package lanmeren.touchmix.app4;

public final class Manifest {
    public static final class permission {
        public static final String RECORD_AUDIO="android.permission.RECORD_AUDIO";
    }
}
