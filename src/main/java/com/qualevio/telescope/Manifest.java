/*
 * Holds a single permission name string, prefixed with the app's package.
 */
package com.qualevio.telescope;

/** Permission declarations.  */
public final class Manifest {
  public static final class permission {
    public static final String TT_PANGOLIN = "com.qualevio.telescope.openadsdk.permission.TT_PANGOLIN";
  }
}
