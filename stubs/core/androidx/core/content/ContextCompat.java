/*
 * Stand-in for androidx.core's ContextCompat, which no registry here serves: only the member the
 * app calls, doing the real permission check through the Context.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

import androidx.annotation.NonNull;

public class ContextCompat {
    protected ContextCompat() {}

    public static int checkSelfPermission(@NonNull Context context, @NonNull String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
