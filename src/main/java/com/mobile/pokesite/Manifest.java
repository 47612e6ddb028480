/*
 * Holds this app's custom C2D_MESSAGE permission name as a constant.
 */
package com.mobile.pokesite;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.mobile.pokesite.permission.C2D_MESSAGE";
  }
}
