package media.convert;

import android.opengl.EGL14;
import android.view.Surface;

import com.otaliastudios.opengl.core.EglCore;
import com.otaliastudios.opengl.surface.EglSurface;
import com.otaliastudios.opengl.surface.EglWindowSurface;

public final class EglSurfaceContext {

	public final EglCore eglCore;
	public final EglSurface eglSurface;

	/**
	 * Creates its own EGL context and binds the window surface for drawing and reading on the
	 * calling thread. If binding is refused, it throws.
	 */
	public EglSurfaceContext(Surface surface) {
		eglCore = new EglCore(EGL14.EGL_NO_CONTEXT, 1);
		eglSurface = new EglWindowSurface(eglCore, surface);
		// Egloo keeps the display, context and surface handles to itself; makeCurrent binds the
		// surface for drawing and reading and throws "eglMakeCurrent failed" when refused.
		eglSurface.makeCurrent();
	}
}
