/*
 * Checks TaskCompletionSource: listeners added without an executor are posted to the main looper
 * and run only when it idles, while DirectExecutor listeners run at once, even one added after
 * completion. A finished source rejects a second setResult with TaskStateException and makes the
 * try methods return false. A failed task hands its exception to every listener and wraps it in
 * TaskRuntimeException when getResult is called.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {
    @Test
    public void listenersRunOnceOnTheirExecutorAndSecondCompletionThrows() {
        List<String> calls = new ArrayList<>();
        TaskCompletionSource ok = new TaskCompletionSource();
        ok.getTask().addOnCompleteListener(t -> calls.add("main " + t.getResult()));
        ok.getTask().addOnCompleteListener(new DirectExecutor(), t -> calls.add("direct " + t.getResult()));
        // Reading the result of an unfinished task throws.
        assertThrows(IllegalStateException.class, ok.getTask()::getResult);
        ok.setResult("r");
        ok.getTask().addOnCompleteListener(new DirectExecutor(), t -> calls.add("late " + t.isSuccessful()));
        assertEquals(List.of("direct r", "late true"), calls);
        assertThrows(TaskStateException.class, () -> ok.setResult("again"));
        assertFalse(ok.trySetException(new Exception()));
        // Only now does the main-looper listener run, after both direct ones.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("direct r", "late true", "main r"), calls);

        List<Exception> failures = new ArrayList<>();
        TaskCompletionSource failed = new TaskCompletionSource();
        Exception boom = new Exception("boom");
        failed.getTask().addOnCompleteListener(t -> failures.add(t.getException()));
        assertTrue(failed.trySetException(boom));
        failed.getTask().addOnCompleteListener(t -> failures.add(t.getException()));
        assertFalse(failed.trySetResult("x"));
        // Both listeners wait for the looper, even the one added after the failure.
        assertTrue(failures.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(boom, boom), failures);
        assertSame(boom, assertThrows(TaskRuntimeException.class, failed.getTask()::getResult).getCause());
    }
}
