/*
 * Exposes the NFC card reader to Flutter on the "nfc_reader" method channel. Flutter should call
 * "init" with an app id first, because it creates the reader in NfcUtils that "start" uses.
 * "start" initializes that reader and, once it reports ready, opens NfcActivity to wait for a
 * card. Card data comes back later through NfcUtils as a "success" call on the same channel, not
 * through the reply to "start". Both "init" and "start" use the activity, so an activity
 * attachment is needed as well as the engine.
 */
package com.lanlelia.plugin.nfc_reader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.annotation.NonNull

import com.vallerex.enums.StatusCode
import com.vallerex.listener.InitListener

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class NfcReaderPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
        /// The MethodChannel that will the communication between Flutter and native Android
        ///
        /// This local reference serves to register the plugin with the Flutter Engine and unregister it
        /// when the Flutter Engine is detached from the Activity
        private lateinit var channel: MethodChannel
        private lateinit var context: Context
        private lateinit var activity:Activity
        private val tag = "NFC_READER"

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivityForConfigChanges() {

    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {

    }

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "nfc_reader")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        when(call.method) {
            "init" -> {
                // The whole argument becomes the app id through toString, so a null argument turns
                // into the text "null".
                val appid = call.arguments.toString()
                NfcUtils.instance.init(activity, channel, appid)
                result.success(null)
            }
            "check" -> {
                // Returns false when the device has no NFC adapter or NFC is switched off.
                result.success(NfcUtils.instance.isEnabled(context))
            }
            "start" -> {
                // Progress codes are only logged and leave the call pending. The ready code opens
                // the reading screen and completes the call with null. Any other code completes it
                // with an error whose code is the status number as text.
                NfcUtils.instance.readCardManager.readCardInit(object : InitListener {
                    override fun onResponse(code: Int, msg: String) {
                        if (code == StatusCode.ININ_ING.code) {
                            Log.d(tag, "正在初始化...")
                        } else if (code == StatusCode.ININ_OK.code) {
                            activity.startActivity(Intent(activity, NfcActivity::class.java))
                            result.success(null)
                        }else {
                            result.error(code.toString(), msg, null)
                        }
                    }
                })
            }
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is cleared; the stored activity and context stay referenced.
        channel.setMethodCallHandler(null)
    }
}
