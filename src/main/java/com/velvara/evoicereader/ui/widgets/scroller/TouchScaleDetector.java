/*
 * Turns a stream of MotionEvents into pinch-zoom callbacks. It also supports a one-finger anchored
 * zoom that starts after a double tap or while a stylus button is held. onTouchEvent works out a
 * focal point and a span from the pointers, decides when a scale begins or ends, and reports it
 * through ScaleListener. The focus and span fields are written by onTouchEvent and read by
 * getFocusX, getFocusY and getScaleFactor, so those getters are meaningful inside the listener
 * callbacks. Every event of a gesture, from ACTION_DOWN to ACTION_UP or ACTION_CANCEL, has to be
 * passed in order.
 */
package com.velvara.evoicereader.ui.widgets.scroller;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.velvara.evoicereader.App;

public class TouchScaleDetector
{
  /**
   * onScaleBegin's return value decides whether scaling starts. When onScale returns false, the
   * previous span is not advanced, so the factor keeps growing across events.
   */
  public interface ScaleListener
  {

    boolean onScale(TouchScaleDetector detector);

    boolean onScaleBegin(TouchScaleDetector detector);

    void onScaleEnd(TouchScaleDetector detector);

  }

  private final Handler handler;
  private final Context context;
  private final ScaleListener listener;
  private final int minSpan;
  /**
   * Twice the scaled touch slop: the span must move more than this from startSpan before a scale
   * begins, and it is also the minimum span in anchored mode.
   */
  private final int spanSlop;

  private float previousSpanX;
  private float previousSpanY;
  private float currentSpanX;
  private float currentSpanY;
  private long eventTime;
  private long gestureStartTime;
  private float focusX;
  private float focusY;

  private boolean scaling;

  private float startSpan;
  private float previousSpan;
  private float currentSpan;
  private boolean reversed;
  private boolean stylusScaleEnabled;
  private boolean quickScaleEnabled;
  /**
   * 0 means no anchored mode, 1 is set by a double tap seen by gestureDetector, and 2 while the
   * stylus primary button is held; any nonzero value pins the focus to downFocusX/downFocusY.
   */
  private int anchoredScaleMode = 0;
  private GestureDetector gestureDetector;
  private float downFocusX;
  private float downFocusY;



  public TouchScaleDetector(Context context, ScaleListener listener)
  {
    this(context, listener, null);
  }

  public TouchScaleDetector(Context context, ScaleListener listener, Handler handler)
  {
    this.context = context;
    this.listener = listener;
    ViewConfiguration vc = ViewConfiguration.get(context);
    spanSlop = 2 * vc.getScaledTouchSlop();

    // Before Android Q a fixed 32 passed through App.mmToPx replaces the system minimum scaling
    // span.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      minSpan = vc.getScaledMinimumScalingSpan();
    } else {
      minSpan = (int) App.mmToPx(32, context.getResources());
    }

    this.handler = handler;

    int targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
    if (targetSdkVersion > 18)
      setQuickScaleEnabled(true);

