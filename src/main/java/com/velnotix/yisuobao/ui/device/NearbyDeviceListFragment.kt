/*
 * Shows a bottom sheet of nearby Bluetooth locks whose names start with "EL_", lets the user look
 * up who a lock is bound to, and lets them register it. Each resume restarts a scan, and the
 * adapter keeps one scan result per device address. It re-sorts the list by signal strength at
 * most about every 500 ms. Tapping a row sends the serial after the prefix to the server: a 200
 * reply shows the bound user, code 1015 opens a naming dialog that registers the lock, and any
 * other code shows an error text.
 */
package com.velnotix.yisuobao.ui.device

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.snackbar.Snackbar
import com.velnotix.ble.common.BleScanner
import com.velnotix.elocsdk.network.HttpTask
import com.velnotix.elocsdk.network.request.RequestLockInfo
import com.velnotix.elocsdk.network.request.RequestLockNew
import com.velnotix.yisuobao.R
import com.velnotix.yisuobao.Tools
import com.velnotix.yisuobao.databinding.DeviceNearbyItemBinding
import com.velnotix.yisuobao.databinding.DeviceNearbyListBinding
import com.velnotix.yisuobao.ui.NetworkProgressFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import no.nordicsemi.android.support.v18.scanner.ScanResult
import org.json.JSONObject

