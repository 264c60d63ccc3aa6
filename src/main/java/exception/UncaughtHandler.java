package exception;

import android.os.Build;

import context.ContextElement;
import context.ExecutionContext;
import eventloop.ExceptionHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class UncaughtHandler extends ContextElement implements ExceptionHandler {
    // Holds this until the lookup ran, then the found Method or null.
    private volatile Object _preHandler;

    public UncaughtHandler() {
        super(ExceptionHandler.Key.INSTANCE);
        this._preHandler = this;
    }

    @Override
    public void handleUncaught(ExecutionContext context, Throwable exception) throws IllegalAccessException, InvocationTargetException {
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
                if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers)) {
                    method = declaredMethod;
                }
            } catch (Throwable unused) {
                // Not available; method stays null.
            }
            this._preHandler = method;
        }
        if (method != null) {
            uncaughtExceptionPreHandler = method.invoke(null, new Object[0]);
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
