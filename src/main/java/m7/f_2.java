/*
 * Static helpers behind the g_2 handlers: a ignores the message and calls handler.a, while b and c
 * log the exception only when z6.g_2.d() or z6.b_2.q() returns true.
 */
package m7;

import androidx.annotation.NonNull;

public final class f_2 {
	static {
		// Touches the interface constant so that g_2 gets initialized
		g_2 handler = g_2.a;
	}

	public static void a(g_2 handler, @NonNull Exception e, @NonNull String message) {
		handler.a(e);
	}

	public static void b(Exception e) {
		if (z6.g_2.d()) {
			z6.g_2.c("ParsingErrorLogger", "An error occurred during parsing process", e);
		}
	}

	public static void c(Exception e) {
		if (z6.b_2.q()) {
			z6.b_2.l(e.getMessage(), e);
		}
	}
}
