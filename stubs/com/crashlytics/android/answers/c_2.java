// Stand-in for Crashlytics Answers (not served here): nothing is recorded or sent, and it never throws.
package com.crashlytics.android.answers;

import android.content.Context;

public class c_2 {
    public enum a_2 {
        INS;

        public final c_2 c = new c_2();
    }

    public void a(Context context) {
    }
}
