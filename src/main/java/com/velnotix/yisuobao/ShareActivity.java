/*
 * Lets the user grant another phone number access to one stored lock. The user picks a country
 * calling code, a phone number (typed or taken from contacts), a validity window and an optional
 * weekday/time-of-day filter. onCreate loads the lock and fills the calling-code tables from a raw
 * resource before the zone field is set up, because the zone setup looks codes up in them. On
 * submit, findZone and the field checks run first; then a RequestGrantNew is sent through a
 * blocking SyncHttpTask, and its result comes back to call. Results from the region picker, the
 * time filter picker and the contacts picker all return through onActivityResult and update the
 * same zone, phone and filter state.
 */
package com.velnotix.yisuobao;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.SparseArrayCompat;

import com.google.android.material.snackbar.Snackbar;
import com.velnotix.elocsdk.KVData;
import com.velnotix.elocsdk.data.DataManager;
import com.velnotix.elocsdk.data.Lock;
import com.velnotix.elocsdk.network.HttpRequest;
import com.velnotix.elocsdk.network.HttpTask;
import com.velnotix.elocsdk.network.request.RequestGrantGet;
import com.velnotix.elocsdk.network.request.RequestGrantNew;

import java.util.HashMap;
import java.util.Locale;
import java.util.Scanner;

public class ShareActivity extends InfoActivity implements View.OnClickListener, HttpTask.Callback {

    /**
     * Intent extra holding the local lock id passed to DataManager.getLockById; 0 is used when it
     * is absent.
     */
    public static final String EXTRA_ID = "id";
    /**
     * These codes tell the activity results apart in onActivityResult; REQUEST_SHARE is instead
     * the HttpTask code checked in call.
     */
    private static final int        REQUEST_PHONE      = 1;
    private static final int        REQUEST_SHARE      = 2;
    private static final int        REQUEST_FILTER     = 3;
    private static final int        REQUEST_ZONE       = 4;
    /**
     * Contact columns queried for a picked number; the normalized form at index 1 is preferred
     * when it holds a value.
     */
    private static final String[]   QUERY_PHONE        = {Phone.NUMBER,Phone.NORMALIZED_NUMBER};

    DataManager      dataManager;
    Lock             lock;
    /**
     * Only checked for null, to decide whether the serial number is shown.
     */
    Lock.ExtraInfo   info;
    TextView         show;

    /**
     * Maps a region id (the first two characters of each prefix line) to its calling code; built
     * in initData.
     */
    HashMap<String,String> codeMap = null;
    /**
     * Reverse table from numeric calling code to region id; when several lines share one code the
     * later line wins, since put replaces the earlier entry.
     */
    SparseArrayCompat<String> idMap = null;

    /**
     * Calling-code digits without the leading '+', set by findZone just before a grant is built.
     */
    private String   zone;

