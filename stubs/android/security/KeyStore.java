// Stand-in for the phone's hidden android.security.KeyStore, which android-all 15 no longer has.
package android.security;

/**
 * The credential key store: unlocked unless a state is set.
 */
public class KeyStore {

    public enum State { UNLOCKED, LOCKED, UNINITIALIZED }

    private static final KeyStore INSTANCE = new KeyStore();

    private State mState = State.UNLOCKED;

    public static KeyStore getInstance() {
        return INSTANCE;
    }

    public State state() {
        return mState;
    }

    public void setState(State state) {
        mState = state;
    }

    /**
     * 1 when unlocked, 2 when locked, 3 when uninitialized.
     */
    public int test() {
        return mState.ordinal() + 1;
    }
}
