// Stand-in for a Play services API key (Play services isn't on this host): names an API for the
// client builder.
package com.google.android.gms.common.api;

public class Api {
}
