/*
 * Exception-handler contract with two shared instances: a is d_2, b is e_2.
 */
package m7;

import androidx.annotation.NonNull;

public interface g_2 {
	g_2 a = new d_2();
	g_2 b = new e_2();

	void a(@NonNull final Exception e);

	void b(@NonNull final Exception e, @NonNull String message);
}
