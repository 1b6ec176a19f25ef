/*
 * Runs the signed-in home screen: a four-page ViewPager with a tab strip, plus the DataManager and
 * SonicEngine that the pages reach through this activity. onCreate sets up the tabs and pager,
 * registers for lock and grant change events, shows the intro pager once, installs a global HTTP
 * callback that sends the user to login on a 401, and asks the SDK to run onlineInit when it goes
 * online. Change events are posted to the UI thread and forwarded to whichever page fragments
 * exist so far. One onClick and one onLongClick handle the title bar, the tabs, and views inside
 * the page fragments, such as lock and grant item menus.
 */
package com.velnotix.yisuobao;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velnotix.elocsdk.ElocSDK;
import com.velnotix.elocsdk.KVData;
import com.velnotix.elocsdk.data.DataManager;
import com.velnotix.elocsdk.data.Key;
import com.velnotix.elocsdk.data.Lock;
import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.HttpTask;
import com.velnotix.elocsdk.network.request.RequestAdGet;
import com.velnotix.elocsdk.network.request.RequestGrantGet;
import com.velnotix.elocsdk.network.request.RequestLockGet;
import com.velnotix.elocsdk.network.request.RequestResetAdminCard;
import com.velnotix.elocsdk.sonic.SonicEngine;
import com.velnotix.yisuobao.ui.device.NearbyDeviceListFragment;

