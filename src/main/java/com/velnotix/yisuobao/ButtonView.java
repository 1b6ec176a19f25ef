/*
 * Draws a round unlock button and drives either a sound-based unlock via SonicEngine or a
 * Bluetooth unlock via BleEngine, chosen by setMode. Clicks and long clicks go through onClick and
 * onLongClick, which check permissions and start playback, scans or unlocks; the engines then
 * report back through onChange or onReceive, which call setStatus. setStatus only records the
 * wanted state, and onDraw moves to it over FRAME redraws, so every visual change is animated. BLE
 * unlocks remember the lock in unlockingLock, and later callbacks use it to upload a log and read
 * the battery level. Messages go to a Snackbar anchored by findSnackView.
 */
package com.velnotix.yisuobao;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.velnotix.elocsdk.ElocSDK;
import com.velnotix.elocsdk.KVData;
import com.velnotix.elocsdk.ble.BleDevice;
import com.velnotix.elocsdk.ble.BleEngine;
import com.velnotix.elocsdk.ble.BleStatus;
import com.velnotix.elocsdk.ble.UnlockMode;
import com.velnotix.elocsdk.data.DataManager;
import com.velnotix.elocsdk.data.Key;
import com.velnotix.elocsdk.data.Lock;
import com.velnotix.elocsdk.network.HttpTask;
import com.velnotix.elocsdk.network.request.RequestGrantGetKey;
import com.velnotix.elocsdk.sonic.SonicEngine;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A custom View that is its own click, long-click, sonic-state and BLE callback, so every engine
 * event comes back to this one instance.
 */
public class ButtonView extends View implements View.OnClickListener, View.OnLongClickListener, SonicEngine.OnStateChangeListener, BleEngine.Callback {
    /**
     * The STATUS_ values are visual states for onDraw; onChange also passes the sonic engine's
     * status values straight into setStatus, so they are read as these same numbers.
     */
    public static final int STATUS_DISABLE = -1;
    public static final int STATUS_NONE = 0;
    public static final int STATUS_NETWORK = 1;
    public static final int STATUS_PREPARED = 2;
    public static final int STATUS_PLAYING = 3;
    public static final int STATUS_NO_PERMISSION = -2;

    /**
     * MODE_NONE is the initial mode, and in it onClick and onLongClick do nothing.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_SONIC = 1;
    public static final int MODE_BLE = 2;

    /**
     * Number of redraws a state change takes: statusPercent counts up to FRAME on the old state,
     * then back down to 0 on the new one.
     */
    private static final int FRAME = 10;

    private int centerX, centerY;
    private int touchX, touchY;
    private int normalColor, playColor, pressColor, disableColor;
    /**
     * normalRadius (68dp) is the button disc, outerRadius (24dp) is how far ripples and the
     * rotating dot reach beyond it, and exRadius (4dp) is how much the disc grows in
     * STATUS_PREPARED.
     */
    private int normalRadius, outerRadius, exRadius;
    private Paint mCirclePaint, mLogoPaint, mRipplePaint;
    private Bitmap logo;

    /**
     * status is what onDraw is drawing now; nextStatus is the target set by setStatus, and status
     * only takes its value once statusPercent reaches FRAME.
     */
    private int status = STATUS_NONE;
    private int nextStatus = STATUS_NONE;
    /**
     * statusPercent is the progress of the current transition (0..FRAME); animatePercent is the
     * phase of the looping dot or ripple animation and resets to 0 on each state switch.
     */
    private int statusPercent = 0;
    private int animatePercent = 0;
    /**
     * Bounds of the logo bitmap, recomputed in onSizeChanged.
     */
    private Rect rect = new Rect();
    private SonicEngine sonicEngine;

    /**
     * unlockingLock is the lock of the BLE operation in flight and is read by the UNLOCK_START,
     * OP_COMPLETE and BATTERY_POWER callbacks; lock is the one set by setLock for ble_mode 0.
     */
    private Lock unlockingLock;
    private Lock lock;

