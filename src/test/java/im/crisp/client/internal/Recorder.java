package im.crisp.client.internal;

import static org.junit.Assert.assertNotNull;

import im.crisp.client.internal.bus.ChatManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A ChatManager listener that records each call, for tests to wait on. */
public final class Recorder implements InvocationHandler {

    private final Map<String, BlockingQueue<Object[]>> calls = new ConcurrentHashMap<>();
    public final ChatManager.Listener listener = (ChatManager.Listener) Proxy.newProxyInstance(
            ChatManager.Listener.class.getClassLoader(), new Class<?>[]{ChatManager.Listener.class}, this);

    /** Runs once, on the caller's thread, at the next call of that method. */
    public final Map<String, Runnable> onNextCall = new ConcurrentHashMap<>();

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return "Recorder";
            default:
                final Runnable action = onNextCall.remove(method.getName());
                if (action != null) action.run();
                queue(method.getName()).add(args != null ? args : new Object[0]);
                return null;
        }
    }

    private BlockingQueue<Object[]> queue(String method) {
        return calls.computeIfAbsent(method, name -> new LinkedBlockingQueue<>());
    }

    /** Waits up to 10 s for the next call of that method and returns its arguments. */
    public Object[] await(String method) throws InterruptedException {
        final Object[] args = queue(method).poll(10, TimeUnit.SECONDS);
        assertNotNull("no call of " + method, args);
        return args;
    }

    /** @return the first argument of the next call of that method, waiting up to 10 s. */
    @SuppressWarnings("unchecked")
    public <T> T next(String method) throws InterruptedException {
        return (T) await(method)[0];
    }

    /** @return whether a call of that method is recorded and not yet taken. */
    public boolean has(String method) {
        return !queue(method).isEmpty();
    }

    public void clear() {
        calls.clear();
    }
}
