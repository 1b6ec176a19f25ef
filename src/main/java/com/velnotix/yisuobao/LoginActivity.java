/*
 * Drives sign-in, registration and password reset through pages stacked in a ViewAnimator. The
 * login page is child 0; each later step is inflated, wired by initPage and pushed by nextStep,
 * while prevStep pops and discards the top page. Clicks and keyboard Done/Go actions all go
 * through onClick, which validates the current page into the shared username, zone and password
 * fields before starting a SyncHttpTask. Each HttpTask reports back through call, which moves to
 * the UI thread and dispatches by request code to a result handler. A one-minute CodeGetTimer
 * limits how often verification codes are requested.
 */
package com.velnotix.yisuobao;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.collection.SparseArrayCompat;

import com.google.android.material.snackbar.Snackbar;
import com.velnotix.elocsdk.KVData;
import com.velnotix.elocsdk.data.DataManager;
import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.HttpTask;
import com.velnotix.elocsdk.network.request.RequestOauthLogin;
import com.velnotix.elocsdk.network.request.RequestSendCode;
import com.velnotix.elocsdk.network.request.RequestUserChangePassword;
import com.velnotix.elocsdk.network.request.RequestUserRegister;
import com.velnotix.yisuobao.common.ClickableSpan;

import java.util.HashMap;
import java.util.Locale;
import java.util.Scanner;

public class LoginActivity extends BaseActivity implements HttpTask.Callback {

    /**
     * Medium animation duration in milliseconds; onClick ignores clicks arriving within this long
     * after lastPageChangeTime, i.e. while a page slide is still running.
     */
    private int animTime = 0;
    private TitleBar titleBar;
	private ViewAnimator animator;
    private boolean initSDK = false;
    /**
     * Created with the activity on the main thread, so CodeGetTimer ticks posted to it run on the
     * UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Filled by findUsername, findZone and findPassword and kept across page changes, so later
     * steps (code send, register, reset, automatic login) reuse what earlier pages validated; zone
     * holds the digits without the plus sign.
     */
    private String username = null;
    private String password = null;
    private String zone = null;

    /**
     * Request codes handed to HttpTask and echoed back to call; REQUEST_ZONE is used instead with
     * startActivityForResult for the region picker.
     */
    public static final int REQUEST_LOGIN = 1;
    public static final int REQUEST_REGISTER = 2;
    public static final int REQUEST_FORGET = 3;
	public static final int REQUEST_ZONE = 4;
    private static final int REQUEST_SEND = 5;
    /**
     * Set by nextStep and prevStep, read by onClick's animation guard.
     */
    private long lastPageChangeTime = 0;
    /**
     * Shared across pages, so leaving a code page and returning cannot trigger a second send while
     * the minute is still running.
     */
    private CodeGetTimer timer = null;
    /**
     * Compared with the stored eula_version; raising it makes showEulaDialog ask again even after
     * an earlier acceptance.
     */
    private static final int EULA_VERSION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		titleBar = (TitleBar)findViewById(R.id.title_bar);
		titleBar.hideIconLeft();
		animator = (ViewAnimator)findViewById(R.id.switcher);
		animTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        KVData.init(getApplicationContext());
        // Must run before initPage, because initZone on the login page reads codeMap.
        initData();
        initPage(animator.getCurrentView(), R.layout.login_login);
        // Wipes the DataManager store and the listed KVData keys every time this screen is
        // created; the username key is left alone, which is what initPage reads to prefill the
        // login page.
        DataManager.newInstance(getApplicationContext()).deleteAll();

