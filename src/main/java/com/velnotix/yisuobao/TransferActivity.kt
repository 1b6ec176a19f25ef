/*
 * Transfers a lock, looked up by the id extra through DataManager, to another user identified by
 * calling code and phone number. onCreate loads a raw table of region ids and calling codes into
 * two lookup maps. The zone field, the region picker result and the contact picker all use these
 * maps to keep the code and the region label in step. Submitting validates both fields, asks for
 * confirmation and sends RequestLockTransfer through SyncHttpTask. The result comes back to call,
 * which finishes on 200 or shows the error.
 */
package com.velnotix.yisuobao

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.collection.SparseArrayCompat
import com.google.android.material.snackbar.Snackbar
import com.velnotix.elocsdk.KVData
import com.velnotix.elocsdk.data.DataManager
import com.velnotix.elocsdk.data.Lock
import com.velnotix.elocsdk.network.HttpRequest
import com.velnotix.elocsdk.network.HttpTask
import com.velnotix.elocsdk.network.request.RequestLockTransfer
import java.util.Locale
import java.util.Scanner

/**
 * Implements HttpTask.Callback so that network results return to call with the request code passed
 * to network.
 */
class TransferActivity:BaseActivity(),HttpTask.Callback {
    var lockId=0
    var lock:Lock?=null
    var info:Lock.ExtraInfo?=null

    /**
     * The region picker uses request code LoginActivity.REQUEST_ZONE (4), so 1 and 2 must stay
     * different from it.
     */
    private val REQUEST_PHONE=1
    private val REQUEST_TRANSFER=2
    /**
     * Projection for the picked contact row: column 0 is the raw number and column 1 the
     * normalized number, read by index in onActivityResult.
     */
    private val QUERY_PHONE= arrayOf(CommonDataKinds.Phone.NUMBER,CommonDataKinds.Phone.NORMALIZED_NUMBER)
    /**
     * Maps a two-letter region id to its calling code text and is used to prefill the zone field.
     */
    var codeMap= HashMap<String, String>()
    /**
     * Reverse map from the calling code as an int to the region id. When several regions share a
     * code, the line read last wins.
     */
    var idMap= SparseArrayCompat<String>()

