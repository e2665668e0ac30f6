/*
 * Turns accelerometer readings into a single callback per shake. start() fetches the sensor
 * service and registers the inner listener on the default accelerometer at game rate, and stop()
 * unregisters it. Each accepted reading is compared with the previous accepted one. Readings less
 * than 70 ms after the last accepted one are dropped. The size of the change, divided by the
 * elapsed milliseconds and scaled by 10000, must reach 3000, and no callback may have fired in the
 * last 1000 ms. The callback set by setOnShakeListener may be null, and then nothing fires.
 */
package com.quavonor.common;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeListener {

    // 摇晃速度阈值：两次读数间加速度变化的速度达到此值即为一次摇晃
    private static final int SPEED_THRESHOLD = 3000;
    // 两次读数的最小间隔（毫秒）
    private static final int UPDATE_INTERVAL_TIME = 70;
    // 一次摇晃之后的静默时间（毫秒），一次摇晃只回调一次
    private static final int SHAKE_QUIET_TIME = 1000;
    private Context mContext;
    private SensorManager sensorManager;
    private OnShakeListener onShakeListener;
    /**
     * The last accepted reading on each axis, used as the baseline for the next change.
     */
    private float lastX;
    private float lastY;
    private float lastZ;
    /**
     * Milliseconds taken from the sensor timestamp; 0 means no baseline yet, either before the
     * first reading or after stop().
     */
    private long lastUpdateTime = 0;
    /**
     * Only updated when a callback actually fires, so a shake with no listener set does not start
     * the quiet period.
     */
    private long lastShakeTime = 0;

    public ShakeListener(Context c) {
        mContext = c;
    }

    public void start() {
        sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        // With no sensor service, start() does nothing and stop() skips unregistering.
        if (sensorManager == null) {
            return;
        }
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        // The next reading after a restart becomes a new baseline, so it is not compared across
        // the paused gap; lastShakeTime is kept.
        lastUpdateTime = 0;
    }

    public void setOnShakeListener(OnShakeListener listener) {
        onShakeListener = listener;
    }

    private SensorEventListener sensorListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            // Sensor timestamps are in nanoseconds, so 5,000,000,000 becomes 5000 ms.
            long currentUpdateTime = event.timestamp / 1000000;
            long timeInterval = currentUpdateTime - lastUpdateTime;
            if (lastUpdateTime != 0 && timeInterval < UPDATE_INTERVAL_TIME) {
                return;
            }
            float deltaX = event.values[0] - lastX;
            float deltaY = event.values[1] - lastY;
            float deltaZ = event.values[2] - lastZ;
            // This must be read before lastUpdateTime is overwritten just below.
            boolean first = lastUpdateTime == 0;
            lastUpdateTime = currentUpdateTime;
            lastX = event.values[0];
            lastY = event.values[1];
            lastZ = event.values[2];
            if (first) {
                return;
            }
            // timeInterval is at least 70 here, because smaller or negative gaps returned above.
            // Example: (0.5, 0.3, 9.8) then (35, 0, 9.8) 100 ms later gives a change of about
            // 34.5, and 34.5 / 100 * 10000 = 3450, which passes 3000.
            double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ)
                    / timeInterval * 10000;
            if (speed >= SPEED_THRESHOLD && currentUpdateTime - lastShakeTime >= SHAKE_QUIET_TIME
                    && onShakeListener != null) {
                lastShakeTime = currentUpdateTime;
                onShakeListener.onShake();
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public interface OnShakeListener {
        void onShake();
    }
}
