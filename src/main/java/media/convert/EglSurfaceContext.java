package media.convert;

import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import egl.EglCore;
import surface.EglSurface;

public final class EglSurfaceContext {

	public final EglCore eglCore;
	public final EglSurface eglSurface;

	/**
	 * Creates its own EGL context and binds the window surface for drawing and reading on the
	 * calling thread. If binding is refused, it throws.
	 */
	public EglSurfaceContext(Surface surface) {
		eglCore = new EglCore(EGL14.EGL_NO_CONTEXT, 1);
		eglSurface = new EglSurface(eglCore, surface);

		final EGLSurface handle = eglSurface.handle;

		EGLDisplay display = eglCore.display;
		EGLDisplay eglNoDisplay = EGL14.EGL_NO_DISPLAY;

		if(!EGL14.eglMakeCurrent(display, handle, handle, eglCore.context)) {
			throw new RuntimeException("eglMakeCurrent failed");
		}
	}
}
