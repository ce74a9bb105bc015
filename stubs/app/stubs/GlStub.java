package app.stubs;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

/**
 * Stand-in for the device's OpenGL ES 1.1 context (there is no EGL under Robolectric): one object
 * implementing GL10, GL11 and GL11ExtensionPack. It reports the framebuffer-object extension, hands
 * out names from glGen* calls, and draws nothing.
 */
public final class GlStub {
	private GlStub() {
	}

	public static GL10 create() {
		int[] nextName = {1};
		return (GL10) Proxy.newProxyInstance(GlStub.class.getClassLoader(),
				new Class<?>[] {GL10.class, GL11.class, GL11ExtensionPack.class}, (proxy, method, args) -> {
					String name = method.getName();
					if (name.equals("glGetString") && (Integer) args[0] == GL10.GL_EXTENSIONS)
						return "GL_OES_framebuffer_object";
					if (name.startsWith("glGen") && args[1] instanceof int[]) {
						int[] names = (int[]) args[1];
						for (int i = 0; i < (Integer) args[0]; i++)
							names[(Integer) args[2] + i] = nextName[0]++;
					} else if (name.startsWith("glGen") && args[1] instanceof IntBuffer) {
						for (int i = 0; i < (Integer) args[0]; i++)
							((IntBuffer) args[1]).put(nextName[0]++);
					}
					Class<?> type = method.getReturnType();
					if (type == boolean.class)
						return false;
					if (type == int.class)
						return 0;
					return null;
				});
	}
}
