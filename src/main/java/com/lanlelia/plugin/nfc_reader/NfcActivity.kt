/*
 * Captures NFC tags while this screen is in the foreground and hands each one to the shared
 * NfcUtils reader. onCreate builds the pending intent, filters and tech list, onStart fetches the
 * adapter, and onResume and onPause switch foreground dispatch on and off, so initNfc must run
 * before the first onResume. Destroying the screen stops the shared reader.
 */
package com.lanlelia.plugin.nfc_reader

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.tech.IsoDep
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.os.Build
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

class NfcActivity : AppCompatActivity() {

    private lateinit var nfcAdapter: NfcAdapter
    private lateinit var pendingIntent: PendingIntent
    private lateinit var techList: Array<Array<String>>
    private lateinit var intentFilter: Array<IntentFilter>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nfc)
        val button = findViewById<Button>(R.id.button)
        button.setOnClickListener { finish() }
        initNfc()
    }

    /**
     * FLAG_ACTIVITY_SINGLE_TOP makes a tag intent reach onNewIntent of this running instance
     * instead of starting a new one. From API 31 (S) a PendingIntent must state its mutability,
     * and it is mutable so the system can add the tag extras.
     */
    fun initNfc() {
        pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            PendingIntent.getActivity(this, 0, Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),PendingIntent.FLAG_MUTABLE)
        }else{
            PendingIntent.getActivity(this, 0, Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),0)
        }

        val ndef = IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)
        val tagFilter =IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
        try {
            ndef.addDataType("*/*")    /* Handles all MIME based dispatches.
                                   You should specify only the ones that you need. */
        }  catch (e: IntentFilter.MalformedMimeTypeException){
            e.printStackTrace()
        }
        intentFilter = arrayOf(ndef,tagFilter)

        // Each inner array is one alternative, so a tag matches if it supports NfcA, NfcB or
        // IsoDep.
        techList = arrayOf(
                    arrayOf<String>(NfcA::class.java.name), arrayOf<String>(NfcB::class.java.name), arrayOf<String>(IsoDep::class.java.name)
                )
    }
    override fun onStart() {
        super.onStart()
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
    }

    override fun onResume() {
        super.onResume()
        // Dispatch is only allowed while resumed, hence the pairing with onPause.
        nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilter, techList)
    }

    override fun onPause() {
        super.onPause()
        nfcAdapter.disableForegroundDispatch(this)
    }


    /**
     * Tag intents arrive here, and NfcUtils finishes this activity after a successful ID card
     * read.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.let { NfcUtils.instance.readCardStart(this, it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        NfcUtils.instance.readCardStop()
    }
}
