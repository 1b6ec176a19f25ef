/*
 * Turns a 6–10 digit password and the current local date and time into a single numeric code, and
 * shows it with the moment ten minutes ahead, ready to copy or send as text. The password comes
 * from the input field or, when the field is empty, from the stored "sh_password" value. A newly
 * typed password can be saved locally and sent to the server with RequestShlockPut.
 * generatePassword does the mixing, and shareString carries the last result to the copy and share
 * buttons.
 */
package com.velnotix.yisuobao;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.velnotix.elocsdk.KVData;
import com.velnotix.elocsdk.network.HttpTask;
import com.velnotix.elocsdk.network.request.RequestShlockPut;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class ShareNumberActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Stays null until a code has been generated; copy and share use whatever value it holds.
     */
    private String shareString = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_number);
        ((TextView) findViewById(R.id.share_name)).setText(KVData.getString("sh_name", getString(R.string.sh_name)));
        String pw = KVData.getString("sh_password", null);
        String hint = getString(R.string.sh_password);
        // Masks the stored password as the field hint, keeping only its last two digits, so
        // "12345678" becomes "******78". Shorter or missing values leave the plain hint.
        if (pw != null && pw.length() >= 6) {
            StringBuilder builder = new StringBuilder(pw.length());
            for (int i = 2;i < pw.length();i++) {
                builder.append('*');
            }
            hint = builder.append(pw.substring(pw.length() - 2)).toString();
        }
        ((TextView) findViewById(R.id.edit_password)).setHint(hint);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.share_generate:
                String password = ((EditText) findViewById(R.id.edit_password)).getText().toString();
                boolean input = true;
                // An empty field falls back to the stored password, and input stays false so that
                // password is not saved or uploaded again.
                if (password.isEmpty()) {
                    password = KVData.getString("sh_password", "");
                    input = false;
                }
                // This check also rejects the empty fallback when nothing is stored, which hides
                // any earlier result.
                if (password.matches("^\\d{6,10}$")) {
                    if (((CheckBox) findViewById(R.id.sh_remember)).isChecked() && input) {
                        KVData.putAndApply("sh_password", password);
                        new HttpTask(new RequestShlockPut(null, password)).startParallel();
                    }
                    GregorianCalendar calendar = new GregorianCalendar();
                    // Calendar.MONTH counts from zero, hence the +1, so June is passed as 6.
                    long result = generatePassword(password, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                    TextView shareTitle = (TextView) findViewById(R.id.share_number_string);
                    shareTitle.setText(String.valueOf(result));
                    shareTitle.setVisibility(View.VISIBLE);
                    // The hint shows the time ten minutes after generation, built from the long
                    // date format followed by the time format.
                    calendar.add(Calendar.MINUTE,10);
                    Date next_time = calendar.getTime();
                    String hint = DateFormat.getLongDateFormat(this).format(next_time) + DateFormat.getTimeFormat(this).format(next_time);
                    String hintTitle = getString(R.string.sh_number_hint, hint);
                    TextView shareHint = (TextView) findViewById(R.id.share_number_hint);
                    shareHint.setText(hintTitle);
                    shareHint.setVisibility(View.VISIBLE);
                    findViewById(R.id.button_layout).setVisibility(View.VISIBLE);
                    shareString = String.format(Locale.US,"%d\n%s",result,hintTitle);
                } else {
                    Snackbar.make(view, R.string.share_password_length, Snackbar.LENGTH_LONG).show();
                    findViewById(R.id.share_number_string).setVisibility(View.GONE);
                    findViewById(R.id.share_number_hint).setVisibility(View.GONE);
                    findViewById(R.id.button_layout).setVisibility(View.GONE);
                }
                break;
            case R.id.copy_button:
                ClipboardManager copy = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                ClipData textcd = ClipData.newPlainText("临时钥匙",shareString);
                if (copy != null) {
                    copy.setPrimaryClip(textcd);
                    Snackbar.make(view,R.string.copy_success,Snackbar.LENGTH_SHORT).show();
                }
                break;
            case R.id.share_button:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, getString(R.string.share_qrcode_des_string)));
                break;
            default:
                break;
        }
    }

    /**
     * Each password digit becomes a nibble, and places missing up to 12 are filled with 0x0F.
     * Nibble pairs form the six bytes of sk, and sk[0] and sk[1] are folded with sk[5] and sk[4].
     * For "123456", sk becomes 0xED, 0xCB, 0x56, 0xFF, 0xFF, 0xFF.
     */
    private static long generatePassword(String password, int year, int month, int day, int hour, int minute) {
        int[] master = new int[12];
        for (int i = 0;i < 12;i++) {
            master[i] = i < password.length() ? (password.charAt(i) - '0') : 0x0F;
        }
        int[] sk = new int[6];
        for (int i = 0;i < 6;i++) {
            sk[i] = (master[i * 2] << 4) | master[i * 2 + 1];
        }
        sk[0] ^= sk[5];
        sk[1] ^= sk[4];
        int[] number = {month,day,hour,minute};
        // Low four bits of the sum of month, day, hour and minute. For June 15 at 09:30 the sum is
        // 60, so check is 12; number[0] becomes 6 + 192 = 198, and 202 after the XOR below.
        int check = (month + day + hour + minute) & 0x0F;
        number[0] = month + (check << 4);
        for (int i = 0;i < 4;i++) {
            number[i] ^= check;
        }
        // Second check from the first four key bytes plus 0x37; for "123456" it is (0xED + 0xCB +
        // 0x56 + 0xFF + 0x37) & 0xFF = 68.
        check = (sk[0] + sk[1] + sk[2] + sk[3] + 0x37) & 0xFF;
        for (int i = 0;i < 4;i++) {
            number[i] = number[i] ^ sk[i] ^ (year - 2000) ^ check;
        }
        // Each field stays within 0–255 while year − 2000 does, so the four bytes pack big-endian
        // into at most 32 bits, with the month byte highest.
        return (((long)number[0]) << 24) + (number[1] << 16) + (number[2] << 8) + (number[3]);
    }
}