        KVData.removeAndApply("next_update_key_time");
        KVData.removeAndApply("sh_name");
        KVData.removeAndApply("sh_password");
        KVData.removeAndApply("sh_add_time");
    }

    @Override
    protected void onResume() {
        super.onResume();
        showEulaDialog();
    }

    /**
     * Region id to dialing code, with idMap holding the reverse; both are filled by initData.
     */
    HashMap<String, String> codeMap = null;
    SparseArrayCompat<String> idMap = null;
    private void initData() {
        codeMap = new HashMap<>();
        idMap = new SparseArrayCompat<>();
        Scanner scanner = new Scanner(getResources().openRawResource(R.raw.phone_prefix));
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            // Only lines containing a tab are used: the first two characters become the region id
            // and everything from index 3 on is the dialing code, e.g. a line AB<tab>49 maps AB to
            // 49 and 49 back to AB. A code that appears twice keeps the later line's id in idMap.
            if (line.contains("\t")) {
                codeMap.put(line.substring(0, 2), line.substring(3));
                idMap.put(Integer.parseInt(line.substring(3)), line.substring(0, 2));
            }
        }
        scanner.close();
    }
	
	/**
	 * Back walks one page back while more than one page is stacked, and only leaves the activity
	 * from the login page.
	 */
	public synchronized void onBackPressed() {
		if (animator.getChildCount() > 1) {
			prevStep();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Wires a freshly inflated page before it is shown: code pages show the hint and request a
	 * code for the username and zone from the previous page, username pages get the zone field,
	 * and the login page links the consent checkbox to the login button and prefills the saved
	 * username.
	 */
	private void initPage(View view, int layout) {
		switch (layout) {
            case R.layout.login_forget_password: {
                TextView hint = view.findViewById(R.id.login_code_hint);
                hint.setText(getString(R.string.login_code_send_hint, username));
                // Reaching this page is itself the send request; sendCode only moves the countdown
                // to this page's button if the previous minute is still running.
                sendCode(zone, username, (Button)view.findViewById(R.id.login_resend));
                TextView passwordEdit = (TextView) view.findViewById(R.id.login_password);
                // Done or Go on the last field triggers the page's submit button as if it had been
                // clicked.
                passwordEdit.setOnEditorActionListener(new OnEditComplete((Button) view.findViewById(R.id.login_forget_password_button)));
                break;
            }
            case R.layout.login_forget_username: {
                TextView usernameEdit = (TextView) view.findViewById(R.id.login_username);
                usernameEdit.setOnEditorActionListener(new OnEditComplete((Button) view.findViewById(R.id.login_forget_username_button)));
                initZone(view);
                break;
            }
            case R.layout.login_register_password: {
                TextView hint = (TextView) view.findViewById(R.id.login_code_hint);
                hint.setText(getString(R.string.login_code_send_hint, username));
                sendCode(zone, username, (Button)view.findViewById(R.id.login_resend));
                TextView passwordEdit = (TextView) view.findViewById(R.id.login_password);
                passwordEdit.setOnEditorActionListener(new OnEditComplete((Button) view.findViewById(R.id.login_register_password_button)));
                break;
            }
            case R.layout.login_register_username: {
                TextView usernameEdit = (TextView) view.findViewById(R.id.login_username);
                usernameEdit.setOnEditorActionListener(new OnEditComplete((Button) view.findViewById(R.id.login_register_username_button)));
                initZone(view);
                break;
            }
            case R.layout.login_login: {
                final Button button = (Button) view.findViewById(R.id.login_login_button);
                CheckBox checkBox = (CheckBox)view.findViewById(R.id.login_checkbox);
                // The login button's enabled state follows the checkbox from here on; before the
                // first change it is whatever the layout sets.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (button != null) {
                            button.setEnabled(isChecked);
                        }
                    }
                });
                String u = KVData.getString("username", null);
                TextView passwordEdit = (TextView) view.findViewById(R.id.login_password);
                // With a saved username, focus goes straight to the password field.
                if (u != null) {
                    TextView usernameEdit = (TextView) view.findViewById(R.id.login_username);
                    usernameEdit.setText(u);
                    passwordEdit.requestFocus();
                }
                passwordEdit.setOnEditorActionListener(new OnEditComplete((Button) view.findViewById(R.id.login_login_button)));
                initZone(view);
                break;
            }
        }
	}

    /**
     * Fills the dialing-code field from the stored region_id, falling back to the device locale's
     * country, and re-checks the field each time it loses focus.
     */
    private void initZone(View view) {
        TextView zoneText = (TextView) view.findViewById(R.id.login_zone);
        final TextView regionText = (TextView) view.findViewById(R.id.login_zone_text);
        String region = KVData.getString("region_id", Locale.getDefault().getCountry());
        // A region missing from codeMap yields just "+", which findZone rejects until digits are
        // entered.
        zoneText.setText(String.format(Locale.US, "+%s", codeMap.getOrDefault(region, "")));
        zoneText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                TextView text = (TextView) view;
                if (!hasFocus) {
                    String t = text.getText().toString();
                    // The leading plus is optional on blur; the number is parsed and rewritten,
                    // e.g. "049" becomes "+49" and the label shows idMap's id for 49, or the
                    // unknown text if there is none.
                    if (t.length() > 0 && t.charAt(0) == '+') {
                        t = t.substring(1);
                    }
                    int zone = -1;
                    try {
                        zone = Integer.parseInt(t);
                    } catch (NumberFormatException e) {}
                    // Empty, non-numeric or too-large text leaves zone at -1, and 0 is rejected
                    // too; all of these put an error on the field.
                    if (zone <= 0) {
                        text.setError(getString(R.string.region_error));
                        regionText.setText(R.string.region_unknown);
                    } else {
                        String region = idMap.get(zone);
                        if (region != null) {
                            regionText.setText(region);
                        } else {
                            regionText.setText(R.string.region_unknown);
                        }
                        text.setText(String.format(Locale.US, "+%d", zone));
                    }
                }
            }
        });
        // The label shows the region id string itself.
        regionText.setText(region);
    }
	
	/**
	 * Single entry point for layout click handlers and editor actions. Submit buttons validate
	 * username, then zone, then password, stopping at the first failing field, which gets the
	 * error and focus.
	 */
	public synchronized void onClick(View view) {
        if (System.currentTimeMillis() - lastPageChangeTime < animTime) return;
		switch (view.getId()) {
			case R.id.login_login_button:
                if (findUsername()) {
                    if (findZone()) {
                        if (findPassword()) {
                            // The outcome returns through call with REQUEST_LOGIN.
                            new SyncHttpTask(this, new HttpTask(new RequestOauthLogin(username, password, zone), this, REQUEST_LOGIN))
                                .start(view, getText(R.string.login_network));
                        }
                    }
                }
			break;
			case R.id.login_forget_button:
				nextStep(R.layout.login_forget_username);
			break;
            case R.id.login_forget_username_button:
                if (findUsername()) {
                    if (findZone()) {
                        nextStep(R.layout.login_forget_password);
                    }
                }
            break;
            case R.id.login_forget_password_button:
                if (findPassword()) {
                    // username and zone come from the earlier page; only the new password and the
                    // code are read from this page.
                    TextView code = (TextView) animator.getCurrentView().findViewById(R.id.login_code);
                    new SyncHttpTask(this, new HttpTask(new RequestUserChangePassword(username, zone, null, password, code.getText().toString()), this, REQUEST_FORGET))
                        .start(view, getText(R.string.forget_network));
                }
            break;
			case R.id.login_register_button:
				nextStep(R.layout.login_register_username);
            break;
            case R.id.login_register_username_button:
                if (findUsername()) {
                    if (findZone()) {
                        nextStep(R.layout.login_register_password);
                    }
                }
            break;
            case R.id.login_register_password_button:
                if (findPassword()) {
                    TextView code = (TextView) animator.getCurrentView().findViewById(R.id.login_code);
                    new SyncHttpTask(this, new HttpTask(new RequestUserRegister(username, password, zone, code.getText().toString()), this, REQUEST_REGISTER))
                            .start(view, getText(R.string.register_network));
                }
            break;
            case R.id.login_resend:
                sendCode(zone, username, (Button)view);
            break;
			case R.id.login_zone_text:
				// The picked region comes back through onActivityResult.
				startActivityForResult(new Intent(this, RegionActivity.class), REQUEST_ZONE);
			break;
            case R.id.title_bar_left:
                prevStep();
            break;
            case R.id.privacy:
                WebActivity.showPrivacy(this);
            break;
            case R.id.eula:
                WebActivity.showEula(this);
            break;
		}
	}

    /**
     * Reads whichever page is current and returns false without any error if that page has no
     * username field. Names of four characters or fewer are rejected, so at least five are needed.
     */
    private boolean findUsername() {
        TextView usernameEdit = (TextView) animator.getCurrentView().findViewById(R.id.login_username);
        if (usernameEdit == null) return false;
        username = usernameEdit.getText().toString();
        if (username.length() <= 4) {
            usernameEdit.setError(getString(R.string.login_username_format));
            usernameEdit.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Accepts a plus followed by 1 to 4 digits, e.g. "+49", and keeps "49" in zone; a lone "+" or
     * "49" without the plus fails.
     */
    private boolean findZone() {
        TextView zoneText = (TextView) animator.getCurrentView().findViewById(R.id.login_zone);
        zone = zoneText.getText().toString();
        if (!zone.matches("^\\+\\d{1,4}$")) {
            zoneText.setError(getString(R.string.region_error));
            zoneText.requestFocus();
            return false;
        }
        zone = zone.substring(1);
        return true;
    }

    private boolean findPassword() {
        TextView passwordEdit = (TextView) animator.getCurrentView().findViewById(R.id.login_password);
        password = passwordEdit.getText().toString();
        // Valid lengths are 6 to 32 characters inclusive.
        if (password.length() < 6 || password.length() > 32) {
            passwordEdit.setError(getString(R.string.login_password_length));
            passwordEdit.requestFocus();
            return false;
        }
        return true;
    }

    private void network(HttpRequest request, int requestCode, View button, CharSequence toast) {
        new SyncHttpTask(this, new HttpTask(request, this, requestCode)).start(button, toast);
    }

    /**
     * Sends only when no timer exists or its countdown has reached zero; the new timer is posted
     * at once, so the button is disabled from the first tick.
     */
    private synchronized void sendCode(String zone, String phone, Button resendView) {
        // a running countdown only takes over the new resend button
        if (timer == null || timer.leftTime <= 0) {
            network(new RequestSendCode(zone, phone), REQUEST_SEND, resendView,
                    getString(R.string.login_code_send_network));
            // With a null button no new timer is made and the previous one is kept.
            if (resendView != null) {
                timer = new CodeGetTimer(handler, resendView);
                handler.post(timer);
            }
        } else {
            timer.setResendView(resendView);
        }
    }
	
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// Mirrors the activity title into the custom title bar.
		titleBar.setTitle(title);
	}

    /**
     * Self-reposting one-second tick that disables the resend button and shows the seconds left,
     * counting from when the timer was constructed.
     */
    static class CodeGetTimer implements Runnable {
        long leftTime, startTime = System.currentTimeMillis();
        TextView resendView;
        private final Handler handler;

        public CodeGetTimer(Handler handler, Button resendView) {
            this.handler = handler;
            this.resendView = resendView;
        }

        @Override
        public void run() {
            // Whole seconds left of a 60-second window, e.g. 12.5 s after start gives 60 - 12 =
            // 48. At 0 or below it stops reposting and re-enables the button.
            leftTime = 60 - (System.currentTimeMillis() - startTime) / 1000;
            if (leftTime > 0) {
                handler.postDelayed(this, 1000);
                resendView.setText(resendView.getContext().getString(R.string.login_code_wait, leftTime));
                resendView.setEnabled(false);
            } else {
                resendView.setText(R.string.login_code_get);
                resendView.setEnabled(true);
            }
        }

        public void setResendView(Button resendView) {
            this.resendView = resendView;
        }

        public void stop() {
            // Backdates the start by a full minute, so the next tick finds leftTime at or below
            // zero, re-enables the button and stops; until that tick runs, leftTime keeps its old
            // value.
            startTime = System.currentTimeMillis() - 60000;
        }
    }
	
	/**
	 * Slides forward. Asking for the login layout pushes nothing: it shows child 0 and removes
	 * every page above it, which is how a successful register or reset returns to login. Any other
	 * layout is inflated, initialized and appended.
	 */
	public synchronized void nextStep(int layout) {
        lastPageChangeTime = System.currentTimeMillis();
		animator.setInAnimation(this, R.anim.slide_in_right);
		animator.setOutAnimation(this, R.anim.slide_out_left);
		if (layout == R.layout.login_login) {
			titleBar.hideIconLeft();
			animator.setDisplayedChild(0);
			animator.removeViews(1, animator.getChildCount() - 1);
        } else {
			titleBar.showIconLeft();
			View view = View.inflate(this, layout, null);
			initPage(view, layout);
			animator.addView(view);
			animator.showNext();
		}
		// A page's title is its view tag, used only when that tag is a CharSequence.
		Object title = animator.getCurrentView().getTag();
		if (title instanceof CharSequence) {
			titleBar.setTitleFromRight((CharSequence)title);
		}
	}
	
	public synchronized void prevStep() {
		if (animator.getDisplayedChild() == 0) return;
        lastPageChangeTime = System.currentTimeMillis();
		animator.setInAnimation(this, R.anim.slide_in_left);
		animator.setOutAnimation(this, R.anim.slide_out_right);
		animator.showPrevious();
		// After showPrevious the displayed index is one lower, so index + 1 is the page just left;
		// removing it keeps the stack to the path leading to the current page.
		animator.removeViewAt(animator.getDisplayedChild() + 1);
		// The back icon is hidden only when the page now shown has the id login_login.
		if (animator.getCurrentView().getId() == R.id.login_login) {
			titleBar.hideIconLeft();
		}
		Object title = animator.getCurrentView().getTag();
		if (title instanceof CharSequence) {
			titleBar.setTitleFromLeft((CharSequence)title);
		}
	}

    @Override
    public void call(final int requestCode, final int resultCode, final Object data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (requestCode) {
                    case REQUEST_LOGIN:
                        onLoginResult(resultCode, data);
                    break;
                    case REQUEST_REGISTER:
                        onRegisterResult(resultCode, data);
                    break;
                    case REQUEST_FORGET:
                        onForgetResult(resultCode, data);
                    break;
                    case REQUEST_SEND:
                        // 200 counts as sent; any other result stops the countdown, so the user
                        // can ask again on the next tick.
                        if (resultCode == 200) {
                            Toast.makeText(LoginActivity.this, getString(
                                    R.string.login_code_send_hint, username),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            timer.stop();
                            Snackbar.make(animator, Tools.getErrorText(LoginActivity.this, resultCode),
                                    Snackbar.LENGTH_LONG).show();
                        }
                    break;
                }
            }
        });
    }

    /**
     * On 200 the region for the dialing code used is saved and HomeActivity replaces this screen.
     * 1110 and 1010 are marked on the password and username fields of the current page; all other
     * codes go to a snackbar.
     */
    private void onLoginResult(int resultCode, Object data) {
        switch (resultCode) {
            case 200:
                try {
                    // zone passed findZone, so it is 1 to 4 digits and parseInt succeeds here.
                    KVData.putAndApply("region_id", idMap.get(Integer.parseInt(zone)));
                } catch (NumberFormatException e) {}
                startActivity(new Intent(this, HomeActivity.class));
                finish();
            break;
            case 1110: {
                TextView password = (TextView) animator.getCurrentView().findViewById(R.id.login_password);
                password.setError(Tools.getErrorText(this, resultCode));
                password.requestFocus();
            } break;
            case 1010: {
                TextView username = (TextView) animator.getCurrentView().findViewById(R.id.login_username);
                username.setError(Tools.getErrorText(this, resultCode));
                username.requestFocus();
            } break;
            default:
                Snackbar.make(animator, Tools.getErrorText(this, resultCode),
                        Snackbar.LENGTH_LONG).show();
            break;
        }
    }

    /**
     * On success the flow returns to the login page and signs in at once with the credentials just
     * registered, so the next result arrives as REQUEST_LOGIN. 1042 marks the code field and 1001
     * the password field.
     */
    private void onRegisterResult(int resultCode, Object data) {
        switch (resultCode) {
            case 200:
                nextStep(R.layout.login_login);
                new SyncHttpTask(this, new HttpTask(new RequestOauthLogin(username, password, zone), this, REQUEST_LOGIN))
                        .start(animator, getText(R.string.login_network));
            break;
            case 1042: {
                TextView code = (TextView) animator.getCurrentView().findViewById(R.id.login_code);
                code.setError(Tools.getErrorText(this, resultCode));
                code.requestFocus();
            } break;
            case 1001: {
                TextView password = (TextView) animator.getCurrentView().findViewById(R.id.login_password);
                password.setError(Tools.getErrorText(this, resultCode));
                password.requestFocus();
            } break;
            default:
                Snackbar.make(animator, Tools.getErrorText(this, resultCode),
                        Snackbar.LENGTH_LONG).show();
            break;
        }
    }

    /**
     * Same flow as registration, except that 1001 both marks the password field and shows the
     * snackbar.
     */
    private void onForgetResult(int resultCode, Object data) {
        switch (resultCode) {
            case 200:
                nextStep(R.layout.login_login);
                new SyncHttpTask(this, new HttpTask(new RequestOauthLogin(username, password, zone), this, REQUEST_LOGIN))
                        .start(animator, getText(R.string.login_network));
            break;
            case 1042: {
                TextView code = (TextView) animator.getCurrentView().findViewById(R.id.login_code);
                code.setError(Tools.getErrorText(this, resultCode));
                code.requestFocus();
            } break;
            case 1001: {
                TextView password = (TextView) animator.getCurrentView().findViewById(R.id.login_password);
                password.setError(Tools.getErrorText(this, resultCode));
                password.requestFocus();
            }
            // falls through to also show the snackbar
            default:
                Snackbar.make(animator, Tools.getErrorText(this, resultCode),
                        Snackbar.LENGTH_LONG).show();
            break;
        }
    }
	
	/**
	 * Only REQUEST_ZONE is handled here, and a cancelled pick leaves the fields unchanged. The
	 * code and id extras fill the current page, then focus moves to the username field.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_ZONE: if (resultCode != RESULT_OK) break;
				TextView code = (TextView) animator.getCurrentView().findViewById(R.id.login_zone);
				TextView id = (TextView) animator.getCurrentView().findViewById(R.id.login_zone_text);
				code.setText(String.format(Locale.US, "+%s", data.getStringExtra("code")));
				id.setText(data.getStringExtra("id"));
				animator.getCurrentView().findViewById(R.id.login_username).requestFocus();
			break;
			default: super.onActivityResult(requestCode, resultCode, data);
		}
	}

    /**
     * Sends the keyboard Done and Go actions to onClick with the given button, so they pass
     * through the same validation and animation guard; returning false leaves the event
     * unconsumed.
     */
    private class OnEditComplete implements TextView.OnEditorActionListener {

        private final Button button;

        public OnEditComplete(Button button) {
            this.button = button;
        }

        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            switch (actionId) {
                case EditorInfo.IME_ACTION_DONE:
                case EditorInfo.IME_ACTION_GO:
                    LoginActivity.this.onClick(button);
                break;
            }
            return false;
        }
    }

    /**
     * Shows the terms dialog until the stored eula_version matches EULA_VERSION. Its text has two
     * tappable spans, one for the terms and one for privacy; accepting stores the version and
     * rejecting finishes the activity.
     */
    private void showEulaDialog() {
        KVData.init(this);
        if (KVData.getInt("eula_version", 0) == EULA_VERSION) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.eula_and_privacy_title);
        TextView text = new TextView(this);
        int padding = Tools.dp2px(16, this);
        text.setPadding(padding, padding, padding, padding);
        text.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableStringBuilder detail = new SpannableStringBuilder();
        detail.append(getText(R.string.eula_and_privacy_detail_1));
        SpannableString string = new SpannableString(getText(R.string.eula));
        ClickableSpan eulaSpan = new ClickableSpan();
        string.setSpan(eulaSpan, 0, string.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        detail.append(string);
        detail.append(getText(R.string.eula_and_privacy_detail_2));
        string = new SpannableString(getText(R.string.privacy));
        ClickableSpan span = new ClickableSpan();
        string.setSpan(span, 0, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        detail.append(string);
        detail.append(getText(R.string.eula_and_privacy_detail_3));

        text.setText(detail);
        builder.setView(text);
        builder.setPositiveButton(R.string.accept, (DialogInterface dialog, int which) -> {
            KVData.putAndApply("eula_version", EULA_VERSION);
        });
        builder.setNegativeButton(R.string.reject, (DialogInterface dialog, int which) -> {
            finish();
        });
        // The dialog is not cancelable, so it closes only through accept, reject or a link.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        // The listeners are attached after create() because they have to dismiss this dialog.
        // Opening the terms or the privacy page dismisses the dialog without storing acceptance,
        // so the next onResume shows it again, once.
        eulaSpan.setListener(v -> {
            WebActivity.showEula(this);
            dialog.dismiss();
        });
        span.setListener(v -> {
            WebActivity.showPrivacy(this);
            dialog.dismiss();
        });
    }
}