    private Permission permissionSonic = new Permission(R.drawable.permission_record_audio, R.string.permission_record_audio_text, Manifest.permission.RECORD_AUDIO);
    /**
     * On API 31 and newer the scan asks for BLUETOOTH_SCAN and BLUETOOTH_CONNECT; older versions
     * ask for the coarse and fine location permissions instead.
     */
    private Permission permissionBle = (Build.VERSION.SDK_INT >= 31)
            ? new Permission(R.drawable.permission_ble, R.string.permission_ble_text, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            : new Permission(R.drawable.permission_ble, R.string.permission_ble_text, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
    /**
     * A single indefinite timeout hint, built once by showHint and reused afterwards.
     */
    private Snackbar hint = null;
    /**
     * Set when the sonic engine reports STATUS_SUCCESS; while it is set, a click hides the sonic
     * result instead of playing again.
     */
    private boolean success = false;
    private boolean firstSonic = true;
    private boolean firstBle = true;
    /**
     * When false, SCAN_FIND_DEVICE events no longer switch to STATUS_NETWORK or show the
     * connecting toast; it is cleared before the battery read that follows an unlock and after an
     * alarm toggle.
     */
    private boolean showBleInfo = true;

    private boolean alarm = false;
    private int mode = MODE_NONE;

    /**
     * Code-only constructor: init gets no attributes and falls back to the built-in colors.
     */
    public ButtonView(Context context) {
        super(context);
        init(context, null);
    }

    public ButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The styled attributes are read inside init and recycled right after, so init must not
        // keep the TypedArray.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ButtonView);
        init(context, array);
        array.recycle();
    }

    public ButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ButtonView);
        init(context, array);
        array.recycle();
    }

    public ButtonView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ButtonView);
        init(context, array);
        array.recycle();
    }

    /**
     * Sets up the paints, colors, sizes and logo, and registers this view as its own click and
     * long-click listener.
     */
    private void init(Context context, TypedArray array) {
        mCirclePaint = new Paint();
        mCirclePaint.setAntiAlias(true);

        mLogoPaint = new Paint();

        mRipplePaint = new Paint();
        mRipplePaint.setAntiAlias(true);
        // Ripples are drawn as outlines, so the disc beneath them stays visible.
        mRipplePaint.setStyle(Paint.Style.STROKE);

        if(array != null) {
            // The fallbacks equal the values used when no attributes are given.
            disableColor = array.getColor(R.styleable.ButtonView_bvDisableColor, 0xffbdbdbd);
            normalColor = array.getColor(R.styleable.ButtonView_bvNormalColor, 0xff00aaec);
            pressColor = array.getColor(R.styleable.ButtonView_bvPressColor, 0xff1983d1);
            playColor = array.getColor(R.styleable.ButtonView_bvPlayColor, 0xff126199);
        } else {
            disableColor = 0xffbdbdbd;
            normalColor = 0xff00aaec;
            pressColor = 0xff1983d1;
            playColor = 0xff126199;
        }
        // The press color is always derived from normalColor, blended 12 of 100 steps toward
        // opaque black; for 0xff00aaec the channels come out as 255, 0, 170*88/100=149 and
        // 236*88/100=207, giving 0xff0095cf.
        pressColor = diffColor(normalColor, 0xff000000, 12, 100);
        mRipplePaint.setColor(normalColor);
        normalRadius = Tools.dp2px(68, context);
        outerRadius = Tools.dp2px(24, context);
        exRadius = Tools.dp2px(4, context);

        // The logo is decoded once and scaled into rect on each draw.
        logo = BitmapFactory.decodeResource(getResources(), R.drawable.home_button_icon);

        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // In the layout editor no engine is created, so sonicEngine stays null there.
        if(!isInEditMode()) {
            sonicEngine = SonicEngine.newInstance(getContext());
            // If a sonic playback is already running when the view attaches, the button takes on
            // the playing look.
            if(sonicEngine.isPlaying()) {
                setStatus(STATUS_PLAYING);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Resets the state at once with no transition, so a view that is attached again starts
        // idle and not in success.
        nextStatus = STATUS_NONE;
        status = STATUS_NONE;
        statusPercent = 0;
        success = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Transition step: while nextStatus differs, statusPercent rises by one per frame and the
        // state switches on reaching FRAME; afterwards it falls back by one per frame. For
        // example, NONE to PLAYING draws NONE at 1..10, then PLAYING at 9..0.
        boolean invalidate = false;
        if(nextStatus != status) {
            statusPercent++;
            if(statusPercent >= FRAME) {
                status = nextStatus;
                animatePercent = 0;
            }
            invalidate = true;
        } else {
            if(statusPercent > 0) {
                statusPercent--;
                // The redraw loop stops once the countdown reaches 0, unless the state below keeps
                // animating.
                if(statusPercent != 0) invalidate = true;
            }
        }

        switch (status) {
            case STATUS_NONE:
                if(isPressed()) {
                    mCirclePaint.setColor(pressColor);
                } else {
                    mCirclePaint.setColor(normalColor);
                }
                canvas.drawCircle(centerX, centerY, normalRadius, mCirclePaint);
                canvas.drawBitmap(logo, null, rect, mLogoPaint);
                break;
            // Disabled look: settled is plain gray; while entering, the color blends from normal
            // to gray as statusPercent falls (at 9 it is 90% normal); while leaving, a
            // normal-colored disc grows from the center over the gray one.
            case STATUS_DISABLE:
                if(statusPercent == 0) {
                    mCirclePaint.setColor(disableColor);
                    canvas.drawCircle(centerX, centerY, normalRadius, mCirclePaint);
                } else if(nextStatus == status) {
                    mCirclePaint.setColor(diffColor(disableColor, normalColor, statusPercent, FRAME));
                    canvas.drawCircle(centerX, centerY, normalRadius, mCirclePaint);
                } else {
                    mCirclePaint.setColor(disableColor);
                    canvas.drawCircle(centerX, centerY, normalRadius, mCirclePaint);
                    mCirclePaint.setColor(normalColor);
                    // Growing disc radius: at statusPercent 5 it is half of normalRadius.
                    canvas.drawCircle(centerX, centerY, normalRadius * statusPercent / FRAME, mCirclePaint);
                }
                canvas.drawBitmap(logo, null, rect, mLogoPaint);
                break;
            case STATUS_NETWORK:
                if(isPressed()) {
                    mCirclePaint.setColor(normalColor);
                } else {
                    mCirclePaint.setColor(playColor);
                }
                canvas.drawCircle(centerX, centerY, normalRadius, mCirclePaint);
                canvas.drawBitmap(logo, null, rect, mLogoPaint);

                // animatePercent runs 0..99, and at 3.6 degrees per step the dot makes one full
                // turn every 100 frames.
                animatePercent = (animatePercent + 1) % 100;
                // While the state is being left, the dot's orbit shrinks with the remaining
                // fraction, (FRAME - statusPercent) / FRAME of outerRadius, and reaches the disc
                // edge at FRAME.
                int outer = (statusPercent == 0) ? outerRadius : (outerRadius * (FRAME - statusPercent) / FRAME);
                canvas.save();
                canvas.rotate(animatePercent * 3.6f, centerX, centerY);
                // The dot has a 10px radius and its center sits 10px inside the orbit, so its
                // outer edge touches normalRadius + outer.
                canvas.drawCircle(centerX + normalRadius + outer - 10, centerY, 10, mCirclePaint);
                canvas.restore();
                // the rotating dot keeps animating
                invalidate = true;
                break;
            case STATUS_PREPARED:
                if(isPressed()) {
                    mCirclePaint.setColor(pressColor);
                } else {
                    mCirclePaint.setColor(normalColor);
                }
                // Prepared disc is normalRadius + exRadius when settled; during a transition the
                // extra ring is scaled by (FRAME - statusPercent) / FRAME, so it grows in as the
                // countdown falls and shrinks out as the count rises.
                int upper = (statusPercent == 0) ? (normalRadius + exRadius) : (normalRadius + exRadius * (FRAME - statusPercent) / FRAME);
                canvas.drawCircle(centerX, centerY, upper, mCirclePaint);
                canvas.drawBitmap(logo, null, rect, mLogoPaint);
                break;
            case STATUS_PLAYING:
                if(isPressed()) {
                    mCirclePaint.setColor(normalColor);
                } else {
                    mCirclePaint.setColor(playColor);
                }

                // First ripple phase runs 0..50; alpha drops from 255 to 5 and the radius grows
                // from normalRadius toward normalRadius + outerRadius.
                animatePercent = (animatePercent + 1) % 51;
                mRipplePaint.setAlpha(255 - animatePercent * 5);
                canvas.drawCircle(centerX, centerY, normalRadius + animatePercent * outerRadius / 51, mRipplePaint);

                // Second ripple is 15 steps ahead of the first, so two rings are always visible at
                // different sizes.
                animatePercent = (animatePercent + 15) % 51;
                mRipplePaint.setAlpha(255 - animatePercent * 5);
                canvas.drawCircle(centerX, centerY, normalRadius + animatePercent * outerRadius / 51, mRipplePaint);

                // Adding 36 makes a total of 51 after the earlier +15, so animatePercent ends
                // where the first ripple was, and each frame moves it forward by exactly 1.
                animatePercent = (animatePercent + 36) % 51;
                canvas.drawCircle(centerX, centerY, normalRadius, mCirclePaint);
                canvas.drawBitmap(logo, null, rect, mLogoPaint);
                // the ripples keep animating
                invalidate = true;
                break;
        }
        // postInvalidate asks for another frame, which is how both the transition and the looping
        // animations advance.
        if(invalidate) postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The logo rect is 30x32dp around the center; the left and top edges use (size + 1) / 2,
        // so an odd pixel size keeps its full width, e.g. 45px gives c-23 to c+22.
        centerX = w / 2;
        centerY = h / 2;
        int lw = Tools.dp2px(30, getContext());
        int lh = Tools.dp2px(32, getContext());
        rect.set(centerX - (lw + 1) / 2, centerY - (lh + 1) / 2, centerX + lw / 2, centerY + lh / 2);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Skipping a repeated value avoids restarting the disabled or idle transition.
        if(isEnabled() == enabled) return;
        super.setEnabled(enabled);
        if(!enabled) {
            setStatus(STATUS_DISABLE);
        } else {
            setStatus(STATUS_NONE);
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Redraws so the press color shows at once.
        postInvalidate();
    }

    /**
     * Only sets the target state; onDraw reaches it after FRAME frames. Going back to STATUS_NONE
     * also clears success.
     */
    public void setStatus(int status) {
        nextStatus = status;
        if(status == STATUS_NONE) {
            success = false;
        }
        postInvalidate();
    }

    /**
     * Blends two ARGB colors channel by channel, as (color1 * (total - pos) + color2 * pos) /
     * total, with integer truncation; pos 0 gives color1 and pos == total gives color2.
     */
    private int diffColor(int color1, int color2, int pos, int total) {
        int rest = total - pos;
        int a = ((color1 >> 24) & 0xff) * rest + ((color2 >> 24) & 0xff) * pos;
        int r = ((color1 >> 16) & 0xff) * rest + ((color2 >> 16) & 0xff) * pos;
        int g = ((color1 >> 8) & 0xff) * rest + ((color2 >> 8) & 0xff) * pos;
        int b = ((color1) & 0xff) * rest + ((color2) & 0xff) * pos;
        return ((a / total) << 24) | ((r / total) << 16) | ((g / total) << 8) | ((b / total));
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case MODE_SONIC: {
                // After a sonic success, a click only hides the result.
                if(success) {
                    sonicEngine.setStatus(STATUS_HIDE);
                } else if(!permissionSonic.checkPermission((Activity) getContext())) {
                    if(firstSonic) {
                        firstSonic = false;
                    }
                } else {
                    // Taps toggle the sonic engine: idle or prepared starts playback, network
                    // stops it, and playing stops and hides; any other state such as disabled is
                    // sent back to idle.
                    switch (status) {
                        case STATUS_NONE:
                            sonicEngine.play();
                            break;
                        case STATUS_NETWORK:
                            sonicEngine.stop();
                            break;
                        case STATUS_PREPARED:
                            sonicEngine.play();
                            break;
                        case STATUS_PLAYING:
                            sonicEngine.stop();
                            sonicEngine.setStatus(STATUS_HIDE);
                            break;
                        default:
                            setStatus(STATUS_NONE);
                    }
                }
            } break;
            case MODE_BLE: {
                switch (status) {
                    case STATUS_NONE:
                        // BLE starts only when the permission check passes and an engine is
                        // available; a null engine ends the click.
                        if(permissionBle.checkPermission((Activity) getContext())) {
                            BleEngine ble = Tools.getBleEngineSafe((Activity) getContext(), false);
                            if(ble == null) {
                                return;
                            }
                            // The ble_mode setting (default 0) picks the flow: 0 uses the lock set
                            // by setLock, 1 unlocks the nearest known lock, and 2 offers a list;
                            // any other value does nothing.
                            switch (KVData.getInt("ble_mode", 0)) {
                                case 0:
                                    // unlock the lock set on this view
                                    unlock(ble, lock);
                                    break;
                                case 1: {
                                    // scan and unlock the known lock with the strongest signal
                                    Lock[] locks = DataManager.getInstance().getLocks();
                                    // Locks are keyed by serial number, so a scanned device is
                                    // matched to a known lock; with duplicate serials the later
                                    // lock wins.
                                    final HashMap<String, Lock> lockMap = new HashMap<>();
                                    for(Lock lock : locks) {
                                        lockMap.put(lock.getSn(), lock);
                                    }
                                    ble.scanDevices(new BleEngine.Callback() {
                                        Lock lock = null;
                                        BleDevice device = null;
                                        @Override
                                        public void onReceive(int status, Object data) {
                                            if (status == BleStatus.SCAN_FIND_DEVICE) {
                                                if(data instanceof BleDevice) {
                                                    BleDevice bleDevice = (BleDevice) data;
                                                    Lock lock = lockMap.get(bleDevice.getSn());
                                                    // Keeps only the known device with the highest RSSI
                                                    // seen so far; the lock field here is the scan
                                                    // callback's own, separate from the view's lock
                                                    // field.
                                                    if(lock != null && (device == null || device.getRssi() < bleDevice.getRssi())) {
                                                        device = bleDevice;
                                                        this.lock = lock;
                                                    }
                                                }
                                            } else if(status == BleStatus.SCAN_STOP) {
                                                // After the scan ends, either no known lock was
                                                // heard and a message shows, or the strongest one is
                                                // unlocked.
                                                if(lock == null) {
                                                    if(getContext() != null) {
                                                        Snackbar.make(findSnackView(), R.string.no_ble_lock, Snackbar.LENGTH_LONG).show();
                                                    }
                                                } else {
                                                    unlock(ble, lock);
                                                }
                                            }
                                        }
                                    });
                                } break;
                                case 2: {
                                    // scan and let the user pick one of the known locks found
                                    Lock[] locks = DataManager.newInstance(getContext()).getLocks();
                                    final HashMap<String, Lock> lockMap = new HashMap<>();
                                    for(Lock lock : locks) {
                                        lockMap.put(lock.getSn(), lock);
                                    }
                                    ble.scanDevices(new BleEngine.Callback() {
                                        ArrayList<BleDevice> list = new ArrayList<>();
                                        @Override
                                        public void onReceive(int status, Object data) {
                                            if (status == BleStatus.SCAN_FIND_DEVICE) {
                                                if(data instanceof BleDevice) {
                                                    BleDevice bleDevice = (BleDevice) data;
                                                    Lock lock = lockMap.get(bleDevice.getSn());
                                                    // Collects each known device once, judged by
                                                    // list.contains, so repeated advertisements do not
                                                    // add duplicates.
                                                    if(lock != null && !list.contains(bleDevice)) {
                                                        list.add(bleDevice);
                                                    }
                                                }
                                            } else if(status == BleStatus.SCAN_STOP) {
                                                final Context context = getContext();
                                                if(context != null) {
                                                    if(list.isEmpty()) {
                                                        Snackbar.make(findSnackView(), R.string.no_ble_lock, Snackbar.LENGTH_LONG).show();
                                                    } else {
                                                        // The menu is posted to the view's message queue, so
                                                        // it is created from the UI thread even when the
                                                        // scan callback comes from another thread.
                                                        post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                LockOptionMenu menu = new LockOptionMenu(context, list, lockMap, new LockOptionMenu.Callback() {
                                                                    @Override
                                                                    public void onSelect(BleDevice device) {
                                                                        // The lock is looked up again by the chosen device's
                                                                        // serial, and a device with no match is ignored.
                                                                        Lock lock = lockMap.get(device.getSn());
                                                                        if(lock == null) return;
                                                                        unlock(ble, lock);
                                                                    }
                                                                });
                                                                menu.show();
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        }
                                    });
                                } break;
                            }
                        }
                        break;
                    case STATUS_NETWORK:
                        // Tapping during a scan stops it; a failure to stop resets the button to
                        // idle, with a Bluetooth-not-enabled message for IllegalStateException or
                        // the exception's own message otherwise.
                        BleEngine ble = Tools.getBleEngineSafe((Activity) getContext(), false);
                        if(ble != null) {
                            try {
                                ble.stopScan();
                            } catch (IllegalStateException e) {
                                Snackbar.make(findSnackView(), R.string.ble_not_enabled, Snackbar.LENGTH_LONG).show();
                                setStatus(STATUS_NONE);
                            } catch (Exception e) {
                                Snackbar.make(findSnackView(), e.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
                                setStatus(STATUS_NONE);
                            }
                        } else {
                            setStatus(STATUS_NONE);
                        }
                        break;
                }
            } break;
        }
    }

    /**
     * Shared locks fetch their BLE key from the server first with RequestGrantGetKey; other locks
     * use the key stored on the lock.
     */
    private void unlock(BleEngine ble, Lock lock) {
        if(lock.isBle() && lock.isGrant()) {
            HttpTask task = new HttpTask(new RequestGrantGetKey(lock.getGrantId()), (requestId, status, data) -> {
                // On HTTP 200 the key is the "data" string of the JSON reply; a JSON error or any
                // other status resets to idle and shows the error.
                if(status == 200) {
                    if(data instanceof JSONObject) {
                        try {
                            String keyBle = ((JSONObject) data).getString("data");
                            performUnlock(ble, lock, keyBle);
                        } catch (JSONException e) {
                            setStatus(STATUS_NONE);
                            Snackbar.make(findSnackView(), e.toString(), Snackbar.LENGTH_LONG).show();
                        }
                    }
                } else {
                    setStatus(STATUS_NONE);
                    Snackbar.make(findSnackView(), Tools.getErrorText(getContext(), status), Snackbar.LENGTH_LONG).show();
                }
            });
            // The request runs asynchronously, so performUnlock happens later, from the response
            // callback.
            task.startParallel();
        } else {
            performUnlock(ble, lock, lock.getBleKey());
        }
    }

    private void performUnlock(BleEngine ble, Lock lock, String keyBle) {
        // unlockingLock must be set before the BLE call, because the callbacks from this operation
        // read it.
        unlockingLock = lock;
        showBleInfo = true;
        try {
            Lock.ExtraInfo info = lock.getExtraInfo();
            // Unlock mode: lock type "Ulock" uses MODE_UNLOCK, unlockMode 0 uses MODE_AUTO, and
            // anything else uses MODE_TOGGLE, which also passes LOCK_START to completeAt alongside
            // UNLOCK_START.
            if(info != null && info.getLockType().equals("Ulock")) {
                ble.unlock(lock.getSn(), keyBle, UnlockMode.MODE_UNLOCK, BleEngine.Companion.completeAt(this, BleStatus.UNLOCK_START));
            } else if(lock.getUnlockMode() == 0) {
                ble.unlock(lock.getSn(), keyBle, UnlockMode.MODE_AUTO, BleEngine.Companion.completeAt(this, BleStatus.UNLOCK_START));
            } else {
                ble.unlock(lock.getSn(), keyBle, UnlockMode.MODE_TOGGLE, BleEngine.Companion.completeAt(this, BleStatus.LOCK_START, BleStatus.UNLOCK_START));
            }
        } catch (IllegalStateException e) {
            Snackbar.make(findSnackView(), R.string.ble_not_enabled, Snackbar.LENGTH_LONG).show();
            ElocSDK.INSTANCE.enableBle(getContext());
        } catch (Exception e) {
            Snackbar.make(findSnackView(), e.getLocalizedMessage(), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a dialog whose settings button opens this app's details page when inApp is true, or
     * the system location settings when it is false.
     */
    public void requestLocationPermission(final boolean inApp) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.permission_ble);
        builder.setMessage(R.string.permission_ble_text);
        builder.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(inApp) {
                    Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    myAppSettings.setData(Uri.fromParts("package", getContext().getPackageName(), null));
                    getContext().startActivity(myAppSettings);
                } else {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    getContext().startActivity(intent);
                }
            }
        });
        builder.setNegativeButton(R.string.ok, null);
        builder.show();
    }

    /**
     * True when either the network or the GPS provider is on; a missing LocationManager, or an
     * exception from either check, counts as off for that case.
     */
    public static boolean isLocationEnable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return false;
        boolean networkProvider = false;
        boolean gpsProvider = false;
        try {
            networkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Throwable e) {

        }
        try {
            gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Throwable e) {

        }
        return networkProvider || gpsProvider;
    }

    /**
     * Always returns true, so the long press is consumed and no click follows it.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (mode) {
            case MODE_SONIC:
                // A sonic long press calls load, but only after the permission check passes.
                if(permissionSonic.checkPermission((Activity) getContext())) {
                    sonicEngine.load();
                }
                break;
            case MODE_BLE: {
                // A BLE long press acts on the default lock: a "Ulock" lock toggles its alarm
                // using the stored key, and any other lock switches its unlock mode, with a
                // message naming the new mode.
                Lock lock = DataManager.newInstance(getContext()).getDefaultLock();
                if(lock != null) {
                    Lock.ExtraInfo info = lock.getExtraInfo();
                    if (info != null && info.getLockType().equals("Ulock")) {
                        // Set so the scan during the alarm toggle shows the connecting state; the
                        // ALARM callback clears it again.
                        showBleInfo = true;
                        BleEngine ble = Tools.getBleEngineSafe((Activity) getContext(), false);
                        if (ble == null) {
                            return true;
                        }
                        ble.toggleAlarm(lock.getSn(), lock.getBleKey(), this);
                    } else {
                        lock.toggleMode();
                        Snackbar.make(findSnackView(), getContext().getString(lock.getUnlockMode() == 0 ? R.string.ble_unlock_normal : R.string.ble_unlock_toggle), Snackbar.LENGTH_SHORT).show();
                    }
                }
            } break;
        }
        return true;
    }

    /**
     * Sonic engine state listener: success and hide only move the success flag, a timeout shows
     * the hint, and a key error shows the engine's detail and goes idle.
     */
    @Override
    public void onChange(int status) {
        switch (status) {
            case STATUS_SUCCESS:
                success = true;
                break;
            case STATUS_HIDE:
                success = false;
                break;
            case STATUS_WARNING_TIMEOUT:
                showHint();
                break;
            case STATUS_ERROR_KEY:
                Snackbar.make(findSnackView(), Tools.getErrorText(getContext(), sonicEngine.getDetail()), Snackbar.LENGTH_LONG).show();
                setStatus(STATUS_NONE);
                break;
            // Every other state dismisses the hint and is taken over directly as this view's
            // visual status.
            default:
                hindHint();
                setStatus(status);
                break;
        }
    }

    /**
     * Snackbars anchor to the view with id tab in this window when one exists, and otherwise to
     * this button.
     */
    public View findSnackView() {
        View view = null;
        try {
            view = getRootView().findViewById(R.id.tab);
        } catch (Exception e) {

        }
        if(view == null) view = this;
        return view;
    }

    /**
     * Built only once; later calls show the same hint again if it was dismissed. Its action calls
     * sonicEngine.setMode(1).
     */
    public void showHint() {
        if(hint == null) {
            hint = Snackbar.make(findSnackView(), R.string.unlock_timeout_hint, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.switch_to, new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            sonicEngine.setMode(1);
                        }
                    });
            hint.show();
        } else if(!hint.isShown()) {
            hint.show();
        }
    }

    public void hindHint() {
        if(hint != null && hint.isShown()) {
            hint.dismiss();
        }
    }

    /**
     * The mode decides what clicks and long clicks do; it is not redrawn and has no effect on
     * onDraw.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setLock(Lock lock) {
        this.lock = lock;
    }

    /**
     * BLE events are posted to the view's queue, so all the UI and status changes below run on the
     * UI thread whatever thread the engine calls from.
     */
    @Override
    public void onReceive(final int status, final Object data) {
        post(new Runnable() {
            @Override
            public void run() {
                switch (status) {
                    case BleStatus.CONNECT:
                        // A nonzero CONNECT value is a failure code; it is shown in the message
                        // and the button goes idle.
                        if((Integer) data != 0) {
                            setStatus(STATUS_NONE);
                            Snackbar.make(findSnackView(), getContext().getString(R.string.ble_connect_fail, (Integer) data), Snackbar.LENGTH_LONG).show();
                        }
                        break;
                    case BleStatus.SCAN_FAILED:
                        setStatus(STATUS_NONE);
                        Snackbar.make(findSnackView(), getContext().getString(R.string.ble_scan_fail), Snackbar.LENGTH_LONG).show();
                        break;
                    case BleStatus.OP_COMPLETE:
                        setStatus(STATUS_NONE);
                        // Vibrates for 100ms unless the vibrate setting (default 1) is 0 or less.
                        if(KVData.getInt("vibrate", 1) > 0) {
                            Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                            if(vibrator != null) {
                                vibrator.vibrate(100);
                            }
                        }

                        BleEngine bleEngine = Tools.getBleEngineSafe((Activity) getContext(), false);
                        if(bleEngine == null) {
                            return;
                        }
                        // Cleared before the battery read, so its own connection events do not
                        // flip the button back to the network state or show the connecting toast.
                        showBleInfo = false;
                        bleEngine.getBatteryPower(unlockingLock.getSn(), unlockingLock.getBleKey(), ButtonView.this);
                        break;
                    case BleStatus.SCAN_FIND_DEVICE:
                        if(showBleInfo) {
                            setStatus(STATUS_NETWORK);
                            Toast.makeText(getContext(), getContext().getString(R.string.ble_connect), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case BleStatus.ALARM:
                        setStatus(STATUS_NONE);
                        showBleInfo = false;
                        Snackbar.make(findSnackView(), (Boolean) data ? getContext().getString(R.string.lock_alarm_on) : getContext().getString(R.string.lock_alarm_off), Snackbar.LENGTH_LONG).show();
                        break;
                    case BleStatus.UNLOCK_START:
                        Snackbar.make(findSnackView(), getContext().getString(R.string.ble_unlock), Snackbar.LENGTH_LONG).show();
                        // Each unlock start uploads a log for unlockingLock using its stored BLE
                        // key.
                        Key key = new Key(unlockingLock, unlockingLock.getBleKey());
                        key.uploadLog();
                        break;
                    case BleStatus.LOCK_START:
                        Snackbar.make(findSnackView(), getContext().getString(R.string.ble_lock), Snackbar.LENGTH_LONG).show();
                        break;
                    case BleStatus.SCAN_STOP:
                        // A false SCAN_STOP value means the scan ended with nothing found; with
                        // both location providers off the user is sent to location settings
                        // instead of being told that no lock was found.
                        if (!(Boolean)data) {
                            setStatus(STATUS_NONE);
                            if(isLocationEnable(getContext())) {
                                Snackbar.make(findSnackView(), getContext().getString(R.string.no_ble_lock), Snackbar.LENGTH_LONG).show();
                            } else {
                                requestLocationPermission(false);
                            }
                        }
                        break;
                    case BleStatus.SCAN_START:
                        setStatus(STATUS_NETWORK);
                        Snackbar.make(findSnackView(), getContext().getString(R.string.ble_scan), Snackbar.LENGTH_SHORT).show();
                        break;
                    case BleStatus.INVALID_OPCODE:
                        Snackbar.make(findSnackView(), getContext().getString(R.string.ble_opcode_error), Snackbar.LENGTH_LONG).show();
                        break;
                    case BleStatus.BATTERY_POWER:
                        // A null battery value counts as 0; the raw value is stored on the lock
                        // and the normalized value is shown.
                        int percent = (data != null) ? ((int) data) : 0;
                        unlockingLock.setBatteryPower(percent);
                        int normalized = unlockingLock.normalizePower(percent);
                        Snackbar.make(findSnackView(), getContext().getString(R.string.ble_power, normalized), Snackbar.LENGTH_LONG).show();
                        break;
                }
            }
        });
    }
}
