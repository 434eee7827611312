/*
 * Appends prefixed text lines and stack traces to five fixed files under logs, and deletes those
 * files once a day. Writing and clearing share one lock. check compares the current time with the
 * time stored by init or by the last clearing; if init was never called that time is 0, so the
 * first check clears everything. Each write opens its file in append mode and closes it again.
 */
package com.pelreria.core4voip.india24.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class Logger {
  
  private static final File LOG_FILE = new File("logs/debug");
  private static final File ERR_FILE = new File("logs/error");
  private static final File THREAD_FILE = new File("logs/thread");
  private static final File REQ_FILE = new File("logs/request");
  private static final File RES_FILE = new File("logs/response");
  
  /**
   * Milliseconds since the epoch, stored by init or the last clearing; 0 until then.
   */
  private static long lastTime = 0;
  
  private static final Object SYNC = new Object();
  
  public static final int INFO = 1;
  public static final int WARN = 2;
  public static final int ERROR = 3;
  public static final int TO_THREADS = 4;
  public static final int TO_REQUEST = 5;
  public static final int TO_RESPONSE = 6;
  
  public static void init(){
    lastTime = System.currentTimeMillis();
  }
  
  public static void check(){
    synchronized(SYNC){
      // Any failure while clearing is swallowed, and lastTime is then not advanced, so the next
      // check tries again.
      try{
        long now = System.currentTimeMillis();
        // delete all log files once a day
        if ((now - lastTime) >= 86400000){
          clearLog(LOG_FILE);
          clearLog(ERR_FILE);
          clearLog(THREAD_FILE);
          clearLog(REQ_FILE);
          clearLog(RES_FILE);
          lastTime = now;
        }
      }catch(Throwable t){
      }
    }
  }
  
  private static boolean clearLog(File file){
    // A missing file counts as nothing to clear; the next write recreates it.
    if ((file == null) || !file.exists())return false;
    return file.delete();
  }
  
  public static void log(String text, int level){
    // A target of -1 matches no case, so INFO text goes to the debug file.
    log(text, level, -1);
  }
  
  /**
   * target picks a file only for INFO. WARN, ERROR and any other level value all go to the error file.
   */
  public static void log(String text, int level, int target){
    // Holding SYNC keeps lines from concurrent callers apart and keeps check from deleting a file
    // while it is being written.
    synchronized(SYNC){
      if (Const._DEBUG_ <= 0)return;
      
      String prefix;
      File file;
      if (level == INFO){
        prefix = "INFO:: ";
        switch(target){
        case TO_THREADS : file = THREAD_FILE; break;
        case TO_REQUEST : file = REQ_FILE; break;
        case TO_RESPONSE : file = RES_FILE; break;
        default : file = LOG_FILE; break;
        }
      }
      else {
        if (level == WARN){
          prefix = "WARNING:: ";
        }
        else {
          prefix = "ERROR:: ";
        }
        file = ERR_FILE;
      }
      
      if (file == null){
        System.out.println(prefix + text);
        return;
      }
      
      FileOutputStream fos = null;
      try{
        fos = new FileOutputStream(file, true);
        // getBytes uses the platform default charset; an entry looks like "WARNING:: disk
        // low\r\n".
        fos.write(prefix.getBytes());
        fos.write(text.getBytes());
        fos.write("\r\n".getBytes());
        fos.flush();
        fos.close();
      }catch(Throwable t){
        t.printStackTrace();
      }finally{
        if (fos != null){
          try{
            fos.close();
          }catch(Throwable t){}
        }
      }
    }
  }
  
  public static void logStackTrace(Throwable t){
    synchronized(SYNC){
      // Stack traces always go to the error file.
      if (Const._DEBUG_ <= 0)return;
      
      PrintStream out = null;
      try{
        out = new PrintStream(new FileOutputStream(ERR_FILE, true));
        t.printStackTrace(out);
        out.flush();
        out.close();
      }catch(Throwable t1){
        t1.printStackTrace();
      }finally{
        if (out != null){
          out.flush();
          out.close();
        }
      }
    }
  }
  
}