public class HomeActivity extends BaseActivity implements HttpTask.Callback, View.OnLongClickListener,
        DataManager.OnChangeListener, View.OnClickListener {

    /**
     * Request codes for started activities and HTTP tasks; call() acts only on REQUEST_LOGOUT, and
     * onActivityResult branches on the result code rather than on these.
     */
    private static final int REQUEST_GET_LOCK = 1;
    private static final int REQUEST_GET_GRANT = 2;
    private static final int REQUEST_USER = 3;
    private static final int REQUEST_SETTING = 4;
    private static final int REQUEST_PERMISSION = 5;
    private static final int REQUEST_UPDATE = 6;
    private static final int REQUEST_FEEDBACK = 7;
    private static final int REQUEST_ABOUT = 8;
    private static final int REQUEST_MESSAGE = 9;
    private static final int REQUEST_LOGOUT = 10;
    private static final int REQUEST_GET_LOCK_INFO = 11;

    /**
     * Result code a child activity returns to make onActivityResult open login and finish this
     * activity, whatever the request code was.
     */
    public static final int RESULT_LOGOUT = 1;

    private ViewPager mPager;
    private LinearLayout tabLayout = null;
    private LinearLayout currentTab = null;

    /**
     * Created in onCreate before the online callback is registered, so onlineInit, onChange and
     * the click handlers can read locks and grants through it.
     */
    public DataManager dataManager = null;

    /**
     * Created in onCreate; resumed and paused with the activity, and switched to network status by
     * resetAdminCard.
     */
    public SonicEngine sonicEngine = null;

    /**
     * Set by the pager adapter in getItem and instantiateItem and null until that page exists,
     * which is why onChange checks each one before use.
     */
    private HomeMainFragment mainFragment = null;
    private HomeLockFragment lockFragment = null;
    private HomeGrantFragment grantFragment = null;

    // 避免多次退出
    private long lastLogOutTime = 0;

    // 蓝牙权限请求
    private final Permission permissionBle = new Permission(R.drawable.permission_ble,
            R.string.permission_ble_text, Manifest.permission.ACCESS_FINE_LOCATION);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // KVData must be initialised before the pager_version check below and before onlineInit
        // reads the key update time.
        KVData.init(getApplicationContext());
        setContentView(R.layout.home);
        // setTab runs first, so selectTab(0) gives currentTab a value before any page event
        // arrives.
        setTab();
        // An exception during pager setup is printed and swallowed, so the rest of onCreate still
        // runs.
        try {
            setPager();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Built from the application context; this activity listens for both lock and grant
        // changes, which arrive in onChange.
        dataManager = DataManager.newInstance(getApplicationContext());
        dataManager.setOnLocksChangeListener(this);
        dataManager.setOnGrantsChangeListener(this);

        // 引导页未显示过时先显示引导页
        int version = KVData.getInt("pager_version", 0);
        // Any stored value other than 1, including the default 0 on first run, opens PagerActivity
        // once and then stores 1.
        if (version != 1) {
            startActivity(new Intent(this, PagerActivity.class));
            KVData.putAndApply("pager_version", 1);
        }

        sonicEngine = SonicEngine.newInstance(this);

        // 全局过期跳转
        HttpTask.setGlobalCallback(new HttpTask.Callback() {
            @Override
            public void call(int requestCode, final int resultCode, Object data) {
                // The result is handled on the UI thread because it starts activities and finishes
                // this one.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // At most one login jump every 10 seconds. For example, 401s at t, t+3000
                        // ms and t+12000 ms open login at t and again at t+12000 ms, but not at
                        // t+3000 ms.
                        if (resultCode == 401 && System.currentTimeMillis() - lastLogOutTime > 10000) {
                            lastLogOutTime = System.currentTimeMillis();
                            // This activity finishes at once, so the login result never comes back
                            // here.
                            startActivityForResult(new Intent(HomeActivity.this, LoginActivity.class), 1);
                            finish();
                        }
                    }
                });
            }
        });

        // 仅在线回调
        ElocSDK.INSTANCE.setOnlineCallback(new Runnable() {
            @Override
            public void run() {
                onlineInit();
            }
        });
    }

    /**
     * Fetches locks first. Only on a 200 result does it check key sizes, start parallel grant and
     * ad fetches, and, when the stored next-update time has passed, build keys for offline locks.
     */
    private void onlineInit() {
        new HttpTask(new RequestLockGet(),new HttpTask.Callback() {
            @Override
            public void call(int requestCode, int resultCode, Object data) {
                if (resultCode == 200) {
                    dataManager.checkKeysSize();
                    // 获取 Grant
                    new HttpTask(new RequestGrantGet()).startParallel();
                    // 获取广告
                    new HttpTask(new RequestAdGet(HomeActivity.this)).startParallel();

                    // 一小时更新一次 Key
                    if (KVData.getLong("next_update_key_time", 0) < System.currentTimeMillis()) {

                        // A new Key is constructed for each lock whose isOffline is true; nothing
                        // here keeps the object.
                        for (Lock lock : dataManager.getLocks()) {
                            if (lock.isOffline()) {
                                new Key(lock, false);
                            }
                        }
                        // The next run is stored 60*60*1000 = 3,600,000 ms ahead. With the default
                        // of 0, the first online call always takes this branch.
                        KVData.putAndApply("next_update_key_time",
                                System.currentTimeMillis() + 60 * 60 * 1000);
                    }
                }
            }
        }).startParallel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The engine follows the activity lifecycle: it resumes after super.onResume and pauses
        // before super.onPause.
        sonicEngine.onResume();
    }

    @Override
    protected void onPause() {
        sonicEngine.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Clears the global callback, so later 401 results no longer start login or finish this
        // destroyed activity.
        HttpTask.setGlobalCallback(null);
        super.onDestroy();
    }

    private void setTab() {
        tabLayout = findViewById(R.id.tab);
        selectTab(0);
    }

    private void setPager() {
        mPager = findViewById(R.id.pager);
        // A limit of 3 with 4 pages keeps every page alive once created, so the stored fragment
        // references keep their views while off screen.
        mPager.setOffscreenPageLimit(3);
        mPager.setPageTransformer(true, new ZoomOutPageTransformer());
        // Page changes, whether by swipe or by setPage, update the tab strip through selectTab, so
        // tab order must match page order.
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });

        ScreenSlidePagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(pagerAdapter);
    }

    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);
            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // Example: for a 1080x1920 page at position 0.5, scaleFactor is max(0.85, 0.5) =
                // 0.85, horzMargin is 1080*0.15/2 = 81 and vertMargin is 1920*0.15/2 = 144.
                // translationX becomes -81+72 = -9, and alpha becomes 0.5 + 0/0.15*0.5 = 0.5.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a new fragment. Pages 0 to 2 are stored so onChange can update
            // them; page 3 is not stored because onChange never touches it.
            switch (position) {
                case 0:
                    mainFragment = new HomeMainFragment();
                    return mainFragment;
                case 1:
                    lockFragment = new HomeLockFragment();
                    return lockFragment;
                case 2:
                    grantFragment = new HomeGrantFragment();
                    return grantFragment;
                case 3:
                    return new HomeUserFragment();
                default:
                    return null;
            }
        }

        /** Also keeps the fragments that the manager restored after recreation, without getItem. */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns either a fragment restored by the manager or the one from getItem, and
            // the instanceof checks store both kinds.
            Object fragment = super.instantiateItem(container, position);
            if (fragment instanceof HomeMainFragment) {
                mainFragment = (HomeMainFragment) fragment;
            } else if (fragment instanceof HomeLockFragment) {
                lockFragment = (HomeLockFragment) fragment;
            } else if (fragment instanceof HomeGrantFragment) {
                grantFragment = (HomeGrantFragment) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Four pages, matching tab indices 0 to 3 used by onClick and selectTab.
            return 4;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // A long press on the right title button opens the nearby device list only when the
        // location permission check passes, and the press is consumed either way. Any other view
        // shows its tag as a tooltip when the tag is text.
        if (view == null)
            return false;

        if (view.getId() == R.id.title_bar_right) {
            if (permissionBle.checkPermission(this)) {
                new NearbyDeviceListFragment().show(getSupportFragmentManager(), null);
            }
            return true;
        }

        Object tag = view.getTag();
        if (tag instanceof CharSequence) {
            ToolTip toolTip = new ToolTip(this);
            toolTip.show(view, (CharSequence) tag);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onChange(final int changeType) {
        // Change events are posted to the UI thread. A lock change refreshes the main page's
        // default lock and the lock list, a grant change refreshes the grant list, and any other
        // type is ignored.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (changeType) {
                    case CHANGE_TYPE_LOCK:
                        if (mainFragment != null) {
                            mainFragment.setLock(dataManager.getDefaultLock());
                        }
                        if (lockFragment != null) {
                            lockFragment.notifyChanges();
                        }
                        break;
                    case CHANGE_TYPE_GRANT:
                        if (grantFragment != null) {
                            grantFragment.notifyChanges();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Returns to the main page and puts the sonic engine into network status before the reset
     * request is sent. The request has no callback here.
     */
    public void resetAdminCard(Lock lock) {
        setPage(0);
        sonicEngine.setStatus(SonicEngine.OnStateChangeListener.STATUS_NETWORK);
        new HttpTask(new RequestResetAdminCard(lock.getLockId())).startParallel();
    }

    @Override
    public void onClick(View view) {
        // Dispatches on view id. Ids from the page fragments' items land here too, so new
        // clickable ids need a case.
        switch (view.getId()) {
            case R.id.title_bar_left:
                startActivityForResult(new Intent(this, MessageActivity.class), REQUEST_MESSAGE);
                break;
            case R.id.title_bar_right:
                startActivity(new Intent(this, ScanActivity.class));
                break;
            case R.id.tab_main:
                setPage(0);
                break;
            case R.id.tab_key:
                setPage(1);
                break;
            case R.id.tab_grant:
                setPage(2);
                break;
            case R.id.tab_user:
                setPage(3);
                break;
            case R.id.home_main_left:
                dataManager.moveToPrevCircle();
                break;
            case R.id.home_main_right:
                dataManager.moveToNextCircle();
                break;
            case R.id.lock_item_layout:
                // When isShlock is true, a BottomMenu opens with a null lock. Otherwise the tapped
                // index becomes the default lock and the pager returns to the main page.
                if (view instanceof LockItem) {
                    LockItem lockItem = (LockItem) view;
                    // 选择锁
                    if (lockItem.isShlock()) {
                        new BottomMenu(this, null).show();
                    } else {
                        dataManager.setDefaultLockByIndex(lockItem.getIndex());
                        setPage(0);
                    }
                }
                break;
            case R.id.lock_item_menu:
            {
                // The menu button sits inside a LockItem, so the row index is read from its
                // parent.
                ViewParent parent = view.getParent();
                if (parent != null && parent instanceof LockItem) {
                    int index = ((LockItem) parent).getIndex();
                    new BottomMenu(this, dataManager.getLockByIndex(index)).show();
                }
                break;
            }
            case R.id.grant_item_menu:
            {
                ViewParent parent = view.getParent();
                if (parent != null && parent instanceof GrantItem) {
                    // The index counts header rows, matching the adapter positions in
                    // HomeGrantFragment, so getGrantWithHeader(index) returns the same entry the
                    // row shows.
                    int index = ((GrantItem) parent).getIndex();
                    new BottomMenu(this, dataManager.getGrantWithHeader(index)).show();
                }
                break;
            }
            case R.id.empty_lock_button:
                startActivity(new Intent(this, ScanActivity.class));
                break;
            // With no grants, the button sends the user to the lock page, index 1.
            case R.id.empty_grant_button:
                setPage(1);
                break;
            case R.id.user_user:
                startActivityForResult(new Intent(this, UserActivity.class), REQUEST_USER);
                break;
            case R.id.user_setting:
                startActivityForResult(new Intent(this, SettingActivity.class), REQUEST_SETTING);
                break;
            case R.id.user_permission:
                startActivityForResult(new Intent(this, PermissionActivity.class), REQUEST_PERMISSION);
                break;
            case R.id.user_feedback:
                startActivityForResult(new Intent(this, FeedbackActivity.class), REQUEST_FEEDBACK);
                break;
            case R.id.user_about:
                startActivityForResult(new Intent(this, AboutActivity.class), REQUEST_ABOUT);
                break;
            case R.id.user_help:
                WebActivity.showHelp(this);
                break;
            default:
                break;
        }
    }

    /**
     * Changing the item fires the page listener set in setPager, which updates the tab strip.
     */
    public void setPage(int page) {
        mPager.setCurrentItem(page);
    }

    private void releaseTab() {
        // Restores the unselected look: 8dp top padding, icon deselected, black_icon_active text
        // at 12sp. The selected look is 6dp top padding and 14sp. Each tab must hold an ImageView
        // at child 0 and a TextView at child 1.
        currentTab.setPadding(Tools.dp2px(12, this), Tools.dp2px(8, this),
                Tools.dp2px(12, this), 0);
        int color = getResources().getColor(R.color.black_icon_active);
        ((ImageView) currentTab.getChildAt(0)).setSelected(false);
        ((TextView) currentTab.getChildAt(1)).setTextColor(color);
        ((TextView) currentTab.getChildAt(1)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    }

    private void selectTab(int index) {
        // The index is the child position in the tab layout, which must match the pager position.
        selectTab((LinearLayout) tabLayout.getChildAt(index));
    }

    private void selectTab(LinearLayout tab) {
        // currentTab is null only on the first call, from setTab, so there is nothing to release
        // then.
        if (currentTab != null) {
            releaseTab();
        }
        currentTab = tab;

        currentTab.setPadding(Tools.dp2px(12, this), Tools.dp2px(6, this),
                Tools.dp2px(12, this), 0);
        int color = getResources().getColor(R.color.colorPrimaryDark);
        ((ImageView) currentTab.getChildAt(0)).setSelected(true);
        ((TextView) currentTab.getChildAt(1)).setTextColor(color);
        ((TextView) currentTab.getChildAt(1)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any child returning RESULT_LOGOUT opens login and finishes here, whatever the request
        // code. Other results go to super, and any exception from it is printed and swallowed.
        if (resultCode == RESULT_LOGOUT) {
            startActivityForResult(new Intent(this, LoginActivity.class), 3);
            finish();
            return;
        }

        try {
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void network(HttpRequest request, int requestCode, View button,
                         CharSequence loadingText, HttpTask.Callback transCallback) {
        // Uses the given callback, or this activity when it is null, and lets SyncHttpTask start
        // the task with the button and loading text.
        HttpTask task = new HttpTask(request, transCallback == null ? this : transCallback,
                requestCode);
        new SyncHttpTask(this, task).start(button, loadingText);
    }

    @Override
    public void call(final int requestCode, int resultCode, Object data) {
        // Handled on the UI thread. REQUEST_LOGOUT opens login and finishes this activity for any
        // result code, while other request codes are ignored.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (requestCode == REQUEST_LOGOUT) {
                    Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                    startActivityForResult(intent, 1);
                    finish();
                }
            }
        });
    }
}
