// Stand-in for a Play services API key (not served here): names an API for the client builder.
package com.google.android.gms.common.api;

public class a_2 {
}
