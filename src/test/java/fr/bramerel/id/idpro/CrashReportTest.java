/*
 * Checks that, once the home screen shows, the default uncaught exception handler is the app's
 * own. It must start ErrorActivity with a text report of the crash and then call System.exit. A
 * temporary security manager refuses that exit by throwing, so the test can catch it and the JVM
 * keeps running.
 */
package fr.bramerel.id.idpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import fr.bramerel.id.idpro.activities.ErrorActivity;
import fr.bramerel.id.idpro.activities.ExceptionHandler;
import fr.bramerel.id.idpro.fragments.APAccueilFragment;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CrashReportTest extends APTestCase {

    /**
     * A private type lets only the refused exit be caught, never another SecurityException.
     */
    private static class ExitBlocked extends SecurityException {
    }

    @Test
    @SuppressWarnings("removal")
    public void crashOpensTheErrorScreenWithTheReport() {
        start();
        screen(APAccueilFragment.class);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof ExceptionHandler);

        // The handler ends the process last: System.exit is refused for this call only.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is allowed, so the handler and the restore below run
            // unhindered.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitBlocked();
            }
        });
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("panne du test"));
            // Reaching here means the handler returned without trying to exit.
            fail("the handler should end the process");
        } catch (ExitBlocked expected) {
            // System.exit(10) was reached after the report was sent.
        } finally {
            // Restored in finally, so later tests run with the previous manager even when an
            // assertion fails.
            System.setSecurityManager(before);
        }

        // Robolectric records the start of ErrorActivity on the activity instead of launching it.
        // The report travels in the "error" extra.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), intent.getComponent().getClassName());
        String report = intent.getStringExtra("error");
        assertTrue(report, report.startsWith("************ CAUSE OF ERROR ************"));
        assertTrue(report, report.contains("java.lang.IllegalStateException: panne du test"));
        assertTrue(report, report.contains("************ DEVICE INFORMATION ***********"));

        // Building ErrorActivity from the same intent checks that it shows the report unchanged.
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        assertEquals(report, ((TextView) error.findViewById(R.id.errorTextView)).getText().toString());
    }
}
