/*
 * Keeps one SingletonHolder in a nested class field, created when InstanceHolder is first
 * initialized; the private constructor prevents other instances.
 */
package quavonix.anime.radio.ws;

public final class SingletonHolder {

    static final class InstanceHolder {
        public static final SingletonHolder INSTANCE = new SingletonHolder();
    }

    private SingletonHolder() {
    }
}