    if (targetSdkVersion > 22)
      setStylusScaleEnabled(true);
  }

  private boolean isModeActive()
  {
    return anchoredScaleMode != 0;
  }

  public float getFocusX()
  {
    return focusX;
  }

  public float getFocusY()
  {
    return focusY;
  }

  /**
   * In anchored mode the result is half the relative span change, applied in the direction of
   * travel. With previousSpan 200 and currentSpan 240, spanDiff is 0.1, giving 1.1, or 0.9 when
   * reversed. A previousSpan at or below spanSlop gives 1. Otherwise the result is the plain
   * ratio, 240/200 = 1.2, or 1 when previousSpan is 0.
   */
  public float getScaleFactor()
  {
    boolean scaleUp;
    if (isModeActive())
    {
      scaleUp =
          (reversed && currentSpan < previousSpan) || (!reversed && currentSpan > previousSpan);
      float spanDiff = (Math.abs(1 - (currentSpan / previousSpan)) * 0.5f);

      if (previousSpan <= spanSlop)
        return 1;

      return scaleUp ? 1 + spanDiff : 1 - spanDiff;
    }
    else
    {
      return previousSpan > 0 ? currentSpan / previousSpan : 1;
    }
  }

  public boolean onTouchEvent(MotionEvent event)
  {
    eventTime = event.getEventTime();
    final int action = event.getActionMasked();

    // Forward the event to check for double tap gesture
    if (quickScaleEnabled)
    {
      gestureDetector.onTouchEvent(event);
    }

    final int pointerCount = event.getPointerCount();

    final boolean stylusButtonDown =
        (event.getButtonState() & MotionEvent.BUTTON_STYLUS_PRIMARY) != 0;
    // Releasing the stylus button ends a stylus-anchored gesture just like lifting the finger.
    final boolean anchoredScaleCancelled = anchoredScaleMode == 2 && !stylusButtonDown;
    final boolean streamComplete =
        action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ||
            anchoredScaleCancelled;

    // Gesture began or ended
    if (action == MotionEvent.ACTION_DOWN || streamComplete)
    {
      // Reset any scale in progress with the listener.
      // If it's an ACTION_DOWN we're beginning a new event stream.
      // This means the app probably didn't give us all the events. Shame on it.
      if (scaling)
      {
        listener.onScaleEnd(this);
        scaling = false;
        startSpan = 0;
        anchoredScaleMode = 0;
      }
      else if (isModeActive() && streamComplete)
      {
        // An anchored mode that never reached scaling, such as a double tap without a drag, is
        // cleared when the stream completes.
        startSpan = 0;
        anchoredScaleMode = 0;
      }

      if (streamComplete)
      {
        return true;
      }
    }

    boolean configChange = action == MotionEvent.ACTION_DOWN
        || action == MotionEvent.ACTION_POINTER_UP
        || action == MotionEvent.ACTION_POINTER_DOWN;

    // A stylus button press starts anchored mode 2 at the current position, unless a scale or
    // another anchored mode is already running.
    if (!scaling && stylusScaleEnabled && !isModeActive() && stylusButtonDown)
    {
      downFocusX = event.getX();
      downFocusY = event.getY();
      anchoredScaleMode = 2;
      startSpan = 0;
    }


    final boolean pointerUp = action == MotionEvent.ACTION_POINTER_UP;
    // On ACTION_POINTER_UP the lifting pointer is left out of the focus and span, and div drops by
    // one to match.
    final int skipIndex = pointerUp ? event.getActionIndex() : -1;

    // Determine focal point
    float sumX = 0, sumY = 0;
    final int div = pointerUp ? pointerCount - 1 : pointerCount;
    float focusX;
    float focusY;
    if (isModeActive())
    {
      // The focus stays at the anchor, and reversed records whether the pointer is above it, which
      // flips the direction in getScaleFactor.
      focusX = downFocusX;
      focusY = downFocusY;
      reversed = event.getY() < focusY;
    }
    else
    {
      for (int i = 0; i < pointerCount; i++)
      {
        if (skipIndex == i)
          continue;
        sumX += event.getX(i);
        sumY += event.getY(i);
      }
      focusY = sumY / div;
      focusX = sumX / div;
    }

    // Determine average deviation from focal point
    float devSumX = 0, devSumY = 0;
    for (int i = 0; i < pointerCount; i++)
    {
      if (skipIndex == i)
        continue;
      devSumX += Math.abs(event.getX(i) - focusX);
      devSumY += Math.abs(event.getY(i) - focusY);
    }
    // Pointers at (100,100) and (300,100) give focus (200,100), devX 200 and devY 0, so span =
    // hypot = 200. In anchored mode, one pointer 100 below the anchor gives span 200.
    float devX = devSumX / div * 2;
    float devY = devSumY / div * 2;

    // Span is the average distance between touch points through the focal point;
    // i.e. the diameter of the circle with a radius of the average deviation from
    // the focal point.
    // In the double-tap or stylus-button mode only the vertical span (spanY) is used.

    final float spanX = devX;
    final float spanY = devY;
    final float span;

    if (isModeActive())
      span = spanY;
    else
      span = (float) Math.hypot(spanX, spanY);

    final boolean wasAScalingGesture = scaling;

    // Dispatch begin/end events as needed.
    // If the configuration changes, notify the app to reset its current state by beginning
    // a fresh scale event stream.
    this.focusX = focusX;
    this.focusY = focusY;

    // A pointer change ends the running scale. Because wasAScalingGesture was captured earlier,
    // the begin check below restarts it at once from the new baseline if span reaches minSpan.
    if (!isModeActive() && scaling && configChange)
    {
      listener.onScaleEnd(this);
      scaling = false;
      startSpan = span;

    }

    if (configChange)
    {
      previousSpanX = currentSpanX = spanX;
      previousSpanY = currentSpanY = spanY;
      previousSpan = currentSpan = span;
      startSpan = span;
    }
    final int minSpan = isModeActive() ? spanSlop : this.minSpan;


    // With startSpan 200 and spanSlop 32, a span of 233 begins a scale.
    if (!scaling && span >= minSpan &&
        (wasAScalingGesture || Math.abs(span - startSpan) > spanSlop))
    {
      previousSpanX = currentSpanX = spanX;
      previousSpanY = currentSpanY = spanY;
      previousSpan = currentSpan = span;
      gestureStartTime = eventTime;
      scaling = listener.onScaleBegin(this);
    }


    if (action == MotionEvent.ACTION_MOVE)
    {
      currentSpanX = spanX;
      currentSpanY = spanY;
      // Clamped so that getScaleFactor never divides by a span below the minimum.
      currentSpan = Math.max(span, minSpan);
      boolean updatePrev = true;
      if (scaling)
      {
        updatePrev = listener.onScale(this);
      }
      if (updatePrev)
      {
        previousSpanX = currentSpanX;
        previousSpanY = currentSpanY;
        previousSpan = currentSpan;
        gestureStartTime = eventTime;
      }
    }
    return true;

  }

  /**
   * gestureDetector is created on the first enable and then kept; disabling only stops events
   * being forwarded to it.
   */
  public void setQuickScaleEnabled(boolean quickScaleEnabled)
  {
    this.quickScaleEnabled = quickScaleEnabled;
    if (!quickScaleEnabled || gestureDetector != null)
      return;

    GestureDetector.SimpleOnGestureListener gestureListener =
        new GestureDetector.SimpleOnGestureListener()
        {

          @Override
          public boolean onDoubleTap(MotionEvent motionEvent)
          {
            downFocusX = motionEvent.getX();
            downFocusY = motionEvent.getY();
            anchoredScaleMode = 1;
            return true;
          }
        };
    gestureDetector = new GestureDetector(context, gestureListener, handler);
  }

  public void setStylusScaleEnabled(boolean enabled)
  {
    stylusScaleEnabled = enabled;
  }


}
