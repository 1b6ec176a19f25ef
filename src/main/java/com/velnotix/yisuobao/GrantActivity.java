/*
 * A detail screen for one grant, built from InfoActivity's item and divider helpers. It looks up
 * the grant by the long id in the intent and titles the screen with its lock's name. Then it lists
 * the grantee, the start and end, any time or weekday filters parsed from JSON, and the message.
 * Without extra info the screen stops after the title.
 */
package com.velnotix.yisuobao;

import android.os.Bundle;

import com.velnotix.elocsdk.data.DataManager;
import com.velnotix.elocsdk.data.Grant;
import com.velnotix.elocsdk.data.Lock;

import org.json.JSONArray;
import org.json.JSONObject;

public class GrantActivity extends InfoActivity {

    public static final String EXTRA_ID = "grant_id";
    private DataManager dataManager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long id = getIntent().getLongExtra(EXTRA_ID, 0);
        // Id 0 means the extra was absent, so nothing is loaded.
        if (id == 0) {
            return;
        }
        dataManager = DataManager.newInstance(this);
        Grant grant = dataManager.getGrantById(id);
        Grant.ExtraInfo extraInfo = grant.getExtraInfo();
        Lock lock = dataManager.getLockById(grant.getLockId());
        if (lock != null) {
            setTitle(lock.getName());
        }
        if (extraInfo == null) {
            return;
        }
        extraInfo.getTotalCount();
        String message = extraInfo.getMsg();

        addView(generateDivider(true));
        addView(generateItem(getString(R.string.share_grant_to), grant.getGrantTo()));
        addView(generateDivider(0));
        addView(generateDivider(true));
        addView(generateItem(getString(R.string.share_start), extraInfo.getStartAt()));
        addView(generateDivider(0));
        addView(generateItem(getString(R.string.share_end), extraInfo.getEndAt()));
        addView(generateDivider(0));
        // The filters are a JSON array of objects, each with optional "start_at" and "end_at"
        // times as "HH:mm:ss" and a "week" list of comma-separated day numbers.
        String filter = extraInfo.getFilters();
        if (filter != null && filter.length() > 0) {
            try {
                JSONArray filters = new JSONArray(filter);
                for (int i = 0; i < filters.length(); i++) {
                    JSONObject f = filters.getJSONObject(i);
                    StringBuilder body = new StringBuilder();

                    String startAt = f.optString("start_at", null);
                    String endAt = f.optString("end_at", null);
                    if (startAt != null && endAt != null) {
                        // A whole-day window, 00:00:00 to 23:59:59, is left out. Any other window
                        // is cut to "HH:mm"; for example, "08:30:00" and "18:00:00" show "08:30 -
                        // 18:00".
                        if (!startAt.equals("00:00:00") || !endAt.equals("23:59:59")) {
                            body.append(startAt.substring(0, 5)).append(" - ").append(endAt.substring(0, 5));
                        }
                    }

                    String week = f.optString("week", null);
                    if (week != null && week.length() > 0) {
                        String[] weeks = week.split(",");
                        // Seven entries mean every day, so no day names are shown. Fewer entries
                        // go on a new line after any time range, separated by spaces; for example,
                        // "1,3,5" shows the strings day1, day3 and day5.
                        if (weeks.length < 7) {
                            for (int j = 0; j < weeks.length; j++) {
                                int w = Integer.parseInt(weeks[j]);
                                if (j == 0) {
                                    if (body.length() > 0) {
                                        body.append('\n');
                                    }
                                } else {
                                    body.append(' ');
                                }
                                // Looks up the string resource named "day" plus the number at
                                // runtime. A missing name gives id 0, and getString then throws,
                                // which ends the filter loop in the catch below.
                                body.append(getString(getResources().getIdentifier("day" + w, "string", getPackageName())));
                            }
                        }
                    }

                    // A filter with nothing to show adds no row.
                    if (body.length() > 0) {
                        addView(generateItem(getString(R.string.share_filter), body.toString()));
                        addView(generateDivider(0));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A null or empty message shows the R.string.empty text instead.
        addView(generateItem(getString(R.string.share_message), (message == null || message.length() == 0) ? getString(R.string.empty) : message));
        addView(generateDivider(0));
    }
}
