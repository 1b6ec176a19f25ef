/*
 * Drives the home screen for the current lock: it shows the lock's name, unlock count, remaining
 * keys or battery level and last use time, plus the names of the locks on either side. It also
 * shows or hides an ad card as the SonicEngine reports state changes. onAttach registers the
 * fragment as the SonicEngine listener and onDetach removes it. onViewCreated loads the default
 * lock through setLock, which every label update goes through. State callbacks may arrive on any
 * thread, so ad and title changes are posted to the UI thread. The current ad is kept in a field
 * shared by the click handler, showAd and onChange.
 */
package com.velnotix.yisuobao;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.velnotix.elocsdk.ble.BleEngine;
import com.velnotix.elocsdk.data.DataManager;
import com.velnotix.elocsdk.data.Lock;
import com.velnotix.elocsdk.network.request.RequestAdGet;
import com.velnotix.elocsdk.sonic.SonicEngine;

import java.util.Date;
import java.util.Locale;

public class HomeMainFragment extends Fragment implements SonicEngine.OnStateChangeListener{

    /**
     * Created lazily by setLock the first time a BLE lock is shown, then reused for later BLE
     * locks.
     */
    private BleEngine ble;
    private ButtonView buttonView;
    private TextView cacheTimeView;
    private TextView powerView;
    private CardView adCard;
    private ImageView adImage;
    /**
     * The ad currently on screen, or null when none was picked; the click handler and onChange
     * read it to decide what to do.
     */
    RequestAdGet.ShowAd ad;
    private ToolTip toolTip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.home_main, container, false);
        buttonView = rootView.findViewById(R.id.home_main_button);
        adCard = rootView.findViewById(R.id.ad_card);
        adImage = rootView.findViewById(R.id.ad_img);
        cacheTimeView = rootView.findViewById(R.id.home_main_cache_time);
        powerView = rootView.findViewById(R.id.home_main_power);

        // A tap does nothing until showAd has set an ad.
        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ad != null) {
                    try {
                        //点击统计。
                        DataManager dm = DataManager.newInstance(adImage.getContext());
                        // The click event is recorded and uploaded before the browser is launched,
                        // so it is counted even when no browser can open the link.
                        dm.putAdEvent(ad.id, ad.lockId, "click");
                        dm.uploadAdEvent();
                        //浏览器打开URL
                        Uri uri = Uri.parse(ad.url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // Raised by startActivity when nothing can handle ACTION_VIEW for the URL.
                        Snackbar.make(rootView, R.string.no_browser, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        });

        // One listener instance serves the long presses on both the unlock count and the
        // remaining-count labels.
        toolTip = new ToolTip(getContext());
        rootView.findViewById(R.id.home_main_unlock_time).setOnLongClickListener(toolTip);
        rootView.findViewById(R.id.home_main_cache_time).setOnLongClickListener(toolTip);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        //指定一个锁
        DataManager dm = DataManager.newInstance(view.getContext());
        // Done here rather than in onCreateView because setLock writes through getView(), which
        // returns null until onCreateView has returned.
        setLock(dm.getDefaultLock());
    }

    @Override
    public void onChange(final int state) {
        // The callback can fire while the fragment is detached; without an activity the ad and
        // title updates are skipped.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //显示或隐藏广告。
                    if (state == STATUS_PLAYING) {
                        showAd();
                    } else if (state == STATUS_SUCCESS && ad == null) {
                        hideAd();
                    } else if (state == STATUS_HIDE) {
                        hideAd();
                    }
                }
            });
        }

        if (buttonView != null) {
            // The button gets every state except success while no ad is showing. It gets success
            // too once an ad has been set.
            if (state != STATUS_SUCCESS || ad != null) {
                buttonView.onChange(state);
            }
        }
    }

    /**
     * Picks a random ad, shows its image with the default drawable as placeholder, and records and
     * uploads a "show" event. The card becomes visible even when no ad is available, showing only
     * the default image. The title bar then switches to the default lock's name.
     */
    private void showAd() {
        DataManager dm = DataManager.newInstance(adImage.getContext());
        ad = dm.getRandomAd();
        if (ad != null) {
            // Uses RequestAdGet.CACHE_DURATION_MS so the image helper may reuse a cached copy of
            // the image for that long.
            UrlImageViewHelper.setUrlDrawable(adImage, ad.img, R.drawable.default_ad, RequestAdGet.CACHE_DURATION_MS);
            dm.putAdEvent(ad.id, ad.lockId, "show");
            dm.uploadAdEvent();
        } else {
            adImage.setImageResource(R.drawable.default_ad);
        }
        adCard.setVisibility(View.VISIBLE);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            TitleBar titleBar = activity.findViewById(R.id.title_bar);
            if (titleBar != null) {
                Lock lock = dm.getDefaultLock();
                if (lock != null) {
                    titleBar.setTitleFromBottom(lock.getName());
                }
            }
        }
    }

    private void hideAd() {
        // INVISIBLE rather than GONE, so the card keeps its space and the layout below does not
        // shift.
        adCard.setVisibility(View.INVISIBLE);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            TitleBar titleBar = activity.findViewById(R.id.title_bar);
            if (titleBar != null) {
                // Restores the app name as the title, the reverse of what showAd sets.
                titleBar.setTitleFromTop(activity.getString(R.string.yeelock));
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        SonicEngine engine = SonicEngine.newInstance(getContext());
        // From here on, state changes arrive in onChange even before the view exists, which is why
        // onChange checks buttonView and the activity for null.
        engine.setListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // getInstance is used rather than newInstance so that detaching never creates an engine
        // just to clear its listener.
        SonicEngine engine = SonicEngine.getInstance();
        if (engine != null) {
            engine.setListener(null);
        }
    }

    /**
     * Updates the button mode, the engine and every label for the given lock; a null lock clears
     * the labels and disables the button. It does nothing once the fragment is detached or has no
     * activity.
     */
    public void setLock(Lock lock) {
        FragmentActivity activity = getActivity();
        if (!isDetached() && activity != null) {
            buttonView.setLock(lock);

            if (lock == null) {
                buttonView.setMode(ButtonView.MODE_NONE);
            } else if (lock.isBle()) {
                buttonView.setMode(ButtonView.MODE_BLE);
                if (ble == null) {
                    // Only obtained on the first BLE lock; later BLE locks reuse the same engine.
                    ble = Tools.getBleEngineSafe(activity, true);
                }
            } else {
                buttonView.setMode(ButtonView.MODE_SONIC);
                // For sound-based locks the existing engine is pointed at the lock; if no engine
                // instance exists yet, that step is skipped.
                SonicEngine engine = SonicEngine.getInstance();
                if (engine != null) {
                    engine.setLock(lock);
                }
            }

            if (lock != null) {
                Lock.ExtraInfo info = lock.getExtraInfo();

                setLockName(lock.getName());
                // Missing extra info is shown as 0 unlocks, 0 power and no last use time rather
                // than being left blank.
                setUnlockCount(info != null ? info.getUnlockCount() : 0);
                if (lock.isBle()) {
                    setPower(lock, info != null ? info.getBatteryPower() : 0);
                } else if (lock.isGrant()) {
                    // Granted non-BLE locks always show 0 remaining; owned ones show their key
                    // count.
                    setRemainCount(0);
                } else {
                    setRemainCount(lock.getKeySize());
                }
                setLastUseTime(info != null ? info.getUnlockAt() : null);
                buttonView.setEnabled(true);

            } else {
                setLockName(getString(R.string.empty));
                setUnlockCount(0);
                setRemainCount(0);
                setLastUseTime(null);
                buttonView.setEnabled(false);
            }
            
            //左右两侧的锁。
            DataManager dataManager = DataManager.getInstance();
            if (dataManager != null) {
                // Offsets -1 and +1 give the neighbouring locks; a null neighbour leaves that
                // side's label blank.
                Lock left = dataManager.getLockOffsetCircle(-1);
                if (left != null) {
                    setText(R.id.home_main_left, left.getName());
                } else {
                    setText(R.id.home_main_left, "");
                }

                Lock right = dataManager.getLockOffsetCircle(1);
                if (right != null) {
                    setText(R.id.home_main_right, right.getName());
                } else {
                    setText(R.id.home_main_right, "");
                }
            }
        }
    }

    private void setLockName(String name) {
        setText(R.id.home_main_lock_name, name);
    }

    /**
     * Shows the time in large 30dp text and the long date on the next line in 14dp text. For
     * example, time "10:30" has length 5: the first span covers 0 to 5, the newline at index 5 is
     * skipped, and the date span starts at 6.
     */
    private void setLastUseTime(String dateStr) {
        Context context = getContext();
        // Called from setLock, which can run before or after attachment, so a missing context
        // skips the update.
        if (context == null) {
            return;
        }

        // Null or empty shows the placeholder, and so does a parse or format failure.
        if (dateStr == null || dateStr.length() == 0) {
            setText(R.id.home_main_last_use, context.getResources().getText(R.string.home_last_use_empty));
        } else {
            try {
                Date date = Tools.getDate(dateStr);
                String timeFormat = DateFormat.getTimeFormat(context).format(date);
                String dateFormat = DateFormat.getLongDateFormat(context).format(date);
                // The "\n" between the two parts is why the date span below starts at
                // timeFormat.length() + 1.
                String text = String.format(Locale.getDefault(), "%s\n%s", timeFormat, dateFormat);
                SpannableStringBuilder builder = new SpannableStringBuilder(text);
                builder.setSpan(new AbsoluteSizeSpan(30, true), 0, timeFormat.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_normal)), 0, timeFormat.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                builder.setSpan(new AbsoluteSizeSpan(14, true), timeFormat.length() + 1, timeFormat.length() + 1 + dateFormat.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                setText(R.id.home_main_last_use, builder);
            } catch (Exception e) {
                e.printStackTrace();
                setText(R.id.home_main_last_use, context.getResources().getText(R.string.home_last_use_empty));
            }
        }
    }

    private void setUnlockCount(long num) {
        setText(R.id.home_main_unlock_time, String.valueOf(num));
    }

    /**
     * Shows the remaining-count label in place of the power label. For example, 150 becomes "99+",
     * -1 becomes the no-limit text and 7 stays "7".
     */
    private void setRemainCount(long num) {
        powerView.setVisibility(View.GONE);
        cacheTimeView.setVisibility(View.VISIBLE);

        String value;
        if (num > 99) {
            value = "99+";
        } else if (num == -1) {
            value = getString(R.string.no_limit);
        } else {
            value = String.valueOf(num);
        }
        setText(R.id.home_main_cache_time, value);
    }

    /**
     * Swaps in the power label. A power of 0 or below reads as unknown, while positive values are
     * converted by lock.normalizePower before display.
     */
    private void setPower(Lock lock, int power) {
        powerView.setVisibility(View.VISIBLE);
        cacheTimeView.setVisibility(View.GONE);

        String value;
        if (power > 0) {
            value = String.valueOf(lock.normalizePower(power));
        } else {
            value = getString(R.string.power_unknown);
        }
        powerView.setText(value);
    }
    
    /**
     * Does nothing if the view is not created yet or the id is not in the layout, so callers need
     * no checks of their own.
     */
    private void setText(int id, CharSequence text) {
        View v = getView();
        if (v != null) {
            TextView textView = v.findViewById(id);
            if (textView != null) {
                textView.setText(text);
            }
        }
    }
}
