/*
 * Configures the card-reading library once per process and bridges its callbacks to Flutter. init
 * builds the read manager and stores the host activity and channel, so it must run before
 * readCardStart, readCardStop or the plugin's "start". NfcActivity passes each tag intent to
 * readCardStart, which also remembers that screen. The reader then reports state, IC card and ID
 * card results through the listener methods here. A decoded ID card is sent to Flutter as a map,
 * and the reading screen is closed.
 */
package com.lanlelia.plugin.nfc_reader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.util.Log
import android.widget.Toast

import com.vallerex.bean.IdCardData
import com.vallerex.enums.DecodeImageType
import com.vallerex.enums.ReadCardType
import com.vallerex.enums.StatusCode
import com.vallerex.listener.ReadCardListener
import com.vallerex.readcard.ReadCardManager
import com.vallerex.readcard.ReadCardOutMethod

import io.flutter.plugin.common.MethodChannel

class NfcUtils private constructor(): ReadCardListener {

    companion object {
        /**
         * Created on first access; lazy's default synchronized mode gives every caller the same
         * instance.
         */
        val instance:NfcUtils by lazy { NfcUtils() }
    }
    /**
     * Public to read so the plugin can call readCardInit, but only init assigns it, and each init
     * builds a new manager.
     */
    lateinit var readCardManager: ReadCardOutMethod
        private set
    private lateinit var channel: MethodChannel
    private val tag = "NFC_READER"
    /**
     * Holds the screen that delivered the current tag so that a successful read can close it. The
     * activity field below is the Flutter host and is used for toasts and the UI thread.
     */
    private lateinit var readActivity:Activity
    private lateinit var activity:Activity

    fun init(activity: Activity, channel: MethodChannel, appId: String){
        this.activity = activity
        this.channel = channel
        // The app id from Flutter is the only value passed in; every other setting is fixed here.
        val readSettingBuilder = ReadCardManager.builder(activity)
                //开启音效
                .buildOpenSound(true)
                .buildOpenLog(true, "")
                .buildAppId(appId)
                //网络端口连接
                .buildIpAndPort("", 0)
                //备用网络端口连接
                .buildStandbyIpAndPort("", 0)
                //串口号
                .buildSerialPort("/dev/ttyS0", 115200)
                //设置支持nfc/身份证
                .buildReadCardType(ReadCardType.NFC)
                //是否重复解析身份证图片
                .buildResultRepeatIdCard(true)
                //设置解码模式，本地解码
                .buildDecodeImageType(DecodeImageType.LOCAL_DECODE)
                .buildEnableCardScanType()
        readCardManager = readSettingBuilder.buildCreate()
    }

    fun readCardStart(activity: Activity,intent: Intent){
        Log.d(tag, "readCardStart")
        readActivity = activity
        // This object is the listener, so the results of this read arrive in the overrides below.
        readCardManager.readCardStart(intent, this)

    }
    fun readCardStop(){
        readCardManager.readCardStop()
    }

    fun isEnabled(context: Context):Boolean {
        val nfcAdapter = NfcAdapter.getDefaultAdapter(context)
        return nfcAdapter?.isEnabled ?: false
    }

    override fun onReadCardState(code: Int, msg: String?) {
        Log.d(tag, "onReadCardState:code:$code,msg:$msg")
        // Only a read failure is shown to the user, as a long toast on the host activity; every
        // other state is only logged.
        if (code==StatusCode.READCARD_FAILE.code){
            Toast.makeText(activity,"Error:$msg",Toast.LENGTH_LONG).show()
        }
    }

    /**
     * IC card results are logged and not forwarded to Flutter.
     */
    override fun onReadICCardSuccess(cardData: String?, cardType: Int) {
        Log.d(tag, "onReadICCardSuccess")
    }

    override fun onReadIDCardSuccess(data: IdCardData?) {
        Log.d(tag, "onReadIDCardSuccess")
        // Null data sends nothing and leaves the reading screen open.
        data?.let {
            // Flutter channel calls must run on the platform main thread, so the map is built and
            // sent there.
            activity.runOnUiThread {
                // Keys are sent exactly as written, including "nationlity", so the Dart side must
                // match them. Each value must be encodable by the channel's standard codec.
                val dataMap = mapOf(
                    "name" to it.name,
                    "id" to it.id,
                    "sex" to it.sex,
                    "address" to it.address,
                    "birthday" to it.birthday,
                    "cardType" to it.cardType,
                    "cardVersion" to it.cardVersion,
                    "dn" to it.dn,
                    "endDate" to it.endDate,
                    "historicalNumber" to it.historicalNumber,
                    "nameChinese" to it.nameChinese,
                    "nameEnglish" to it.nameEnglish,
                    "nameEnglishAdd" to it.nameEnglishAdd,
                    "nation" to it.nation,
                    "nationlity" to it.nationlity,
                    "renewalNumber" to it.renewalNumber,
                    "startDate" to it.startDate,
                    "type" to it.type,
                    "uuid" to it.uuid
                )
                channel.invokeMethod("success", dataMap)
                // Closes the NfcActivity that delivered the tag, and its onDestroy then stops the
                // reader.
                readActivity.finish()
            }
        }
    }
}
