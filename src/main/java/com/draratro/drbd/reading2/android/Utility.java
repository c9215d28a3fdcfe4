package com.draratro.drbd.reading2.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.draratro.drbd.reading2.android.utils.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Utility
{

  /**
   * Whether the application is built as debuggable
   */
    public static boolean isDebuggable(Context context)
    {
        // True only when the FLAG_DEBUGGABLE bit is set in the application flags.
        boolean debuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        return debuggable;
    }

    /**
     * Logs the exception and its stack trace as an error
     */
    public static void logStack(String tag, Exception e)
    {
        // A null exception gives an empty prefix followed by the current thread's stack.
        String error = (e == null ? "" : e.toString()) + " \n" + stack2string(e);
        Logger.e(tag, error);
    }

  /**
   * return the stack trace as text
   * @param e exception to use for stack info, null is the current stack
   * @return the stack trace text
   */
  public static String stack2string(Exception e)
  {
    // Returned unchanged if building the trace throws.
    String res = "bad stack2string";
    try
    {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      if (e == null)
      {//use current stack
        StringBuilder sb = new StringBuilder(256);
        // The current stack includes the frames of getStackTrace and of this method itself.
        for (StackTraceElement elt :  Thread.currentThread().getStackTrace())
          sb.append("   in ").append(elt.getMethodName()).append(" at ").append(elt.getFileName()).append(":").append(elt.getLineNumber()).append("\n");
        res = "------\n" + sb.toString() + "------\n";
      }
      else
      {//dump given stack
        e.printStackTrace(pw);
        res = "------\n" + sw.toString() + "------\n";
      }

    }
    catch (Exception ex)
    {// keep the fallback text
    }
    return res;
  }
}
