/*
 * Puts a draggable launcher icon over other apps for as long as the service lives. onCreate builds
 * the view, places it at the coordinates read from PreferenceUtil and adds it to the
 * WindowManager. The touch listener moves the shared layout params while a finger drags. On
 * release it stores the new place, or opens MainActivity when the icon did not move. onDestroy
 * removes the same view, so the overlay disappears when the service stops.
 */
package com.mobile.pokesite;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.mobile.pokesite.util.PreferenceUtil;

/**
 * Shows the app icon as a floating overlay at its stored place. Dragging moves it and stores the
 * new place; a tap opens MainActivity.
 */
public class FloatingWindowService extends Service {
    private WindowManager windowManager;
    private ImageView floatingView;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so no binder is offered.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        floatingView = new ImageView(this);
        floatingView.setImageResource(R.mipmap.ic_launcher);

        // TYPE_PHONE lets the window sit above other apps, and FLAG_NOT_FOCUSABLE keeps key input
        // going to whatever is underneath.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With top-left gravity, x and y are pixel offsets from the screen's top-left corner,
        // which is what the stored values hold.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = PreferenceUtil.getFloatingX(this);
        params.y = PreferenceUtil.getFloatingY(this);

        floatingView.setOnTouchListener(new View.OnTouchListener() {
            // The window's place and the finger's raw screen position, both taken at ACTION_DOWN;
            // every move is measured from them.
            private int startX, startY;
            private float touchX, touchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = params.x;
                        startY = params.y;
                        touchX = event.getRawX();
                        touchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Raw coordinates are used because the view moves under the finger. For
                        // example, a press at raw (100, 200) on a window at (10, 20), dragged to
                        // (130, 190), puts the window at (40, 10).
                        params.x = startX + (int) (event.getRawX() - touchX);
                        params.y = startY + (int) (event.getRawY() - touchY);
                        windowManager.updateViewLayout(floatingView, params);
                        return true;
                    case MotionEvent.ACTION_UP:
                        // An unchanged place counts as a tap, even after moves that came back
                        // exactly to the start. NEW_TASK is required to start an activity from a
                        // service context.
                        if (params.x == startX && params.y == startY) {
                            Intent intent = new Intent(FloatingWindowService.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        } else {
                            PreferenceUtil.putFloatingX(FloatingWindowService.this, params.x);
                            PreferenceUtil.putFloatingY(FloatingWindowService.this, params.y);
                        }
                        return true;
                }
                // Other actions, such as ACTION_CANCEL, are not consumed.
                return false;
            }
        });
        windowManager.addView(floatingView, params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the view added in onCreate; without this the overlay would stay on screen after
        // the service ends.
        windowManager.removeView(floatingView);
    }
}
