// Stand-in for the platform's native worker engine (package worker, a bound Go library that
// can't be had here). Plain Java that does the work the project's callers rely on; see ServiceWorker.
package worker;

public abstract class Worker {

    private Worker() {
    }

    public static Environ newEnviron() {
        return new Environ();
    }

    public static ServiceWorker newServiceWorker(Environ env) {
        return new ServiceWorker(env);
    }
}
