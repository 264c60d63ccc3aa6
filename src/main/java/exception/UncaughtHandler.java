/*
 * A coroutine exception handler that, only on API levels 26 and 27, passes the exception to the
 * platform's uncaught-exception pre-handler. It gets that handler by reflectively calling
 * Thread.getUncaughtExceptionPreHandler. The method lookup is cached in _preHandler, with the
 * handler object itself marking "not yet looked up", so a failed lookup, stored as null, is not
 * repeated. On other API levels, or when no pre-handler is found, handleException returns without
 * acting.
 */
package exception;

import android.os.Build;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class UncaughtHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    // Holds this until the lookup ran, then the found Method or null.
    private volatile Object _preHandler;

    public UncaughtHandler() {
        super(CoroutineExceptionHandler.Key);
        // null cannot be the pending marker, because null is the cached result for "not found".
        this._preHandler = this;
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        if (Build.VERSION.SDK_INT < 26 || Build.VERSION.SDK_INT >= 28) {
            return;
        }
        Object uncaughtExceptionPreHandler;
        Object obj = this._preHandler;
        Method method = null;
        if (obj != this) {
            method = (Method) obj;
        } else {
            try {
                Method declaredMethod = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler", new Class[0]);
                int modifiers = declaredMethod.getModifiers();
                // Only a public static method is kept, because it is later invoked with a null
                // receiver.
                if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers)) {
                    method = declaredMethod;
                }
            } catch (Throwable unused) {
                // Not available; method stays null.
            }
            // The field is written without a lock, so concurrent first calls may each run the
            // lookup before one of them stores the result.
            this._preHandler = method;
        }
        if (method != null) {
            try {
                uncaughtExceptionPreHandler = method.invoke(null, new Object[0]);
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        } else {
            uncaughtExceptionPreHandler = null;
        }
        if (!(uncaughtExceptionPreHandler instanceof Thread.UncaughtExceptionHandler)) {
            uncaughtExceptionPreHandler = null;
        }
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = (Thread.UncaughtExceptionHandler) uncaughtExceptionPreHandler;
        if (uncaughtExceptionHandler != null) {
            uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), exception);
        }
    }
}
