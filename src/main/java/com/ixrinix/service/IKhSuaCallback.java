/*
 * Declares four callbacks carrying a call-active flag, a connection status and two level values.
 */
package com.ixrinix.service;

public interface IKhSuaCallback {
  
  public void onclosesnd(boolean call_active);
  public void onconnection(boolean call_active, int status);
  public void oncreatesnd(boolean call_active);
  public void onlevel(int rx, int tx);
  
}
