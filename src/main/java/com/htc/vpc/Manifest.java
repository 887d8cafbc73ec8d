package com.htc.vpc;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
  /**
   * This permission name comes from the app manifest, so change it there.
   */
  public static final class permission {
    public static final String CHECK_LICENSE="com.viveport.CHECK_LICENSE";
  }
}