    /**
     * True when any weekday or time restriction applies; only updateFilter recomputes it, and it
     * decides which RequestGrantNew constructor submit uses.
     */
    private boolean         filter     = false;
    /**
     * One flag per day, index 0 to 6, matching the day0..day6 string resources; all true means
     * every day.
     */
    private boolean[]       week       = new boolean[]{true,true,true,true,true,true,true};
    /**
     * Times are kept as HH:mm:ss strings; this pair is the unrestricted all-day range that
     * updateFilter tests for.
     */
    private String          filterStart = "00:00:00";
    private String          filterEnd   = "23:59:59";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_phone);

        int id = getIntent().getIntExtra(EXTRA_ID,0);

        dataManager = DataManager.newInstance(this);
        lock = dataManager.getLockById(id);
        if (lock != null) {
            info = lock.getExtraInfo();
            if (info != null) {
                ((TextView)findViewById(R.id.share_sn)).setText(lock.getSn());
            }
            ((TextView)findViewById(R.id.share_name)).setText(lock.getName());
        }
        ((DateTimePicker)findViewById(R.id.share_end)).add(1,1);
        findViewById(R.id.share_phone).requestFocus();

        // initData must run before initZone, which reads codeMap; updateFilter then sets the
        // filter flag and label from the defaults.
        initData();
        initZone();
        updateFilter();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_zone_text:
                startActivityForResult(new Intent(this,RegionActivity.class),REQUEST_ZONE);
                break;
            case R.id.pick_phone:
                pickPhone();
                break;
            case R.id.share_filter: {
                Intent i = new Intent(this, TimeFilterPickerActivity.class);
                i.putExtra("week",week);
                i.putExtra("start",filterStart);
                i.putExtra("end",filterEnd);
                startActivityForResult(i,REQUEST_FILTER);
                break;}
            case R.id.submit: {

                if (findZone()) {
                    EditText phoneET = (EditText)findViewById(R.id.share_phone);
                    String phone = phoneET.getText().toString();
                    // A number shorter than 6 characters is rejected for every zone, and zone 86
                    // needs exactly 11, so "1380013800" (10 digits) with +86 fails here.
                    if (phone.length() < 6
                            || ("86".equals(zone) && phone.length() != 11)) {
                        phoneET.requestFocus();
                        Snackbar.make(view, R.string.login_username_format, Snackbar.LENGTH_LONG).show();
                        break;
                    }
                    long start = ((DateTimePicker)findViewById(R.id.share_start)).getTimeStamp();
                    long end   = (((DateTimePicker)findViewById(R.id.share_end))).getTimeStamp();
                    // Equal timestamps are rejected too, so the grant always spans a non-empty
                    // interval.
                    if (start >= end) {
                        Snackbar.make(view, R.string.time_order, Snackbar.LENGTH_LONG).show();
                        break;
                    }
                    String message = ((EditText)findViewById(R.id.share_message)).getText().toString();
                    // Only a restricted filter sends the weekday string and daily times; otherwise
                    // the shorter constructor is used.
                    network(filter
                            ? new RequestGrantNew(lock.getLockId(), zone,phone,start,end, message,RequestGrantNew.getWeekDataString(week),filterStart,filterEnd)
                            : new RequestGrantNew(lock.getLockId(), zone,phone,start,end,message), REQUEST_SHARE, view,getString(R.string.submit_network));
                }

                break;
            }
            case R.id.title_bar_left:
                onBackPressed();
                break;
        }
    }

    void pickPhone() {
        Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        i.setType(Phone.CONTENT_TYPE);
        startActivityForResult(i, REQUEST_PHONE);
    }

    /**
     * Each line with a tab is split by position: characters 0–1 are the region id and everything
     * from index 3 on is parsed as the numeric code, so index 2 is skipped. Lines without a tab
     * are ignored, and a non-numeric code part makes parseInt throw.
     */
    private void initData() {
        codeMap = new HashMap<String, String>() ;
        idMap = new SparseArrayCompat<>();
        Scanner in = new Scanner(getResources().openRawResource(R.raw.phone_prefix));
        while(in.hasNextLine()) {
            String line = in.nextLine();
            if (line.contains("\t")) {
                codeMap.put(line.substring(0,2),line.substring(3));
                idMap.put(Integer.parseInt(line.substring(3)),line.substring(0,2));
            }
        }
        in.close();
    }

    /**
     * Shows the saved region's code, falling back to the device country, as "+code", or a bare "+"
     * when the region id is not in codeMap. Manual edits are checked when the field loses focus.
     */
    private void initZone() {
        final TextView zoneTV =(TextView) findViewById(R.id.login_zone);
        final TextView zoneTextView = (TextView) findViewById(R.id.login_zone_text);
        final String code = KVData.getString("region_id", Locale.getDefault().getCountry());
        zoneTV.setText(String.format(Locale.US,"+%s",codeMap.getOrDefault(code, "")));
        zoneTV.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                TextView textView = (TextView) view;
                if (!hasFocus) {
                    String zone = textView.getText().toString();
                    // Stripping the '+' lets both "+86" and "86" parse; the text is then rewritten
                    // in canonical form, so "+0086" becomes "+86".
                    if (zone.length() > 0 && zone.charAt(0)== '+') {
                        zone = zone.substring(1);
                    }
                    int z;
                    try {
                        z = Integer.parseInt(zone);
                    } catch (NumberFormatException e) {
                        z = -1;
                    }
                    // Unparsable text gives -1, so it takes the same error branch as zero or a
                    // negative number.
                    if (z <= 0) {
                        textView.setError(getString(R.string.region_error));
                        zoneTextView.setText(R.string.region_unknown);
                    }else{
                        String region = idMap.get(z);
                        if (region != null) {
                            zoneTextView.setText(region);
                        } else {
                            zoneTextView.setText(R.string.region_unknown);
                        }
                        textView.setText(String.format(Locale.US,"+%d",z));
                    }
                }
            }
        });
        // The label shows the region id itself until a focus change or a picker result replaces
        // it.
        zoneTextView.setText(code);
    }

    /**
     * Accepts "+" followed by one to six digits, so "+852" leaves zone as "852". Input such as
     * "852" or "+85a" sets an error, moves focus back and returns false, so submit stops.
     */
    private boolean findZone() {
        final TextView zoneTV =(TextView)findViewById(R.id.login_zone);
        zone = zoneTV.getText().toString();
        if (!zone.matches("^\\+\\d{1,6}$")) {
            zoneTV.setError(getString(R.string.region_error));
            zoneTV.requestFocus();
            return false;
        }
        zone = zone.substring(1);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_FILTER:
                if (resultCode == RESULT_OK) {
                    week  = data.getBooleanArrayExtra("week");
                    filterStart = data.getStringExtra("start");
                    filterEnd = data.getStringExtra("end");
                    updateFilter();
                }
                break;
            case REQUEST_PHONE:
                // Set to 1 once a known calling-code prefix is split off an international number.
                int found = 0;
                String phone;

                if (resultCode == RESULT_OK) {
                    Uri contactData = data.getData();
                    if (contactData != null) {
                        // A null or empty cursor falls to the else branch, which closes it and
                        // offers to open this app's system details settings.
                        Cursor c = getContentResolver().query(contactData, QUERY_PHONE, null, null, null);
                        if (c != null && c.getCount() > 0) {
                            try {
                                if (c.moveToFirst()) {
                                    phone = c.getString(0);
                                    // The normalized number replaces the raw one only when that
                                    // column exists and is non-null.
                                    if (c.getColumnCount() > 1 && c.getString(1) != null) {
                                        phone = c.getString(1);
                                    }
                                    // Spaces, dashes, brackets and dots are dropped.
                                    phone = phone.replaceAll("[ ().-]", "");
                                    if (phone.length() > 0 && phone.charAt(0) == '+') {
                                        EditText zone  = (EditText) findViewById(R.id.login_zone);
                                        EditText phone_number = (EditText) findViewById(R.id.share_phone);
                                        TextView zoneText = (TextView) findViewById(R.id.login_zone_text);
                                        // Prefixes are tried longest first, from four digits after
                                        // '+' down to one. For "+8613800138000", if 8613 and 861
                                        // are not in idMap but 86 is, i reaches 3 and the fields
                                        // become "+86" and "13800138000".
                                        for (int i = Math.min(5, phone.length()); i > 1; i--) {
                                            int z = Integer.parseInt(phone.substring(1,i));
                                            if (idMap.get(z) != null) {
                                                zone.setText(phone.substring(0,i));
                                                phone_number.setText(phone.substring(i));
                                                zoneText.setText(idMap.get(z));
                                                found = 1;
                                                break;
                                            }
                                        }
                                        if (found == 0) {
                                            Toast.makeText(this,R.string.region_unknown_detail,Toast.LENGTH_LONG).show();
                                        }
                                    }else {
                                        // Numbers without '+' go straight into the phone field and
                                        // leave the zone untouched.
                                        EditText editText = (EditText) findViewById(R.id.share_phone);
                                        if (editText != null) {
                                            editText.setText(phone);
                                        }
                                    }
                                }
                            } finally {
                                // Closing in finally releases the cursor even if reading it
                                // throws.
                                c.close();
                            }
                        } else {
                            if (c != null) {
                                c.close();
                            }
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                            dialogBuilder.setTitle(R.string.share);
                            dialogBuilder.setMessage(R.string.contacts_confirm);
                            dialogBuilder.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            });
                            dialogBuilder.setNegativeButton(R.string.cancel, null);
                            dialogBuilder.show();
                        }
                    }
                }
                break;
            case REQUEST_ZONE:
                if (resultCode == RESULT_OK) {

                    TextView zoneTV =(TextView) findViewById(R.id.login_zone);
                    TextView zoneTextView = (TextView) findViewById(R.id.login_zone_text);
                    // The picker returns the calling code and region id as extras; focus then
                    // moves on to the phone field.
                    zoneTV.setText(String.format(Locale.US,"+%s",data.getStringExtra("code")));
                    zoneTextView.setText(data.getStringExtra("id"));

                    final View phoneET = findViewById(R.id.share_phone);
                    phoneET.requestFocus();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    /**
     * Joins the localized names of the enabled days with single spaces, looking up resources named
     * day0 to day6 by name. With only indexes 0 and 2 set it yields the day0 text, a space, then
     * the day2 text. The array needs at least 7 entries.
     */
    private String getWeekString(boolean[] week) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        String day;
        for (int i = 0;i < 7;i++) {
            if (week[i]) {
                if (first) {
                    first = false;
                } else {
                    builder.append(' ');
                }
                day = "day" + i;
                builder.append(getString(getResources().getIdentifier(day,"string",getPackageName())));
            }
        }
        return builder.toString();
    }

    private void updateFilter() {
        // Times are shown by their first five characters, so "08:30:00" to "18:00:00" displays as
        // "08:30 - 18:00".
        boolean allDay = filterStart.equals("00:00:00") && filterEnd.equals("23:59:59");
        String timeText = allDay ? getString(R.string.all_day) : filterStart.substring(0,5)+ " - " + filterEnd.substring(0,5);
        boolean everyday = true;
        for (boolean aWeek : week) {
            if (!aWeek) {
                everyday = false;
                break;
            }
        }
        String weekText = everyday ? getString(R.string.everyday) : getWeekString(week);

        // The filter is off only when the range is the full day and all seven days are set; any
        // narrower choice sends the restricted grant.
        filter = !(allDay && everyday);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(timeText + "\n" + weekText);
        // Colors only the weekday line: the span starts one past the time text, skipping the
        // newline, and runs to the end.
        spannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black_light)),
                timeText.length() + 1,
                spannableStringBuilder.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ((TextView)findViewById(R.id.share_filter)).setText(spannableStringBuilder);
    }

    /**
     * The popup started here disables the clicked view and stays up until the request's callback
     * dismisses it.
     */
    private void network(HttpRequest request, final int request_code, View view, CharSequence text) {
        new SyncHttpTask(this,new HttpTask(request, this, request_code)).start(view, text);
    }

    @Override
    public void call(final int request_code, final int response, Object data) {
        // Responses may arrive off the main thread, so handling moves to the UI thread before
        // touching views or finishing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (request_code) {
                    case REQUEST_SHARE:
                        // Only HTTP 200 counts as success; any other code is turned into a message
                        // by Tools.getErrorText.
                        if (response == 200) {
                            //有新授权加入时，立即刷新授权列表，看到最新数据。
                            new HttpTask(new RequestGrantGet()).startParallel();
                            finish();
                        } else {
                            Snackbar.make(findViewById(R.id.share_sn), Tools.getErrorText(ShareActivity.this, response), Snackbar.LENGTH_LONG).show();
                        }
                        break;
                }
            }
        });

    }

}