    /**
     * Filled by findZone, as digits without '+', and by findUsername when submit is pressed. Both
     * are then read for the confirmation text and the request.
     */
    private var zone="";private var username=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.transfer)

        lockId = intent.getIntExtra(EXTRA_ID, 0)
        // lock stays null when no lock has this id, and the serial and name views are then left as
        // they are.
        lock=DataManager.newInstance(this).getLockById(lockId)
        if(lock!=null){
            info=lock!!.extraInfo
            // The serial is shown only when the lock has extra info; the name is shown whenever
            // the lock exists.
            if(info!=null) findViewById<TextView?>(R.id.share_sn)?.text=lock!!.sn
            findViewById<TextView?>(R.id.share_name)?.text=lock!!.name
        }

        // initData must run before initZone, because initZone looks up the saved region in
        // codeMap.
        initData();
        initZone()

        findViewById<View?>(R.id.transfer_phone)?.requestFocus()
    }

    private fun pickPhone(){
        val intent=Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI)
        intent.type= CommonDataKinds.Phone.CONTENT_TYPE
        startActivityForResult(intent,REQUEST_PHONE)
    }

    // Each tab-separated line holds a two-letter region id and its calling code.
    private fun initData(){
        // Skipped when both maps are already filled, so the raw file is parsed at most once per
        // activity instance.
        if(codeMap.isEmpty() || idMap.isEmpty()) {
            val scanner= Scanner(resources.openRawResource(R.raw.phone_prefix))
            while(scanner.hasNextLine()){
                val line=scanner.nextLine()
                // Lines without a tab are ignored. The id is the first two characters and the code
                // is everything from index 3, so "GB\t44" gives GB -> "44" and 44 -> GB.
                if(line.contains("\t")){
                    codeMap[line.substring(0,2)]=line.substring(3)
                    idMap.put(line.substring(3).toInt(),line.substring(0,2))
                }
            }
            scanner.close()
        }
    }

    private fun initZone(){
        val zoneView=findViewById<TextView>(R.id.login_zone)
        val zoneText=findViewById<TextView>(R.id.login_zone_text)
        // The saved region_id falls back to the device locale's country. This local shadows the
        // zone field, which stays untouched here.
        val zone= KVData.getString("region_id", Locale.getDefault().country)
        // A region missing from codeMap leaves just "+" in the field.
        zoneView.text=String.format(Locale.US,"+%s",codeMap[zone] ?: "")

        zoneView.setOnFocusChangeListener { view, hasFocus ->
            view as TextView
            // Leaving the field normalizes it: a leading '+' is dropped and the rest is parsed, so
            // "+044" becomes 44 and is written back as "+44". Text that is not a positive number
            // sets an error and marks the region unknown.
            if(!hasFocus){
                var text=view.text.toString()
                if(text.isNotEmpty() && text[0]=='+') text=text.substring(1)
                var code=-1
                try{
                    code=text.toInt()
                }catch (e:NumberFormatException){}
                if(code<=0) {
                    view.error=getString(R.string.region_error)
                    zoneText.setText(R.string.region_unknown)
                }else{
                    val id=idMap[code]
                    if(id!=null) zoneText.text=id
                    else zoneText.setText(R.string.region_unknown)
                    view.text=String.format(Locale.US,"+%d",code)
                }
            }
        }

        // The label starts with the saved region id even when codeMap has no code for it.
        zoneText.text=zone
    }

    private fun findZone():Boolean{
        val view=findViewById<TextView>(R.id.login_zone)
        zone=view.text?.toString() ?: ""
        // Accepts '+' followed by 1 to 6 digits. "+86" passes and zone becomes "86"; "86" or "+"
        // fails and moves focus back to the field.
        if(!zone.matches(Regex("^\\+\\d{1,6}$"))){
            view.setError(getString(R.string.region_error))
            view.requestFocus()
            return false
        }
        zone=zone.substring(1)
        return true
    }

    private fun findUsername(): Boolean {
        val view = findViewById<TextView>(R.id.transfer_phone)
        username = view.text?.toString() ?: ""
        // Only blank input is rejected; the number's format is not checked here.
        if (username.isBlank()) {
            view.error = getString(R.string.login_username_format)
            return false
        }
        return true
    }

    fun onClick(view: View){
        when(view.id){
            R.id.pick_phone -> {
                pickPhone()
            }
            R.id.login_zone_text -> {
                startActivityForResult(Intent(this, RegionActivity::class.java), LoginActivity.REQUEST_ZONE)
            }
            R.id.submit -> {
                // The non-short-circuit and runs both checks, so each invalid field shows its
                // error at the same time.
                if (findZone() and findUsername()) {
                    AlertDialog.Builder(this).run {
                        setTitle(R.string.transfer_lock_confirm)
                        setMessage(getString(R.string.transfer_to_username,
                            "+${zone} ${username}"))
                        // The request is sent only after the user confirms, using the zone and
                        // username captured when submit was pressed.
                        setPositiveButton(R.string.transfer){ _,_ ->
                            network(RequestLockTransfer(lockId, zone, username),
                                REQUEST_TRANSFER,view,getString(R.string.submit_network))
                        }
                        setNegativeButton(R.string.cancel, null)
                    }.show()
                }
            }
            R.id.title_bar_left -> onBackPressed()
        }
    }

    override fun call(requestCode: Int, resultCode: Int, data: Any?) {
        if(requestCode==REQUEST_TRANSFER){
            // 200 counts as success and closes the screen. Any other code is shown as error text
            // in a Snackbar anchored to the serial view.
            if(resultCode==200){
                finish()
            }else{
                Snackbar.make(findViewById(R.id.share_sn),Tools.getErrorText(this, resultCode),Snackbar.LENGTH_LONG).show()
            }
        }
    }

    private fun network(request:HttpRequest, requestCode:Int, view:View, msg: CharSequence){
        // The HttpTask uses this activity as its callback and is wrapped in SyncHttpTask, started
        // with the view and the progress message. The result arrives in call with the given
        // requestCode.
        SyncHttpTask(this,HttpTask(request,this,requestCode)).start(view,msg)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(requestCode==REQUEST_PHONE){
            if(resultCode== RESULT_OK){
                val uri=data!!.data
                if(uri!=null){
                    val cursor=contentResolver.query(uri,QUERY_PHONE,null,null,null)
                    // A null or empty cursor leads to a dialog whose positive button opens this
                    // app's details page in system settings.
                    if(cursor!=null && cursor.count>0){
                        try{
                            cursor.moveToFirst()
                            var number=cursor.getString(0)
                            // The normalized number replaces the raw one when that column exists
                            // and is not null.
                            if(cursor.columnCount>1 && cursor.getString(1)!=null){
                                number=cursor.getString(1)
                            }

                            // Removes spaces, dashes, brackets and dots, e.g. "+86 (138) 0000.1"
                            // becomes "+8613800001".
                            number=number.replace(Regex("[ ().-]"), "")
                            // Numbers starting with '+' are split into zone and local part; any
                            // other number goes whole into the phone field.
                            if(number.isNotEmpty() && number[0]=='+'){
                                val zoneEdit=findViewById<EditText>(R.id.login_zone)
                                val phoneEdit=findViewById<EditText>(R.id.transfer_phone)
                                val zoneText=findViewById<TextView>(R.id.login_zone_text)
                                var found=false
                                // Try the longest known calling code first, within the number.
                                for(pos in minOf(5, number.length) downTo 2){
                                    val code=number.substring(1,pos).toInt()
                                    if(idMap[code]==null) continue
                                    zoneEdit.setText(number.substring(0, pos))
                                    phoneEdit.setText(number.substring(pos))
                                    zoneText.text=idMap[code]
                                    found=true
                                    break
                                }
                                // When no code matches, both fields are left unchanged and a toast
                                // explains that the region is unknown.
                                if(!found) Toast.makeText(this@TransferActivity,
                                    R.string.region_unknown_detail,Toast.LENGTH_LONG).show()
                            }else{
                                findViewById<EditText?>(R.id.transfer_phone)?.setText(number)
                            }
                        }finally {
                            cursor.close()
                        }
                    }else{
                        cursor?.close()
                        AlertDialog.Builder(this).run {
                            setTitle(R.string.share)
                            setMessage(R.string.contacts_confirm)
                            setPositiveButton(R.string.setting){ _, _ ->
                                val intent=Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                intent.data=Uri.fromParts("package",packageName,null)
                                startActivity(intent)
                            }
                            setNegativeButton(R.string.cancel,null)
                        }.show()
                    }
                }
            }
        }else if(requestCode==LoginActivity.REQUEST_ZONE){
            if(resultCode== RESULT_OK){
                val zoneEdit=findViewById<EditText>(R.id.login_zone)
                val zoneText=findViewById<TextView>(R.id.login_zone_text)
                // The region picker returns its calling code without '+' in the "code" extra and
                // its region id in "id". Focus then moves on to the phone field.
                zoneEdit.setText(String.format(Locale.US,"+%s",data!!.getStringExtra("code")))
                zoneText.text=data.getStringExtra("id")
                findViewById<View?>(R.id.transfer_phone)?.requestFocus()
            }
        } else {
            // Results for any other request code go to the base class.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object {
        const val EXTRA_ID = "id"
    }
}
