/*
 * Scans for Bluetooth Low Energy devices, shows them in a pull-to-refresh list, and connects to
 * the one the user taps, closing itself once connected. onCreate sets up the views, exits if BLE
 * is unsupported, asks for permissions, and then either asks the system to turn Bluetooth on or
 * scans at once. Scans also start from pull-to-refresh and from onActivityResult once Bluetooth
 * has been enabled. Each scan result rebuilds the adapter, and a tap calls connectGatt, whose
 * outcome is handled on the main thread.
 */
package com.vallerex.activity

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.vallerex.R
import com.vallerex.adapter.BleDevicesAdapter
import com.vallerex.listener.ItemClickListener
import com.vallerex.local.ble.Ble2Manager
import com.vallerex.utils.HHTipUtils

class BleDevicesActivity : AppCompatActivity() {
    lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    lateinit var mRecyclerView: RecyclerView
    var adapter: BleDevicesAdapter? = null
    /**
     * Null when the device has no Bluetooth adapter, in which case onCreate skips the enable
     * request and scans directly.
     */
    val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()


    /**
     * Each call opens a progress dialog that only the scan callback dismisses, so the dialog stays
     * up until Ble2Manager reports results.
     */
    fun loadDevices() {
        HHTipUtils.getInstance().showProgressDialog(this, "正在扫描...")
        Ble2Manager.init.startScanDevice(this) { devices ->
            HHTipUtils.getInstance().dismissProgressDialog()
            // Clears the pull-to-refresh spinner as well, so a refresh started by swiping stops
            // animating when results arrive.
            mSwipeRefreshLayout.setRefreshing(false)
            // A new adapter is built per scan result; the click listener captures this same list,
            // so position refers to it.
            adapter = BleDevicesAdapter(devices)
            mRecyclerView.setAdapter(adapter)
            adapter?.setItemClickListener(object : ItemClickListener {
                override fun onClickItem(view: View, position: Int) {
                    HHTipUtils.getInstance().showProgressDialog(this@BleDevicesActivity, "正在连接...")
                    Ble2Manager.init
                        .connectGatt(devices[position], this@BleDevicesActivity, true, false) { success, msg ->
                            runOnUiThread(Runnable {
                                HHTipUtils.getInstance().dismissProgressDialog()
                                if (success) {
                                    HHTipUtils.getInstance().showToast(this@BleDevicesActivity, "连接成功")
                                    // Only a successful connection closes the screen; on failure
                                    // the list stays so the user can tap again.
                                    finish()
                                } else {
                                    HHTipUtils.getInstance().showToast(this@BleDevicesActivity, "连接失败，请重试")
                                }
                            })
                        }
                }
            })
        }
    }
    /**
     * 使用startActivity启动另一个activity，将得到的回调消息以及返回的数据装入Intent
     *
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 1 matches the enable-Bluetooth intent started in onCreate; any other code
        // is ignored here.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) { //确定按钮事件
                loadDevices()
            } else if (resultCode == RESULT_CANCELED) { //返回按钮事件
                HHTipUtils.getInstance().showToast(this, "没有蓝牙权限")
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycleview)
        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh)
        mRecyclerView = findViewById(R.id.recyclerView)
        // Swiping sets the spinner on and starts a new scan; loadDevices turns the spinner off in
        // its scan callback.
        mSwipeRefreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                mSwipeRefreshLayout.setRefreshing(true)
                loadDevices()
            }
        })
        mRecyclerView.setLayoutManager(LinearLayoutManager(this))

        //check ble.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            HHTipUtils.getInstance().showToast(this, "本机不支持低功耗蓝牙！")
            finish()
            return
        }
        val permits: MutableList<String> = ArrayList()

        permits.add(android.Manifest.permission.BLUETOOTH)
        permits.add(android.Manifest.permission.BLUETOOTH_ADMIN)
        permits.add(android.Manifest.permission.ACCESS_FINE_LOCATION)
        permits.add(android.Manifest.permission.ACCESS_COARSE_LOCATION)
        // The three Bluetooth runtime permissions are requested only on API 31 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permits.add(android.Manifest.permission.BLUETOOTH_SCAN)
            permits.add(android.Manifest.permission.BLUETOOTH_ADVERTISE)
            permits.add(android.Manifest.permission.BLUETOOTH_CONNECT)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The request is asynchronous, so the lines below run before the user answers and see
            // the permission state from before the prompt.
            this.requestPermissions(permits.toTypedArray(), 100)
        }

        // BLUETOOTH_CONNECT only exists from API 31 on; without it, scanning waits for a manual refresh
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(
                this,
                android.Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // If Bluetooth is off, the system enable dialog is shown and its answer arrives in
        // onActivityResult with code 1, which then scans or finishes.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBtIntent, 1)
        } else {
            loadDevices()
        }
    }
}
