package com.valtavel.khaled.aljelel;

import android.os.Handler;
import android.os.Looper;

/** Runs a task every delayMillis on the main thread while running, as a paused time blinks.
  */

public class Blinker
  { public final Handler  handler = new Handler(Looper.getMainLooper());
    public long           delayMillis = 500L;
    /**
     * Set by whoever posts the first tick; stop() clears it, and a tick that finds it clear
     * neither runs the task nor posts the next tick.
     */
    public boolean        running;
    public final Runnable runnable;


    public Blinker(final Runnable theTask)
      { runnable = new Runnable()
          { @Override
            public void run()
              { if (running)
                  { theTask.run();
                    handler.postDelayed(this, delayMillis);
                  }
              }
          };
      }


    public void stop()
      { running = false;
        handler.removeCallbacks(runnable);
      }
  }
