/*
 * Fills the info list with details for one lock, chosen by intent extras. If EXTRA_SH is true, it
 * shows a stored entry from KVData: name, add time and a masked password. Otherwise it loads the
 * lock whose id is in EXTRA_ID and lists its serial number, type, dates and unlock count. Granted
 * locks also list the granter, the grant period, access filters and the grant message. Rows that
 * have no data or fail to parse are left out, so the list length varies.
 */
package com.velnotix.yisuobao;

import android.content.Intent;
import android.os.Bundle;

import com.velnotix.elocsdk.KVData;
import com.velnotix.elocsdk.data.DataManager;
import com.velnotix.elocsdk.data.Lock;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

public class LockActivity extends InfoActivity{

    public static final String EXTRA_ID = "lock_id";
    public static final String EXTRA_SH = "lock_sh";

    private DataManager dataManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // The stored-entry branch returns at its end, so EXTRA_ID is ignored whenever EXTRA_SH is
        // true.
        if (intent.getBooleanExtra(EXTRA_SH, false)) {
            setTitle(KVData.getString("sh_name", getString(R.string.sh_name)));

            addView(generateDivider(true));
            addView(generateItem(getString(R.string.lock_lock_type), getString(R.string.sh_name)));

            //密码只显示最后两位。
            String password = KVData.getString("sh_password", null);
            // Fewer than 6 characters is treated as not set. For a longer password all but the
            // last two characters are masked: "123456" gives 4 stars, then "56", so "****56".
            if (password == null || password.length() < 6) {
                password = getString(R.string.sh_undefined);
            } else {
                StringBuilder builder = new StringBuilder(password.length());
                for (int i = 2; i < password.length(); i++) {
                    builder.append('*');
                }
                builder.append(password.substring(password.length() - 2));
                password = builder.toString();
            }

            addView(generateDivider(false));

            String addAt = KVData.getString("sh_add_time", null);
            if (addAt != null) {
                try {
                    String value = SimpleDateFormat.getInstance().format(Tools.getDate(addAt));
                    addView(generateItem(getString(R.string.lock_add_at), value));
                    addView(generateDivider(false));
                } catch (Exception e){}
            }

            addView(generateDivider(true));
            addView(generateItem(getString(R.string.sh_password), password));
            addView(generateDivider(false));

            return;
        }

        int lockId = intent.getIntExtra(EXTRA_ID, 0);

        //不是有效的ID。
        if (lockId == 0) {
            return;
        }

        dataManager = DataManager.newInstance(this);
        Lock lock = dataManager.getLockById(lockId);
        Lock.ExtraInfo info = lock.getExtraInfo();
        setTitle(lock.getName());

        // Without extra info only the title is set and the list stays empty.
        if (info == null) {
            return;
        }

        addView(generateDivider(true));
        addView(generateItem(getString(R.string.lock_sn), lock.getSn()));

        addView(generateDivider(false));
        String type = info.getLockType();
        // The two known type codes are replaced with localized text; any other code is shown as it
        // is.
        switch (type) {
            case "Ulock":
                type = getString(R.string.lock_lock_type_u);
                break;
            case "AccessLock":
                type = getString(R.string.lock_lock_type_a);
                break;
        }
        addView(generateItem(getString(R.string.lock_lock_type), type));
        addView(generateDivider(0));

        addView(generateDivider(true));
        if (info.getAddAt() != null && info.getAddAt().length() > 0) {
            try {
                // SimpleDateFormat.getInstance() formats in the default locale's short date and
                // time style.
                String value = SimpleDateFormat.getInstance().format(Tools.getDate(info.getAddAt()));
                addView(generateItem(getString(R.string.lock_add_at), value));
                addView(generateDivider(0));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        if (info.getUnlockAt() != null && info.getUnlockAt().length() > 0) {
            try {
                String value = SimpleDateFormat.getInstance().format(Tools.getDate(info.getUnlockAt()));
                addView(generateItem(getString(R.string.lock_unlock_at), value));
                addView(generateDivider(0));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // The unlock count row is always shown, even when both dates are missing.
        addView(generateItem(getString(R.string.lock_unlock_count), String.valueOf(info.getUnlockCount())));
        addView(generateDivider(0));

        if (lock.isGrant()) {
            addView(generateDivider(true));
            addView(generateItem(getString(R.string.lock_grant_from), lock.getGrantFrom()));
            addView(generateDivider(0));
            if (info.getGrantStartAt() != null && info.getGrantStartAt().length() > 0) {
                try {
                    String value = SimpleDateFormat.getInstance().format(Tools.getDate(info.getGrantStartAt()));
                    addView(generateItem(getString(R.string.lock_grant_start_at), value));
                    addView(generateDivider(0));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if (info.getGrantEndAt() != null && info.getGrantEndAt().length() > 0) {
                try {
                    String value = SimpleDateFormat.getInstance().format(Tools.getDate(info.getGrantEndAt()));
                    addView(generateItem(getString(R.string.lock_grant_end_at), value));
                    addView(generateDivider(0));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            String filters = info.getFilters();
            if (filters != null && filters.length() > 0) {
                try {
                    // filters is a JSON array of objects with optional "start_at", "end_at"
                    // (HH:mm:ss) and "week" (comma-separated day numbers). The try wraps the whole
                    // loop, so one bad entry stops all later ones.
                    JSONArray array = new JSONArray(filters);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject filter = array.getJSONObject(i);
                        StringBuilder value = new StringBuilder();
                        String start = filter.optString("start_at", null);
                        String end = filter.optString("end_at", null);
                        // The time range appears only when it is not the full day. For example,
                        // "08:00:00" and "18:30:00" give "08:00 - 18:30", while "00:00:00" and
                        // "23:59:59" give nothing.
                        if (start != null && end != null && (!start.equals("00:00:00") || !end.equals("23:59:59"))) {
                            value.append(start.substring(0, 5));
                            value.append(" - ");
                            value.append(end.substring(0, 5));
                        }
                        String week = filter.optString("week", null);
                        if (week != null && week.length() > 0) {
                            String[] weeks = week.split(",");
                            // Seven or more days means every day, so no day names are added.
                            if (weeks.length < 7) {
                                for (int j = 0; j < weeks.length; j++) {
                                    int day = Integer.parseInt(weeks[j]);
                                    if (j == 0) {
                                        if (value.length() > 0) {
                                            value.append('\n');
                                        }
                                    } else {
                                        value.append(' ');
                                    }
                                    // Each number maps to a string resource named "day" plus the
                                    // number; "1,3,5" looks up day1, day3 and day5, joined by
                                    // spaces on a new line after the time range.
                                    value.append(getString(getResources().getIdentifier("day" + day, "string", getPackageName())));
                                }
                            }
                        }
                        // A filter with neither a partial time range nor a partial week produces
                        // no row.
                        if (value.length() > 0) {
                            addView(generateItem(getString(R.string.share_filter), value.toString()));
                            addView(generateDivider(0));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            String msg = info.getGrantMsg();
            // An empty message shows the shared empty text so the row is never blank.
            if (msg == null || msg.length() == 0) msg = getString(R.string.empty);
            addView(generateItem(getString(R.string.lock_grant_message), msg));
            addView(generateDivider(0));
        }
    }
}
