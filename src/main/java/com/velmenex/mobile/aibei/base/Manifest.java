/*
 * Declares one custom permission name as a string constant.
 */
package com.velmenex.mobile.aibei.base;

public final class Manifest {  
  public static final class permission {  
    public static final String JPUSH_MESSAGE = "com.velmenex.justsingxm.permission.JPUSH_MESSAGE";  
  }  
}
