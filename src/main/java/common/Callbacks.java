/*
 * Holds one callback interface whose onFinish signals that some work is done.
 */
package common;

public class Callbacks {
    public interface Listener {
        void onFinish();
    }
}