class NearbyDeviceListFragment : BottomSheetDialogFragment() {
    private val adapter = Adapter()
    /**
     * Set in onCreateView and cleared in onDestroyView, so the fragment holds no reference to a
     * destroyed view hierarchy.
     */
    private var binding: DeviceNearbyListBinding? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val viewBinding = DeviceNearbyListBinding.inflate(inflater, container, false)
        binding = viewBinding
        viewBinding.deviceNearbyList.also {
            it.adapter = adapter
            it.layoutManager = LinearLayoutManager(context)
        }
        return viewBinding.root
    }

    /**
     * Clears the background of the sheet's parent container, so only this layout's own background
     * is drawn.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (view.parent as? View)?.background = null
    }

    override fun onResume() {
        super.onResume()
        // Each resume starts a new scan, and scan() first empties the list, so results from before
        // a pause are not kept.
        adapter.scan()
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    /**
     * The click listener is attached once, when the holder is created, so it reads these fields to
     * act on whichever row is currently bound.
     */
    class ViewHolder(val binding: DeviceNearbyItemBinding) : RecyclerView.ViewHolder(binding.root) {
        var name: String? = null
        var device: BluetoothDevice? = null
    }

    inner class Adapter : RecyclerView.Adapter<ViewHolder>() {
        val list = ArrayList<ScanResult>()
        /**
         * Remembers each matching device's name by address, because a later result for the same
         * device may report a null name.
         */
        val address2name = HashMap<String, String>()
        /**
         * Time of the last re-sort in milliseconds; starting at 0 makes the first matching result
         * sort at once.
         */
        var updateTime = 0L

        fun scan() {
            list.clear()
            notifyDataSetChanged()
            // The re-sort and full refresh are launched on the main dispatcher through this scope.
            val scope = CoroutineScope(Dispatchers.Main)
            BleScanner.scanDevices {
                val address = it.device.address
                // Falls back to a name seen earlier for this address when the current result has
                // none.
                val name = (it.device.name) ?: address2name[address]
                // Results with no name, or with a name lacking the prefix, are ignored entirely.
                if (name?.startsWith("EL_") == true) {
                    address2name[address] = name

                    // Linear search by address, so each device keeps a single row that is updated
                    // in place.
                    var index = -1
                    for (i in list.indices) {
                        if (list[i].device.address == address) {
                            index = i
                            break
                        }
                    }
                    if (index == -1) {
                        list.add(it)
                        notifyItemInserted(list.size - 1)
                    } else {
                        list[index] = it
                        notifyItemChanged(index)
                    }
                    val nowTime = System.currentTimeMillis()
                    // Throttles re-sorting: with updateTime 1000, a result at 1400 only updates
                    // its row, while one at 1501 triggers a sort.
                    if (updateTime + 500 < nowTime) {
                        updateTime = nowTime
                        scope.launch {
                            // Strongest signal first, because a higher RSSI value means a stronger
                            // signal.
                            if (list.size > 1) list.sortByDescending { it.rssi }
                            notifyDataSetChanged()
                        }
                    }
                }
                return@scanDevices false
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val viewHolder = ViewHolder(DeviceNearbyItemBinding.inflate(
                LayoutInflater.from(parent.context), parent, false
            ))
            viewHolder.binding.root.setOnClickListener {
                // Drops the three-character prefix to get the serial, so "EL_12345" gives "12345";
                // a row with no name does nothing.
                val sn = viewHolder.name?.substring(3)
                if (sn == null) return@setOnClickListener
                val device = viewHolder.device
                device ?: return@setOnClickListener

                // The request runs behind a progress dialog, and its callback moves back to the
                // main thread before it touches views.
                NetworkProgressFragment.show(
                    parentFragmentManager, resources.getString(R.string.url_submit_network),
                    HttpTask(RequestLockInfo(null, sn)) { _, code, value ->
                        CoroutineScope(Dispatchers.Main).launch {
                            when (code) {
                                200 -> {
                                    // A JSON reply supplies its username field, and any other
                                    // reply is shown as text.
                                    if (value is JSONObject) {
                                        Toast.makeText(context, it.resources.getString(R.string.lock_bind_for, value.optString("username")), Toast.LENGTH_LONG).show()
                                    } else {
                                        Toast.makeText(context, it.resources.getString(R.string.lock_bind_for, value.toString()), Toast.LENGTH_LONG).show()
                                    }
                                }
                                // unknown lock: offer to register it
                                1015 -> showNewLockDialog(it.context, sn, device)
                                else -> Snackbar.make(it, Tools.getErrorText(it.context, code), Snackbar.LENGTH_LONG).show()
                            }
                        }
                    })
            }
            return viewHolder
        }

        /**
         * Builds a padded name field whose hint is a default lock name containing today's date in
         * the device's locale format.
         */
        fun showNewLockDialog(context: Context, sn: String, device: BluetoothDevice) {
            GlobalScope.launch(Dispatchers.Main) {
                val builder = AlertDialog.Builder(context)
                builder.setTitle(R.string.lock_name)

                val frameLayout = FrameLayout(context)
                frameLayout.setPadding(Tools.dp2px(16, context), 0, Tools.dp2px(16, context), 0)
                val editText = EditText(context)
                val df = DateFormat.getDateFormat(context)
                val dateStr: String = df.format(System.currentTimeMillis())
                val hint = context.getString(R.string.lock_name_default, dateStr)
                editText.hint = hint
                frameLayout.addView(editText)
                builder.setView(frameLayout)

                builder.setPositiveButton(R.string.submit) { dialog, which ->
                    dialog.dismiss()
                    var str = editText.text.toString()
                    // Empty input submits the hint, so the lock gets the dated default name.
                    if (str.isEmpty()) str = hint

                    // Registers the lock under the chosen name and serial, then shows a success
                    // toast or the error text for the returned code.
                    NetworkProgressFragment.show(parentFragmentManager, getString(R.string.submit_network), HttpTask(RequestLockNew(str, sn)) { _, code, value ->
                        CoroutineScope(Dispatchers.Main).launch {
                            if (code == 200) {
                                Toast.makeText(context, R.string.lock_add_success, Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(context, Tools.getErrorText(context, code), Toast.LENGTH_SHORT).show()
                            }
                        }
                    })
                }

                builder.setNegativeButton(R.string.cancel) { dialog, which -> dialog.cancel() }
                builder.show()
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val result = list[position]
            // Takes the name from the map rather than the result, whose device name may be null.
            val name = address2name[result.device.address]
            holder.name = name
            holder.device = result.device
            holder.binding.deviceName.setText(name)
            holder.binding.deviceRssi.setText(result.rssi.toString())
        }

        override fun getItemCount(): Int = list.size
    }
}
