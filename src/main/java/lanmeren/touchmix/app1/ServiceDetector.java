/*
 * Lifecycle contract for finding network services of a single type.
 */
package lanmeren.touchmix.app1;

public interface ServiceDetector
{
    public void setup();
    public void shutdown();
    public void beginLocating(String servicetype);
    public void stopLocating();
    public void restartLocating();
}
